/*
 * Writes Android debug log messages under the logger's tag, and writes nothing when no logger is
 * set or it is disabled.
 */
package com.zalvivan.corelibrary.log;

import android.util.Log;

public class DebugLog {

	/**
	 * Captured once when the class loads, so a logger set in LoggerHolder after DebugLog is first
	 * used is never seen here.
	 */
	private static Logger logger = LoggerHolder.getLogger();

	public static void debug(String message, Throwable t) {
		if (logger != null && logger.isEnabled()) {
			Log.d(logger.getTag(), message, t);
		}
	}

	public static void debug(String message) {
		if (logger != null && logger.isEnabled()) {
			Log.d(logger.getTag(), message);
		}
	}
}
