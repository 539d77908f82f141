package com.nordafen.utils.remindeer.helperClasses;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class LoggerContextualInitializer
{
    private static boolean isLoggerInitialized = false;
    
    // Initializes the Logger and reads the log-level option
    public static void initLogger(Context context)
    {
        if (!isLoggerInitialized) // Initialize the Logger, if not yet initialized
        {
            String strLogLevel = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(AppConstants.PREF_LOG_LEVEL, null);
            if (strLogLevel != null) // If null, then the preferences were never loaded
            {
                // The stored value must be a numeric string, or parseInt throws
                // NumberFormatException.
                int logLevel = Integer.parseInt(strLogLevel);
                if (logLevel != Log.ASSERT + 1)
                {
                    isLoggerInitialized = Logger.init(logLevel);
                }
            }
        }
    }
}
