/*
 * Implements IInfluxDbRW without holding a client. Each write or query takes one from
 * InfluxDBFactory, using connName and the optional parameter map, and passes the call to that
 * client's blocking write API or its query API. The three fields are fixed at construction and
 * shared by both methods.
 */
package com.ai.ipu.influxdb.impl;

import com.ai.ipu.data.JMap;
import com.ai.ipu.influxdb.IInfluxDbRW;
import com.ai.ipu.influxdb.InfluxDBFactory;
import com.influxdb.client.write.Point;
import com.influxdb.client.write.WriteParameters;
import com.influxdb.query.FluxTable;

import java.util.List;

/**
 * Reads and writes points through the client that InfluxDBFactory holds for connName on the
 * calling thread. Constructing it connects to nothing.
 */
public class IpuInfluxDB implements IInfluxDbRW {
    private final String connName;
    /**
     * Handed to InfluxDBFactory on every take; the shorter constructors leave it null.
     */
    private final JMap influxDBParam;
    // The bucket to write into ("db/rp" for V1); null writes into the client's default bucket.
    private final String bucket;

    public IpuInfluxDB(String connName) {
        this(connName, null);
    }

    public IpuInfluxDB(String connName, JMap influxDBParam) {
        this(connName, influxDBParam, null);
    }

    public IpuInfluxDB(String connName, JMap influxDBParam, String bucket) {
        this.connName = connName;
        this.influxDBParam = influxDBParam;
        this.bucket = bucket;
    }

    @Override
    public void writePoint(Point point) throws Exception {
        // Only the bucket is set in WriteParameters. Org, precision and consistency stay null, so
        // the client fills them from its own options.
        InfluxDBFactory.takeInfluxDBClient(connName, influxDBParam).getWriteApiBlocking()
                .writePoint(point, new WriteParameters(bucket, null, null, null));
    }

    @Override
    public List<FluxTable> query(String flux) throws Exception {
        // Runs under the client's configured org and reads the whole result into memory as tables
        // before returning.
        return InfluxDBFactory.takeInfluxDBClient(connName, influxDBParam).getQueryApi().query(flux);
    }
}
