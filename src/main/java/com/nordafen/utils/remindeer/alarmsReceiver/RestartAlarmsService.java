/*
 * Handles the restart-alarms action on the IntentService worker thread, rebuilding alarm state
 * from the default shared preferences. Nothing happens unless the reminder-notifications key has
 * been stored. With automatic quiet hours on, the stored quiet-hours state is cleared and quiet
 * hours are resumed. The state is then read back to decide whether the active reminders alarm is
 * started.
 */
package com.nordafen.utils.remindeer.alarmsReceiver;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nordafen.utils.remindeer.alarmsManagement.QuietHoursHelper;
import com.nordafen.utils.remindeer.alarmsManagement.RemindeerAlarmManager;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.ReceiverConstants;

/**
 * Used to restart the alarms
 */
public class RestartAlarmsService extends IntentService
{
    /**
     * Constructor
     */
    public RestartAlarmsService()
    {
        super("RestartAlarmsService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null && intent.getAction() != null &&
                intent.getAction().compareTo(ReceiverConstants.ACTION_RESTART_ALARMS) == 0)
        {
            //Start/restart the alarms
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // An absent key means the settings were never saved, so no alarms are restarted.
            if(prefs.contains(AppConstants.PREF_BIG_BUTTON))
            {
                boolean areQuietHoursEnabled =
                        prefs.getBoolean(AppConstants.PREF_AUTO_QUIET_HOURS, false);
                // With automatic quiet hours off, the stored state is left as it was and still
                // decides the check below.
                if(areQuietHoursEnabled)
                {
                    //Reset the quiet hours state
                    prefs.edit().putBoolean(AppConstants.PREF_QUIET_HOURS_STATE, false).apply();

                    //Restart the quiet hours event
                    QuietHoursHelper.resumeQuietHours(this);
                }

                boolean areReminderNotificationsEnabled =
                        prefs.getBoolean(AppConstants.PREF_BIG_BUTTON, true);
                // This runs after resumeQuietHours, so any state it wrote is the one that counts.
                boolean areQuietHoursActive = prefs.getBoolean(AppConstants.PREF_QUIET_HOURS_STATE, false);
                // Reminders are rescheduled only when notifications are on and quiet hours are not
                // in effect.
                if(areReminderNotificationsEnabled && !areQuietHoursActive)
                {
                    RemindeerAlarmManager.startActiveRemindeersAlarm(this);
                }
            }
        }
    }
}
