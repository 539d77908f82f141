package com.nordafen.utils.remindeer.alarmsManagement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nordafen.utils.remindeer.alarmsReceiver.AlarmWakefulBroadcastReceiver;
import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.ReceiverConstants;
import com.nordafen.utils.remindeer.helperClasses.RepetitionModes;

/**
 * A helper class to start and stop the alarm of a reminder
 */
class RemindeerAlarmHelper {
    private static final String LOG_TAG = "AlarmTimeCalc";
    private static final String LOG_NEXT_TIME = "Next time to start reminder: %1$d is: %2$d";
    private static final String LOG_ALARM_SET = "Reminder: %1$d was set to its next time";
    private static final String LOG_ALARM_STOPPED = "Reminder: %1$d was stopped";

    /**
     * Start remindeers alarm, set the next planned time of it.
     * If next planned time is -1, then this suggests that there is no more
     * planned start times for the alarm, hence no alarm will be set.
     *
     * @param context
     * @param remindeerId
     * @param description
     * @param startTime
     * @param repetitionMode
     * @param primaryInterval
     * @param secondaryInterval
     * @param customSound
     * @param isTextNotification whether the reminder is shown as a text notification
     * @return Unix time in milli of next reminder start time. -1 if no more future date.
     */
    static long startAlarm(Context context, int remindeerId, String description, long startTime, RepetitionModes repetitionMode, int primaryInterval, int secondaryInterval, String customSound, boolean isTextNotification) {
        // Create intent to start alarm
        Intent intent = new Intent(context, AlarmWakefulBroadcastReceiver.class);
        // Action plus remindeerId as request code identify a reminder's alarm; extras are not part
        // of the match. FLAG_UPDATE_CURRENT replaces the extras of an existing one, so text and
        // time change on restart.
        intent.setAction(ReceiverConstants.ACTION_NEW_REMINDEER);
        // Put reminder details in the intent
        intent.putExtra(ReceiverConstants.ALARM_TEXT, description);
        // The receiver reads this id to know which reminder fired.
        intent.putExtra(ReceiverConstants.REMINDEER_ID, remindeerId);

        if (customSound != null) {
            intent.putExtra(ReceiverConstants.CUSTOM_SOUND_PATH, customSound);
            // isTextNotification is sent only with a custom sound; without one the extra is absent
            // whatever its value.
            intent.putExtra(ReceiverConstants.IS_TEXT_NOTIFICATION, isTextNotification);
        }
        //Get the correct time from AlarmTimeCalculator (new)
        long nextAlarm = AlarmTimeCalculatorNew.getNextTime(startTime, repetitionMode, primaryInterval, secondaryInterval);
        // -1 means no future time. Nothing is scheduled then, and an alarm already set for this id
        // is not cancelled here.
        Logger.info(LOG_TAG, LOG_NEXT_TIME, remindeerId, nextAlarm);
        if (nextAlarm != -1) {
            // Put next alarm, in UNIX long time, in the intent
            intent.putExtra(ReceiverConstants.ALARM_TIME, nextAlarm);
            // PendingIntent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, remindeerId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // AlarmManager
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Same API split as the quiet hours alarms: exact and Doze-proof where the platform
            // allows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
            }
            Logger.info(LOG_TAG, LOG_ALARM_SET, remindeerId);
        }
        // Callers store this as next_alarm and deactivate the reminder on -1.
        return nextAlarm;
    }


    /**
     * Stop remindeers alarm
     *
     * @param context
     * @param remindeerId
     */
    static void stopAlarm(Context context, int remindeerId) {
        // Create intent matching the one used to start the alarm
        Intent intent = new Intent(context, AlarmWakefulBroadcastReceiver.class);
        intent.setAction(ReceiverConstants.ACTION_NEW_REMINDEER);
        // Get pending intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, remindeerId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Get alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel the Pending Intent
        alarmManager.cancel(pendingIntent);
        Logger.info(LOG_TAG, LOG_ALARM_STOPPED, remindeerId);
    }

}
