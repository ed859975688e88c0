/*
 * Holds one process-wide Logger, null until setLogger is called; DebugLog and JsonRpcConnector
 * read it.
 */
package com.zalvivan.corelibrary.log;

public class LoggerHolder {
	private static Logger logger = null;

	public static void setLogger(Logger logger) {
		LoggerHolder.logger = logger;
	}
	
	public static Logger getLogger() {
		return logger;
	}
}
