/*
 * Logs a throwable at error level, with its stack trace, on a logger named after its class.
 */
package com.norrora.commons.log.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogExceptionHandler {

	public static void handle(Throwable throwable) {
		Logger logger = LoggerFactory.getLogger(throwable.getClass());
		logger.error(throwable.getMessage(), throwable);
	}

}
