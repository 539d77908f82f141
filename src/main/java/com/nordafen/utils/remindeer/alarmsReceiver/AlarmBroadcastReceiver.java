package com.nordafen.utils.remindeer.alarmsReceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.nordafen.utils.remindeer.alarmsManagement.AdjustTimeZoneTask;
import com.nordafen.utils.remindeer.alarmsManagement.DeleteDataTask;
import com.nordafen.utils.remindeer.alarmsManagement.QuietHoursHelper;
import com.nordafen.utils.remindeer.alarmsManagement.TaskStarter;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.LoggerContextualInitializer;
import com.nordafen.utils.remindeer.helperClasses.ReceiverConstants;

/**
 * Broadcast receiver for handling command sent via Intent
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "AlarmReceiver";
    private static final String LOG_ERROR = "BroadcastReceiver encountered an exception: %1$s";
    private static final String LOG_INCOMING = "Got a request: %1$s";

    /**
     * Handle received broadcast intent. Relevant Intents: BOOT_COMPLETED, MY_PACKAGE_REPLACED,
     * TIMEZONE_CHANGED, ACTION_DISMISS_NOTIFICATION and ACTION_DISMISS_ALL_NOTIFICATIONS
     *
     * @param context - Context the receiver is running.
     * @param intent  - The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Every exception is caught and only logged, so no single broadcast can crash the
        // receiver. The logged message may be null.
        try {
            LoggerContextualInitializer.initLogger(context);

            // Get intent's action
            String intentAction = intent.getAction();

            Logger.debug(LOG_TAG, LOG_INCOMING, intentAction);

            if (intentAction != null) {
                // compareTo(...) == 0 is used as plain string equality throughout.
                if (intentAction.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0) {
                    // The service should begin if the action is BOOT_COMPLETED
                    // Start service that also starts the stopped Remindeers
                    Intent startIntent = new Intent(context, RestartAlarmsService.class);
                    // Boot and package replacement both go to the same restart action of
                    // RestartAlarmsService.
                    startIntent.setAction(ReceiverConstants.ACTION_RESTART_ALARMS);
                    context.startService(startIntent);
                } else if (intentAction.compareTo(Intent.ACTION_MY_PACKAGE_REPLACED) == 0) {
                    // App has been updated
                    // Start service that also starts the stopped Remindeers
                    Intent startIntent = new Intent(context, RestartAlarmsService.class);
                    startIntent.setAction(ReceiverConstants.ACTION_RESTART_ALARMS);
                    context.startService(startIntent);
                } else if (intentAction.compareTo(Intent.ACTION_TIMEZONE_CHANGED) == 0) {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // "CurrentTimezone" holds the last zone handled here. It is null before the
                    // first change, so the first broadcast is always processed.
                    String previousTimezone = prefs.getString(AppConstants.PREF_CURR_TIMEZONE, null);
                    String currentTimezone = intent.getStringExtra("time-zone");

                    // Only handle change when it's relevant
                    if ((previousTimezone == null) || (previousTimezone.compareTo(currentTimezone) != 0)) {

                        // Adjust Remindeers times for the new timezone
                        AdjustTimeZoneTask task = new AdjustTimeZoneTask(context, previousTimezone, currentTimezone);
                        // The adjustment runs asynchronously and may still be running after
                        // onReceive returns.
                        TaskStarter.ExecuteAsyncTask(task, DatabaseContract.Remindeer.URI_REMINDEER_CONTENT);

                        // Check if auto quiet hours required
                        boolean isAutoQuietHours = prefs.getBoolean(AppConstants.PREF_AUTO_QUIET_HOURS, false);

                        // "CurrentTimezone" is written only after these steps. If one of them
                        // throws, the old zone stays stored and the next broadcast repeats the
                        // adjustment.
                        if (isAutoQuietHours) {
                            // Set quiet hours as not active before starting the task
                            prefs.edit().putBoolean(AppConstants.PREF_QUIET_HOURS_STATE, false).apply();

                            // Start auto quiet hours
                            QuietHoursHelper.resumeQuietHours(context);
                        }

                        // New timezone
                        prefs.edit().putString(AppConstants.PREF_CURR_TIMEZONE, currentTimezone).apply();
                    }

                } else if (intentAction.compareTo(ReceiverConstants.ACTION_DISMISS_NOTIFICATION) == 0) {
                    // Get notification URI
                    String notificationUriString = intent.getStringExtra(ReceiverConstants.NOTIFICATION_URI);

                    // Without the URI extra no row is deleted, but the notification is still
                    // cancelled.
                    if (notificationUriString != null) {
                        // Delete dismissed Notification from database
                        Uri notificationUri = Uri.parse(notificationUriString);
                        TaskStarter.ExecuteAsyncTask(new DeleteDataTask(context, null), notificationUri);
                    }

                    NotificationManager notifyMgr =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Id 1 is the id AlarmHandlerService uses for text notifications.
                    notifyMgr.cancel(AppConstants.REMINDEER_NOTIFICATION_ID);

                } else if (intentAction.compareTo(ReceiverConstants.ACTION_DISMISS_ALL_NOTIFICATIONS) == 0) {
                    // Remove all notifications from table
                    TaskStarter.ExecuteAsyncTask(
                            new DeleteDataTask(context), DatabaseContract.Notification.URI_NOTIFICATION_CONTENT);

                    NotificationManager notifyMgr =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels the same id 1 notification after all rows are queued for deletion.
                    notifyMgr.cancel(AppConstants.REMINDEER_NOTIFICATION_ID);
                }
            }
        } catch (Exception ex) {
            Logger.error(LOG_TAG, LOG_ERROR, ex.getMessage());
        }
    }
}
