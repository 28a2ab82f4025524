/*
 * Registers Spring beans for the admin interface and the read/write interface. The read/write bean
 * is bound to the connection name returned by the static IpuInfluxdbUtil.getConnName() at bean
 * creation time.
 */
package com.ai.ipu.influxdb.config;

import com.ai.ipu.influxdb.IInfluxDbAdmin;
import com.ai.ipu.influxdb.IInfluxDbRW;
import com.ai.ipu.influxdb.impl.IpuInfluxDB;
import com.ai.ipu.influxdb.impl.IpuInfluxDBAdmin;
import com.ai.ipu.influxdb.util.IpuInfluxdbUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class IpuInfluxdbBeanConfiguration {

    /**
     * required = false lets the context start without an IpuInfluxdbUtil bean.
     */
    @Autowired(required = false)
    IpuInfluxdbUtil ipuInfluxdbUtil;

    @Bean
    IInfluxDbAdmin iInfluxDbAdmin() throws Exception {
        return new IpuInfluxDBAdmin();
    }


    @Bean
    IInfluxDbRW influxDbRw() throws Exception {
        return new IpuInfluxDB(IpuInfluxdbUtil.getConnName());
    }

}
