/*
 * Wraps android.util.Log: each call writes to logcat first and then, through log, to log4j at a
 * matching level. Until ConfigureLog4J reports itself configured, calls reach logcat alone. The
 * shorter overloads pass null as the throwable.
 */
package com.tormedor.cheftap.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The app's logging front: the same static calls as android.util.Log. Each message goes to
 * logcat and, once ConfigureLog4J has run, to the log file through log4j.
 */
public class Log
{
	public static void v(String tag, String msg)
	{
		android.util.Log.v(tag, msg);
		// Verbose maps to log4j's TRACE level, and wtf below maps to FATAL.
		log(Level.TRACE, tag, msg, null);
	}

	public static void d(String tag, String msg)
	{
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		android.util.Log.d(tag, msg, tr);
		log(Level.DEBUG, tag, msg, tr);
	}

	public static void i(String tag, String msg)
	{
		i(tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable tr)
	{
		android.util.Log.i(tag, msg, tr);
		log(Level.INFO, tag, msg, tr);
	}

	public static void w(String tag, String msg)
	{
		w(tag, msg, null);
	}

	public static void w(String tag, Throwable tr)
	{
		// A throwable given without a message is logged with an empty message.
		w(tag, "", tr);
	}

	public static void w(String tag, String msg, Throwable tr)
	{
		android.util.Log.w(tag, msg, tr);
		log(Level.WARN, tag, msg, tr);
	}

	public static void e(String tag, String msg)
	{
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		android.util.Log.e(tag, msg, tr);
		log(Level.ERROR, tag, msg, tr);
	}

	public static void wtf(String tag, String msg)
	{
		android.util.Log.wtf(tag, msg);
		log(Level.FATAL, tag, msg, null);
	}

	private static void log(Level level, String tag, String msg, Throwable tr)
	{
		if (ConfigureLog4J.isConfigured()) {
			// Each tag names its own log4j logger; a null tag is turned into an empty logger name.
			Logger.getLogger(tag == null ? "" : tag).log(level, msg, tr);
		}
	}
}
