package com.tibco.tibbr.android.utilities;

import com.b.a.d_2;

/**
 * Utility class for all logging requirements of the application.
 * 
 */
public final class AppLogger {

	/**
	 * Starts false, so every log call does nothing until initLogging or setEnabled turns logging
	 * on.
	 */
	private static boolean enabled = false;

	/**
	 * If the logger is enabled, log error with throwable.
	 * 
	 * @param message
	 *            Error String for the log
	 * @param throwable
	 *            Wrapper for the error "Throwable"
	 */
	public static void logError(String message, Throwable throwable) {
		// While disabled, calls are dropped, not buffered.
		if (enabled)
			d_2.a(message, throwable);
	}

	/**
	 * Takes any Object rather than a String.
	 */
	public static void logInfo(Object json) {
		if (enabled)
			d_2.a(json);
	}

	public static void logVerbose(String message) {
		if (enabled)
			d_2.a(message);
	}

	/**
	 * Initializes the application logging with a console printer and a file
	 * printer
	 * 
	 * @param globalTag
	 *            Value passed to the log file printer builder
	 * 
	 */
	public static void initLogging(final String globalTag) {

		// Create & configure with default settings
		com.b.a.a_2.a_3 formatStrategyConfig = new com.b.a.a_2.a_3();

		// -- configs
		formatStrategyConfig.a = 2;
		// These fields must be set before the config is passed to the com.b.a.a_2 constructor
		// below.
		formatStrategyConfig.b = "Tibbr";
		formatStrategyConfig.d = true;
		formatStrategyConfig.e = 2;

		// -- sub configs
		if (formatStrategyConfig.g == null) {
			// Each null field gets a default, and fields that are already set are kept.
			formatStrategyConfig.g = new com.b.a.b.b.a.a_2();
		}
		if (formatStrategyConfig.h == null) {
			formatStrategyConfig.h = new com.b.a.b.b.d.a_2();
		}
		if (formatStrategyConfig.i == null) {
			formatStrategyConfig.i = new com.b.a.b.b.c.a_2();
		}
		if (formatStrategyConfig.j == null) {
			formatStrategyConfig.j = new com.b.a.b.d.a_2();
		}
		if (formatStrategyConfig.k == null) {
			formatStrategyConfig.k = new com.b.a.b.c.a_2();
		}
		if (formatStrategyConfig.l == null) {
			formatStrategyConfig.l = new com.b.a.b.a.b();
		}

		// Init with custom configuration
		final com.b.a.a_2 formatStrategy = new com.b.a.a_2(
				formatStrategyConfig);
		final com.b.a.e.a_2 androidPrinter = new com.b.a.e.a_2();
		com.b.a.e.a.a_2.a_3 logFileStratergyBuilder = new com.b.a.e.a.a_2.a_3(
				globalTag);

		// 2 * 1024 * 1024 = 2097152. This is set before the defaults block, so it takes precedence
		// over the 1048576 fallback.
		logFileStratergyBuilder.c = new com.b.a.e.a.a.b(2 * 1024 * 1024);

		/*
		 * Fill in defaults for unset options
		 */
		if (logFileStratergyBuilder.b == null) {
			logFileStratergyBuilder.b = new com.b.a.e.a.b.a_2("log");
		}
		if (logFileStratergyBuilder.c == null) {
			logFileStratergyBuilder.c = new com.b.a.e.a.a.b(1048576);
		}
		if (logFileStratergyBuilder.d == null) {
			logFileStratergyBuilder.d = new com.b.a.a.a_2();
		}

		// Built only after the builder's defaults are filled in.
		final com.b.a.e.a.a_2 customFilePrinter = new com.b.a.e.a.a_2(
				logFileStratergyBuilder);

		/*
		 * Finally setup the configuration of logging on each printer
		 * 
		 */
		d_2.a(formatStrategy, androidPrinter, customFilePrinter);

		// Enable logging according to the debug setting
		enabled = AppSettings.isDebugOn();

	}

	public static void logWarning(String string) {

		if (enabled) {
			d_2.b(string);
		}
	}

	/**
	 * Makes the same call as logWarning.
	 */
	public static void logDebug(String string) {
		if (enabled)
			d_2.b(string);
	}

	/**
	 * Enable or disable logging
	 * 
	 * @param enable
	 *            Boolean indicating which state of logging to enable
	 */
	public static void setEnabled(boolean enable) {
		// Nothing here checks that initLogging has run.
		enabled = enable;
	}

}
