/*
 * Hands each uncaught thread exception to LogExceptionHandler for error logging.
 */
package com.norrora.commons.log.handler;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		LogExceptionHandler.handle(e);
	}

}
