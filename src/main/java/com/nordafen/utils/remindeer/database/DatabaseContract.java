package com.nordafen.utils.remindeer.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Database contract - definitions of Remindeer's tables, queries and provider URIs.
 */
public final class DatabaseContract {

    /**
     * Definition of reminder group table.
     */
    public abstract static class Group implements BaseColumns {

        /**
         * Name of the table.
         */
        public static final String TABLE_NAME = "remind_group";

        /**
         * Name of the column with group's title.
         */
        public static final String COLUMN_NAME_TITLE = "title";

        /**
         * Name of the column with group's activation/deactivation state.
         */
        public static final String COLUMN_NAME_IS_ENABLED = "is_enabled";

        /**
         * Full name of id column.
         */
        public static final String FULL_COLUMN_NAME_ID = TABLE_NAME + "." + _ID;

        /**
         * Full name of is_enabled column.
         */
        public static final String FULL_COLUMN_NAME_IS_ENABLED = TABLE_NAME + "." + COLUMN_NAME_IS_ENABLED;

        /**
         * Query creating reminder group table.
         */
        static final String SQL_TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_TITLE + " TEXT NOT NULL," +
                        COLUMN_NAME_IS_ENABLED + " INTEGER NOT NULL" +
                        ");";
        /**
         * Query dropping reminder group table.
         */
        static final String SQL_TABLE_DROP =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Relative path for accessing a group table.
         */
        private static final String URI_PATH_GROUP = "/group";

        /**
         * Relative path with group's id, ending with a slash character.
         */
        private static final String URI_PATH_GROUP_ID = URI_PATH_GROUP + "/";

        /**
         * Provider's URI for group table.
         */
        public static final Uri URI_GROUP_CONTENT = Uri.parse(SCHEME + AUTHORITY + URI_PATH_GROUP);

        /**
         * Position of id part in a group related URI.
         */
        public static final int GROUP_ID_PATH_POSITION = 1;

        /**
         * Provider's URI base for group ids, ending with a slash character.
         */
        public static final Uri URI_BASE_GROUP_ID_CONTENT = Uri.parse(SCHEME + AUTHORITY + URI_PATH_GROUP_ID);
    }

    /**
     * Definition of reminder table.
     */
    public abstract static class Remindeer implements BaseColumns {

        /**
         * Name of the table.
         */
        public static final String TABLE_NAME = "remindeer";

        /**
         * Name of a column with reminder's title.
         */
        public static final String COLUMN_NAME_TITLE = "title";

        /**
         * Name of the column with group id the reminder was assigned to.
         */
        public static final String COLUMN_NAME_GROUP_ID = "group_id";

        /**
         * Name of the column with reminder's start date.
         */
        public static final String COLUMN_NAME_START_DATE = "start_date";

        /**
         * Name of the column with reminder's repetition mode.
         */
        public static final String COLUMN_NAME_REPETITION_MODE = "repetition";

        /**
         * Name of the column with reminder's primary interval in soft alarm mode.
         */
        public static final String COLUMN_NAME_PRIMARY_INTERVAL = "primary_interval";

        /**
         * Name of the column with reminder's secondary interval in soft alarm mode.
         */
        public static final String COLUMN_NAME_SECONDARY_INTERVAL = "secondary_interval";

        /**
         * Name of a column storing next alarm time in millis.
         */
        public static final String COLUMN_NAME_NEXT_ALARM_TIME = "next_alarm";

        /**
         * Name of a column storing the custom alarm sound.
         */
        public static final String COLUMN_NAME_CUSTOM_SOUND = "custom_sound";

        /**
         * Name of a column storing state showing whether a text notification needs to be posted.
         */
        public static final String COLUMN_NAME_IS_TEXT_NOTIFICATION = "is_text_notification";

        /**
         * Name of the column with reminder's activation/deactivation state.
         */
        public static final String COLUMN_NAME_IS_ACTIVE = "is_active";

        /**
         * Full name of id column.
         */
        public static final String FULL_COLUMN_NAME_ID = TABLE_NAME + "." + _ID;

        /**
         * Full name of title column.
         */
        public static final String FULL_COLUMN_NAME_TITLE = TABLE_NAME + "." + COLUMN_NAME_TITLE;

        /**
         * Full name of start date column.
         */
        public static final String FULL_COLUMN_NAME_START_DATE = TABLE_NAME + "." + COLUMN_NAME_START_DATE;

        /*
        * Full name of group id column.
        */
        public static final String FULL_COLUMN_NAME_GROUP_ID = TABLE_NAME + "." + COLUMN_NAME_GROUP_ID;

        /**
         * Full name of is_active column.
         */
        public static final String FULL_COLUMN_NAME_IS_ACTIVE = TABLE_NAME + "." + COLUMN_NAME_IS_ACTIVE;

        /**
         * Full name of repetition mode column.
         */
        public static final String FULL_COLUMN_NAME_REPETITION_MODE = TABLE_NAME + "." + COLUMN_NAME_REPETITION_MODE;

        /**
         * Full name of primary interval column.
         */
        public static final String FULL_COLUMN_NAME_PRIMARY_INTERVAL = TABLE_NAME + "." + COLUMN_NAME_PRIMARY_INTERVAL;

