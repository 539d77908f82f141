/*
 * Tests how the app reacts to system broadcasts, using the AlarmSupport helpers to seed reminders
 * and look up scheduled alarms by id. One test clears every alarm and sends boot and
 * package-replaced broadcasts in turn, checking a reminder alarm and two quiet-hours alarms after
 * each. The other moves the default zone and checks that the reminder keeps its local start time.
 * Each test ends by waiting for background work and restoring the saved zone.
 */
package com.nordafen.utils.remindeer;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.nordafen.utils.remindeer.alarmsReceiver.RestartAlarmsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static com.nordafen.utils.remindeer.AlarmSupport.*;
import static org.junit.Assert.*;

/** The system's boot, package-replaced and time-zone broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastsTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() throws Exception {
        TestSupport.awaitBackgroundWork();
        TimeZone.setDefault(zone);
    }

    @Test
    public void bootAndUpdateSetTheRemindersAndQuietHoursAgain() throws Exception {
        TestSupport.launchAcceptingEula(app()).pause().stop();
        long now = System.currentTimeMillis();
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        // Quiet hours start one hour and end two hours from now, both written as HH:mm in the
        // default zone.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_key_auto_quiet_hours", true)
                .putString("pref_key_quiet_hours_start", hhmm.format(now + 3600000))
                .putString("pref_key_quiet_hours_end", hhmm.format(now + 7200000)).apply();
        int id = addReminder("Tea", now - 3600000, EVERY_H_M, 1, 0);

        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // The restart found the alarms gone.
            for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
                ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            app().sendBroadcast(new Intent(action));
            TestSupport.idle();
            // The broadcast only starts the service; it is run here so its work happens before the
            // checks.
            runStartedService(RestartAlarmsService.class);
            assertNotNull(action, alarmOf(id));
            // The two negative ids are checked alongside the reminder's.
            assertNotNull(action, alarmOf(-1));
            assertNotNull(action, alarmOf(-2));
        }
    }

    @Test
    public void aNewTimeZoneKeepsTheLocalStartTimeAndSetsTheAlarmAgain() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        TestSupport.launchAcceptingEula(app()).pause().stop();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow at 10:00 in Berlin, with seconds taken from now.
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        long start = tomorrow.getTimeInMillis();
        int id = addReminder("Tea", start, 0, 0, 0);

        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        // The default zone is changed before the broadcast, whose extra names the same zone.
        TimeZone.setDefault(newYork);
        app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", newYork.getID()));
        // Polls until the alarm exists again with a trigger other than the old start.
        TestSupport.idleUntil("the alarm to move", () -> alarmOf(id) != null && alarmOf(id).getTriggerAtMs() != start);

        long moved = valueOf(id, "start_date");
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(moved);
        // The stored start now reads 10:00 in New York, so the local time is kept and the instant
        // moves.
        assertEquals(10, local.get(Calendar.HOUR_OF_DAY));
        assertEquals(moved, alarmOf(id).getTriggerAtMs());
        // The new zone's id is stored under CurrentTimezone.
        assertEquals(newYork.getID(), PreferenceManager.getDefaultSharedPreferences(app()).getString("CurrentTimezone", null));
    }
}
