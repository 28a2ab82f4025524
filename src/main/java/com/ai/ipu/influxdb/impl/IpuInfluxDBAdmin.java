/*
 * Implements IInfluxDbAdmin with the map given at construction. Every call takes the client for
 * connName from InfluxDBFactory and works through that client's buckets API. Creation first
 * resolves the connection's org name to an org id through the organizations API.
 */
package com.ai.ipu.influxdb.impl;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.data.JMap;
import com.ai.ipu.data.impl.JsonMap;
import com.ai.ipu.influxdb.IInfluxDbAdmin;
import com.ai.ipu.influxdb.InfluxDBFactory;
import com.ai.ipu.influxdb.util.IpuInfluxdbUtil;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.Organization;

/**
 * Creates and deletes buckets through the client that InfluxDBFactory holds for the connection.
 */
public class IpuInfluxDBAdmin implements IInfluxDbAdmin {
    private final JMap influxDBParam;

    public IpuInfluxDBAdmin() {
        // Passes an empty map rather than null, so every lookup sees a map with no keys.
        this(new JsonMap());
    }

    public IpuInfluxDBAdmin(JMap influxDBParam) {
        this.influxDBParam = influxDBParam;
    }

    /**
     * The bucket is made in the org that the connection names.
     */
    @Override
    public Bucket createBucket(String connName, String bucketName) throws Exception {
        InfluxDBClient client = InfluxDBFactory.takeInfluxDBClient(connName, influxDBParam);
        String org = IpuInfluxdbUtil.getOrg(connName, influxDBParam);
        // Lists every organization the token can see and keeps the first whose name equals the
        // configured org. If getOrg yields null, or a name the server lacks, nothing matches and
        // IpuException is thrown.
        Organization organization = client.getOrganizationsApi().findOrganizations().stream()
                .filter(found -> found.getName().equals(org)).findFirst()
                .orElseThrow(() -> new IpuException("InfluxDB中没有组织：" + org));
        // The server refuses a duplicate name. Against InfluxDBStub this surfaces as
        // UnprocessableEntityException, as the test shows.
        return client.getBucketsApi().createBucket(bucketName, organization.getId());
    }

    @Override
    public void deleteBucket(String connName, String bucketName) throws Exception {
        InfluxDBClient client = InfluxDBFactory.takeInfluxDBClient(connName, influxDBParam);
        // Looks the bucket up by name first, because deletion goes by the id of the returned
        // Bucket.
        client.getBucketsApi().deleteBucket(client.getBucketsApi().findBucketByName(bucketName));
    }
}
