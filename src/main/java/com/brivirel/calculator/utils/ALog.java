/*
 * Static logging wrappers with android.util.Log-style signatures; the e overloads pass straight to
 * Log.e, with or without a throwable.
 */
package com.brivirel.calculator.utils;

import android.util.Log;

public class ALog {
	/**
	 * Verbose, debug, info and warning logging is disabled; only errors are logged.
	 */
	
	public static void v(String tag, String msg) {
	}

	
	public static void v(String tag, String msgFormat, Object... objArray) {
	}
	
	public static void d(String tag, String msg) {
	}
	
	public static void d(String tag, String msgFormat, Object... objArray) {
	}
	
	public static void i(String tag, String msg) {
	}
	
	public static void i(String tag, String msgFormat, Object... objArray) {
	}
	
	public static void w(String tag, String msg) {
	}
	
	public static void w(String tag, String msgFormat, Object... objArray) {
	}
	
	/**
	 * The message is built with String.format before logging, so a format that doesn't match its
	 * arguments throws there instead of logging.
	 */
	public static void ef(String tag, String msgFormat, Object... objArray) {
			Log.e(tag, String.format(msgFormat, objArray));
	}
	
	public static void e(String tag, String msg) {
			Log.e(tag, msg);		
	}
	
	public static void e(String tag, String msg, Throwable tr) {
			Log.e(tag, msg, tr);		
	}
	
}
