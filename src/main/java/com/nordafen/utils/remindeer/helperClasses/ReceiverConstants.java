/*
 * Holds the intent action names and extra keys shared by the app's broadcast senders and
 * receivers. A sender and the receiver that handles it must use the same string, so each value
 * marks exactly one action or one extra.
 */
package com.nordafen.utils.remindeer.helperClasses;

/**
 * Various constants used with the app's receivers
 */
public class ReceiverConstants
{
    public static final String ACTION_NEW_REMINDEER = "com.nordafen.utils.remindeer.ACTION_NEW_REMINDEER";
    public static final String ACTION_RESTART_ALARMS = "com.nordafen.utils.remindeer.ACTION_RESTART_ALARMS";
    public static final String ACTION_BEGIN_QUIET_HOURS = "com.nordafen.utils.remindeer.ACTION_BEGIN_QUIET_HOURS";
    public static final String ACTION_END_QUIET_HOURS = "com.nordafen.utils.remindeer.ACTION_END_QUIET_HOURS";
    public static final String ACTION_DISMISS_NOTIFICATION = "com.nordafen.utils.remindeer.ACTION_DISMISS_NOTIFICATION";
    public static final String ACTION_DISMISS_ALL_NOTIFICATIONS = "com.nordafen.utils.remindeer.ACTION_DISMISS_ALL_NOTIFICATIONS";
    /**
     * The values from here on are keys for intent extras, not actions.
     */
    public static final String REMINDEER_ID = "com.nordafen.utils.remindeer.REMINDEER_ID";
    public static final String NOTIFICATION_URI = "com.nordafen.utils.remindeer.NOTIFICATION_URI";
    public static final String CUSTOM_SOUND_PATH = "com.nordafen.utils.remindeer.SOUND_PATH";
    public static final String ALARM_TIME = "com.nordafen.utils.remindeer.ALARM_TIME";
    public static final String ALARM_TEXT = "com.nordafen.utils.remindeer.ALARM_TEXT";
    /**
     * Unlike the other keys, this one joins the package prefix and name with an underscore, so it
     * must be matched exactly rather than rebuilt from the prefix.
     */
    public static final String IS_TEXT_NOTIFICATION = "com.nordafen.utils.remindeer_IS_TEXT_NOTIFICATION";
}
