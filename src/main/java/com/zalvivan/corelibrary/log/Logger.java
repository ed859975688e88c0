/*
 * Supplies the Android log tag and a switch that turns debug logging on or off.
 */
package com.zalvivan.corelibrary.log;

public interface Logger {

	String getTag();

	boolean isEnabled();
}
