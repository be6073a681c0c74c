package com.tibco.tibbr.android.utilities;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * <p> Class to log the time taken to perform different operations in milliseconds.
 * Stores the log information in a file within the {@link AppConstants#cacheDirectory} 
 * under <i>performanceLogs.txt</i> 
 *
 */
public final class PerformanceLogger {

    /**
     * Private so the only instance is the static one returned by getInstance.
     */
    private PerformanceLogger() {
    }

    /**
     * Context object
     */
    public static Context          appContext;

    /** Private instance of PerformanceLogger. */
    static PerformanceLogger instance        = new PerformanceLogger();

    /**
     * Start time in milliseconds (long)
     */
    static long              startTimeMillis = 0;

    /**
     * Elapsed time in milliseconds (long)
     */
    static long              elapsedMillis   = 0;

    /**
     * Name of operation being timed (String)
     */
    static String            operationName   = "error";

    /**
     * Directory in which log is to be saved (String)
     */
    public String   logDirectory             = AppConstants.cacheDirectory + "/.perf";

    /**
     * Name of log file (String)
     */
    public String          logFileName        = "performanceLogs.txt";

    /**
     * Returns the {@link PerformanceLogger}instance
     * 
     * @param context Context (application/activity) 
     * @return PerformanceLogger instance
     */
    public static PerformanceLogger getInstance( Context context ) {
        // Every call replaces the context shared by all callers.
        appContext = context;
        return instance;
    }

    /**
     * Starts timing a particular operation
     * @param operation String, name of operation being timed
     */
    public static void startTiming( String operation ) {
        // Timing state is static, so starting a second operation overwrites the first. Only one
        // timing can run at a time.
        operationName = operation;
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Stops timing the operation and writes the elapsed time to the log file
     */
    public void stopTiming() {
        // Calculate elapsed time
        elapsedMillis = System.currentTimeMillis() - startTimeMillis;
        // If startTiming was never called, startTimeMillis is 0 and the result is the current
        // epoch time. For example, a start at 1000 and a stop at 1250 gives "250".
        String log = String.valueOf( elapsedMillis );

        String filePath = logDirectory;
        String fileName = logFileName;
        try {
            File f = new File( filePath );
            if (!f.exists()) {
                f.mkdirs();
            }
            File fl = new File( filePath, fileName );
            if (!fl.exists()) {
                fl.createNewFile();
            }
            // Opened in append mode, so each stop adds one "name : N milliseconds" line.
            FileWriter fw = new FileWriter( fl, true );
            BufferedWriter bw = new BufferedWriter( fw );
            bw.write( operationName + " : " );
            bw.write( log + " milliseconds " );
            bw.write( " \n " );
            bw.close();
        } catch (Exception e) {
            // Failures are printed and swallowed, so timing never breaks the caller.
            e.printStackTrace();
        }
    }
}
