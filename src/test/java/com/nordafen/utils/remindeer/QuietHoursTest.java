/*
 * Robolectric tests that check quiet hours stop a reminder's alarm and later restart it. Each test
 * launches the main activity with the EULA accepted and writes the window's start and end into the
 * default shared preferences. It then adds a reminder through the AlarmSupport helpers and either
 * switches the settings, picks a start time, or fires the start and end alarms and runs the
 * service they start. Because that work ends on background threads, the tests poll with idleUntil
 * for the reminder's alarm to vanish or return. Two tests fake the local time by changing the
 * default zone, which restoreZone puts back.
 */
package com.nordafen.utils.remindeer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nordafen.utils.remindeer.alarmsReceiver.AlarmHandlerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.nordafen.utils.remindeer.AlarmSupport.*;
import static org.junit.Assert.*;

/** Quiet hours, switched on in the settings, stop the reminders and restart them at their end. */
@RunWith(RobolectricTestRunner.class)
public class QuietHoursTest {

    /**
     * Keys handed to alarmOf to find the quiet hours start and end alarms, where a reminder's
     * alarm is found by the id addReminder returns.
     */
    private static final int START_ALARM = -1, END_ALARM = -2;
    /**
     * Read when the instance is built, before any test changes the zone, so restoreZone can put
     * the real zone back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private SharedPreferences prefs;
    private ActivityController<Activity> main;

    @Before
    public void acceptEula() throws Exception {
        main = TestSupport.launchAcceptingEula(app());
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    @After
    public void restoreZone() throws Exception {
        // Background work is awaited first, so none of it runs under the restored zone or spills
        // into the next test.
        TestSupport.awaitBackgroundWork();
        TimeZone.setDefault(zone);
    }

    private void quietHours(String start, String end) {
        // apply() writes to disk later but updates the in-memory values at once, so the settings
        // screen and the service see the window straight away.
        prefs.edit().putString("pref_key_quiet_hours_start", start).putString("pref_key_quiet_hours_end", end).apply();
    }

    @Test
    public void theStartAlarmStopsRemindersAndTheEndAlarmRestartsThem() throws Exception {
        long now = System.currentTimeMillis();
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        // The window runs from one hour to two hours from now in the default zone, and the
        // reminder falls an hour after it ends; for example, at 10:15 the window is "11:15" to
        // "12:15" and the reminder is at 13:15.
        quietHours(hhmm.format(now + 3600000), hhmm.format(now + 7200000));
        int id = addReminder("Tea", now + 3 * 3600000, 0, 0, 0);

        // Switching quiet hours on while now lies outside the window should set both alarms but
        // not start quiet hours. The default of true in getBoolean makes the check fail if the
        // flag was never written.
        clickPreference(openSettings(main), "pref_key_auto_quiet_hours");
        assertNotNull(alarmOf(START_ALARM));
        assertNotNull(alarmOf(END_ALARM));
        assertFalse(prefs.getBoolean("IsQuietHoursActive", true));

        // Firing the alarm only starts the service; runStartedService runs it, so the flag is set
        // before the next assertion.
        fire(alarmOf(START_ALARM), false);
        runStartedService(AlarmHandlerService.class);
        assertTrue(prefs.getBoolean("IsQuietHoursActive", false));
        TestSupport.idleUntil("the reminder's alarm to stop", () -> alarmOf(id) == null);
        // After the start alarm has been used, the start alarm must be set again for the next
        // window.
        assertNotNull("next start not set", alarmOf(START_ALARM));

        // The end alarm clears the flag, restarts the reminder and sets the end alarm again.
        fire(alarmOf(END_ALARM), false);
        runStartedService(AlarmHandlerService.class);
        assertFalse(prefs.getBoolean("IsQuietHoursActive", true));
        TestSupport.idleUntil("the reminder's alarm to restart", () -> alarmOf(id) != null);
        assertNotNull("next end not set", alarmOf(END_ALARM));
    }

    /** Switched on inside the window, quiet hours start at once; switched off, reminders restart. */
    @Test
    public void switchedOnWithinTheWindowRemindersStopAtOnce() throws Exception {
        // The window crosses midnight, so a local time of 23:30 lies inside it.
        quietHours("22:00", "06:00");
        int id = addReminder("Tea", System.currentTimeMillis() + 3 * 3600000, 0, 0, 0);
        Activity settings = openSettings(main);
        // The zone is changed once the settings screen is open and before the switch is clicked,
        // so the check made on switching on sees 23:30.
        localTimeIs("23:30");
        clickPreference(settings, "pref_key_auto_quiet_hours");
        assertTrue(prefs.getBoolean("IsQuietHoursActive", false));
        TestSupport.idleUntil("the reminder's alarm to stop", () -> alarmOf(id) == null);
        // The second click switches quiet hours off again.
        clickPreference(settings, "pref_key_auto_quiet_hours");
        TestSupport.idleUntil("the reminder's alarm to restart", () -> alarmOf(id) != null);
    }

    /** With "Use quiet hours" unchecked, a new start that puts now inside the window stops nothing. */
    @Test
    public void aNewStartWhileQuietHoursAreOffLeavesTheReminders() throws Exception {
        // 23:30 lies outside 00:00–06:00, but the new start of 22:00 puts it inside. With the
        // switch off, the change must start nothing and set no start alarm.
        quietHours("00:00", "06:00");
        int id = addReminder("Tea", System.currentTimeMillis() + 3 * 3600000, 0, 0, 0);
        Activity settings = openSettings(main);
        localTimeIs("23:30");
        pickTime(settings, "pref_key_quiet_hours_start", "22:00");
        assertEquals("22:00", prefs.getString("pref_key_quiet_hours_start", null));
        assertFalse(prefs.getBoolean("IsQuietHoursActive", false));
        assertNull(alarmOf(START_ALARM));
        // The background work is awaited so that a late removal of the reminder's alarm would show
        // in the last check.
        TestSupport.awaitBackgroundWork();
        assertNotNull("the reminder's alarm was removed", alarmOf(id));
    }

    /** Sets a default zone in which the local time is now the given "HH:mm". */
    private static void localTimeIs(String hhmm) {
        // Worked example: for "23:30", wanted is (23 * 60 + 30) * 60000 = 84,600,000 ms after
        // midnight.
        long day = 24 * 3600000L;
        long wanted = (Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3))) * 60000L;
        // This is the gap from the current UTC time of day to the wanted time, taken modulo one
        // day into [0, day). For example, at 10:00 UTC the gap to 23:30 is 13.5 h.
        long offset = Math.floorMod(wanted - System.currentTimeMillis() % day, day);
        // A gap over 12 h is turned into a negative offset, so 13.5 h becomes −10.5 h and 10:00
        // UTC reads 23:30 on the day before. SimpleTimeZone has no daylight saving, so the offset
        // holds all day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
    }
}
