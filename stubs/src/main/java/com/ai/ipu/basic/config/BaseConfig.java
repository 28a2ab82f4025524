package com.ai.ipu.basic.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside framework's configuration base: configurations, fixed names, tenant ids
 * and data sources kept per instance.
 */
public class BaseConfig {
    private final Map<String, Object> confs = new HashMap<>();
    private final Map<String, String> fixedNames = new HashMap<>();
    private final Map<String, String> tenantIds = new HashMap<>();
    private final Map<String, String> dataSources = new HashMap<>();

    public void setConfs(String fixedName, Object conf) {
        confs.put(fixedName, conf);
    }

    public Map<String, Object> getConfs() {
        return confs;
    }

    public Object getConfs(String fixedName) {
        return confs.get(fixedName);
    }

    public void setFixedName(String id, String version) {
        fixedNames.put(id, id + "_" + version);
    }

    public String getFixedName(String id) {
        return fixedNames.getOrDefault(id, id);
    }

    public void setTenantId(String fixedName, String tenantId) {
        tenantIds.put(fixedName, tenantId);
    }

    public String getTenantId(String fixedName) {
        return tenantIds.get(fixedName);
    }

    public void setDataSource(String file, String source) {
        dataSources.put(file, source);
    }
}
