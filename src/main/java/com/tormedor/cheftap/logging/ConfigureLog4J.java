package com.tormedor.cheftap.logging;

import android.content.Context;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import java.io.File;
import java.io.IOException;

/**
 * Sets up log4j so that the app's Log calls are also written to a rolling log file in LOG_DIR,
 * a folder under the app's files dir. The support mails attach every file of LOG_DIR.
 */
public class ConfigureLog4J
{
	private static final String LOG_TAG = "ConfigureLog4J";

	/** Folder of the log files; set by configure(Context). */
	public static String LOG_DIR = null;

	private static final String LOG_FILE = "cheftap.log";

	private static boolean m_bConfigured = false;

	public static void configure(Context context)
	{
		LOG_DIR = new File(context.getFilesDir(), "logs").getAbsolutePath();
		configure();
	}

	/** Configures log4j with the LOG_DIR already set; does nothing without one. */
	public static synchronized void configure()
	{
		if (m_bConfigured || LOG_DIR == null) {
			return;
		}
		File dir = new File(LOG_DIR);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			android.util.Log.w(LOG_TAG, "Cannot create " + LOG_DIR);
			return;
		}
		try {
			RollingFileAppender appender = new RollingFileAppender(
					new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%c] %m%n"),
					new File(dir, LOG_FILE).getAbsolutePath(), true);
			appender.setMaxFileSize("512KB");
			appender.setMaxBackupIndex(4);
			Logger root = Logger.getRootLogger();
			root.removeAllAppenders();
			root.addAppender(appender);
			root.setLevel(Level.DEBUG);
			m_bConfigured = true;
		} catch (IOException e) {
			android.util.Log.w(LOG_TAG, "Cannot open the log file in " + LOG_DIR, e);
		}
	}

	static boolean isConfigured()
	{
		return m_bConfigured;
	}
}
