package com.nordafen.utils.remindeer.alarmsReceiver;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.activities.NotificationPopupActivity;
import com.nordafen.utils.remindeer.activities.RemindeerMainActivity;
import com.nordafen.utils.remindeer.alarmsManagement.QuietHoursHelper;
import com.nordafen.utils.remindeer.alarmsManagement.RemindeerAlarmManager;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.ApplicationStates;
import com.nordafen.utils.remindeer.helperClasses.FilesHelper;
import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.ReceiverConstants;

import java.io.IOException;
import java.util.Calendar;

/**
 * Intent service to deal with received reminder and quiet hours alarms
 */
public class AlarmHandlerService extends IntentService {

    private static final String LOG_TAG = "AlarmService";
    private static final String LOG_CUSTOM_SOUND_ERROR = "Got an exception while playing the custom sound: %1$s";
    private static final String LOG_MISSING_INFO = "Reminder alarm received without proper details - alarm ignored, id: %1$d";
    private static final String LOG_OOPS = "Oops, Reminder was triggered inside quiet hours - alarm ignored, id: %1$d";
    private static final String LOG_PLAY_WAIT = "Waiting for previous play to finish";
    private static final String LOG_REMINDER_ALARM = "Dealing with a reminder alarm for: %1$d";
    private static final String LOG_START_QUIET_HOURS = "Dealing with start of quiet hours";
    private static final String LOG_END_QUIET_HOURS = "Dealing with end of quiet hours";
    private static final String LOG_SLEEP_ERROR = "Play thread sleep interrupted: %1$s";
    private static final String LOG_WAIT_ERROR = "Timeout while waiting for player thread to end: %1$s";

    /**
     * Set by createNotification when a player thread starts, then read and reset in
     * onHandleIntent. IntentService handles one intent at a time on its worker thread, so one
     * alarm's flag is cleared before the next alarm runs.
     */
    private static boolean sIsWaiting = false;
    /**
     * Holds the thread of the current alarm only. It is replaced whenever a new sound starts.
     */
    private playerThread mPlayerThread;

    public AlarmHandlerService() {
        super("AlarmHandlerService");
    }


