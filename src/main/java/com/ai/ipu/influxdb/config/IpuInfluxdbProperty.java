/*
 * Supplies the IpuInfluxdbBase settings from classpath application.properties, read as UTF-8. A
 * missing file is ignored, leaving the empty defaults.
 */
package com.ai.ipu.influxdb.config;

import com.ai.ipu.basic.doc.NonJavaDoc;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@PropertySource(value = {"classpath:application.properties"}, ignoreResourceNotFound = true, encoding = "UTF-8")
@Configuration
@NonJavaDoc
public class IpuInfluxdbProperty extends IpuInfluxdbBase {

}
