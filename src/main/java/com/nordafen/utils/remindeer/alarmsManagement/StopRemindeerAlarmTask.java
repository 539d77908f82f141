package com.nordafen.utils.remindeer.alarmsManagement;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.AsyncTask;

import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.LoggerContextualInitializer;

/*
 * Asynchronous operation. Stop the alarms related to each requested Uri (a single Remindeer,
 * all active Remindeers or a group), set a requested Remindeer to non-active (can be overriden)
 * and a requested group to non-enabled.
 */

public class StopRemindeerAlarmTask extends AsyncTask<Uri, Void, Integer> {

    /**
     * Every Uri is handled on the background thread with this context, so the context must outlive
     * the task.
     */
    private final Context mContext;
    private final boolean mUpdateActiveState;

    private static final int SPECIFIC_REMINDEER = 1;
    private static final int ACTIVE_REMINDEERS = 2;
    private static final int GROUP_REMINDEERS = 3;
    /**
     * Maps "remindeer" to all active, "remindeer/#" to one Remindeer and "group/#" to a group. Any
     * other Uri returns NO_MATCH and is skipped without error.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "remindeer", ACTIVE_REMINDEERS);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "remindeer" + "/#", SPECIFIC_REMINDEER);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "group" + "/#", GROUP_REMINDEERS);
    }

    public StopRemindeerAlarmTask(Context context) {
        // Same as passing true: the stopped Remindeer is also marked non-active.
        this(context, true);
    }

    /**
     * Constructor.
     *
     * @param context           Calling context.
     * @param updateActiveState Should also update the active state of the Remindeer (default is true).
     */
    public StopRemindeerAlarmTask(Context context, boolean updateActiveState) {
        mContext = context;
        mUpdateActiveState = updateActiveState;
    }

    @Override
    protected Integer doInBackground(Uri... remindeerUri) {

        LoggerContextualInitializer.initLogger(mContext);

        // Several Uris may be passed and are handled in order. For each one the alarm is stopped
        // before its row is updated.
        for (Uri uri : remindeerUri) {
            // Check the incoming uri
            if ((sUriMatcher.match(uri) == SPECIFIC_REMINDEER)) {
                // A single Remindeer or Reminder should be stopped
                int id = Integer.parseInt(uri.getLastPathSegment());

                // Stop pending alarm
                RemindeerAlarmManager.stopSingleRemindeerAlarm(mContext, id);

                // Update Remindeer's active state
                if (mUpdateActiveState) {
                    // Only this branch honours mUpdateActiveState. A group Uri always sets
                    // is_enabled to 0.
                    ContentValues values = new ContentValues();
                    values.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, 0);
                    mContext.getContentResolver().update(uri, values, null, null);
                }
            } else if (sUriMatcher.match(uri) == ACTIVE_REMINDEERS) {
                // All active alarms should be stopped
                RemindeerAlarmManager.stopActiveRemindeersAlarm(mContext);
            } else if (sUriMatcher.match(uri) == GROUP_REMINDEERS) {
                // The Remindeers of a group should be stopped
                int id = Integer.parseInt(uri.getLastPathSegment());

                RemindeerAlarmManager.stopGroupRemindeersAlarm(mContext, id);

                // Set group as non-enabled
                ContentValues values = new ContentValues();
                values.put(DatabaseContract.Group.COLUMN_NAME_IS_ENABLED, 0);
                mContext.getContentResolver().update(uri, values, null, null);
            }
        }

        // Always null, so callers get no count of stopped alarms.
        return null;
    }
}
