/*
 * Holds InfluxDB connection settings that Spring injects from ipu.influxdb.* properties and
 * exposes through plain getters; subclasses decide which property file supplies them. Every @Value
 * has an empty default, so a missing property becomes an empty string instead of a startup error.
 */
package com.ai.ipu.influxdb.config;

import com.ai.ipu.basic.doc.NonJavaDoc;

import org.springframework.beans.factory.annotation.Value;

@NonJavaDoc
public class IpuInfluxdbBase {

    @Value("${ipu.influxdb.connName:}")
    protected String connName;

    @Value("${ipu.influxdb.type:}")
    protected String connectType;

    @Value("${ipu.influxdb.urls:}")
    protected String urls;

    /**
     * Keys under the v2 prefix hold the token, org and bucket settings. Keys under v1 hold
     * username, password, db and rp. Each is empty when not set.
     */
    @Value("${ipu.influxdb.v2.token:}")
    protected String token;

    @Value("${ipu.influxdb.v2.org:}")
    protected String org;

    @Value("${ipu.influxdb.v2.bucket:}")
    protected String bucket;

    @Value("${ipu.influxdb.v1.username:}")
    protected String username;

    @Value("${ipu.influxdb.v1.password:}")
    protected String password;

    @Value("${ipu.influxdb.v1.db:}")
    protected String db;

    @Value("${ipu.influxdb.v1.rp:}")
    protected String rp;

    public String getConnName() {
        return connName;
    }

    public String getConnectType() {
        return connectType;
    }

    public String getUrls() {
        return urls;
    }

    public String getToken() {
        return token;
    }

    public String getOrg() {
        return org;
    }

    public String getBucket() {
        return bucket;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDb() {
        return db;
    }

    public String getRp() {
        return rp;
    }

}