        /**
         * Full name of secondary interval column.
         */
        public static final String FULL_COLUMN_NAME_SECONDARY_INTERVAL = TABLE_NAME + "." + COLUMN_NAME_SECONDARY_INTERVAL;

        /**
         * Full name of the next alert column.
         */
        public static final String FULL_COLUMN_NAME_NEXT_ALARM_TIME = TABLE_NAME + "." + COLUMN_NAME_NEXT_ALARM_TIME;

        /**
         * Full name of custom sound column.
         */
        public static final String FULL_COLUMN_NAME_CUSTOM_SOUND = TABLE_NAME + "." + COLUMN_NAME_CUSTOM_SOUND;

        /**
         * Full name of text notification column.
         */
        public static final String FULL_COLUMN_NAME_IS_TEXT_NOTIFICATION = TABLE_NAME + "." + COLUMN_NAME_IS_TEXT_NOTIFICATION;

        /**
         * Query creating reminder table.
         */
        static final String SQL_TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_TITLE + " TEXT NOT NULL," +
                        COLUMN_NAME_IS_ACTIVE + " INTEGER NOT NULL," +
                        COLUMN_NAME_GROUP_ID + " INTEGER NOT NULL," +
                        COLUMN_NAME_START_DATE + " INTEGER NOT NULL," +
                        COLUMN_NAME_REPETITION_MODE + " INTEGER NOT NULL, " +
                        COLUMN_NAME_PRIMARY_INTERVAL + " INTEGER, " +
                        COLUMN_NAME_SECONDARY_INTERVAL + " INTEGER, " +
                        COLUMN_NAME_NEXT_ALARM_TIME + " INTEGER, " +
                        COLUMN_NAME_CUSTOM_SOUND + " TEXT, " +
                        COLUMN_NAME_IS_TEXT_NOTIFICATION + " INTEGER" +
                        ");";
        /**
         * Query dropping reminder table.
         */
        static final String SQL_TABLE_DROP =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Relative path for accessing remindeer table.
         */
        private static final String URI_PATH_REMINDEER = "/remindeer";

        /**
         * Relative path with reminder's id, ending with a slash character.
         */
        private static final String URI_PATH_REMINDEER_ID = URI_PATH_REMINDEER + "/";

        /**
         * Provider's URI for remindeer table.
         */
        public static final Uri URI_REMINDEER_CONTENT = Uri.parse(SCHEME + AUTHORITY
                + URI_PATH_REMINDEER);

        /**
         * Provider's URI for remindeer table joined with group's.
         */
        public static final Uri URI_REMINDEER_JOIN_GROUP_CONTENT = Uri.parse(SCHEME + AUTHORITY
                + "/remindeer_group");

        /**
         * Position of id part in a remindeer related URI.
         */
        public static final int REMINDEER_ID_PATH_POSITION = 1;

        /**
         * Provider's URI base for reminder ids, ending with a slash character.
         */
        public static final Uri URI_BASE_REMINDEER_ID_CONTENT = Uri.parse(SCHEME + AUTHORITY
                + URI_PATH_REMINDEER_ID);
    }

    /**
     * Definition of table storing posted notifications.
     */
    public abstract static class Notification implements BaseColumns {

        /**
         * Name of the table.
         */
        public static final String TABLE_NAME = "notification";

        /**
         * Name of the column with remindeer id which the notification is connected to.
         */
        public static final String COLUMN_NAME_REMINDEER_ID = "remindeer_id";

        /**
         * Name of the column with notification's text.
         */
        public static final String COLUMN_NAME_TEXT = "notification_text";

        /**
         * Name of the column with notification's wake-up time.
         */
        public static final String COLUMN_NAME_WAKE_TIME = "wake_time";

        /**
         * Query creating notification table.
         */
        static final String SQL_TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_REMINDEER_ID + " INTEGER NOT NULL," +
                        COLUMN_NAME_TEXT + " TEXT, " +
                        COLUMN_NAME_WAKE_TIME + " INTEGER NOT NULL" +
                        ");";

        /**
         * Query dropping notification table.
         */
        static final String SQL_TABLE_DROP =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * Relative path for accessing notification table.
         */
        private static final String URI_PATH_NOTIFICATION = "/notification";

        /**
         * Relative path with notification's id, ending with a slash character.
         */
        private static final String URI_PATH_NOTIFICATION_ID = URI_PATH_NOTIFICATION + "/";
        /**
         * Provider's URI for notification table.
         */
        public static final Uri URI_NOTIFICATION_CONTENT = Uri.parse(SCHEME + AUTHORITY
                + URI_PATH_NOTIFICATION);
        /**
         * Position of id part in a notification related URI.
         */
        public static final int NOTIFICATION_ID_PATH_POSITION = 1;
        /**
         * Provider's URI base for notification ids, ending with a slash character.
         */
        public static final Uri URI_BASE_NOTIFICATION_ID_CONTENT = Uri.parse(SCHEME + AUTHORITY
                + URI_PATH_NOTIFICATION_ID);

    }


    /**
     * Definition of a scheme used in the app.
     */
    private static final String SCHEME = "content://";

    /**
     * Base of authority used in the app.
     */
    public static final String AUTHORITY = "com.nordafen.utils.remindeer.provider";

    /**
     * Base of the database file's name.
     */
    public static final String DATABASE_NAME = "remindeer.db";

    /**
     * App's current schema version.
     */
    public static final int DATABASE_VERSION = 2;
}
