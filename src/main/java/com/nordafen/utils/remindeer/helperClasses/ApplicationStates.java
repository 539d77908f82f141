/*
 * Keeps two process-wide visibility flags, one for the app and one for the notification tab, which
 * other code sets and queries through static methods; both start as false.
 */
package com.nordafen.utils.remindeer.helperClasses;

public class ApplicationStates
{
    private static boolean mIsApplicationVisible = false;

    private static boolean mIsNotificationsVisible = false;


    public static boolean isApplicationNotVisible() {
        return !mIsApplicationVisible;
    }

    public static void setApplicationVisibility(boolean visibility) {
        mIsApplicationVisible = visibility;
    }

    public static boolean isNotificationTabVisible() {
        return mIsNotificationsVisible;
    }

    public static void setNotificationTabVisibility(boolean visibility) {
        mIsNotificationsVisible = visibility;
    }
}
