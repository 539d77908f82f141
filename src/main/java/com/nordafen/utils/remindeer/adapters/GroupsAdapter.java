package com.nordafen.utils.remindeer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Adapter for the group spinner of the remindeer editor. The cursor it gets already holds the
 * "Create new group" row (_id -1) on top of the groups, so each row only shows its title.
 */
public class GroupsAdapter extends SimpleCursorAdapter {

    public GroupsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
