package com.nordafen.utils.remindeer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
        super(context, DatabaseContract.DATABASE_NAME, null, DatabaseContract.DATABASE_VERSION);
    }

    /**
     * Called when the database is created. Creates new tables.
     * @param db - DB's reference.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created before the insert below. The default group is the first row of an
        // empty table, so it gets _id 1, which the provider treats as the undeletable default
        // group.
        db.execSQL(DatabaseContract.Group.SQL_TABLE_CREATE);
        db.execSQL(DatabaseContract.Remindeer.SQL_TABLE_CREATE);
        db.execSQL(DatabaseContract.Notification.SQL_TABLE_CREATE);
        // Add a default record to the group table.
        db.execSQL("INSERT INTO " + DatabaseContract.Group.TABLE_NAME + "("
                + DatabaseContract.Group.COLUMN_NAME_TITLE + ", "
                + DatabaseContract.Group.COLUMN_NAME_IS_ENABLED + ") values ('Default group',1)");
    }

    /**
     * Called when the OS needs to upgrade database version.
     * @param db - DB's reference.
     * @param oldVersion - current version read from the phone.
     * @param newVersion - new version set in this app.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all three tables and rebuilds them, so stored groups, reminders
        // and notifications are lost on upgrade.
        db.execSQL(DatabaseContract.Group.SQL_TABLE_DROP);
        db.execSQL(DatabaseContract.Remindeer.SQL_TABLE_DROP);
        db.execSQL(DatabaseContract.Notification.SQL_TABLE_DROP);
        onCreate(db);
    }
}
