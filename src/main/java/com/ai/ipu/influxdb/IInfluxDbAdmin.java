/*
 * Declares bucket creation and deletion on a named connection; IpuInfluxDBAdmin implements both
 * through the InfluxDB client.
 */
package com.ai.ipu.influxdb;

import com.influxdb.client.domain.Bucket;

/**
 * 数据库的管理操作
 */
public interface IInfluxDbAdmin {

    Bucket createBucket(String connName, String bucketName) throws Exception;

    void deleteBucket(String connName, String bucketName) throws Exception;
}
