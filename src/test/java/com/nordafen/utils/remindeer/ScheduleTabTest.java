/*
 * Tests the schedule list of the main activity on a fixed large screen. Setup moves the default
 * zone so the clock reads noon, seeds four reminders through the content provider, launches past
 * the EULA, takes the schedule fragment's list and waits for its furthest row. Tests find rows by
 * title with row(), then click them and check the started intent or the provider's row count.
 */
package com.nordafen.utils.remindeer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.nordafen.utils.remindeer.activities.RemindeerMainActivity;
import com.nordafen.utils.remindeer.database.DatabaseContract.Remindeer;
import com.nordafen.utils.remindeer.fragments.ScheduleListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Schedule tab: active reminders by next alarm under day headers, tap to edit, selection and its action mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class ScheduleTabTest {

    private static final long HOUR = AlarmManager.INTERVAL_HOUR, DAY = AlarmManager.INTERVAL_DAY;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Saved before seedAtNoon replaces the default zone, so restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private RemindeerMainActivity activity;
    private ListView list;
    /**
     * Provider ids of the Soon and Morning rows, compared by assertEdits against the data of the
     * started edit intent.
     */
    private int soon, morning;

    @Before
    public void seedAtNoon() throws Exception {
        // now % DAY is the UTC time of day, so the offset below lies in (-12 h, 12 h] and fits an
        // int; at 15:00 UTC it is -3 h, which makes the local clock read 12:00.
        long now = System.currentTimeMillis();
        // A zone where it is noon now, so "today" and "tomorrow" hold whenever the test runs.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % DAY), "Noon"));
        // Inserted out of order, so the expected order can only come from next_alarm: Soon at
        // 13:00 today, Off at 14:00 but inactive, Morning at noon tomorrow, Later three days on.
        reminder("Later", 1, now + 3 * DAY);
        soon = reminder("Soon", 1, now + HOUR);
        reminder("Off", 0, now + 2 * HOUR);
        morning = reminder("Morning", 1, now + DAY);
        activity = TestSupport.<RemindeerMainActivity>launchAcceptingEula(context).get();
        // If no schedule fragment is attached, list stays null and the wait below fails.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ScheduleListFragment)
                list = ((ScheduleListFragment) f).getListView();
        // Later sorts last, so once it is drawn the loader has delivered all rows.
        TestSupport.idleUntil("the schedule", () -> row("Later") != null);
    }

    @After
    public void restoreZone() throws Exception {
        // Pending queries finish before the zone they were seeded under is replaced.
        TestSupport.awaitBackgroundWork();
        TimeZone.setDefault(zone);
    }

    @Test
    public void listsActiveRemindersByNextAlarmUnderDayHeadersAndTapEdits() {
        String[] titles = {"Soon", "Morning", "Later"};
        int[] headers = {R.string.schedule_today_header, R.string.schedule_tomorrow_header, R.string.schedule_upcoming_header};
        // Off is absent because its is_active is 0.
        assertEquals(4, list.getChildCount()); // three rows and the footer
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], text(row, R.id.schedule_item_title));
            // Every row carries its own header view; the i-th title must sit under the i-th
            // header, from today through upcoming.
            assertEquals(activity.getString(headers[i]), text(row, R.id.schedule_item_header_title));
        }
        row("Morning").performClick();
        assertEdits(morning);
    }

    @Test
    public void selectionEditsOneAndDeletesABatchOnlyAfterYes() throws Exception {
        // A long press starts selection with one row checked, so Edit is offered; editing ends the
        // selection, which the unchecked box then shows.
        row("Soon").performLongClick();
        TestSupport.actionItem(activity, R.string.menu_edit).performClick();
        assertEdits(soon);
        assertFalse(check("Soon").isChecked());

        // The first pass answers No and the second Yes; the count check at the top of the second
        // pass proves No deleted nothing.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertEquals("deleted on no", 4, rows());
            check("Soon").performClick();
            check("Morning").performClick();
            assertNull("edit offered for two", TestSupport.actionItem(activity, R.string.menu_edit));
            TestSupport.actionItem(activity, R.string.menu_delete).performClick();
            // Lets the confirmation dialog fragment attach before it is looked up by tag.
            TestSupport.idle();
            DialogFragment yesNo = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ScheduleDeleteRemindeer");
            ((AlertDialog) yesNo.getDialog()).getButton(button).performClick();
            TestSupport.idle();
        }
        // Deletion is applied in the background, so the rows are polled until both are gone.
        TestSupport.idleUntil("the batch deleted", () -> row("Soon") == null && row("Morning") == null);
        assertNotNull(row("Later"));
        // The provider count includes the inactive Off row that the list hides.
        assertEquals(2, rows()); // Later and Off
    }

    private int rows() {
        // No projection or selection, so every row counts, active or not; try-with-resources
        // closes the cursor.
        try (Cursor c = context.getContentResolver().query(Remindeer.URI_REMINDEER_CONTENT, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Inserts a one-off reminder in group 1 whose start and next alarm are both next, and returns
     * the id from the last path segment of the inserted URI.
     */
    private int reminder(String title, int active, long next) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("group_id", 1);
        v.put("is_active", active);
        v.put("start_date", next);
        v.put("repetition", 0);
        v.put("next_alarm", next);
        return Integer.parseInt(context.getContentResolver().insert(Remindeer.URI_REMINDEER_CONTENT, v).getLastPathSegment());
    }

    private void assertEdits(int id) {
        assertEquals(Uri.withAppendedPath(Remindeer.URI_BASE_REMINDEER_ID_CONTENT, "" + id),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Null for a child without that view, which keeps row() from failing on the footer.
        return view == null ? null : view.getText().toString();
    }

    /** The row's item container, which takes the taps and long presses. */
    private View row(String title) {
        // Laying out first makes the list create children for the data it holds now.
        TestSupport.layout(activity);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(text(list.getChildAt(i), R.id.schedule_item_title)))
                return list.getChildAt(i).findViewById(R.id.schedule_item_container);
        // Null when no drawn row has the title, which the deletion wait relies on.
        return null;
    }

    private CheckBox check(String title) {
        return row(title).findViewById(R.id.schedule_item_selector);
    }
}
