/*
 * Holds the preference keys, identifiers and shared constant values used across the app, plus
 * static helpers that format dates and times according to the user's stored format choice. Each
 * helper reads the default shared preferences on every call. When the stored value is the DEFAULT
 * marker or absent, it uses the platform's locale-aware format; otherwise it treats the stored
 * string as a SimpleDateFormat pattern.
 */
package com.nordafen.utils.remindeer.helperClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppConstants
{
    public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_BACKUP = 2;
    public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RESTORE = 3;

    public static final String PREF_CATEGORY_GENERAL_SETTINGS = "pref_key_general_settings";

    /**
     * Marker stored in the date and time format preferences meaning the system's format should be
     * used; it is also the fallback when no value has been saved.
     */
    public static final String DEFAULT_FORMAT = "DEFAULT";

    public static final String PREF_NOTIFICATION_LIGHT = "pref_key_notification_light";
    public static final String NO_LIGHT = "NONE";

    public static final String PREF_NOTIFICATION_RINGTONE = "pref_key_notification_ringtone";

    public static final String PREF_NOTIFICATION_VIBRATE = "pref_key_notification_vibrate";
    public static final String PREF_NOTIFICATION_POPUP = "pref_key_notification_popup";
    public static final String PREF_QUIET_HOURS_STATE = "IsQuietHoursActive";
    public static final String PREF_QUIET_HOURS_START = "pref_key_quiet_hours_start";
    public static final String PREF_QUIET_HOURS_END = "pref_key_quiet_hours_end";
    public static final String PREF_AUTO_QUIET_HOURS = "pref_key_auto_quiet_hours";
    public static final String PREF_BIG_BUTTON = "IsRemindersEnabled";
    public static final String PREF_AUDIO_STATE = "IsAudioEnabled";
    public static final String PREF_CURR_TIMEZONE = "CurrentTimezone";
    public static final String PREF_DATE_FORMAT = "pref_key_date_format";
    public static final String PREF_TIME_FORMAT = "pref_key_time_format";
    public static final String PREF_BACKUP = "pref_key_backup";
    public static final String PREF_RESTORE = "pref_key_restore";
    public static final String PREF_RECORDING_QUALITY = "pref_key_recording_quality";
    public static final String PREF_LOG_LEVEL = "pref_key_log_level";
    public static final String PREF_AUDIO_INTRO = "pref_key_audio_intro";

    public static final int QUIET_HOURS_START_ALARM_ID = -1;
    public static final int QUIET_HOURS_END_ALARM_ID = -2;

    public static final int REMINDEER_NOTIFICATION_ID = 1;
    public static final int REMINDEER_SOUND_NOTIFICATION_ID = 2;

    public final static String ACTION_NOTIFICATION_PRESSED = "com.nordafen.utils.remindeer.ACTION_NOTIFICATION_PRESSED";

    public static final int DEFAULT_LOG_LEVEL = 8;

    public static final String PREF_FEEDBACK = "pref_key_feedback";
    public static final String[] FEEDBACK_EMAILS = { "feedback@mail.example" };
    public static final String PREF_ABOUT = "pref_key_about";

    /**
     * Package-private, so only classes in this helper package can read it.
     */
    static final String LOG_LOCATION = "/Remindeer/Logs";

    /**
     * Reads PREF_DATE_FORMAT and picks the formatter. The stored DEFAULT or a missing key selects
     * the system date format for the context; anything else is used as a SimpleDateFormat pattern
     * in the default locale. A pattern SimpleDateFormat rejects makes its constructor throw
     * IllegalArgumentException, which is not caught here.
     */
    public static String getFormattedDate(Context context, Date dateToFormat)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String dateFormat = settings.getString(PREF_DATE_FORMAT, DEFAULT_FORMAT);
        DateFormat df;
        if(dateFormat.compareTo(DEFAULT_FORMAT) == 0)
            df = android.text.format.DateFormat.getDateFormat(context);
        else
            df = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return df.format(dateToFormat);
    }

    /**
     * Same choice as getFormattedDate but driven by the time preference; for example, a stored
     * pattern of HH:mm turns five past two in the afternoon into 14:05.
     */
    public static String getFormattedTime(Context context, Date timeToFormat)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String dateFormat = settings.getString(PREF_TIME_FORMAT, DEFAULT_FORMAT);
        DateFormat df;
        if(dateFormat.compareTo(DEFAULT_FORMAT) == 0)
            df = android.text.format.DateFormat.getTimeFormat(context);
        else
            df = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return df.format(timeToFormat);
    }

    /**
     * Joins the two results with a comma and a space, so each call reads the preferences twice and
     * the date part and time part may follow different format choices.
     */
    public static String getFormattedDateAndTime(Context context, Date dateToFormat)
    {
        return getFormattedDate(context, dateToFormat) + ", " + getFormattedTime(context, dateToFormat);
    }

    /**
     * Mirrors the formatter choice in getFormattedTime. With DEFAULT, the system's 24-hour setting
     * decides; otherwise a custom pattern counts as 24-hour unless it contains aa, so hh:mm aa
     * gives false and HH:mm gives true.
     */
    public static boolean isTimeIn24Hours(Context context) {
        boolean is24Hours = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String desiredTimeFormat = settings.getString(PREF_TIME_FORMAT, DEFAULT_FORMAT);
        if(desiredTimeFormat.compareTo(DEFAULT_FORMAT) == 0)
            is24Hours = android.text.format.DateFormat.is24HourFormat(context);
        else {
            if(!desiredTimeFormat.contains("aa"))
                is24Hours = true;
        }
        return is24Hours;
    }
}
