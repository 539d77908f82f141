/*
 * Deletes remindeer, group or notification rows in the background after undoing their side
 * effects. For a single remindeer URI it stops that id's alarm and deletes its custom sound file.
 * For the remindeer collection it does the same for every row selected by mSelectionClause. For a
 * group it stops the group's alarms and marks its remindeers inactive. Each matched URI is then
 * deleted through the content resolver with mSelectionClause, and unmatched URIs are skipped.
 */
package com.nordafen.utils.remindeer.alarmsManagement;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.FilesHelper;

/**
 * This class is used for performing background delete of a select Remindeer
 *
 */
public class DeleteDataTask extends AsyncTask<Uri, Void, Integer>{

	
	/**
	 * SqlLite Where clause that can be applied to the delete operations
	 * 
	 */
	private String mSelectionClause;
	private final Context mContext;

	
	private static final UriMatcher sUriMatcher = new UriMatcher(
		UriMatcher.NO_MATCH);
	
	private static final int REMINDEER = 1;
	private static final int GROUP = 2;
	/**
	 * NOTIFICATION and NOTIFICATIONS have no branch of their own, so such URIs are only deleted.
	 */
	private static final int NOTIFICATION = 3;
	private static final int NOTIFICATIONS = 4;
	private static final int REMINDEERS = 5;

    static {
    	sUriMatcher
				.addURI(DatabaseContract.AUTHORITY, "remindeer/#", REMINDEER);
    	sUriMatcher.addURI(DatabaseContract.AUTHORITY, "group/#", GROUP);

    	sUriMatcher.addURI(DatabaseContract.AUTHORITY,
    			"notification/#", NOTIFICATION);
    	sUriMatcher.addURI(DatabaseContract.AUTHORITY, "notification", NOTIFICATIONS);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "remindeer", REMINDEERS);
    }

	
	public DeleteDataTask(Context context) {
		mSelectionClause = null;
		mContext = context;
	}
	
	/**
	 * The clause is used both for the REMINDEERS cleanup query and for every delete call,
	 * including single-id URIs.
	 */
	public DeleteDataTask(Context context, String selectionClause) {
		this(context);
		mSelectionClause = selectionClause;
	}
	
	@Override
	protected Integer doInBackground(Uri... params) {
	     for (Uri uri : params) {
	    	// Erase files connected to this Remindeer
	    	if (sUriMatcher.match(uri) != UriMatcher.NO_MATCH)
	    	{
		    	if (sUriMatcher.match(uri) == REMINDEER) 
		    	{
		    		final int CUSTOM_SOUND_POSITION = 0;
			    	String reminderId = uri.getLastPathSegment();
			    	// The "#" pattern admits only digits, so parseInt fails here only on an id too
			    	// large for an int.
			    	int id = Integer.parseInt(reminderId);
			    	RemindeerAlarmManager.stopSingleRemindeerAlarm(mContext, id);
			    	Cursor c = mContext.getContentResolver().query(uri, 
			    			new String[] {
			    				DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND}, 
							null, null, null);
			    	// return if query is invalid
			    	if (c == null)
			    	{
			    		// A null cursor ends the task before this row or any later URI is deleted.
			    		return null;
			    	}
			    	// Only the first row is read, since the URI names one id, and the sound column
			    	// is index 0 of the projection.
			    	if(c.moveToNext())
			    	{
			    		String data = c.getString(CUSTOM_SOUND_POSITION);
			    		// delete files linked to this Remindeer if any
			    		if(data != null)
			    		{
			    			FilesHelper.deleteFile(data);
			    		}
			    	}
			    	c.close();
		    	} else if (sUriMatcher.match(uri) == REMINDEERS) {
		    		// These indexes follow the order of the projection passed to the query below.
		    		final int REMINDEER_ID_POSITION = 0;
		    		final int CUSTOM_SOUND_POSITION = 1;
		    		// If multiple rows are to be deleted
			    	Cursor c = mContext.getContentResolver().query(uri, 
			    			new String[] {
			    				DatabaseContract.Remindeer._ID,
			    				DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND}, mSelectionClause, null, null);
			    	// return if query is invalid
			    	if (c == null)
			    	{
			    		return null;
			    	}
			    	// For every remindeer
			    	while(c.moveToNext())
			    	{
		    			int id = c.getInt(REMINDEER_ID_POSITION);
		    			RemindeerAlarmManager.stopSingleRemindeerAlarm(mContext, id);
		    	    	String data = c.getString(CUSTOM_SOUND_POSITION);
		    			// Erase files connected to the remindeer that is deleted
		    			if (data != null)
		    			{
		    				FilesHelper.deleteFile(data);
		    			}

			    	}
			    	c.close();
		    		
		    	} else if (sUriMatcher.match(uri) == GROUP) {
		    		String groupId = uri.getLastPathSegment();
		    		int id = Integer.parseInt(groupId);

		    		// Stop alarms of all remindeers related to this group
		    		RemindeerAlarmManager.stopGroupRemindeersAlarm(mContext, id);
		    		ContentValues cv = new ContentValues();
		    		cv.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, 0);
		    		// Remindeers of a deleted group are kept but set inactive, matched on the
		    		// group_id column by the parsed number.
		    		String whereClause = "group_id = " + id;
		    		mContext.getContentResolver().
		    		update(DatabaseContract.Remindeer.URI_REMINDEER_CONTENT, cv, whereClause, null);
		    		
           		}
		    	// Delete Components from database
		    	mContext.getContentResolver().delete(uri, mSelectionClause, null);
	    	}
	    }
		// The result is always null, even when a query fails.
		return null;
	}

}
