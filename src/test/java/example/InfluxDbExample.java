/*
 * Every argument must parse as a double; a bad one throws and stops the writes that follow it.
 * Points carry no bucket, so they land in the client's default bucket, and the query then reads
 * that bucket from time zero.
 */
package example;

import com.ai.ipu.influxdb.IInfluxDbRW;
import com.ai.ipu.influxdb.InfluxDBFactory;
import com.ai.ipu.influxdb.util.IpuInfluxdbUtil;
import com.influxdb.client.write.Point;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Plays the host's part: opens a Spring context over com.ai.ipu.influxdb, writes one point for each
 * number on the command line through the IInfluxDbRW bean, and prints what a query of the bucket
 * gives back.
 */
public class InfluxDbExample {
    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.influxdb")) {
            IInfluxDbRW influxDbRw = context.getBean(IInfluxDbRW.class);
            for (String number : args) {
                influxDbRw.writePoint(Point.measurement("example").addField("value", Double.parseDouble(number)));
            }
            // Takes the query's bucket from the same settings the bean writes with: getConnName
            // gives the configured connection, and getBucket gives its bucket.
            String bucket = IpuInfluxdbUtil.getBucket(IpuInfluxdbUtil.getConnName(), null);
            for (FluxTable table : influxDbRw.query("from(bucket: \"" + bucket + "\") |> range(start: 0)")) {
                for (FluxRecord record : table.getRecords()) {
                    System.out.println(record.getTime() + " " + record.getMeasurement() + " " + record.getField() + "=" + record.getValue());
                }
            }
        } finally {
            // Runs even when a write or query fails, releasing the clients InfluxDBFactory still
            // holds after the context is closed.
            InfluxDBFactory.closeAll();
        }
    }
}
