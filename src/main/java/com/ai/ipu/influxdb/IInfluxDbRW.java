/*
 * Declares point writes and Flux queries on one connection; IpuInfluxDB implements both by taking
 * a client from InfluxDBFactory on each call.
 */
package com.ai.ipu.influxdb;

import com.influxdb.client.write.Point;
import com.influxdb.query.FluxTable;

import java.util.List;

/**
 * 数据库中point的读写操作
 */
public interface IInfluxDbRW {

    void writePoint(Point point) throws Exception;

    List<FluxTable> query(String flux) throws Exception;
}
