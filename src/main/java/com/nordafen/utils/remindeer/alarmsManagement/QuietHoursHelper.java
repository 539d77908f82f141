package com.nordafen.utils.remindeer.alarmsManagement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.nordafen.utils.remindeer.alarmsReceiver.AlarmWakefulBroadcastReceiver;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.ReceiverConstants;

import java.util.Calendar;

/**
 * A helper class to manage quiet hours of the application
 */

public class QuietHoursHelper {

    private static final String LOG_TAG = "QuietHours";
    private static final String LOG_QUIET_HOURS_START = "Starting quiet hours";
    private static final String LOG_QUIET_HOURS_END = "Ending quiet hours";


    //region ----------------------- AlarmManger related methods
    /**
     * Set the Start of Quiet Hours Alarm relative to the current time
     *
     * @param context
     * @param quietHoursStartTime the time in which quiet hours events should start
     */
    private static void setQuietHoursStartAlarm(Context context, String quietHoursStartTime) {
        // Get Hour and min
        String[] startTime = quietHoursStartTime.split(":");
        // Time Now
        Calendar timeNow = Calendar.getInstance();
        // Time to start quiet hours
        Calendar quietHoursStartEvent = Calendar.getInstance();
        // The time is "HH:mm": with no colon, indexing [1] throws, and a non-number throws
        // NumberFormatException. Date, seconds and milliseconds start from now.
        quietHoursStartEvent.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startTime[0]));
        quietHoursStartEvent.set(Calendar.MINUTE, Integer.valueOf(startTime[1]));
        // Reset seconds
        quietHoursStartEvent.set(Calendar.SECOND, 0);
        // Subtract one mill so we get alarm next time and not straight now.
        // This is needed in case "timeNow" is equal to the calendar that
        // holds the start quiet hours time.
        quietHoursStartEvent.add(Calendar.MILLISECOND, -1);
        // If time now is after the start of quiet hours event, then event time
        // will be tomorrow
        if (timeNow.after(quietHoursStartEvent)) {
            // Example: at 22:30 a start of "22:00" is already past, so the alarm goes to tomorrow
            // 22:00; at 21:00 it stays at today 22:00.
            quietHoursStartEvent.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Return the mill removed above
        quietHoursStartEvent.add(Calendar.MILLISECOND, +1);

        // Start event
        Intent intentStart = new Intent(context, AlarmWakefulBroadcastReceiver.class);
        // Action plus request code -1 identify this alarm. FLAG_UPDATE_CURRENT means scheduling
        // again replaces it rather than adding one, and cancelQuietHoursAlarms must rebuild the
        // same pair.
        intentStart.setAction(ReceiverConstants.ACTION_BEGIN_QUIET_HOURS);
        PendingIntent pendingIntentStart = PendingIntent.getBroadcast(
                context, AppConstants.QUIET_HOURS_START_ALARM_ID, intentStart,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManagerStart = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 23 only setExactAndAllowWhileIdle fires during Doze. From API 19 set() is
        // inexact, so setExact is used. Below 19, set() is exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManagerStart.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quietHoursStartEvent.getTimeInMillis(), pendingIntentStart);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManagerStart.setExact(AlarmManager.RTC_WAKEUP, quietHoursStartEvent.getTimeInMillis(), pendingIntentStart);
        } else {
            alarmManagerStart.set(AlarmManager.RTC_WAKEUP, quietHoursStartEvent.getTimeInMillis(), pendingIntentStart);
        }
    }

    /**
     * Set the End of Quiet Hours Alarm relative to the current time
     *
     * @param context
     * @param quietHoursEndTime the time in which quiet hours events should end
     */
    private static void setQuietHoursEndAlarm(Context context, String quietHoursEndTime) {
        // Get Hour and min
        String[] endTime = quietHoursEndTime.split(":");
        // Time Now
        Calendar timeNow = Calendar.getInstance();
        // Time to end quiet hours
        Calendar quietHoursEndEvent = Calendar.getInstance();
        // Same rule as the start alarm: a time already reached today moves to tomorrow.
        quietHoursEndEvent.set(Calendar.HOUR_OF_DAY, Integer.valueOf(endTime[0]));
        quietHoursEndEvent.set(Calendar.MINUTE, Integer.valueOf(endTime[1]));
        // Reset seconds
        quietHoursEndEvent.set(Calendar.SECOND, 0);
        // Subtract one mill so we get alarm next time and not straight now.
        // This is needed in case "timeNow" is equal to the calendar that
        // holds the end quiet hours time.
        quietHoursEndEvent.add(Calendar.MILLISECOND, -1);
        // If time now is after the end of quiet hours event, then event time
        // will be tomorrow
        if (timeNow.after(quietHoursEndEvent)) {
            quietHoursEndEvent.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Return the mill removed above
        quietHoursEndEvent.add(Calendar.MILLISECOND, +1);

        // End event
        Intent intentEnd = new Intent(context, AlarmWakefulBroadcastReceiver.class);
        // Request code -2 plus this action identify the end alarm, apart from the start alarm (-1)
        // and reminder alarms.
        intentEnd.setAction(ReceiverConstants.ACTION_END_QUIET_HOURS);
        PendingIntent pendingIntentEnd = PendingIntent.getBroadcast(
                context, AppConstants.QUIET_HOURS_END_ALARM_ID, intentEnd,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManagerEnd = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManagerEnd.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quietHoursEndEvent.getTimeInMillis(), pendingIntentEnd);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManagerEnd.setExact(AlarmManager.RTC_WAKEUP, quietHoursEndEvent.getTimeInMillis(), pendingIntentEnd);
        } else {
            alarmManagerEnd.set(AlarmManager.RTC_WAKEUP, quietHoursEndEvent.getTimeInMillis(), pendingIntentEnd);
        }
    }
    //endregion

    /**
     * Check if the current time is within Quiet Hours.
     *
     * @param quietHoursStartTime start of quiet hours
     * @param quietHoursEndTime   end of quiet hours
     * @return true if time is within quiet hours. False, otherwise
     */
    private static boolean isTimeWithinQuietHours(String quietHoursStartTime, String quietHoursEndTime) {
        // Now
        Calendar timeNow = Calendar.getInstance();
        // Start time
        Calendar quietHoursStartCal = Calendar.getInstance();
        // Example, window "22:00"-"06:00": the end is before the start, so 03:00 is tested against
        // yesterday 22:00 to today 06:00, and 23:00 against today 22:00 to tomorrow 06:00. Both
        // "00:00" defaults give an empty window, never within.
        String[] splitStartTime = quietHoursStartTime.split(":");
        quietHoursStartCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(splitStartTime[0]));
        quietHoursStartCal.set(Calendar.MINUTE, Integer.valueOf(splitStartTime[1]));
        quietHoursStartCal.set(Calendar.SECOND, 0);
        // Milliseconds are zeroed here, so the bounds sit exactly on the minute.
        quietHoursStartCal.set(Calendar.MILLISECOND, 0);
        // End time
        String[] splitEndTime = quietHoursEndTime.split(":");
        Calendar quietHoursEndCal = Calendar.getInstance();
        quietHoursEndCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(splitEndTime[0]));
        quietHoursEndCal.set(Calendar.MINUTE, Integer.valueOf(splitEndTime[1]));
        quietHoursEndCal.set(Calendar.SECOND, 0);
        quietHoursEndCal.set(Calendar.MILLISECOND, 0);
        // Start compering
        if (quietHoursEndCal.before(quietHoursStartCal)) {
            // Quiet hours span midnight: move the start back a day
            // so it precedes today's end
            quietHoursStartCal.add(Calendar.DAY_OF_MONTH, -1);
            // after() and before() are strict, so the exact start and end instants count as
            // outside.
            boolean timeNowAfterStart = timeNow.after(quietHoursStartCal);
            boolean timeNowBeforeEnd = timeNow.before(quietHoursEndCal);
            boolean ret = timeNowAfterStart && timeNowBeforeEnd;
            // Shift both bounds a day forward to test the evening part, today's start to
            // tomorrow's end.
            quietHoursStartCal.add(Calendar.DAY_OF_MONTH, 1);
            quietHoursEndCal.add(Calendar.DAY_OF_MONTH, 1);
            if (ret) {
                return true;
            }
        }
        // In a same-day window such as "09:00"-"17:00", only this test runs.
        boolean timeNowAfterStart = timeNow.after(quietHoursStartCal);
        boolean timeNowBeforeEnd = timeNow.before(quietHoursEndCal);
        return timeNowAfterStart && timeNowBeforeEnd;
    }


    //region ----------------------- QuietHours
    /**
     * Start the quiet hours procedures
     *
     * @param context
     */
    private static synchronized void startQuietHours(Context context) {
        // Get shared preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Get if quiet hours is active
        boolean WasQuietHoursActive = sp.getBoolean(AppConstants.PREF_QUIET_HOURS_STATE, false);
        // If quiet hours is not already started, then proceed...
        if (!WasQuietHoursActive) {
            // The flag is written before reminders are stopped, so a second start (alarm plus
            // resume) does nothing. When the master switch "IsRemindersEnabled" is off, only the
            // flag changes.
            Logger.info(LOG_TAG, LOG_QUIET_HOURS_START);
            // Set quiet hours flag
            sp.edit().putBoolean(AppConstants.PREF_QUIET_HOURS_STATE, true).apply();
            // Get is master button enabled
            boolean IsEnabledMaster = sp.getBoolean(AppConstants.PREF_BIG_BUTTON, true);
            // Check if master button is enabled
            if (IsEnabledMaster) {
                // Master button is enabled, then stop remindeer alarms
                TaskStarter.ExecuteAsyncTask(new StopRemindeerAlarmTask(context), DatabaseContract.Remindeer.URI_REMINDEER_CONTENT);
            }
        }
    }

    /**
     * Stop the quiet hours procedures
     *
     * @param context
     */
    private static synchronized void stopQuietHours(Context context) {
        // Get shared preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Get if quiet hours is active
        boolean WasQuietHoursActive = sp.getBoolean(AppConstants.PREF_QUIET_HOURS_STATE, false);
        // If quiet hours started, then proceed to stop it
        if (WasQuietHoursActive) {
            // Reminders restart only if the master switch is on, so disabled reminders stay off
            // after quiet hours.
            Logger.info(LOG_TAG, LOG_QUIET_HOURS_END);
            // Set quiet hours flag
            sp.edit().putBoolean(AppConstants.PREF_QUIET_HOURS_STATE, false).apply();
            // Get is master button enabled
            boolean IsRemindeersEnabled = sp.getBoolean(AppConstants.PREF_BIG_BUTTON, true);
            // Check if master button is enabled
            if (IsRemindeersEnabled) {
                // Master button is enabled, then start remindeer alarms
                TaskStarter.ExecuteAsyncTask(new StartRemindeerAlarmTask(context), DatabaseContract.Remindeer.URI_REMINDEER_CONTENT);
            }
        }
    }
    //endregion


    /**
     * Update the start time of quiet hours.
     * If we are within new start of quiet hours time, then start the quiet hours.
     * Also the Start alarm will be reset.
     *
     * @param context
     * @param quietHoursStartTime
     */
    public static void updateStartOfQuietHours(Context context, String quietHoursStartTime) {
        // Set new Start of Quiet Hours Alarm
        setQuietHoursStartAlarm(context, quietHoursStartTime);
        // Check if we are within new Quiet Hours
        String quietHoursEndTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AppConstants.PREF_QUIET_HOURS_END, "00:00");
        // This can only start quiet hours. If the new start leaves now outside the window, an
        // active period stays until the end alarm or another stop.
        boolean isTimeWithinQuietHours = isTimeWithinQuietHours(quietHoursStartTime, quietHoursEndTime);
        if (isTimeWithinQuietHours) {
            // Start quiet hours procedures
            startQuietHours(context);
        }
    }

    /**
     * Update the end time of quiet hours.
     * If we are NOT within new Quiet Hours time, then stop the quiet hours.
     * Also the End alarm will be reset.
     *
     * @param context
     * @param quietHoursEndTime
     */
    public static void updateEndOfQuietHours(Context context, String quietHoursEndTime) {
        // Set new End of Quiet Hours Alarm
        setQuietHoursEndAlarm(context, quietHoursEndTime);
        // Check if we are within new Quiet Hours
        String quietHoursStartTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(AppConstants.PREF_QUIET_HOURS_START, "00:00");
        // This can only stop quiet hours. If the new end puts now inside the window, quiet hours
        // are not started here.
        boolean isTimeWithinQuietHours = isTimeWithinQuietHours(quietHoursStartTime, quietHoursEndTime);
        if (!isTimeWithinQuietHours) {
            // Stop quiet hours procedures
            stopQuietHours(context);
        }
    }

    /**
     * A helper that cancels all quiet hours alarms and stop the quiet hours procedures
     *
     * @param context
     */
    public static void cancelQuietHoursAlarms(Context context) {
        // Quiet Hours Start
        Intent intentStart = new Intent(context, AlarmWakefulBroadcastReceiver.class);
        // Action and request code must equal those in setQuietHoursStartAlarm, or cancel() matches
        // nothing.
        intentStart.setAction(ReceiverConstants.ACTION_BEGIN_QUIET_HOURS);
        PendingIntent pendingIntentStart = PendingIntent.getBroadcast(
                context, AppConstants.QUIET_HOURS_START_ALARM_ID, intentStart,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Quiet Hours End
        Intent intentEnd = new Intent(context, AlarmWakefulBroadcastReceiver.class);
        // Must match setQuietHoursEndAlarm: same action and request code -2.
        intentEnd.setAction(ReceiverConstants.ACTION_END_QUIET_HOURS);
        PendingIntent pendingIntentEnd = PendingIntent.getBroadcast(
                context, AppConstants.QUIET_HOURS_END_ALARM_ID, intentEnd,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancel them as we wont need them anymore
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling an alarm that was never set has no effect.
        alarmManager.cancel(pendingIntentStart);
        alarmManager.cancel(pendingIntentEnd);

        // Stop quiet hours procedures.
        // This will ensure that reminders are enabled.
        stopQuietHours(context);
    }

    /**
     * Resume quiet hours by setting the alarms and starting quiet hours if we
     * are within quiet hours time.
     *
     * @param context
     */
    public static void resumeQuietHours(Context context) {
        // Get start and end times of quiet hours
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With the "00:00" defaults both alarms go to the next midnight and the window is empty.
        String quietHoursStartTime = sp.getString(AppConstants.PREF_QUIET_HOURS_START, "00:00");
        String quietHoursEndTime = sp.getString(AppConstants.PREF_QUIET_HOURS_END, "00:00");
        // Set Alarms
        setQuietHoursStartAlarm(context, quietHoursStartTime);
        // Both alarms are rescheduled before the window check, so the next start and end are set
        // either way.
        setQuietHoursEndAlarm(context, quietHoursEndTime);
        // Check if now is within Quiet Hours
        boolean isTimeWithinQuietHours = isTimeWithinQuietHours(quietHoursStartTime, quietHoursEndTime);
        // A stale "IsQuietHoursActive" flag is not cleared here when now is outside the window.
        if (isTimeWithinQuietHours) {
            // Start quiet hours procedures
            startQuietHours(context);
        }
    }

    /**
     * Helper to check if current time is within quiet hours.
     *
     * @param context
     * @return true if now is within quiet hours
     */
    public static boolean isCurrentTimeWithinQuietHours(Context context) {
        // Get quiet hours times
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String quietHoursStartTime = sp.getString(AppConstants.PREF_QUIET_HOURS_START, "00:00");
        String quietHoursEndTime = sp.getString(AppConstants.PREF_QUIET_HOURS_END, "00:00");
        // Check if now is within quiet hours
        boolean isTimeWithinQuietHours = isTimeWithinQuietHours(quietHoursStartTime, quietHoursEndTime);
        // Reads the times only; the "IsQuietHoursActive" flag is not consulted.
        return isTimeWithinQuietHours;
    }


    /**
     * Helper for the broadcast receivers to do what is needed when begin quiet
     * hours event is reached.
     *
     * @param context
     */
    public static void onBeginQuietHoursReached(Context context) {
        // Get quiet hours times
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Starts without a window check, since at the exact start instant isTimeWithinQuietHours
        // would answer false. The time is read from preferences, so a changed start applies from
        // the next alarm.
        String quietHoursStartTime = sp.getString(AppConstants.PREF_QUIET_HOURS_START, "00:00");
        // Begin quiet hours procedures
        startQuietHours(context);
        // Restart alarm for the next day
        setQuietHoursStartAlarm(context, quietHoursStartTime);
    }

    /**
     * Helper for the broadcast receivers to do what is needed when end quiet
     * hours event is reached.
     *
     * @param context
     */
    public static void onEndQuietHoursReached(Context context) {
        // Get quiet hours times
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Stops without a window check; the stored end time decides the next end alarm.
        String quietHoursEndTime = sp.getString(AppConstants.PREF_QUIET_HOURS_END, "00:00");
        // Stop quiet hours procedures
        stopQuietHours(context);
        // Restart alarm for the next day
        setQuietHoursEndAlarm(context, quietHoursEndTime);
    }
}