    /**
     * Handle received intent. Relevant intent's actions:
     * ACTION_NEW_REMINDEER, ACTION_BEGIN_QUIET_HOURS, ACTION_END_QUIET_HOURS
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            // Get intent's action
            String intentAction = intent.getAction();

            // Check the incoming action
            if (intentAction.compareTo(ReceiverConstants.ACTION_NEW_REMINDEER) == 0) {
                // Get current system time
                Calendar now = Calendar.getInstance();

                // These are left unassigned on purpose: every path either sets them from the
                // extras or returns.
                String alarmText;
                int remindeerId;
                String customSoundFilePath;
                boolean isNotification;

                // Get the information from the intent
                Bundle bundle = intent.getExtras();
                // With no extras the method returns early, so the wakelock must be released here;
                // the release at the end would be skipped.
                if (bundle != null) {
                    alarmText = intent.getStringExtra(ReceiverConstants.ALARM_TEXT);
                    // -1 marks a missing id, and handleRemindeerAlarm rejects it.
                    remindeerId = intent.getIntExtra(ReceiverConstants.REMINDEER_ID, -1);
                    customSoundFilePath = intent.getStringExtra(ReceiverConstants.CUSTOM_SOUND_PATH);
                    // If the sender does not say otherwise, the alarm is treated as a text
                    // notification.
                    isNotification = intent.getBooleanExtra(ReceiverConstants.IS_TEXT_NOTIFICATION, true);
                } else {
                    AlarmWakefulBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }

                // Log action
                Logger.debug(LOG_TAG, LOG_REMINDER_ALARM, remindeerId);

                // Handle the alarm
                handleRemindeerAlarm(alarmText, remindeerId, now, customSoundFilePath, isNotification);

                // Waiting here keeps the wakelock, which is released at the end of this method,
                // until the sound has finished playing.
                if (sIsWaiting) {
                    if (mPlayerThread != null) {
                        // Wait for player to complete before releasing WakeLock
                        try {
                            Logger.debug(LOG_TAG, LOG_PLAY_WAIT);

                            // Join to thread so this (main) thread will complete only if the player's finished
                            mPlayerThread.join(60000); // Wait for a max of 60s
                            // join returns after at most 60 s even if playback goes on. The
                            // reference is cleared only when the join was not interrupted.
                            mPlayerThread = null;

                        } catch (InterruptedException e) {
                            // Log error
                            Logger.warn(LOG_TAG, LOG_WAIT_ERROR, e.getMessage());
                        }
                    }
                    // Reset waiting flag
                    sIsWaiting = false;
                }
            } else if (intentAction.compareTo(ReceiverConstants.ACTION_BEGIN_QUIET_HOURS) == 0) {
                // Log start of quiet hours
                Logger.debug(LOG_TAG, LOG_START_QUIET_HOURS);

                // The service should begin Quiet Hours
                QuietHoursHelper.onBeginQuietHoursReached(this);

            } else if (intentAction.compareTo(ReceiverConstants.ACTION_END_QUIET_HOURS) == 0) {
                // Log end of quiet hours
                Logger.debug(LOG_TAG, LOG_END_QUIET_HOURS);

                // The service should end Quiet Hours
                QuietHoursHelper.onEndQuietHoursReached(this);
            }

            // Release the wakelock
            AlarmWakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // this service does not support binding
        return null;
    }

    /*
     * Handle a triggered reminder alarm.
     */
    private void handleRemindeerAlarm(String alarmText, int remindeerId, Calendar now, String customSoundFilePath, boolean isNotification) {
        Uri notificationUri;
        boolean isCustomSound = false;

        // Don't trigger within quiet hours, while they are in use
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(AppConstants.PREF_AUTO_QUIET_HOURS, false)
                && QuietHoursHelper.isCurrentTimeWithinQuietHours(this)) {
            // Returning here also skips the rescheduling below, so an alarm fired within quiet
            // hours does not set its next trigger.
            Logger.warn(LOG_TAG, LOG_OOPS, remindeerId);
            return;
        }

        // Check input
        if ((alarmText == null) || (remindeerId == -1)) {
            // This return also skips rescheduling.
            Logger.error(LOG_TAG, LOG_MISSING_INFO, remindeerId);
            return;
        }

        // A custom sound is used only when "IsAudioEnabled" is on (default true) and the file
        // exists. Otherwise alarmSoundFilePath stays null and the default ringtone is attached to
        // the notification instead.
        Uri alarmSoundFilePath = null;
        if (prefs.getBoolean(AppConstants.PREF_AUDIO_STATE, true)) {
            if ((customSoundFilePath != null) && (FilesHelper.isFileExists(customSoundFilePath))) {
                // Custom ringtone
                alarmSoundFilePath = FilesHelper.getUriOfFile(customSoundFilePath);
                // isCustomSound is true only if the file resolved to a Uri.
                isCustomSound = (alarmSoundFilePath != null);
            }

        }

