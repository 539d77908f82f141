/*
 * Shifts stored remindeer start dates after a time zone change so each keeps its wall-clock time.
 * For each URI matching the remindeer collection, doInBackground reads every row's id and start
 * date and stops that row's alarm. It queues updates for rows whose offset changed and applies
 * them as one batch. It then asks RemindeerAlarmManager to start the active-remindeers alarm
 * again.
 */
package com.nordafen.utils.remindeer.alarmsManagement;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.LoggerContextualInitializer;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Used to adjust active remindeers when timezone is changed
 */
public class AdjustTimeZoneTask extends AsyncTask<Uri, Void, Integer> {

	private static final String LOG_TAG = "AdjustTimeZone";
	private static final String LOG_ADJUST_TIMEZONE = "Adjusting time for: %1$d by: %2$d";
	private static final String LOG_ADJUST_FAILED = "Failed to adjust time zone due to: %1$s";
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	private static final int REMINDEERS = 1;
	private static final int NOTIFICATIONS = 2;

	private final Context mContext;
	private final TimeZone mOldTimeZone;
	private final TimeZone mNewTimeZone;
	
	static {
		sUriMatcher
		.addURI(DatabaseContract.AUTHORITY, "remindeer", REMINDEERS);

		sUriMatcher.addURI(DatabaseContract.AUTHORITY, "notification",
				NOTIFICATIONS);
	}
	
	public AdjustTimeZoneTask(Context context, String oldTimezone, String newTimezone)
	{
		mContext = context;
		// TimeZone.getTimeZone returns GMT for an unknown ID rather than failing.
		mOldTimeZone = TimeZone.getTimeZone(oldTimezone);
		mNewTimeZone = TimeZone.getTimeZone(newTimezone);
	}
	
	@Override
	protected Integer doInBackground(Uri... uris) {
		LoggerContextualInitializer.initLogger(mContext);
		for (Uri uri : uris) 
		{
			// Only the remindeer collection is handled; notification URIs and unmatched URIs are
			// skipped.
			if (sUriMatcher.match(uri) == REMINDEERS)
			{
				Cursor cursor =mContext.getContentResolver().query(uri, new String[] {DatabaseContract.Remindeer._ID,
						                 DatabaseContract.Remindeer.COLUMN_NAME_START_DATE},
						          null, null, null);
				// A null cursor ends the task at once, so later URIs are skipped and alarms are
				// not restarted.
				if (cursor == null)
				{
					return null;
				}
				// Update all rows
				ArrayList<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>();
				while (cursor.moveToNext())
				{
					int rowId = cursor.getInt(0);
					long startTime = cursor.getLong(1);
					
					// Stop old alarm
					RemindeerAlarmHelper.stopAlarm(mContext, rowId);
					// Offsets are taken at the row's own instant, so DST is counted. Example: old
					// zone UTC+2 and new zone UTC give 7200000 - 0 = 7200000, which moves the
					// start two hours later so it shows the same clock time in the new zone.
					long offsetDiff = mOldTimeZone.getOffset(startTime) -
						mNewTimeZone.getOffset(startTime);
					
					// Only change values if zones are not equal
					if (offsetDiff != 0)
					{
						Logger.info(LOG_TAG, LOG_ADJUST_TIMEZONE, rowId, offsetDiff);
						ContentProviderOperation.Builder builder = ContentProviderOperation
									.newUpdate(Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, String.valueOf(rowId)));
						builder.withValue(DatabaseContract.Remindeer.COLUMN_NAME_START_DATE, startTime + offsetDiff);
						updates.add(builder.build());
					}
				}
				cursor.close();
				if (updates.size() > 0)
				{
					try {
						mContext.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, updates);
					} catch (RemoteException | OperationApplicationException e) {
						// A failed batch is only logged, and the alarm restart still runs.
						Logger.error(LOG_TAG, LOG_ADJUST_FAILED, e.getMessage());
					}
				}
				// Start Active Remindeers Alarm if needed
				RemindeerAlarmManager.startActiveRemindeersAlarm(mContext);
			}
		}
		// The result is always null, whatever was updated.
		return null;
	}

}
