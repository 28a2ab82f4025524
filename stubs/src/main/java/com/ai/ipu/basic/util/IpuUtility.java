package com.ai.ipu.basic.util;

/**
 * Stand-in for the outside framework's utility class: only error, which throws.
 */
public class IpuUtility {
    public static void error(String message) throws IpuException {
        throw new IpuException(message);
    }
}
