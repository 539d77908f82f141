package com.nordafen.utils.remindeer.alarmsManagement;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.FilesHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies one remindeer into a new inactive row. The custom sound file is copied too, so deleting
 * either remindeer does not remove the other's sound.
 */
public class DuplicateDataTask extends AsyncTask<Uri, Void, Integer>{

		/**
		 * This order fixes the column indexes read in doInBackground.
		 */
		private static final String[] sProjection =
	        {
			 DatabaseContract.Remindeer.COLUMN_NAME_TITLE,
			 DatabaseContract.Remindeer.COLUMN_NAME_GROUP_ID,
			 DatabaseContract.Remindeer.COLUMN_NAME_START_DATE,
			 DatabaseContract.Remindeer.COLUMN_NAME_REPETITION_MODE,
			 DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL,
			 DatabaseContract.Remindeer.COLUMN_NAME_SECONDARY_INTERVAL,
			 DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND,
			 DatabaseContract.Remindeer.COLUMN_NAME_IS_TEXT_NOTIFICATION
	        };

	private final Context mContext;
	private static final UriMatcher sUriMatcher = new UriMatcher(
		UriMatcher.NO_MATCH);
	
	private static final int REMINDEER = 1;
	
    static {
		sUriMatcher
				.addURI(DatabaseContract.AUTHORITY, "remindeer/#", REMINDEER);
    }
	
	public DuplicateDataTask(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns 0 on success, including when no URI matches. Returns 1 when the query gives no cursor
	 * or the sound copy fails, in which case no row is inserted and later URIs are skipped.
	 */
	@Override
	protected Integer doInBackground(Uri... params) {
		
		for (Uri uri : params) 
		{
			if (sUriMatcher.match(uri) == REMINDEER)
			{
		    	Cursor c = mContext.getContentResolver().query(uri, sProjection, null, null, null);
		    	// return if query is invalid
		    	if (c == null)
		    	{
		    		return 1;
		    	}
		    	// Since we have the query only on one specific remindeer - no need for a loop 
		    	if (c.moveToNext())
		    	{
		    		// Column indexes follow the order of sProjection
		    		ContentValues cv = new ContentValues();
		    		cv.put(DatabaseContract.Remindeer.COLUMN_NAME_TITLE, c.getString(0));
		    		cv.put(DatabaseContract.Remindeer.COLUMN_NAME_GROUP_ID, c.getLong(1));
					cv.put(DatabaseContract.Remindeer.COLUMN_NAME_START_DATE, c.getLong(2));
					cv.put(DatabaseContract.Remindeer.COLUMN_NAME_REPETITION_MODE, c.getInt(3));
		    		cv.put(DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL, c.getLong(4));
		    		cv.put(DatabaseContract.Remindeer.COLUMN_NAME_SECONDARY_INTERVAL, c.getLong(5));
					cv.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_TEXT_NOTIFICATION, c.getInt(7));
					// The copy always starts inactive, whatever the source state, so it schedules
					// no alarm.
					cv.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, 0);
					
					// Copy file connected to the Remindeer
					String srcFileName = c.getString(6);
					// Inserting a custom sound to the duplicated Remindrer
					if (srcFileName != null && FilesHelper.isFileExists(srcFileName))
					{
						File notificationsFile = mContext.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
						// Checking if notification directory exists on user's phone
						if (notificationsFile != null)
						{
							String destFileDir = notificationsFile.getAbsolutePath();
							// The new file is named after its creation time, as
							// day-month-year-hour(0-23)-minute-second.
							SimpleDateFormat fileNameFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss", Locale.US);
							String creatingTime = fileNameFormat.format(new Date());
							destFileDir = destFileDir + "/" + creatingTime;
							if (FilesHelper.createFile(destFileDir)){
								if(FilesHelper.copyFile(srcFileName, destFileDir))
								{
				   					cv.put(DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND, destFileDir);
								} else {
									c.close();
									return 1;
								}
							} else {
									c.close();
									return 1;
							}
						} else {
							c.close();
							return 1;
						}
					}
					mContext.getContentResolver().insert(DatabaseContract.Remindeer.URI_REMINDEER_CONTENT, cv);
		    	}
		    	c.close();
			}
		}
		
			return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		// Any result other than 0 shows the failure toast.
		if (result == 0)
		{
			Toast.makeText(mContext, R.string.remindeers_list_duplicate_success_toast, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext.getApplicationContext(), R.string.remindeers_list_duplicate_failed_toast, Toast.LENGTH_SHORT).show();
		}
	}

}
