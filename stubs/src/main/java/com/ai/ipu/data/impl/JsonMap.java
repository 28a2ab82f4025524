package com.ai.ipu.data.impl;

import com.ai.ipu.data.JMap;

import java.util.HashMap;

/**
 * Stand-in for the outside framework's JMap on a HashMap.
 */
public class JsonMap extends HashMap<String, Object> implements JMap {
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
