/*
 * Checks through the main screen's toolbar that the master switch and the two audio menu items
 * each flip a stored preference and show the matching toast, and that the master switch also
 * removes or restores the pending alarm. One reminder, due an hour ahead, is inserted and its
 * alarm set before the activity launches, so the switch starts checked with exactly one alarm
 * scheduled. After the test, background work is awaited so that nothing is still running when it
 * ends.
 */
package com.nordafen.utils.remindeer;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.CompoundButton;

import com.nordafen.utils.remindeer.activities.RemindeerMainActivity;
import com.nordafen.utils.remindeer.alarmsManagement.RemindeerAlarmManager;
import com.nordafen.utils.remindeer.database.DatabaseContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Action bar: the master switch (stored, alarms stopped/started, toast), audio on/off. Settings: SettingsTest. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Reads only the newest toast, so each call must come right after the action that raised it.
     */
    private void assertToast(int text) {
        assertEquals(context.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @After
    public void letBackgroundWorkFinish() throws Exception {
        TestSupport.awaitBackgroundWork();
    }

    @Test
    public void masterSwitchAndAudioItems() throws Exception {
        ContentValues row = new ContentValues();
        row.put("title", "Water the plants");
        row.put("is_active", 1);
        row.put("group_id", 1);
        // A start an hour in the future keeps the alarm pending for the whole test.
        row.put("start_date", System.currentTimeMillis() + 3_600_000L);
        row.put("repetition", 2);
        row.put("primary_interval", 1);
        Uri uri = context.getContentResolver().insert(DatabaseContract.Remindeer.URI_REMINDEER_CONTENT, row);
        RemindeerAlarmManager.startSingleRemindeerAlarm(context, (int) ContentUris.parseId(uri), false);
        RemindeerMainActivity activity = TestSupport.<RemindeerMainActivity>launchAcceptingEula(context).get();
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Menu menu = ((Toolbar) activity.findViewById(R.id.remindeer_toolbar)).getMenu();
        CompoundButton master = menu.findItem(R.id.remindeers_list_master_button).getActionView()
                .findViewById(R.id.remindeers_switch);
        assertTrue(master.isChecked());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The first pass turns the switch off and the second turns it back on; the default !on
        // makes a missing key fail the check.
        for (boolean on : new boolean[]{false, true}) {
            master.performClick();
            assertEquals(on, prefs.getBoolean("IsRemindersEnabled", !on));
            assertToast(on ? R.string.remindeer_master_on_text : R.string.remindeer_master_off_text);
            // The alarm count changes off the main thread, so this polls until it reaches 0 after
            // switching off and 1 after switching on.
            TestSupport.idleUntil("the alarm " + (on ? "set" : "stopped"),
                    () -> alarms.getScheduledAlarms().size() == (on ? 1 : 0));
        }
        for (boolean on : new boolean[]{false, true}) {
            // Each item shows the current state and toggles it: on the first pass, audio_on is
            // clicked, audio turns off, audio_on is hidden and audio_off is shown; the second pass
            // reverses this.
            shadowOf(activity).clickMenuItem(on ? R.id.remindeers_list_audio_off : R.id.remindeers_list_audio_on);
            assertEquals(on, prefs.getBoolean("IsAudioEnabled", !on));
            assertToast(on ? R.string.remindeer_audio_on_text : R.string.remindeer_audio_off_text);
            assertEquals(on, menu.findItem(R.id.remindeers_list_audio_on).isVisible());
            assertEquals(!on, menu.findItem(R.id.remindeers_list_audio_off).isVisible());
        }
    }
}