        // Check to see if it needs to be sent as a notification
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A silent or vibrate ringer forces a visible text notification. In other modes the value
        // from the intent is kept.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                isNotification = true;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                isNotification = true;
                break;
        }

        // Log the alarm time to the Notifications table
        notificationUri = null;
        // A row is logged unless a custom sound plays without a text notification. In that case
        // notificationUri stays null.
        if ((!isCustomSound) || (isNotification)) {
            // Prepare data and insert notification
            ContentValues values = new ContentValues();
            values.put(DatabaseContract.Notification.COLUMN_NAME_TEXT, alarmText);
            values.put(DatabaseContract.Notification.COLUMN_NAME_WAKE_TIME, now.getTimeInMillis());
            values.put(DatabaseContract.Notification.COLUMN_NAME_REMINDEER_ID, remindeerId);
            notificationUri = getContentResolver()
                    .insert(DatabaseContract.Notification.URI_NOTIFICATION_CONTENT, values);
        }

        // Start (schedule) this alarm as a new alarm with the next trigger time
        RemindeerAlarmManager.startSingleRemindeerAlarm(this.getApplicationContext(), remindeerId, true);

        // Need to create notification only if not (ActivityNotification visible or app is closed)
        if (ApplicationStates.isApplicationNotVisible() ||
                !ApplicationStates.isNotificationTabVisible() ||
                (isCustomSound && !isNotification)) {

            // Create a notification
            createNotification(this, alarmText, alarmSoundFilePath, isNotification, notificationUri);
        }
    }

    /*
     * Create a notification for a triggered reminder in the notification bar.
     */
    private synchronized void createNotification(Context context, String notificationText, Uri alarmSoundFilePath,
                                                boolean isNotification, Uri notificationUri) {

        // synchronized guards mPlayerThread and sIsWaiting, which this method writes.
        android.app.Notification notification;

        // Without a custom sound the reminder is always shown as a text notification
        if (alarmSoundFilePath == null) {
            // Without a custom sound the reminder always ends in a posted notification. With one,
            // the sound always plays, with or without a notification.
            isNotification = true;
        }

        // Get alarm sound (may be specific for a Remindeer or default from Settings)
        Uri alarmSound = alarmSoundFilePath;
        SharedPreferences phoneStatePrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (alarmSound == null) {
            // No custom sound set, get the default (Settings)
            String alarmSoundStr = phoneStatePrefs.getString(AppConstants.PREF_NOTIFICATION_RINGTONE, "");
            alarmSound = Uri.parse(alarmSoundStr);
        }

        // Vibrate
        int vibrate = Integer.valueOf(phoneStatePrefs.getString(AppConstants.PREF_NOTIFICATION_VIBRATE, "1"));

        // Get New Remindeer Notification text and icon ready
        NotificationCompat.Builder mNotifyBuilder =
                new NotificationCompat.Builder(context).setAutoCancel(true);

        // Set notification parameter
        if (alarmSoundFilePath == null) {
            // The notification sound is set only when there is no custom file. The custom file is
            // played by playerThread, so the two never overlap.
            mNotifyBuilder.setSound(alarmSound);
        }

        // "1" is default vibration, "2" and "3" vibrate with no delay for 200 ms and 500 ms, and
        // any other value means no vibration.
        switch (vibrate) {
            case 1: // Default vibration
                mNotifyBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
                break;
            case 2: // Short vibration
                long[] vibrationPattern = {0, 200};
                mNotifyBuilder.setVibrate(vibrationPattern);
                break;
            case 3: // Long vibration
                long[] vibrationPattern2 = {0, 500};
                mNotifyBuilder.setVibrate(vibrationPattern2);
                break;
            default: // None
                break;
        }

        if (isNotification) {
            mNotifyBuilder.setContentText(notificationText).setSmallIcon(R.drawable.remindeer_notification);

            // Set accent color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mNotifyBuilder.setColor(context.getResources().getColor(R.color.remindeer_primary_color, context.getTheme()));
            }

            // Dismiss Intent
            Intent delDismiss = new Intent(context, AlarmBroadcastReceiver.class);
            delDismiss.setAction(ReceiverConstants.ACTION_DISMISS_NOTIFICATION);
            delDismiss.putExtra(ReceiverConstants.NOTIFICATION_URI, notificationUri.toString());
            // Request codes -3 and -4 keep the dismiss and dismiss-all PendingIntents separate.
            // FLAG_UPDATE_CURRENT replaces the URI extra on the existing dismiss intent, so it
            // targets the newest row.
            PendingIntent dismissIntent = PendingIntent.getBroadcast(context, -3, delDismiss, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotifyBuilder.addAction(R.drawable.ic_done_white_24dp, context.getResources().getString(R.string.button_dismiss), dismissIntent);

            // Check number of active notifications
            int activeNotifications = 0;
            // Counts every row in the notifications table, including the one just inserted. For
            // example, 3 rows give a badge of 3 and a "dismiss all" action.
            String[] projection = new String[]{"count(*) AS count"};
            Cursor cursor = context.getContentResolver().query(DatabaseContract.Notification.URI_NOTIFICATION_CONTENT,
                    projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    activeNotifications = cursor.getInt(0);
                }
                cursor.close();
            }

            // A count of 0 or 1 gives the single-reminder title.
            if (activeNotifications > 1) {
                // Multiple notifications
                mNotifyBuilder.setNumber(activeNotifications);
                mNotifyBuilder.setContentTitle(context.getResources().getString(R.string.notification_title_multiple));

                // Dismiss All Intent
                Intent delAllDismiss = new Intent(context, AlarmBroadcastReceiver.class);
                delAllDismiss.setAction(ReceiverConstants.ACTION_DISMISS_ALL_NOTIFICATIONS);
                PendingIntent dismissAllIntent = PendingIntent.getBroadcast(context, -4, delAllDismiss, PendingIntent.FLAG_UPDATE_CURRENT);

                mNotifyBuilder.addAction(R.drawable.ic_done_all_white_24dp, context.getResources().getString(R.string.button_dismiss_all), dismissAllIntent);
            } else {
                // Single notification
                mNotifyBuilder.setContentTitle(context.getResources().getString(R.string.notification_title_single));
            }

            // LED
            String ledColor = phoneStatePrefs.getString(AppConstants.PREF_NOTIFICATION_LIGHT, AppConstants.NO_LIGHT);
            if (ledColor.compareTo(AppConstants.NO_LIGHT) != 0) {
                // The stored value must be a color string that Color.parseColor accepts. The LED
                // is on for 1000 ms and off for 5000 ms.
                mNotifyBuilder.setLights(Color.parseColor(ledColor), 1000, 5000);
            }

            // Intent if user selects the notification
            Intent notifyIntent = new Intent(context, RemindeerMainActivity.class);
            notifyIntent.setAction(AppConstants.ACTION_NOTIFICATION_PRESSED);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mNotifyBuilder.setContentIntent(PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Both checks are strict: API 24 and up get CATEGORY_REMINDER, API 22–23 get
        // CATEGORY_ALARM, and lower levels get no category.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            mNotifyBuilder.setCategory(android.app.Notification.CATEGORY_REMINDER);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            mNotifyBuilder.setCategory(android.app.Notification.CATEGORY_ALARM);
        }

        // Get the notification ID
        int notificationId;
        if (isNotification) {
            // Reusing id 1 makes each new text notification replace the previous one, which then
            // shows the count instead. The dismiss actions cancel this id.
            notificationId = AppConstants.REMINDEER_NOTIFICATION_ID;
        } else {
            notificationId = AppConstants.REMINDEER_SOUND_NOTIFICATION_ID;
        }

        // "0" means no popup. Other values are read in showPopupActivity.
        int popupWindowType = Integer.valueOf(phoneStatePrefs.getString(
                AppConstants.PREF_NOTIFICATION_POPUP, "0"));
        // Show popup only for text notifications
        boolean showPopup =
                isNotification && (popupWindowType != 0) && ApplicationStates.isApplicationNotVisible();
        // High priority applies to every notification shown without the popup, including
        // sound-only ones.
        if (!showPopup) {
            // Without a popup, raise the notification's priority
            mNotifyBuilder.setPriority(android.app.Notification.PRIORITY_HIGH);
        }

        // Only text notifications are posted, so id 2 never reaches notify here.
        if (isNotification) {
            // Notify
            notification = mNotifyBuilder.build();
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(notificationId, notification);
        }

        // If using rich notifications
        if (alarmSoundFilePath != null) {
            // Set waiting flag so the WakeLock won't be released now
            sIsWaiting = true;
            // Play the sound file
            mPlayerThread = new playerThread(context, alarmSoundFilePath);
            // sIsWaiting is set before start(), so onHandleIntent joins this thread before
            // releasing the wakelock.
            mPlayerThread.start();
        }

        // The popup opens after the notification is posted and the sound has started.
        if (showPopup) {
            // Open popup if user is in other app
            showPopupActivity(context, popupWindowType);
        }
    }

    /**
     * isInteractive is reached only through the LOLLIPOP check in showPopupActivity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isScreenOn(PowerManager pm) {
        return pm.isInteractive();
    }

    /*
     * Display the notification popup window.
     */
    private static void showPopupActivity(Context context, int popupWindowType) {
        boolean isOnTop;

        // Check if screen is on
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isScreenOn = isScreenOn(pm);
        } else {
            isScreenOn = pm.isScreenOn();
        }

        // With the screen on, types 1 and 3 show a popup that is not on top, and any other type
        // shows none. With the screen off, any non-zero type shows a popup, on top unless the type
        // is 1.
        if (isScreenOn) {
            // With the screen on, the popup is shown only for these types
            if ((popupWindowType == 1) || (popupWindowType == 3)) {
                isOnTop = false;
            } else {
                return;
            }
        } else {
            // Screen is off
            isOnTop = (popupWindowType != 1);
        }

        // Open popup window
        Intent popupIntent = new Intent(((AlarmHandlerService) context).getBaseContext(), NotificationPopupActivity.class);
        // context must be an AlarmHandlerService, or these casts throw ClassCastException.
        popupIntent.putExtra("isOnTop", isOnTop);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((AlarmHandlerService) context).getApplication().startActivity(popupIntent);
    }

    /**
     * This thread handles sound playing.
     */
    private class playerThread extends Thread implements MediaPlayer.OnCompletionListener {

        /**
         * Each thread plays one alarm: an optional intro, then the custom sound. It ends when its
         * looper quits.
         */
        private final Context mContext;
        private final Uri mSoundFileUri;
        private MediaPlayer mPlayer;
        private android.os.Looper mCurrentLooper;

        playerThread(Context context, Uri alarmTone) {
            super("AlarmHandlerService-playerThread");
            mContext = context;
            mSoundFileUri = alarmTone;
        }

        @Override
        public void run() {
            // Prepare thread looper
            Looper.prepare();
            // MediaPlayer delivers completion callbacks on the looper of the thread that created
            // it, so this looper must exist before any player is made.
            mCurrentLooper = Looper.myLooper();

            // Play an intro if requested
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String introStr = prefs.getString(AppConstants.PREF_AUDIO_INTRO, "NONE");
            if (introStr.compareTo("NONE") != 0) {
                MediaPlayer introPlayer = MediaPlayer.create(mContext,
                        mContext.getResources().getIdentifier(introStr, "raw", mContext.getPackageName()));

                // Set volume: the player takes 0 to 1, so the stream's step is scaled by its top step
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                float volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                        / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                introPlayer.setVolume(volume, volume);

                introPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The intro player is released before the custom sound starts, so only one
                        // player exists at a time.
                        mp.release();

                        // Play the custom sound after the intro
                        playCustomSound();
                    }
                });
                introPlayer.start();
            } else {
                playCustomSound();
            }
            // Blocks until onCompletion or the error path quits the looper. That quit lets the
            // join in onHandleIntent return before its 60 s limit.
            Looper.loop();
        }

        private void playCustomSound() {
            // Play the sound file
            mPlayer = new MediaPlayer();

            try {
                // Set the sound file to play
                mPlayer.setDataSource(mContext, mSoundFileUri);

                // Set volume: the player takes 0 to 1, so the stream's step is scaled by its top step
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                float volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                        / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                mPlayer.setVolume(volume, volume);

                // Prepare and start playback
                mPlayer.prepare();
                // The listener is set before start(), so a short sound cannot finish before it is
                // registered.
                mPlayer.setOnCompletionListener(this);
                mPlayer.start();
            } catch (IOException e) {
                // Log the problem
                Logger.error(LOG_TAG, LOG_CUSTOM_SOUND_ERROR, e.getMessage());
                mPlayer.release();
                mPlayer = null;

                // On an IOException no completion callback will come, so the looper is quit here
                // to end the thread.
                if (mCurrentLooper != null) {
                    mCurrentLooper.quit();
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            mPlayer.release();
            try {
                // Short pause before quitting the looper
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Log error
                Logger.warn(LOG_TAG, LOG_SLEEP_ERROR, e.getMessage());
            }
            // mPlayer is released and set to null before the looper quits.
            mPlayer = null;

            if (mCurrentLooper != null) {
                mCurrentLooper.quit();
            }
        }
    }
}
