/*
 * Stand-in for outside code of the code's maker that cannot be had here: a logger wrapper with
 * only the members that XapLeaderSelector calls. Each call goes to the slf4j logger it wraps.
 */
package com.gigaspaces.logger;

import org.slf4j.Logger;

public class ConsolidatedLogger {

    private final Logger logger;

    private ConsolidatedLogger(Logger logger) {
        this.logger = logger;
    }

    public static ConsolidatedLogger getLogger(Logger logger) {
        return new ConsolidatedLogger(logger);
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
