/*
 * Serves the group, reminder and notification tables through content URIs, mapping each URI to a
 * table and, for the numeric forms, an id condition taken from the second path segment. A
 * reminder-group join URI can only be read, with a projection map qualifying its column names.
 * Deletes cascade inside the provider: deleting reminders first deletes their notification rows,
 * and deleting a group first moves its reminders to group 1, which itself cannot be deleted.
 * Writes notify observers of the URI they were given, and query cursors register for changes on
 * theirs.
 */
package com.nordafen.utils.remindeer.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class RemindeerContentProvider extends ContentProvider {

    /**
     * Unmatched URIs give NO_MATCH, which query, insert, delete and update reject with
     * IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Keys are the names callers request on the join URI, values the table-qualified columns; for
     * example "_id" maps to "remind_group._id", so the reminder's own id must be requested as
     * "remindeer._id". Columns absent from the map, such as the group's title, are rejected by
     * SQLiteQueryBuilder.
     */
    private static final Map<String, String> sProjectionMap;

    private static final int GROUPS = 1;
    private static final int GROUP_ID = 2;
    private static final int REMINDEERS = 3;
    private static final int REMINDEER_ID = 4;
    private static final int REMINDEER_GROUP = 5;
    private static final int NOTIFICATIONS = 6;
    private static final int NOTIFICATION_ID = 7;

    /**
     * The left outer join keeps reminders whose group_id matches no group, with the group columns
     * null.
     */
    private static final String JOINED_TABLE_NAME = DatabaseContract.Remindeer.TABLE_NAME
            + " LEFT OUTER JOIN " + DatabaseContract.Group.TABLE_NAME + " ON ("
            + DatabaseContract.Remindeer.FULL_COLUMN_NAME_GROUP_ID + " = "
            + DatabaseContract.Group.FULL_COLUMN_NAME_ID + ")";

    /**
     * Set in onCreate; SQLiteOpenHelper opens or creates the database file only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "group", GROUPS);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "group/#", GROUP_ID);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "remindeer", REMINDEERS);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "remindeer/#", REMINDEER_ID);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "remindeer_group", REMINDEER_GROUP);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "notification", NOTIFICATIONS);
        sUriMatcher.addURI(DatabaseContract.AUTHORITY, "notification/#", NOTIFICATION_ID);

        sProjectionMap = new HashMap<>();
        //remindeer projections
        sProjectionMap.put(DatabaseContract.Remindeer.FULL_COLUMN_NAME_ID, DatabaseContract.Remindeer.FULL_COLUMN_NAME_ID);
        sProjectionMap.put(DatabaseContract.Remindeer.COLUMN_NAME_START_DATE, DatabaseContract.Remindeer.FULL_COLUMN_NAME_START_DATE);
        sProjectionMap.put(DatabaseContract.Remindeer.COLUMN_NAME_GROUP_ID, DatabaseContract.Remindeer.FULL_COLUMN_NAME_GROUP_ID);
        sProjectionMap.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, DatabaseContract.Remindeer.FULL_COLUMN_NAME_IS_ACTIVE);
        sProjectionMap.put(DatabaseContract.Remindeer.COLUMN_NAME_TITLE, DatabaseContract.Remindeer.FULL_COLUMN_NAME_TITLE);
        sProjectionMap.put(DatabaseContract.Remindeer.COLUMN_NAME_REPETITION_MODE, DatabaseContract.Remindeer.FULL_COLUMN_NAME_REPETITION_MODE);
        sProjectionMap.put(DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL, DatabaseContract.Remindeer.FULL_COLUMN_NAME_PRIMARY_INTERVAL);
        sProjectionMap.put(DatabaseContract.Remindeer.COLUMN_NAME_SECONDARY_INTERVAL, DatabaseContract.Remindeer.FULL_COLUMN_NAME_SECONDARY_INTERVAL);
        sProjectionMap.put(DatabaseContract.Remindeer.COLUMN_NAME_NEXT_ALARM_TIME, DatabaseContract.Remindeer.FULL_COLUMN_NAME_NEXT_ALARM_TIME);
        sProjectionMap.put(DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND, DatabaseContract.Remindeer.FULL_COLUMN_NAME_CUSTOM_SOUND);
        sProjectionMap.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_TEXT_NOTIFICATION, DatabaseContract.Remindeer.FULL_COLUMN_NAME_IS_TEXT_NOTIFICATION);

        //group projections
        sProjectionMap.put(DatabaseContract.Group._ID, DatabaseContract.Group.FULL_COLUMN_NAME_ID);
        sProjectionMap.put(DatabaseContract.Group.COLUMN_NAME_IS_ENABLED, DatabaseContract.Group.FULL_COLUMN_NAME_IS_ENABLED);
    }

    @Override
    public boolean onCreate() {
        // No disk access here; the database is opened lazily by the helper.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        Cursor c = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case GROUPS:
                qb.setTables(DatabaseContract.Group.TABLE_NAME);
                break;
            case GROUP_ID:
                qb.setTables(DatabaseContract.Group.TABLE_NAME);
                if (uri.getPathSegments() == null) {
                    return null;
                }
                // appendWhere conditions are ANDed with the caller's selection by
                // SQLiteQueryBuilder.
                qb.appendWhere(DatabaseContract.Group._ID + "=" + uri.getPathSegments().get(DatabaseContract.Group.GROUP_ID_PATH_POSITION));
                break;
            case REMINDEERS:
                qb.setTables(DatabaseContract.Remindeer.TABLE_NAME);
                break;
            case REMINDEER_ID:
                qb.setTables(DatabaseContract.Remindeer.TABLE_NAME);
                if (uri.getPathSegments() == null) {
                    return null;
                }
                qb.appendWhere(DatabaseContract.Remindeer._ID + "="
                        + uri.getPathSegments().get(DatabaseContract.Remindeer.REMINDEER_ID_PATH_POSITION));
                break;
            case NOTIFICATIONS:
                qb.setTables(DatabaseContract.Notification.TABLE_NAME);
                break;
            case NOTIFICATION_ID:
                qb.setTables(DatabaseContract.Notification.TABLE_NAME);
                if (uri.getPathSegments() == null) {
                    return null;
                }
                qb.appendWhere(DatabaseContract.Notification._ID + "="
                        + uri.getPathSegments().get(DatabaseContract.Notification.NOTIFICATION_ID_PATH_POSITION));
                break;
            case REMINDEER_GROUP:
                // Only query handles the join; insert, update and delete have no case for it and
                // throw.
                qb.setTables(JOINED_TABLE_NAME);
                qb.setProjectionMap(sProjectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        db = mOpenHelper.getReadableDatabase();
        if (db == null) {
            throw new SQLException("Failed to create DB connection");
        }

        // No grouping or having clause is applied.
        c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if ((c != null) && (getContext() != null)) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Determine if a URI passed is supported
        int uriType = sUriMatcher.match(uri);
        // Only the three collection URIs accept inserts; id URIs and the join are rejected.
        if ((uriType != GROUPS) && (uriType != REMINDEERS) && (uriType != NOTIFICATIONS)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLException("Failed to create DB connection");
        }
        String tableName;
        Uri contentUri;
        if (uriType == GROUPS) {
            tableName = DatabaseContract.Group.TABLE_NAME;
            contentUri = DatabaseContract.Group.URI_BASE_GROUP_ID_CONTENT;
        } else if (uriType == REMINDEERS) {
            tableName = DatabaseContract.Remindeer.TABLE_NAME;
            contentUri = DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT;
        } else {
            tableName = DatabaseContract.Notification.TABLE_NAME;
            contentUri = DatabaseContract.Notification.URI_BASE_NOTIFICATION_ID_CONTENT;
        }
        long id = db.insert(tableName, null, values);
        if (id > 0) {
            Uri newUri = ContentUris.withAppendedId(contentUri, id);
            if (getContext() != null) {
                // Observers are notified on the collection URI that was passed in, not on the new
                // row's URI.
                getContext().getContentResolver().notifyChange(uri, null);
            }

            return newUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLException("Failed to create DB connection");
        }
        String args;
        String tableName;
        String remindeerId;
        Cursor alarms;
        boolean deleteNotifications = false;
        int id;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATION_ID:
                if (uri.getPathSegments() == null) {
                    return 0;
                }
                tableName = DatabaseContract.Notification.TABLE_NAME;
                args = DatabaseContract.Notification._ID + "="
                        + uri.getPathSegments().get(DatabaseContract.Notification.NOTIFICATION_ID_PATH_POSITION);
                if (selection != null) {
                    args += " AND " + selection;
                }
                break;
            case NOTIFICATIONS:
                tableName = DatabaseContract.Notification.TABLE_NAME;
                args = selection;
                break;
            case REMINDEER_ID:
                if (uri.getPathSegments() == null) {
                    return 0;
                }
                // This reminder's notifications are removed below, before the reminder row itself
                // is deleted, and only if the row matches the selection too.
                remindeerId = uri.getPathSegments().get(DatabaseContract.Remindeer.REMINDEER_ID_PATH_POSITION);
                tableName = DatabaseContract.Remindeer.TABLE_NAME;
                args = DatabaseContract.Remindeer._ID + "=" + remindeerId;
                if (selection != null) {
                    args += " AND " + selection;
                }

                // Remove the notifications posted for this remindeer
                deleteNotifications = true;
                break;
            case REMINDEERS:
                tableName = DatabaseContract.Remindeer.TABLE_NAME;
                // A null selection deletes every reminder, and the notification step below then
                // removes notifications for all of them.
                args = selection;
                deleteNotifications = true;
                break;
            case GROUP_ID:
                if (uri.getPathSegments() == null) {
                    return 0;
                }
                // "#" guarantees digits, but an id beyond int range makes parseInt throw
                // NumberFormatException.
                id = Integer.parseInt(uri.getPathSegments().get(DatabaseContract.Group.GROUP_ID_PATH_POSITION));
                // Group 1 is the first row inserted when the database is created; keeping it gives
                // deleted groups' reminders a place to go.
                if (id == 1) {
                    throw new IllegalArgumentException("Cannot delete the default group");
                }
                tableName = DatabaseContract.Group.TABLE_NAME;
                args = DatabaseContract.Group._ID + "=" + id;
                if (selection != null) {
                    args += " AND " + selection;
                }

                // Move the remindeers assigned to the removing group to default group
                ContentValues cv = new ContentValues();
                // Reminders are moved to group 1 before the group row is deleted, so none is left
                // pointing at a removed group; only while the group matches the selection too.
                cv.put(DatabaseContract.Remindeer.COLUMN_NAME_GROUP_ID, 1);
                // Deleting group/3 without a selection runs SET group_id=1 WHERE group_id=3 AND
                // EXISTS (SELECT 1 FROM remind_group WHERE _id=3); selectionArgs go to this update
                // and to the final delete alike, and the update notifies the reminder collection
                // URI.
                update(DatabaseContract.Remindeer.URI_REMINDEER_CONTENT, cv, DatabaseContract.Remindeer.COLUMN_NAME_GROUP_ID
                                + "=" + id + " AND EXISTS (SELECT 1 FROM " + tableName + " WHERE " + args + ")", selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Remove the notifications posted for the remindeers being deleted
        if (deleteNotifications) {
            // The same URI and selection are queried, so for an id URI the reminder id condition
            // is applied again by query; with one requested column, the id sits at index 0.
            alarms = query(uri, new String[] {DatabaseContract.Remindeer._ID}, selection, selectionArgs, null);
            StringBuilder where = new StringBuilder();
            where.append(DatabaseContract.Notification.COLUMN_NAME_REMINDEER_ID)
                    .append(" IN (");
            // If the query gives no cursor, nothing is deleted and 0 is returned.
            if (alarms == null) {
                return 0;
            }
            int idColumnIndex = 0;
            while (alarms.moveToNext()) {
                // A comma goes before every id but the first; ids 4 and 9 give "remindeer_id IN
                // (4,9)", and no matching reminders leave an empty list, which SQLite accepts and
                // which matches no rows.
                if (alarms.getPosition() > 0) {
                    where.append(",");
                }
                where.append(alarms.getInt(idColumnIndex));
            }
            where.append(")");
            alarms.close();
            // This recursive call takes the NOTIFICATIONS branch with the built clause and no
            // arguments.
            delete(DatabaseContract.Notification.URI_NOTIFICATION_CONTENT, where.toString(), null);
        }

        // id now holds the number of rows deleted, which is returned.
        id = db.delete(tableName, args, selectionArgs);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return id;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int affectedRow = 0;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLException("Failed to create DB connection");
        }

        String tableName;
        String args;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATION_ID:
                if (uri.getPathSegments() != null) {
                    tableName = DatabaseContract.Notification.TABLE_NAME;
                    args = DatabaseContract.Notification._ID + "="
                            + uri.getPathSegments().get(DatabaseContract.Notification.NOTIFICATION_ID_PATH_POSITION);
                    if (selection != null) {
                        args += " AND " + selection;
                    }
                } else {
                    // When the segments are null, 0 rows is returned and nothing is written.
                    return affectedRow;
                }
                break;
            case NOTIFICATIONS:
                tableName = DatabaseContract.Notification.TABLE_NAME;
                args = selection;
                break;
            case REMINDEER_ID:
                if (uri.getPathSegments() != null) {
                    tableName = DatabaseContract.Remindeer.TABLE_NAME;
                    args = DatabaseContract.Remindeer._ID + "="
                            + uri.getPathSegments().get(DatabaseContract.Remindeer.REMINDEER_ID_PATH_POSITION);

                    if (selection != null) {
                        args += " AND " + selection;
                    }
                } else {
                    return affectedRow;
                }
                break;
            case REMINDEERS:
                tableName = DatabaseContract.Remindeer.TABLE_NAME;
                args = selection;
                break;
            case GROUP_ID:
                if (uri.getPathSegments() != null) {
                    tableName = DatabaseContract.Group.TABLE_NAME;
                    args = DatabaseContract.Group._ID + "="
                            + uri.getPathSegments().get(DatabaseContract.Group.GROUP_ID_PATH_POSITION);

                    if (selection != null) {
                        args += " AND " + selection;
                    }
                } else {
                    return affectedRow;
                }
                break;
            case GROUPS:
                tableName = DatabaseContract.Group.TABLE_NAME;
                args = selection;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Unlike delete, no cascading happens here; a null selection on a collection URI updates
        // every row of that table.
        affectedRow = db.update(tableName, values, args,
                selectionArgs);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return affectedRow;
    }
}
