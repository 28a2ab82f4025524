package com.ai.ipu.basic.util;

/**
 * Stand-in for the outside framework's exception.
 */
public class IpuException extends Exception {
    public IpuException(String message) {
        super(message);
    }
}
