/*
 * Follows a reminder's alarm from firing to the notification it posts. Each test fires the alarm,
 * runs the service that the firing started, and then checks the logged notification row, the next
 * alarm time, the status-bar notification with its actions, and the popup activity. Before each
 * test the EULA is accepted and the main activity is paused and stopped, so alarms fire while the
 * app is in the background. After each test, background work is awaited and the default time zone
 * saved at construction is restored.
 */
package com.nordafen.utils.remindeer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.nordafen.utils.remindeer.activities.NotificationPopupActivity;
import com.nordafen.utils.remindeer.activities.RemindeerMainActivity;
import com.nordafen.utils.remindeer.alarmsReceiver.AlarmHandlerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import static com.nordafen.utils.remindeer.AlarmSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A reminder's alarm fires, and the actions of the notification it posts. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFiresTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000;
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<RemindeerMainActivity> main;
    private ShadowNotificationManager bar;

    @Before
    public void userAcceptsTheEulaAndLeavesTheApp() throws Exception {
        main = TestSupport.launchAcceptingEula(app());
        main.pause().stop();
        bar = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void restoreZone() throws Exception {
        TestSupport.awaitBackgroundWork();
        TimeZone.setDefault(zone);
    }

    /** Adds a reminder every minute, started an hour ago, whose alarm comes due in a second or two. */
    private int everyMinute(String title) {
        nextMinuteSoon();
        return addReminder(title, System.currentTimeMillis() - HOUR, EVERY_H_M, 0, 1);
    }

    /**
     * The handler's work happens only once the started AlarmHandlerService is run here; firing
     * alone does not log or notify.
     */
    private void fireOnTime(int id) throws Exception {
        fire(alarmOf(id), true);
        runStartedService(AlarmHandlerService.class);
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void anAlarmOnTimeIsLoggedSetsTheNextAndNotifiesWithPopup() throws Exception {
        // Turns the popup on; the second test relies on it being off by default.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_key_notification_popup", "1").apply();
        int id = everyMinute("Tea");
        // Read before firing so that the next trigger can be checked against it: a due time of T
        // must become exactly T + 60000 for an every-minute reminder.
        long due = alarmOf(id).getTriggerAtMs();

        fireOnTime(id);

        assertEquals(1, logged("remindeer_id=" + id + " AND notification_text='Tea'"));
        assertEquals(due + 60000, alarmOf(id).getTriggerAtMs());
        assertEquals(Long.valueOf(due + 60000), valueOf(id, "next_alarm"));
        Notification n = bar.getNotification(1);
        assertEquals("Tea", text(n, Notification.EXTRA_TEXT));
        assertEquals(app().getString(R.string.notification_title_single), text(n, Notification.EXTRA_TITLE));
        assertEquals(1, n.actions.length);
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(NotificationPopupActivity.class.getName(), popup.getComponent().getClassName());
        // With the main activity stopped in the before-method, the popup is expected to start with
        // isOnTop false.
        assertFalse(popup.getBooleanExtra("isOnTop", true));
        // The wake lock taken while the alarm is handled must be released by the end.
        assertFalse("wake lock kept", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void notificationActionsDismissOneOrAllAndOpenTheNotificationsTab() throws Exception {
        int first = everyMinute("Tea");
        int second = addReminder("Post", System.currentTimeMillis() - HOUR, EVERY_H_M, 0, 1);
        fireOnTime(first);
        fireOnTime(second);
        assertNull("popup is off by default", shadowOf(app()).getNextStartedActivity());

        Notification n = bar.getNotification(1);
        // Two fired reminders share notification id 1, which then carries number 2 and the title
        // for multiple notifications.
        assertEquals(2, n.number);
        assertEquals(app().getString(R.string.notification_title_multiple), text(n, Notification.EXTRA_TITLE));
        // The first action deletes only the newest logged row, here the one for the second
        // reminder, and cancels the notification; the second action deletes every row.
        n.actions[0].actionIntent.send();
        TestSupport.idleUntil("the newest row to go", () -> logged(null) == 1 && logged("remindeer_id=" + first) == 1);
        assertNull(bar.getNotification(1));
        n.actions[1].actionIntent.send();
        TestSupport.idleUntil("all rows to go", () -> logged(null) == 0);

        // The content intent opens the main screen on page index 2, both in a new activity and
        // when delivered to the running one through newIntent.
        n.contentIntent.send();
        Intent pressed = shadowOf(app()).getNextStartedActivity();
        ViewPager opened = Robolectric.buildActivity(RemindeerMainActivity.class, pressed).setup().get().findViewById(R.id.remindeer_pager);
        assertEquals(2, opened.getCurrentItem());
        main.newIntent(pressed);
        assertEquals(2, ((ViewPager) main.get().findViewById(R.id.remindeer_pager)).getCurrentItem());
    }

    @Test
    public void anEarlyAlarmIsSetAgainAndShowsNothing() throws Exception {
        // A start two minutes ahead makes the alarm early: no service may start, the alarm stays
        // at the same start, the reminder stays active, and nothing is logged.
        long start = System.currentTimeMillis() + 2 * 60000;
        int id = addReminder("Tea", start, 0, 0, 0);

        fire(alarmOf(id), false);

        assertNull("service started", shadowOf(app()).getNextStartedService());
        assertEquals(start, alarmOf(id).getTriggerAtMs());
        assertEquals(Long.valueOf(1), valueOf(id, "is_active"));
        assertEquals(0, logged(null));
    }

    /** Fires an every-minute reminder on time while the stored quiet hours window holds now. */
    private int fireWithinTheWindow(boolean quietHoursInUse) throws Exception {
        int id = everyMinute("Tea");
        // The window runs from one hour before now to one hour after, in the default zone; at
        // 10:30, for example, 09:30 and 11:30 are stored.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("pref_key_auto_quiet_hours", quietHoursInUse)
                .putString("pref_key_quiet_hours_start", hhmm.format(now - HOUR))
                .putString("pref_key_quiet_hours_end", hhmm.format(now + HOUR)).apply();
        fireOnTime(id);
        return id;
    }

    @Test
    public void anAlarmWithinQuietHoursShowsNothing() throws Exception {
        // With quiet hours in use, an alarm inside the window leaves no log row and no
        // notification.
        fireWithinTheWindow(true);

        assertEquals(0, logged(null));
        assertTrue(bar.getAllNotifications().isEmpty());
    }

    @Test
    public void anAlarmInTheWindowWhileQuietHoursAreOffNotifiesAndSetsTheNext() throws Exception {
        // The same window with quiet hours off behaves like any on-time alarm: the row is logged,
        // the notification is posted and a future alarm is set.
        int id = fireWithinTheWindow(false);

        assertEquals(1, logged("remindeer_id=" + id));
        assertNotNull(bar.getNotification(1));
        assertTrue("next alarm not set", alarmOf(id).getTriggerAtMs() > System.currentTimeMillis());
    }
}
