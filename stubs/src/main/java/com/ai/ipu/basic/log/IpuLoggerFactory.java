package com.ai.ipu.basic.log;

import java.util.logging.Logger;

/**
 * Stand-in for the outside framework's logger factory, handing on to java.util.logging.
 */
public class IpuLoggerFactory {
    public static ILogger createLogger(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new ILogger() {
            public void debug(String message) {
                logger.fine(message);
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void error(String message) {
                logger.severe(message);
            }
        };
    }
}
