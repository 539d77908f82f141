/*
 * Robolectric tests of the second page of the main activity's pager, an expandable list of groups
 * and their reminders. Before each test, a disabled "Work" group is added next to the default
 * group. Tests add reminders straight through the provider, open the activity, and act on list
 * rows found by their visible text. These actions are switches, clicks, and long presses that
 * start an action mode, whose dialog fragments are answered by tag. Results are checked by
 * provider row counts and by scheduled alarms matched on their request code. Background work is
 * awaited after every test.
 */
package com.nordafen.utils.remindeer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.nordafen.utils.remindeer.activities.RemindeerEditActivity;
import com.nordafen.utils.remindeer.activities.RemindeerMainActivity;
import com.nordafen.utils.remindeer.database.DatabaseContract.Group;
import com.nordafen.utils.remindeer.database.DatabaseContract.Remindeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Remindeers tab: groups and reminders, their switches, and the long-press action mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp") // room for every action mode item
public class RemindeersTabTest {

    /**
     * Both the tests and the launched activity use this application's provider and alarm manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private RemindeerMainActivity activity;
    private ExpandableListView list;

    @After
    public void letBackgroundWorkFinish() throws Exception {
        // Awaited so that no loader or task from this test runs into the next one.
        TestSupport.awaitBackgroundWork();
    }

    @Before
    public void seedDisabledGroup() {
        ContentValues work = new ContentValues();
        work.put("title", "Work");
        work.put("is_enabled", 0);
        context.getContentResolver().insert(Group.URI_GROUP_CONTENT, work); // group 2
    }

    @Test
    public void groupExpandsAndReminderSwitchStartsAndStopsItsAlarm() throws Exception {
        // The reminder is inactive in the enabled default group, so its switch starts enabled and
        // off.
        int gym = reminder("Gym", 1, 0);
        open();
        // Clicking the group row expands it; this is done before looking for the reminder's row,
        // which is not shown while the group is collapsed.
        list.performItemClick(row("Default group"), 0, list.getItemIdAtPosition(0));
        TestSupport.idleUntil("the group expanded", () -> count("Gym") == 1);
        CompoundButton on = row("Gym").findViewById(R.id.remindeers_switch);
        assertTrue(on.isEnabled() && !on.isChecked());
        on.performClick();
        // Switching on must set one alarm with the reminder's id as request code, and store the
        // reminder as active with a next alarm.
        TestSupport.idleUntil("the alarm set", () -> alarms(gym) == 1 && rows(Remindeer.URI_REMINDEER_CONTENT,
                "is_active=1 AND next_alarm>0 AND _id=" + gym) == 1);
        on.performClick();
        TestSupport.idleUntil("the alarm stopped", () -> alarms(gym) == 0
                && rows(Remindeer.URI_REMINDEER_CONTENT, "is_active=0 AND _id=" + gym) == 1);
    }

    @Test
    public void groupSwitchStartsAndStopsItsRemindersAlarms() throws Exception {
        // The reminder is active but sits in the disabled group, so it has no alarm until the
        // group is switched on.
        int gym = reminder("Gym", 2, 1);
        open();
        CompoundButton work = row("Work").findViewById(R.id.remindeers_switch);
        assertTrue(work.isEnabled() && !work.isChecked());
        work.performClick();
        // Two enabled groups means the default group and "Work".
        TestSupport.idleUntil("the group's alarms set", () -> alarms(gym) == 1 && rows(Group.URI_GROUP_CONTENT, "is_enabled=1") == 2);
        work.performClick();
        TestSupport.idleUntil("the group's alarms stopped", () -> alarms(gym) == 0 && rows(Group.URI_GROUP_CONTENT, "is_enabled=1") == 1);
    }

    @Test
    public void reminderActionModeEditsDuplicatesAndDeletesAfterYes() throws Exception {
        int gym = reminder("Gym", 1, 1);
        open();
        // Expanded directly rather than by click; this test is about the action mode, not
        // expanding.
        list.expandGroup(0);
        TestSupport.idleUntil("the group expanded", () -> count("Gym") == 1);
        row("Gym").performLongClick();
        TestSupport.actionItem(activity, R.string.menu_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemindeerEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen is started with the reminder's URI, built from its id.
        assertEquals(Uri.withAppendedPath(Remindeer.URI_BASE_REMINDEER_ID_CONTENT, "" + gym), edit.getData());

        row("Gym").performLongClick();
        TestSupport.actionItem(activity, R.string.menu_duplicate).performClick();
        TestSupport.idleUntil("the copy listed", () -> count("Gym") == 2);

        // "No" is answered first and "yes" second. The row check at the top of the second pass
        // proves that "no" deleted nothing.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertEquals(2, rows(Remindeer.URI_REMINDEER_CONTENT, null)); // "no" deletes nothing
            row("Gym").performLongClick();
            TestSupport.actionItem(activity, R.string.menu_delete).performClick();
            answer("ListDeleteData", button);
        }
        TestSupport.idleUntil("one row left", () -> count("Gym") == 1);
        assertEquals(1, rows(Remindeer.URI_REMINDEER_CONTENT, null));
    }

    @Test
    public void renamesAndDeletesAGroupButNotGroup1OrToAnEmptyName() throws Exception {
        int gym = reminder("Gym", 2, 1);
        open();
        row("Default group").performLongClick();
        // The default group can be renamed but offers no delete item.
        assertNotNull(TestSupport.actionItem(activity, R.string.rename_group_dialog_title));
        assertNull("group 1 deletable", TestSupport.actionItem(activity, R.string.menu_delete));

        // The empty name comes first, and the check at the top of the second pass proves that it
        // left "Work" unchanged.
        for (String name : new String[]{"", "Office"}) {
            assertEquals("empty name taken", 1, rows(Group.URI_GROUP_CONTENT, "title='Work'"));
            row("Work").performLongClick();
            TestSupport.actionItem(activity, R.string.rename_group_dialog_title).performClick();
            TestSupport.idle();
            DialogFragment rename = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ListRenameGroup");
            ((EditText) rename.getDialog().findViewById(R.id.group_dialog_title_txt)).setText(name);
            answer("ListRenameGroup", AlertDialog.BUTTON_POSITIVE);
        }
        TestSupport.idleUntil("the new name listed", () -> count("Office") == 1);

        row("Office").performLongClick();
        TestSupport.actionItem(activity, R.string.menu_delete).performClick();
        answer("ListDeleteData", AlertDialog.BUTTON_POSITIVE);
        TestSupport.idleUntil("the group gone", () -> count("Office") == 0);
        // Deleting the group keeps its reminder, which moves to group 1.
        assertEquals(1, rows(Remindeer.URI_REMINDEER_CONTENT, "group_id=1 AND _id=" + gym));
    }

    private void open() throws Exception {
        activity = TestSupport.<RemindeerMainActivity>launchAcceptingEula(context).get();
        ((ViewPager) activity.findViewById(R.id.remindeer_pager)).setCurrentItem(1);
        list = activity.findViewById(R.id.remindeers_expand_list);
        // The "Work" row appearing shows that the list has loaded.
        TestSupport.idleUntil("the groups", () -> count("Work") == 1);
    }

    private int reminder(String title, int group, int active) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("group_id", group);
        v.put("is_active", active);
        // The start is one day ahead with daily repetition, so it is always in the future.
        v.put("start_date", System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        v.put("repetition", 2); // daily
        v.put("primary_interval", 1);
        // The id is the last segment of the URI that insert returns; alarms matches on it.
        return Integer.parseInt(context.getContentResolver().insert(Remindeer.URI_REMINDEER_CONTENT, v).getLastPathSegment());
    }

    /**
     * The list is laid out first so its children reflect the latest data. The result is the first
     * child whose views show the title, or null when no child shows it.
     */
    private View row(String title) {
        TestSupport.layout(activity);
        for (int i = 0; i < list.getChildCount(); i++)
            if (!shown(list.getChildAt(i), title).isEmpty())
                return list.getChildAt(i);
        return null;
    }

    /**
     * Counts every shown view carrying the text, across groups and reminders.
     */
    private int count(String title) {
        TestSupport.layout(activity);
        return shown(list, title).size();
    }

    private static ArrayList<View> shown(View in, String text) {
        ArrayList<View> found = new ArrayList<>();
        in.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Views that are not shown, such as those in a collapsed or detached row, are dropped.
        found.removeIf(v -> !v.isShown());
        return found;
    }

    private void answer(String tag, int button) throws Exception {
        // Idling first lets the fragment transaction commit, so the tag lookup finds the dialog;
        // idling afterwards runs the work the button starts.
        TestSupport.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    private int alarms(int id) {
        int n = 0;
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == id)
                n++;
        return n;
    }

    private int rows(Uri uri, String where) {
        // A null where counts every row of the table.
        try (Cursor c = context.getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }
}
