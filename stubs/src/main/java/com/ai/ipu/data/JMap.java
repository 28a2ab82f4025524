package com.ai.ipu.data;

import java.util.Map;

/**
 * Stand-in for the outside framework's parameter map.
 */
public interface JMap extends Map<String, Object> {
    String getString(String key);
}
