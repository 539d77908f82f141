/*
 * Sorts incoming broadcasts and passes the three alarm actions on to AlarmHandlerService through
 * startWakefulService, so a wake lock is held while the service works. The logger gets the context
 * before anything is logged. A new-reminder broadcast must carry text, id and time extras;
 * otherwise it is logged and dropped. If it arrives before its scheduled minute, it is handed back
 * to RemindeerAlarmManager. If not, its extras are copied onto the service intent. Quiet-hours
 * actions are forwarded with only the action set.
 */
package com.nordafen.utils.remindeer.alarmsReceiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.nordafen.utils.remindeer.alarmsManagement.RemindeerAlarmManager;
import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.LoggerContextualInitializer;
import com.nordafen.utils.remindeer.helperClasses.ReceiverConstants;

import java.util.Calendar;

/**
 * Used to fire the alarms and dispatch them to the AlarmService
 * using the wakeful variant
 */
public class AlarmWakefulBroadcastReceiver extends WakefulBroadcastReceiver
{
    //Log messages
    private static final String LOG_TAG = "WakefulReceiver";
    private static final String LOG_INCOMING = "Got an action: %1$s";
    private static final String LOG_MISSING_INFO =
            "Reminder alarm received without proper details - alarm ignored, id: %1$s";
    private static final String LOG_OOPS =
            "Oops, alarm triggered too early - " +
            "resetting alarm and ignoring the current one, id: %1$d";

    /**
     * Dispatches the intent to the {@link AlarmHandlerService AlarmHandlerService}
     *
     * @param context           the context
     * @param initialIntent     the intent received
     */
    @Override
    public void onReceive(Context context, Intent initialIntent)
    {
        LoggerContextualInitializer.initLogger(context);
        String action = initialIntent.getAction();
        Logger.debug(LOG_TAG, LOG_INCOMING, action);

        // A null action or any other action ends here after being logged, with no service started.
        if(action != null &&
                (action.compareTo(ReceiverConstants.ACTION_NEW_REMINDEER) == 0 ||
                action.compareTo(ReceiverConstants.ACTION_BEGIN_QUIET_HOURS) == 0 ||
                action.compareTo(ReceiverConstants.ACTION_END_QUIET_HOURS) == 0))
        {
            Intent intent = new Intent(context, AlarmHandlerService.class);
            intent.setAction(action);
            if(action.compareTo(ReceiverConstants.ACTION_NEW_REMINDEER) == 0)
            {
                //All reminder notifications require for the required intent fields to be valid
                String reminderText = initialIntent.getStringExtra(ReceiverConstants.ALARM_TEXT);
                // The -1 defaults mark a missing extra, so an id or timestamp that really equals
                // -1 is also rejected.
                int reminderId = initialIntent.getIntExtra(ReceiverConstants.REMINDEER_ID, -1);
                long reminderTimestamp = initialIntent.getLongExtra(ReceiverConstants.ALARM_TIME, -1);
                if(reminderText == null || reminderId == -1 || reminderTimestamp == -1)
                {
                    Logger.error(LOG_TAG, LOG_MISSING_INFO, reminderId);
                    return;
                }

                //In case the alarm fires before its scheduled minute, reschedule it instead of showing it
                Calendar currentCal = Calendar.getInstance();
                // Dropping seconds and milliseconds rounds now down to its minute. For an alarm
                // due at 10:05:00.000 that fires at 10:04:59.800, now becomes 10:04:00 and is
                // rescheduled. Firing at 10:05:00.300 gives 10:05:00, which is not smaller, so the
                // alarm is shown.
                currentCal.set(Calendar.MILLISECOND, 0);
                currentCal.set(Calendar.SECOND, 0);
                long currentTime = currentCal.getTimeInMillis();
                if(currentTime < reminderTimestamp)
                {
                    Logger.warn(LOG_TAG, LOG_OOPS, reminderId);

                    //Try to reschedule the alarm
                    RemindeerAlarmManager.startSingleRemindeerAlarm(context, reminderId, false);
                    // Returning here skips startWakefulService, so no wake lock is taken for an
                    // early alarm.
                    return;
                }

                //Populate the intent
                intent.putExtra(ReceiverConstants.ALARM_TEXT, reminderText);
                intent.putExtra(ReceiverConstants.REMINDEER_ID, reminderId);
                intent.putExtra(ReceiverConstants.CUSTOM_SOUND_PATH,
                        initialIntent.getStringExtra(ReceiverConstants.CUSTOM_SOUND_PATH));
                // Missing flag counts as a text notification; the sound path is copied even when
                // absent.
                intent.putExtra(
                        ReceiverConstants.IS_TEXT_NOTIFICATION,
                        initialIntent.getBooleanExtra(ReceiverConstants.IS_TEXT_NOTIFICATION, true));
            }

            startWakefulService(context, intent);
        }
    }
}
