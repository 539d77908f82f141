/*
 * Pages through notification rows from a cursor, building one popup fragment per row from a bundle
 * holding the row's id, text and wake time. getItemPosition always answers POSITION_NONE, so each
 * notifyDataSetChanged raised by swapCursor makes the pager rebuild every page instead of reusing
 * old ones.
 */
package com.nordafen.utils.remindeer.adapters;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.fragments.NotificationPopupFragment;

public class NotificationPopupPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor mCursor;

    public NotificationPopupPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm);
        this.mCursor = cursor;
    }

    @Override
    public Fragment getItem(int position) {
        // getCount reports 0 without a cursor, so the pager only reaches this branch when the
        // method is called directly.
        if (mCursor == null) return null;

        // Moves the shared cursor, so afterwards it sits on whichever row was built last.
        mCursor.moveToPosition(position);
        int id = mCursor.getInt(mCursor.getColumnIndex(DatabaseContract.Notification._ID));
        Bundle bundle = new Bundle();
        bundle.putInt(DatabaseContract.Notification._ID, id);
        String note = mCursor.getString(mCursor.getColumnIndex(DatabaseContract.Notification.COLUMN_NAME_TEXT));
        bundle.putString(DatabaseContract.Notification.COLUMN_NAME_TEXT, note);
        long wakeTime = mCursor.getLong(mCursor.getColumnIndex(DatabaseContract.Notification.COLUMN_NAME_WAKE_TIME));
        bundle.putLong(DatabaseContract.Notification.COLUMN_NAME_WAKE_TIME, wakeTime);
        return NotificationPopupFragment.newInstance(bundle);
    }

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The previous cursor is not closed here. Any new cursor, null too, triggers a refresh, so the
     * pager always learns of the changed count.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor != mCursor) {
            this.mCursor = cursor;
            notifyDataSetChanged();
        }
    }

    /**
     * Gives the database id for a page, or -1 when there is no cursor or the position is past the
     * end. With 3 rows, position 3 gives -1. A negative position leaves the cursor before the
     * first row, which also gives -1.
     */
    public int getItemId(int position) {
        if (mCursor != null && mCursor.getCount() > position) {
            mCursor.moveToPosition(position);
            if (!mCursor.isAfterLast() && !mCursor.isBeforeFirst())
                return mCursor.getInt(mCursor.getColumnIndex(DatabaseContract.Notification._ID));
            else
                return -1;
        } else
            return -1;
    }
}
