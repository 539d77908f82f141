/*
 * Runs in the background over each Uri it is given, matching it as a single reminder id, the whole
 * reminder collection, or a group id, and hands each match to RemindeerAlarmManager to schedule
 * alarms. After a single reminder is scheduled, it is marked active only when scheduling reported
 * success; a group is always marked enabled after its reminders are started. A Uri matching none
 * of the patterns is skipped.
 */
package com.nordafen.utils.remindeer.alarmsManagement;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.AsyncTask;

import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.LoggerContextualInitializer;

/**
 * An AsyncTask that will reactivate the alarm of a single reminder, or all group
 * reminders, or all active reminders.
 */
public class StartRemindeerAlarmTask extends AsyncTask<Uri, Void, Integer> {
    private final static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final static int SPECIFIC_REMINDEER = 1;
    private final static int ACTIVE_REMINDEERS = 2;
    private final static int GROUP_REMINDEERS = 3;

    static {
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "remindeer/#",
                SPECIFIC_REMINDEER);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "remindeer",
                ACTIVE_REMINDEERS);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "group/#",
                GROUP_REMINDEERS);
    }

    /**
     * Used for logger setup and for every content resolver query and update.
     */
    private final Context mContext;

    /**
     * Constructs a StartRemindeerAlarmTask
     *
     * @param context
     */
    public StartRemindeerAlarmTask(Context context) {
        mContext = context;
    }


    @Override
    protected Integer doInBackground(Uri... uris) {

        // Prepare logger
        LoggerContextualInitializer.initLogger(mContext);

        for (Uri uri : uris) {
            // Because "#" only matches digits, the last path segment can be parsed as the numeric
            // id here and for groups.
            if (sUriMatcher.match(uri) == SPECIFIC_REMINDEER) {
                int remindeerId = Integer.parseInt(uri.getLastPathSegment());
                // Returns false when a non-repeated reminder's start time has already passed; it
                // was deactivated there, so it must not be set active again below.
                boolean isAlarmSet = RemindeerAlarmManager.startSingleRemindeerAlarm(mContext, remindeerId, false);
                // Save changes in db
                if (isAlarmSet) {
                    ContentValues values = new ContentValues();
                    values.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, 1);
                    mContext.getContentResolver().update(uri, values, null, null);
                }
            } else if (sUriMatcher.match(uri) == ACTIVE_REMINDEERS) {
                RemindeerAlarmManager.startActiveRemindeersAlarm(mContext);
            } else if (sUriMatcher.match(uri) == GROUP_REMINDEERS) {
                int groupId = Integer.parseInt(uri.getLastPathSegment());
                RemindeerAlarmManager.startGroupRemindeersAlarm(mContext, groupId);
                // Save changes in db
                ContentValues values = new ContentValues();
                // The group query selects only by group_id and is_active, so its reminders are
                // started before the group itself is flagged enabled.
                values.put(DatabaseContract.Group.COLUMN_NAME_IS_ENABLED, 1);
                mContext.getContentResolver().update(uri, values, null, null);
            }
        }
        // The result is always null and carries no status.
        return null;
    }
}
