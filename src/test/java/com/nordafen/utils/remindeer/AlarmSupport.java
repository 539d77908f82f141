package com.nordafen.utils.remindeer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.nordafen.utils.remindeer.alarmsManagement.RemindeerAlarmManager;
import com.nordafen.utils.remindeer.database.DatabaseContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the alarm, quiet hours, backup and system broadcast tests. */
final class AlarmSupport {

    static final int EVERY_H_M = 1;

    private AlarmSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Stores a reminder in the default group and sets its alarm, as the edit screen's save does. */
    static int addReminder(String title, long start, int repetition, int hours, int minutes) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("is_active", 1);
        v.put("group_id", 1);
        v.put("start_date", start);
        v.put("repetition", repetition);
        v.put("primary_interval", hours);
        v.put("secondary_interval", minutes);
        Uri uri = app().getContentResolver().insert(DatabaseContract.Remindeer.URI_REMINDEER_CONTENT, v);
        int id = Integer.parseInt(uri.getLastPathSegment());
        RemindeerAlarmManager.startSingleRemindeerAlarm(app(), id, false);
        return id;
    }

    /** The scheduled alarm with this request code (a reminder's id; -1/-2 quiet hours start/end), or null. */
    static ScheduledAlarm alarmOf(int requestCode) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode)
                return alarm;
        return null;
    }

    /**
     * Shifts the default zone by under a minute so that a local minute begins 1.5 s from now: the
     * app counts alarms in whole local minutes, so the next one comes due at once. Callers restore the zone.
     */
    static void nextMinuteSoon() {
        long boundary = System.currentTimeMillis() + 1500;
        TimeZone.setDefault(new SimpleTimeZone((int) ((60000 - boundary % 60000) % 60000), "Soon"));
    }

    /** Lets the alarm manager fire the alarm; if due is set, first waits for its time (at most a minute). */
    static void fire(ScheduledAlarm alarm, boolean due) throws Exception {
        assertNotNull("no alarm", alarm);
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        if (due && wait > 0)
            Thread.sleep(Math.min(wait + 5, 62000));
        alarms().fireAlarm(alarm);
        TestSupport.idle();
    }

    /** Runs the service that was last asked to start, as the system would, until its worker is idle. */
    static void runStartedService(Class<? extends IntentService> type) throws Exception {
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull("no service was started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
        TestSupport.idle();
    }

    /** A column of a stored reminder, or null when the row or value is missing. */
    static Long valueOf(int id, String column) {
        Uri uri = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, String.valueOf(id));
        try (Cursor c = app().getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        }
    }

    /** Opens the settings screen from the main screen's menu; the main screen goes to the background. */
    static Activity openSettings(ActivityController<? extends Activity> main) throws Exception {
        shadowOf(main.get()).clickMenuItem(R.id.remindeers_list_settings_action);
        main.pause();
        Activity settings = TestSupport.startNextActivity(main.get()).get();
        main.stop();
        return settings;
    }

    /** Taps the preference's row in the settings list. */
    static void clickPreference(Activity settings, String key) throws Exception {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListAdapter rows = fragment.getPreferenceScreen().getRootAdapter();
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), rows.getItemId(i));
                TestSupport.idle();
                return;
            }
        throw new AssertionError("no row for " + key);
    }

    /** Sets a time preference ("HH:mm") through its dialog: taps its row, sets the picker, presses OK. */
    static void pickTime(Activity settings, String key, String hhmm) throws Exception {
        clickPreference(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        picker.setHour(Integer.parseInt(hhmm.substring(0, 2)));
        picker.setMinute(Integer.parseInt(hhmm.substring(3)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Number of rows in the log of fired reminders that match. */
    static int logged(String where) {
        try (Cursor c = app().getContentResolver().query(DatabaseContract.Notification.URI_NOTIFICATION_CONTENT, null, where, null, null)) {
            return c.getCount();
        }
    }
}
