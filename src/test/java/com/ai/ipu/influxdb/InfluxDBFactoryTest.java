/*
 * Runs InfluxDBFactory end to end against InfluxDBStub. The server starts once for the class on
 * port 18086 with org ipu. Each test then takes clients by connection name or by parameter map,
 * writes points and reads them back with Flux. Clients are cached per connection and shared by all
 * tests, so close and closeAll are what force fresh ones. Expected values are strings because the
 * stub types every _value as string.
 */
package com.ai.ipu.influxdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ai.ipu.data.JMap;
import com.ai.ipu.data.impl.JsonMap;
import com.ai.ipu.influxdb.util.IpuInfluxdbUtil;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.write.Point;
import com.influxdb.exceptions.NotFoundException;
import com.influxdb.exceptions.UnauthorizedException;
import com.influxdb.exceptions.UnprocessableEntityException;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.InfluxDBStub;

/**
 * Runs the jobs against the stand-in server on 127.0.0.1, with the settings under src/test/resources.
 */
class InfluxDBFactoryTest {
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // token2 and user1:pass1 are the only credentials the server accepts; anything else gets
        // 401, which the wrong-token check relies on.
        server = InfluxDBStub.start(18086, "ipu", "token2", "user1:pass1");
    }

    @AfterAll
    static void stopServer() {
        // Releases every cached client while the server still answers. The clients are static
        // state that outlives each test.
        InfluxDBFactory.closeAll();
        server.stop(0);
    }

    private static String flux(String bucket, String measurement) {
        // Builds the one Flux shape the stub understands: it reads the bucket from from(bucket:)
        // and the measurement from the _measurement filter, and ignores range. Example:
        // flux("points", "cpu") returns every cpu record of bucket points.
        return "from(bucket: \"" + bucket + "\") |> range(start: 0) |> filter(fn: (r) => r._measurement == \""
                + measurement + "\")";
    }

    private static List<Object> values(List<FluxTable> tables) {
        // Flattens all tables into their _value column in server order, so assertions compare one
        // ordered list.
        return tables.stream().flatMap(table -> table.getRecords().stream()).map(FluxRecord::getValue).toList();
    }

    @Test
    void tokenConnectionWritesAndReadsPoints() throws Exception {
        InfluxDBClient client = InfluxDBFactory.takeInfluxDBClient("influx2");
        // A second take for the same connection name returns the identical client object.
        assertSame(client, InfluxDBFactory.takeInfluxDBClient("influx2"));
        IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influx2");
        rw.writePoint(Point.measurement("cpu").addTag("host", "a").addField("load", 1L));
        // No bucket is given, so both points go to the connection's default bucket, which must be
        // points for the query to find them. The host tag is dropped by the stub.
        rw.writePoint(Point.measurement("cpu").addField("load", 2.5));
        // The long field 1 and the double 2.5 come back as "1" and "2.5" because the stub's CSV
        // types _value as string.
        assertEquals(List.of("1", "2.5"), values(rw.query(flux("points", "cpu"))));
    }

    @Test
    void v1ConnectionWritesAndReadsItsDbRpBucket() throws Exception {
        IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("influx1");
        rw.writePoint(Point.measurement("mem").addField("used", 3L));
        rw.writePoint(Point.measurement("mem").addField("used", 4L));
        // A V1 connection writes into db/rp, here metrics/autogen, and the query uses that same
        // path as the bucket name.
        assertEquals(List.of("3", "4"), values(rw.query(flux("metrics/autogen", "mem"))));
    }

    @Test
    void parameterMapConnectionNeedsAValidToken() throws Exception {
        JMap param = new JsonMap();
        param.put("urls", "http://127.0.0.1:18086");
        param.put("token", "token2");
        param.put("org", "ipu");
        param.put("bucket", "byParam");
        // The map supplies urls, token, org and bucket directly.
        IInfluxDbRW rw = InfluxDBFactory.takeIInfluxDBClient("byParam", param);
        rw.writePoint(Point.measurement("disk").addField("free", 5L));
        assertEquals(List.of("5"), values(rw.query(flux("byParam", "disk"))));

        param.put("token", "wrong");
        // The wrong token goes under a new connection name, since a take under byParam could
        // return the client already cached with the good token.
        InfluxDBClient client = InfluxDBFactory.takeInfluxDBClient("wrongToken", param);
        // Taking the client succeeds; the bad token is only rejected when a request reaches the
        // server as a 401, which the client maps to UnauthorizedException.
        assertThrows(UnauthorizedException.class, () -> client.getQueryApi().query(flux("byParam", "disk")));
    }

    @Test
    void adminCreatesAndDeletesBuckets() throws Exception {
        IInfluxDbAdmin admin = InfluxDBFactory.takeIInfluxDBAdmin();
        assertEquals("made", admin.createBucket("influx2", "made").getName());
        // Creating the same name again gets the stub's 422, which the client maps to
        // UnprocessableEntityException.
        assertThrows(UnprocessableEntityException.class, () -> admin.createBucket("influx2", "made"));
        // Writes with an explicit bucket and org so the bucket holds data before it is deleted.
        InfluxDBFactory.takeInfluxDBClient("influx2").getWriteApiBlocking()
                .writePoint("made", "ipu", Point.measurement("net").addField("in", 6L));
        admin.deleteBucket("influx2", "made");
        // Once the bucket is deleted the stub answers the query with 404, which the client maps to
        // NotFoundException.
        assertThrows(NotFoundException.class, () -> InfluxDBFactory.takeIInfluxDBClient("influx2").query(flux("made", "net")));
    }

    @Test
    void closeMakesTheNextTakeBuildANewClient() throws Exception {
        InfluxDBClient client = InfluxDBFactory.takeInfluxDBClient("influx2");
        // close drops this connection's client and closeAll drops every one; each later take
        // builds a new object.
        InfluxDBFactory.close("influx2");
        InfluxDBClient next = InfluxDBFactory.takeInfluxDBClient("influx2");
        assertNotSame(client, next);
        InfluxDBFactory.closeAll();
        assertNotSame(next, InfluxDBFactory.takeInfluxDBClient("influx2"));
    }

    @Test
    void springBeansServeTheConfiguredConnection() throws Exception {
        // Scanning the package creates the settings beans and IpuInfluxdbUtil, which fills
        // IpuInfluxdbUtil's static settings list; the try closes the context afterwards.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.ipu.influxdb")) {
            // These values come from the settings because influxSpring is the connection the
            // settings name.
            assertEquals("http://127.0.0.1:18086", IpuInfluxdbUtil.getUrls("influxSpring", null));
            assertEquals("spring", IpuInfluxdbUtil.getBucket("influxSpring", null));
            IInfluxDbRW rw = context.getBean(IInfluxDbRW.class);
            rw.writePoint(Point.measurement("temp").addField("value", 21L));
            assertEquals(List.of("21"), values(rw.query(flux("spring", "temp"))));
            assertEquals("springMade", context.getBean(IInfluxDbAdmin.class).createBucket("influxSpring", "springMade").getName());

            InfluxDBFactory.close("influxSpring");
            // After close, the take builds a fresh client, and the point written through the bean
            // is still in bucket spring on the server.
            InfluxDBClient client = InfluxDBFactory.takeInfluxDBClient("influxSpring", "influxdb");
            assertEquals(List.of("21"), values(client.getQueryApi().query(flux("spring", "temp"))));
        }
    }
}
