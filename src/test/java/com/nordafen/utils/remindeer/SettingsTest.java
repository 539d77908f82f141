/*
 * Tests settings reached from the main activity's menu. openSettings launches the main activity
 * once per test and reuses it, so a second call opens a new settings screen from the same main
 * screen. Preferences are clicked by key through click, and the tests then check stored values,
 * scheduled alarms, started activities and the main screen on return. Each test ends by waiting
 * for background work.
 */
package com.nordafen.utils.remindeer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordafen.utils.remindeer.activities.AboutActivity;
import com.nordafen.utils.remindeer.activities.RemindeerMainActivity;
import com.nordafen.utils.remindeer.activities.SettingsActivityPost;
import com.nordafen.utils.remindeer.database.DatabaseContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, opened from the main menu: formats, quiet hours, about, feedback, developer section. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Null until the first openSettings call, which launches it; later calls reuse it.
     */
    private ActivityController<RemindeerMainActivity> main;
    /**
     * The settings activity opened most recently; the tests that start or look for further
     * activities use it.
     */
    private Activity settings;

    /**
     * Clicks the settings menu item, starts the activity the main screen asked for, checks its
     * type and Up arrow, and returns the preference fragment filling its content view.
     */
    private PreferenceFragment openSettings() throws Exception {
        if (main == null)
            main = TestSupport.launchAcceptingEula(context);
        shadowOf(main.get()).clickMenuItem(R.id.remindeers_list_settings_action);
        settings = TestSupport.startNextActivity(main.get()).get();
        assertTrue(settings instanceof SettingsActivityPost);
        // DISPLAY_HOME_AS_UP is one bit of the display options mask, so a non-zero AND means the
        // Up arrow is enabled.
        assertTrue("no Up arrow", (settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Clicks the preference, idles so any dialog it opens is shown, and returns the latest alert
     * dialog; callers whose preference opens none ignore the result.
     */
    private static AlertDialog click(PreferenceFragment fragment, String key) throws Exception {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        TestSupport.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @After
    public void letBackgroundWorkFinish() throws Exception {
        TestSupport.awaitBackgroundWork();
    }

    @Test
    public void dateFormatChangeShowsInTheListsOnReturn() throws Exception {
        // Tomorrow at 12 o'clock keeps the reminder on that day whatever the current time, with
        // minutes and seconds taken from now.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 12);
        ContentValues row = new ContentValues();
        row.put("title", "Dentist");
        row.put("is_active", 1);
        row.put("group_id", 1);
        row.put("start_date", tomorrow.getTimeInMillis());
        row.put("repetition", 0);
        row.put("next_alarm", tomorrow.getTimeInMillis());
        context.getContentResolver().insert(DatabaseContract.Remindeer.URI_REMINDEER_CONTENT, row);
        // The text the header must show once item 3 has stored the matching pattern.
        String wanted = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(tomorrow.getTime());

        PreferenceFragment fragment = openSettings();
        TestSupport.idleUntil("the schedule row", () -> main.get().findViewById(R.id.schedule_item_header_date) != null);
        // The default format must differ from the chosen one, or the final check would prove
        // nothing.
        assertNotEquals(wanted, ((TextView) main.get().findViewById(R.id.schedule_item_header_date)).getText().toString());
        // Pausing and stopping the main screen, then restarting it below, repeats a real trip to
        // settings and back, so the new format is only picked up on return.
        main.pause().stop();
        // Item index 3 of the format list, whose stored value is checked next.
        shadowOf(click(fragment, "pref_key_date_format")).clickOnItem(3);
        TestSupport.idle();
        assertEquals("yyyy-MM-dd", prefs.getString("pref_key_date_format", null));
        settings.finish();
        main.restart().start().resume();
        TestSupport.idle();
        assertEquals(wanted, ((TextView) main.get().findViewById(R.id.schedule_item_header_date)).getText().toString());
    }

    @Test
    public void quietHoursStartAndEndAreStoredAndScheduled() throws Exception {
        PreferenceFragment fragment = openSettings();
        // The alarm lookups below rely on this click leaving automatic quiet hours enabled.
        click(fragment, "pref_key_auto_quiet_hours");
        // Each case gives the preference key, the time to pick, and the word that the matching
        // alarm's intent action contains.
        String[][] cases = {{"pref_key_quiet_hours_start", "22:30", "BEGIN"}, {"pref_key_quiet_hours_end", "06:15", "END"}};
        for (String[] c : cases) {
            AlarmSupport.pickTime(settings, c[0], c[1]);
            assertEquals(c[1], prefs.getString(c[0], null));
            ScheduledAlarm alarm = null;
            // The last alarm whose action matches is kept; with none, the next line fails on null.
            for (ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
                if (shadowOf(a.operation).getSavedIntent().getAction().endsWith("ACTION_" + c[2] + "_QUIET_HOURS"))
                    alarm = a;
            long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
            // 24 * 3,600,000 ms is one day, so a picked time must fall within the next 24 hours.
            assertTrue(c[2] + " alarm not within the next day", ahead > 0 && ahead <= 24 * 3_600_000L);
            // Formatted in the default zone, the trigger must show the picked wall clock time.
            assertEquals(c[1], new SimpleDateFormat("HH:mm", Locale.US).format(alarm.getTriggerAtMs()));
        }
    }

    @Test
    public void aboutShowsNameVersionAndTheEula() throws Exception {
        click(openSettings(), "pref_key_about");
        Activity about = TestSupport.startNextActivity(settings).get();
        assertTrue(about instanceof AboutActivity);
        // The first child of the content view holds the name, the version and the EULA entry, in
        // that order.
        ViewGroup root = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals(about.getString(R.string.about_version, "1.0"), ((TextView) root.getChildAt(1)).getText().toString());

        root.getChildAt(2).performClick();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals(about.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        // Only a non-blank message is required, not its wording.
        assertFalse(shadowOf(eula).getMessage().toString().trim().isEmpty());
    }

    @Test
    public void feedbackMailsOnlyWhenAMailAppExists() throws Exception {
        PreferenceFragment fragment = openSettings();
        click(fragment, "pref_key_feedback");
        // With no mail app installed, feedback starts no activity.
        assertNull(shadowOf(settings).getNextStartedActivity());

        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, filter);
        click(fragment, "pref_key_feedback");
        Intent sent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto", sent.getData().getScheme());
        // Exactly one recipient address is expected.
        assertEquals(1, sent.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void developerSectionOnlyWhileLogLevelIsNot8() throws Exception {
        // With no log level stored, the developer section is absent.
        assertNull(openSettings().findPreference("pref_key_log_level"));
        // commit writes synchronously, so the settings screen opened next reads the new level.
        prefs.edit().putString("pref_key_log_level", "4").commit();
        assertNotNull(openSettings().findPreference("pref_key_log_level"));
    }
}
