package com.tibco.tibbr.android.utilities;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.DefaultFlattener;
import com.elvishew.xlog.formatter.border.DefaultBorderFormatter;
import com.elvishew.xlog.formatter.message.json.DefaultJsonFormatter;
import com.elvishew.xlog.formatter.message.throwable.DefaultThrowableFormatter;
import com.elvishew.xlog.formatter.message.xml.DefaultXmlFormatter;
import com.elvishew.xlog.formatter.stacktrace.DefaultStackTraceFormatter;
import com.elvishew.xlog.formatter.thread.DefaultThreadFormatter;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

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
			XLog.e(message, throwable);
	}

	/**
	 * Takes any Object rather than a String.
	 */
	public static void logInfo(Object json) {
		if (enabled)
			XLog.i(json);
	}

	public static void logVerbose(String message) {
		if (enabled)
			XLog.v(message);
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

		// Create & configure with default settings: verbose level, tag "Tibbr", stack traces of
		// depth 2, and the library's default formatters.
		final LogConfiguration formatStrategy = new LogConfiguration.Builder()
				.logLevel(LogLevel.VERBOSE)
				.tag("Tibbr")
				.enableStackTrace(2)
				.jsonFormatter(new DefaultJsonFormatter())
				.xmlFormatter(new DefaultXmlFormatter())
				.throwableFormatter(new DefaultThrowableFormatter())
				.threadFormatter(new DefaultThreadFormatter())
				.stackTraceFormatter(new DefaultStackTraceFormatter())
				.borderFormatter(new DefaultBorderFormatter())
				.build();
		final AndroidPrinter androidPrinter = new AndroidPrinter();

		// The log files live in the folder named by globalTag: one file named "log", backed up
		// when it passes 2 * 1024 * 1024 = 2097152 bytes.
		final FilePrinter customFilePrinter = new FilePrinter.Builder(globalTag)
				.fileNameGenerator(new ChangelessFileNameGenerator("log"))
				.backupStrategy(new FileSizeBackupStrategy(2 * 1024 * 1024))
				.logFlattener(new DefaultFlattener())
				.build();

		/*
		 * Finally setup the configuration of logging on each printer
		 * 
		 */
		XLog.init(formatStrategy, androidPrinter, customFilePrinter);

		// Enable logging according to the debug setting
		enabled = AppSettings.isDebugOn();

	}

	public static void logWarning(String string) {

		if (enabled) {
			XLog.w(string);
		}
	}

	/**
	 * Logs the message at debug level.
	 */
	public static void logDebug(String string) {
		if (enabled)
			XLog.d(string);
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
