/*
 * Keeps one shared SLF4J logger and one static module prefix for the whole JVM. addModule replaces
 * that prefix for every later call from any class, because it is a single static field. The level
 * methods only prepend the prefix and delegate to the logger.
 */
package com.norrora.commons.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static logging facade over SLF4J; once a module is added its name prefixes every message.
 */
public class Log {

    /**
     * All messages go through a single logger, com.norrora.commons, whatever class calls the
     * facade.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("com.norrora.commons");

    /**
     * Empty until addModule is called, so messages are logged without a prefix; for example, after
     * addModule("orders") the message "up" becomes "[orders] up".
     */
    private static String module = "";

    public static void addModule(String moduleName) {
        module = "[" + moduleName + "] ";
    }

    public static void info(String message) {
        LOGGER.info(module + message);
    }

    public static void warn(String message) {
        LOGGER.warn(module + message);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.error(module + message, throwable);
    }

    /**
     * Lets callers skip building costly error messages when the error level is off.
     */
    public static boolean isErrorEnabled() {
        return LOGGER.isErrorEnabled();
    }
}
