package com.nordafen.utils.remindeer.alarmsManagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.LoggerContextualInitializer;
import com.nordafen.utils.remindeer.helperClasses.RepetitionModes;

import java.util.Calendar;

/**
 * A helper class build around RemindeerAlarmHelper to start or stop multiple alarm.
 * <p>
 * Some methods in this class are used by AsyncTasks, so they should be used in a background
 * thread, such as AsyncTaskLoader or AsyncTask.
 */
public class RemindeerAlarmManager {
    private static final String LOG_TAG = "AlarmManager";
    private static final String LOG_FAILED = "Failed to retrieve data of reminder: %1$d";
    private static final String LOG_REGISTER = "Registering next alarm for: %1$d";
    private static final String LOG_UNREGISTER = "Unregister next alarm for: %1$d";
    private static final String LOG_RESTART = "Restarting alarm for reminder: %1$d";
    private static final String LOG_NO_RESTART = "alarm for reminder: %1$d will not be restarted";
    private static final String LOG_STOP = "Stopping alarm of reminder: %1$d";

    /**
     * Callers read by column index 0-7, so the order matters. The _id is qualified because the
     * same projection is used on the reminder/group join.
     */
    private final static String[] sProjection = new String[]{
            DatabaseContract.Remindeer.FULL_COLUMN_NAME_ID,
            DatabaseContract.Remindeer.COLUMN_NAME_TITLE,
            DatabaseContract.Remindeer.COLUMN_NAME_START_DATE,
            DatabaseContract.Remindeer.COLUMN_NAME_REPETITION_MODE,
            DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL,
            DatabaseContract.Remindeer.COLUMN_NAME_SECONDARY_INTERVAL,
            DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND,
            DatabaseContract.Remindeer.COLUMN_NAME_IS_TEXT_NOTIFICATION
    };

    /**
     * Refers to remind_group, so it only works on the join URI.
     */
    private static final String sActiveSelection =
            "remind_group.is_enabled = 1 AND remindeer.is_active = 1";


    /**
     * Start an alarm for a reminder with given id.
     * This will initialize the logger.
     *
     * @param context
     * @param remindeerId
     * @param stopIfDone  If true, a non-repeated reminder is deactivated instead of
     *                    having its alarm set
     * @return True if operation was success, false, otherwise
     */
    public static boolean startSingleRemindeerAlarm(Context context, int remindeerId, boolean stopIfDone) {

        // Prepare logger
        LoggerContextualInitializer.initLogger(context);

        // Stays true when the query returns null or no row, and when stopIfDone deactivates the
        // reminder. False only for a lookup failure or a past one-off reminder.
        boolean opResult = true;

        // Build the reminder Uri
        Uri remindeerUri = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, String.valueOf(remindeerId));

        // Check if Uri exists
        if (remindeerUri == null) {
            Logger.error(LOG_TAG, LOG_FAILED, remindeerId);
            return false;
        }

        // Prepare the reminder details
        String description = null;
        String customSound = null;
        long startTime = 0;
        RepetitionModes repetitionMode = null;
        int primaryInterval = 0;
        int secondaryInterval = 0;
        boolean isTextNotification = false;

