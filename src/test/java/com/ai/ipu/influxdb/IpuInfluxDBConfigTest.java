/*
 * Checks how IpuInfluxDBConfig reads connection attributes from the XML file on the test
 * classpath, and how it parses settings handed over as a map by a configuration centre. Also
 * checks how InfluxDBFactory ranks a parameter map above the XML values.
 */
package com.ai.ipu.influxdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.data.JMap;
import com.ai.ipu.data.impl.JsonMap;
import com.ai.ipu.influxdb.config.IpuInfluxDBConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IpuInfluxDBConfigTest {

    @Test
    void readsTheXmlFile() throws Exception {
        assertEquals("token2", IpuInfluxDBConfig.getConnectionAttr("influx2", "token"));
        // getConnectionDefaultAttr returns the third argument only when the attribute is absent,
        // as token for influx1 shows.
        assertEquals("metrics", IpuInfluxDBConfig.getConnectionDefaultAttr("influx1", "db", "none"));
        assertEquals("none", IpuInfluxDBConfig.getConnectionDefaultAttr("influx1", "token", "none"));
        assertEquals("influxdbV1", IpuInfluxDBConfig.getConnectType("influx1"));
        // A connection without a type, and a name not in the file at all, both yield influxdb.
        assertEquals("influxdb", IpuInfluxDBConfig.getConnectType("untyped"));
        assertEquals("influxdb", IpuInfluxDBConfig.getConnectType("unknown"));
        assertEquals("tenant2", IpuInfluxDBConfig.getTenantID("influx2"));
        // The connection entity map carries the connection's name under environment_id.
        assertEquals("influx1", IpuInfluxDBConfig.getConnectionEntity("influx1").get("environment_id"));
    }

    @Test
    void loadsSettingsFromAConfigCentre() throws Exception {
        // Builds the nested shape Dom4jHelper makes from XML. environment_attr holds id and type,
        // and each dataSource holds property_attr maps of name and value.
        Map<String, Object> environment = Map.of("environment_attr", Map.of("id", "centre", "type", "influxdb"),
                "environment", List.of(Map.of("dataSource",
                        List.of(Map.of("property_attr", Map.of("name", "urls", "value", "http://centre"))))));
        HashMap<String, Object> data = new HashMap<>(Map.of("environments", List.of(environment)));
        IpuInfluxDBConfig.parseIpuConfig(data, "centre-source");
        assertEquals("http://centre", IpuInfluxDBConfig.getConnectionAttr("centre", "urls"));

        // Data with no environments is refused, and the message names the source passed in.
        IpuException e = assertThrows(IpuException.class,
                () -> IpuInfluxDBConfig.parseIpuConfig(new HashMap<>(), "empty-source"));
        assertTrue(e.getMessage().contains("empty-source"));
    }

    @Test
    void aParameterMapComesBeforeTheXmlFile() throws Exception {
        // An empty map counts as no map, so influx1 keeps its XML type influxdbV1.
        assertEquals("influxdbV1", InfluxDBFactory.getInfluxDBConnectType("influx1", new JsonMap()));
        assertEquals("token2", InfluxDBFactory.getInfluxDBConfigAttr("token", false, "influx2", null));
        JMap param = new JsonMap();
        param.put("token", "fromParam");
        assertEquals("fromParam", InfluxDBFactory.getInfluxDBConfigAttr("token", false, "influx2", param));
        // A non-empty map that carries only a token still displaces the XML type, and the result
        // falls to the default influxdb.
        assertEquals("influxdb", InfluxDBFactory.getInfluxDBConnectType("influx1", param));

        // The connection untyped has no token, and with couldNull false the lookup fails with
        // IpuException naming the attribute.
        IpuException e = assertThrows(IpuException.class,
                () -> InfluxDBFactory.getInfluxDBConfigAttr("token", false, "untyped", null));
        assertTrue(e.getMessage().contains("token"));
    }
}
