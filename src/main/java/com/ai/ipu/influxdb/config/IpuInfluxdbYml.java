/*
 * Supplies the same settings from classpath application.yml, parsed through
 * YamlPropertySourceFactory. A missing file is ignored, leaving the empty defaults.
 */
package com.ai.ipu.influxdb.config;

import com.ai.ipu.basic.doc.NonJavaDoc;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(factory = YamlPropertySourceFactory.class, ignoreResourceNotFound = true, encoding = "UTF-8", value = {"classpath:application.yml"})
@NonJavaDoc
public class IpuInfluxdbYml extends IpuInfluxdbBase {

}
