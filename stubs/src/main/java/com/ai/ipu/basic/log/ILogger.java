package com.ai.ipu.basic.log;

/**
 * Stand-in for the outside framework's logger: only the calls that the library makes.
 */
public interface ILogger {
    void debug(String message);

    void warn(String message);

    void error(String message);
}
