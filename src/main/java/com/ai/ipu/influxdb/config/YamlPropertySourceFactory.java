/*
 * Lets a Spring @PropertySource read a YAML file. YamlPropertiesFactoryBean flattens the file into
 * Properties, which are then wrapped as a named property source.
 */
package com.ai.ipu.influxdb.config;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * Loads a YAML resource into a property source. A missing resource throws FileNotFoundException,
 * which ignoreResourceNotFound lets pass.
 */
public class YamlPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {
        // The existence check comes first, so a missing file always reaches Spring as this
        // exception type and not as whatever the YAML loader would do with it.
        if (!resource.getResource().exists()) {
            throw new FileNotFoundException(resource.getResource().getDescription());
        }
        YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();
        // getObject flattens nested YAML keys into dotted names such as ipu.influxdb.urls, the
        // form that prefix-bound settings are looked up by.
        factory.setResources(resource.getResource());
        // Spring hands over a null name when the @PropertySource gives none. The resource
        // description then names the source.
        return new PropertiesPropertySource(name != null ? name : resource.getResource().getDescription(),
                factory.getObject());
    }
}