        // Fetch data from it
        Cursor c = context.getContentResolver().query(remindeerUri, sProjection, null, null, null);
        if (c != null) {
            if (c.moveToNext()) {
                // Indexes follow sProjection.
                description = c.getString(1);
                startTime = c.getLong(2);
                repetitionMode = RepetitionModes.fromInteger(c.getInt(3));
                primaryInterval = c.getInt(4);
                secondaryInterval = c.getInt(5);
                customSound = c.getString(6);
                isTextNotification = c.getInt(7) == 1;


                // With stopIfDone, a one-off reminder is only deactivated: no alarm is set and
                // next_alarm is left as it is.
                if (stopIfDone && repetitionMode == RepetitionModes.NOT_REPEATED) {
                    // Disable reminder
                    ContentValues values = new ContentValues();
                    values.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, 0);
                    context.getContentResolver().update(remindeerUri, values, null, null);
                } else {
                    // If start time is up
                    if (repetitionMode == RepetitionModes.NOT_REPEATED && startTime <= Calendar.getInstance().getTimeInMillis()) {
                        opResult = false;
                        ContentValues values = new ContentValues();
                        values.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, 0);
                        context.getContentResolver().update(remindeerUri, values, null, null);
                    } else {
                        // Register new alarm time
                        Logger.info(LOG_TAG, LOG_REGISTER, remindeerId);
                        // c.getInt(0) is the same id as in the Uri and becomes the alarm's request
                        // code.
                        Long nextAlarm = RemindeerAlarmHelper.startAlarm(context, c.getInt(0), description, startTime, repetitionMode, primaryInterval, secondaryInterval, customSound, isTextNotification);
                        // Update the next alarm
                        ContentValues values = new ContentValues();
                        // If no more alarms planned, then disable this remindeer
                        if (nextAlarm == -1)
                            values.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, 0);
                        // A null value clears next_alarm when no future time exists.
                        values.put(DatabaseContract.Remindeer.COLUMN_NAME_NEXT_ALARM_TIME, nextAlarm == -1 ? null : nextAlarm);
                        context.getContentResolver().update(remindeerUri, values, null, null);
                    }
                }
            }
            c.close();
        }

        return opResult;
    }


    /**
     * Start all active reminders under an enabled group.
     * If a start time has up, then the reminder alarm will not be set again.
     *
     * @param context
     */
    public static void startActiveRemindeersAlarm(Context context) {
        // The join URI is needed because sActiveSelection tests the group's is_enabled.
        Cursor c = context.getContentResolver().query(DatabaseContract.Remindeer.URI_REMINDEER_JOIN_GROUP_CONTENT, sProjection, sActiveSelection, null, null);
        startRemindeerAlarms(context, c);
    }

    /**
     * Start all active reminders under a given group.
     * If a start time has up, then the reminder alarm will not be set again.
     *
     * @param context
     */
    static void startGroupRemindeersAlarm(Context context, int groupId) {
        // Only the reminders' is_active is tested; the group's own enabled flag is not.
        String groupSelection = "group_id= " + groupId + " AND is_active = 1";
        Cursor c = context.getContentResolver().query(DatabaseContract.Remindeer.URI_REMINDEER_CONTENT, sProjection, groupSelection, null, null);
        startRemindeerAlarms(context, c);
    }


    /**
     * Stop the alarm of the reminder with the passed id.
     *
     * @param context
     * @param remindeerId
     */
    static void stopSingleRemindeerAlarm(Context context, int remindeerId) {

        // Prepare logger
        LoggerContextualInitializer.initLogger(context);

        // Unregister next the alarm
        Logger.info(LOG_TAG, LOG_UNREGISTER, remindeerId);
        RemindeerAlarmHelper.stopAlarm(context, remindeerId);

        // Reset next alarm to null in the db
        Uri uri = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, String.valueOf(remindeerId));
        ContentValues values = new ContentValues();
        // The cast picks the put(String, Long) overload; a bare null would be ambiguous.
        values.put(DatabaseContract.Remindeer.COLUMN_NAME_NEXT_ALARM_TIME, (Long) null);
        context.getContentResolver().update(uri, values, null, null);
    }


    /**
     * Stop all active reminders under an enabled group.
     *
     * @param context
     */
    public static void stopActiveRemindeersAlarm(Context context) {
        Cursor c = context.getContentResolver().query(DatabaseContract.Remindeer.URI_REMINDEER_JOIN_GROUP_CONTENT,
                new String[]{DatabaseContract.Remindeer.FULL_COLUMN_NAME_ID}, sActiveSelection, null, null);
        // false keeps the stored next_alarm values; the group stop below clears them.
        stopRemindeerAlarms(context, c, false);
    }

    /**
     * Stop all active reminders under a given group.
     *
     * @param context
     */
    static void stopGroupRemindeersAlarm(Context context, int groupId) {
        String groupSelection = "group_id= " + groupId + " AND is_active = 1";
        Cursor c = context.getContentResolver().query(DatabaseContract.Remindeer.URI_REMINDEER_CONTENT,
                new String[]{DatabaseContract.Remindeer.FULL_COLUMN_NAME_ID}, groupSelection, null, null);
        stopRemindeerAlarms(context, c, true);
    }

    /**
     * A helper method that starts the alarms of reminders in the passed cursor
     *
     * @param context
     * @param cursor
     */
    private static void startRemindeerAlarms(Context context, Cursor cursor) {

        // InitializeLogger
        LoggerContextualInitializer.initLogger(context);

        // Fetch selected reminders
        if (cursor != null) {
            // The cursor is closed at the end, so callers must not reuse it.
            boolean hasRecord = cursor.moveToFirst();
            while (hasRecord) {
                // Get reminder repetition mode
                int repetitionMode = cursor.getInt(3);
                RepetitionModes repetitionModes = RepetitionModes.fromInteger(repetitionMode);
                // Get the start time
                long startTime = cursor.getLong(2);
                // Get time now (The Calendar will not reset mill by default we have to do it)
                Calendar timeNow = Calendar.getInstance();
                // Now is cut to the minute. Example: at 10:15:42 a one-off reminder due 10:15:00
                // is not "< now" and still gets an alarm.
                timeNow.set(Calendar.MILLISECOND, 0);
                timeNow.set(Calendar.SECOND, 0);
                long timeNowLong = timeNow.getTimeInMillis();
                // Get the uri of the current reminder
                Uri uri = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, String.valueOf(cursor.getInt(0)));

                // If reminder had not repetition, then disable it
                if (repetitionModes == RepetitionModes.NOT_REPEATED &&
                        startTime < timeNowLong) {
                    Logger.info(LOG_TAG, LOG_NO_RESTART, cursor.getInt(0));
                    ContentValues values = new ContentValues();
                    values.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, 0);
                    context.getContentResolver().update(uri, values, null, null);
                    // We skip the rest of procedures and go for the next
                    hasRecord = cursor.moveToNext();
                    // The cursor must advance before continue, or the loop repeats this row
                    // forever.
                    continue;
                }

                Logger.info(LOG_TAG, LOG_RESTART, cursor.getInt(0));

                // Boxed so that -1 can be mapped to null below.
                Long nextAlarm = RemindeerAlarmHelper.startAlarm(context,
                        cursor.getInt(0), cursor.getString(1), startTime, repetitionModes,
                        cursor.getInt(4), cursor.getInt(5),
                        cursor.getString(6),
                        cursor.getInt(7) == 1);
                ContentValues values = new ContentValues();
                if (nextAlarm == -1) {
                    nextAlarm = null;
                }
                // A null next_alarm both clears the column and marks the reminder inactive.
                values.put(DatabaseContract.Remindeer.COLUMN_NAME_NEXT_ALARM_TIME, nextAlarm);
                if (nextAlarm == null) {
                    values.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, 0);
                }
                context.getContentResolver().update(uri, values, null, null);
                hasRecord = cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * A helper method that stops the alarms of reminders in the passed cursor
     *
     * @param context
     * @param cursor
     */
    private static void stopRemindeerAlarms(Context context, Cursor cursor, boolean resetNextAlarm) {

        // InitializeLogger
        LoggerContextualInitializer.initLogger(context);

        // Fetch selected reminders
        if (cursor != null) {
            // Unlike starting, every row is stopped whatever its repetition or time.
            for (boolean hasRecord = cursor.moveToFirst(); hasRecord; hasRecord = cursor.moveToNext()) {
                Logger.info(LOG_TAG, LOG_STOP, cursor.getInt(0));
                RemindeerAlarmHelper.stopAlarm(context, cursor.getInt(0));

                // Only group stops clear next_alarm in the database.
                if (resetNextAlarm) {
                    Uri uri = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, String.valueOf(cursor.getInt(0)));
                    ContentValues values = new ContentValues();
                    values.put(DatabaseContract.Remindeer.COLUMN_NAME_NEXT_ALARM_TIME, (Long) null);
                    context.getContentResolver().update(uri, values, null, null);
                }
            }
            cursor.close();
        }
    }

}
