package com.nordafen.utils.remindeer.helperClasses;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

/**
 * Appends formatted entries to a log file on external storage. Nothing is written until init()
 * succeeds, and only entries at or above logLevel are kept.
 */
public class Logger
{
    // Log format for writing log entries to file
    private static final String ENTRY_FORMAT = "## %1$tD, %1$tT | %2$s | %3$s | %4$s ##\r\n";
    private static final String LOG_FILE = "log.txt";    // Log file name
    private static boolean isInitialized = false;        // Defines if the Logger is properly initialized
    /**
     * Log.ASSERT + 1 is above every level the public methods use, so by default no entry is
     * written.
     */
    private static int logLevel = Log.ASSERT + 1;        // Log level
    
    // Ensures the Logger is properly initialized and able to write to file
    public static boolean init(int logLevel)
    {
        boolean res = true;
        // The level is stored even when the storage check fails, and a later call repeats the
        // check.
        Logger.logLevel = logLevel;
        if (!isInitialized)
        {
            // Writing needs external storage mounted. If it isn't, isInitialized stays false and
            // every entry is dropped.
            res = Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0;
            if (res) isInitialized = true;
        }
        return res;
    }
    
    // Writes given message to LOG_FILE if the specified log level is higher than the default for the Logger.
    // Always returns -1.
    private static synchronized int log(int level, String tag, String msg, Object... params)
    {
        if (isInitialized && level >= logLevel)
        {
            int res = -1;
            String formattedMsg;
            
            try
            {
                // A bad format string or params that don't match it never throw to the caller. The
                // raw msg is logged instead, raised to ERROR.
                formattedMsg = String.format(Locale.US, msg, params);
            }
            catch (Exception ex)
            {
                formattedMsg = "Failed to format message: " + msg;
                level = Log.ERROR;
            }
            
            if (isInitialized && level >= logLevel) // Make sure it is actually initialized
            {
                // The file is opened, written and closed for each entry. The method is
                // synchronized, so entries from different threads don't interleave.
                PrintWriter pw = getWriter();
                // A null writer means the file couldn't be opened, and the entry is dropped
                // silently.
                if (pw != null)
                {
                    // %1$tD gives month/day/two-digit year and %1$tT gives 24-hour time, both from
                    // the current Calendar.
                    pw.print(String.format(Locale.US, ENTRY_FORMAT, Calendar.getInstance(),
                            getLogLevelName(level), tag, formattedMsg));
                    pw.flush();
                    pw.close();
                }
            }
            
            return res;
        }
        return -1;
    }
    
    // Gets a PrintWriter for the log file.
    // Returns null if the file couldn't be created or appended.
    private static synchronized PrintWriter getWriter()
    {
        PrintWriter pw = null;
        try
        {
            // The mkdirs() result is ignored. A missing directory surfaces as an IOException from
            // FileWriter instead.
            File path = new File(Environment.getExternalStorageDirectory() + AppConstants.LOG_LOCATION);
            path.mkdirs();
            pw = new PrintWriter(new FileWriter(new File(path, LOG_FILE), true)); // True for appending
        }
        catch (IOException ex)
        {
        }
        return pw;
    }
    
    // A small utility method for translating log levels to their name equivalent.
    private static String getLogLevelName(int logLevel)
    {
        String name;
        
        switch (logLevel)
        {
            // Log.ASSERT itself and any unknown value also fall through to "none".
            case Log.ASSERT + 1: name = "none"; break;
            case Log.ERROR: name = "error"; break;
            case Log.WARN: name = "warning"; break;
            case Log.INFO: name = "info"; break;
            case Log.DEBUG: name = "debug"; break;
            case Log.VERBOSE: name = "verbose"; break;
            default: name = "none";
        }
        
        return name;
    }
    
    // Sets the log level to the given value
    public static void setLogLevel(int newLogLevel)
    {
        if (newLogLevel != logLevel)
        {
            logLevel = newLogLevel;
            // This entry appears only if the Logger is initialized and the new level is INFO or
            // lower.
            info(Logger.class.getSimpleName(), "Log level changed to: %1$s", getLogLevelName(logLevel));
        }
    }
    
    /**
     * These wrappers always return -1.
     */
    public static int verbose(String tag, String msg, Object... params)
    {
        return log(Log.VERBOSE, tag, msg, params);
    }
    
    public static int debug(String tag, String msg, Object... params)
    {
        return log(Log.DEBUG, tag, msg, params);
    }
    
    public static int info(String tag, String msg, Object... params)
    {
        return log(Log.INFO, tag, msg, params);
    }
    
    public static int warn(String tag, String msg, Object... params)
    {
        return log(Log.WARN, tag, msg, params);
    }
    
    public static int error(String tag, String msg, Object... params)
    {
        return log(Log.ERROR, tag, msg, params);
    }
}
