/*
 * Logs three notification rows, starts the main screen through the EULA, switches to the third tab
 * and takes the list view from the notifications list fragment. row lays out the activity and
 * searches the list's drawn children for a title, so it only sees rows the list has drawn; rows
 * counts the notification rows through the provider. The test checks that the add button does not
 * cover Dismiss all, then dismisses two checked rows and finally all rows, each time waiting for
 * the list and the buttons to catch up.
 */
package com.nordafen.utils.remindeer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.nordafen.utils.remindeer.activities.RemindeerMainActivity;
import com.nordafen.utils.remindeer.database.DatabaseContract.Notification;
import com.nordafen.utils.remindeer.fragments.NotificationsListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The Notifications tab: the log of fired reminders, dismissing the checked rows or all of them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTabTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RemindeerMainActivity activity;
    /**
     * Set from the fragment found after the tab switch; row reads it.
     */
    private ListView list;

    @After
    public void letBackgroundWorkFinish() throws Exception {
        TestSupport.awaitBackgroundWork();
    }

    @Test
    public void dismissesCheckedRowsThenAll() throws Exception {
        for (String text : new String[]{"Pills", "Call mum", "Water plants"}) {
            ContentValues v = new ContentValues();
            // Every row belongs to reminder 7; only the text tells them apart.
            v.put("remindeer_id", 7);
            v.put("notification_text", text);
            v.put("wake_time", System.currentTimeMillis());
            context.getContentResolver().insert(Notification.URI_NOTIFICATION_CONTENT, v);
        }
        activity = TestSupport.<RemindeerMainActivity>launchAcceptingEula(context).get();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.remindeer_tab_layout)).getChildAt(0);
        // The click selects the third tab; the list fragment is looked up afterwards.
        tabs.getChildAt(2).performClick();
        // If no NotificationsListFragment is found, list stays null and the first call to row
        // throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof NotificationsListFragment)
                list = ((NotificationsListFragment) f).getListView();
        // The list fills in the background, so the test waits until the last row is drawn.
        TestSupport.idleUntil("the log", () -> row("Water plants") != null);
        View dismiss = activity.findViewById(R.id.notifications_list_dismiss_btn);
        View dismissAll = activity.findViewById(R.id.notifications_list_dismiss_all_btn);
        // Once the tab's page has slid in, the add button lies over neither dismiss button.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        // computeScroll moves the pager's scroll on to the point its running scroll has reached,
        // so the button positions below are measured after the page has settled.
        activity.findViewById(R.id.remindeer_pager).computeScroll();
        Rect add = new Rect(), all = new Rect();
        // Screen rectangles of the add button and Dismiss all; any overlap fails the test.
        activity.findViewById(R.id.remindeer_add_button).getGlobalVisibleRect(add);
        dismissAll.getGlobalVisibleRect(all);
        assertFalse("the add button lies over Dismiss all", Rect.intersects(add, all));
        // With nothing checked, only Dismiss all is enabled.
        assertFalse(dismiss.isEnabled());
        assertTrue(dismissAll.isEnabled());

        ((CheckBox) row("Pills").findViewById(R.id.notification_chk)).performClick();
        // A long click checks a row as well, so the two rows are checked by two different
        // gestures.
        row("Call mum").performLongClick();
        assertTrue(dismiss.isEnabled());
        dismiss.performClick();
        TestSupport.idleUntil("the checked rows dismissed", () -> row("Pills") == null && row("Call mum") == null);
        // Only "Water plants" is left in the provider.
        assertEquals(1, rows());

        dismissAll.performClick();
        // Waits for the last row to go and for Dismiss all to turn off once nothing is left.
        TestSupport.idleUntil("all dismissed", () -> row("Water plants") == null && !dismissAll.isEnabled());
        assertEquals(0, rows());
    }

    private View row(String text) {
        // Laid out first, so the children reflect the adapter's latest data.
        TestSupport.layout(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.notification_title_txt);
            // contentEquals compares against the CharSequence the TextView holds; children without
            // a title view are skipped.
            if (title != null && text.contentEquals(title.getText()))
                return list.getChildAt(i);
        }
        // Null when no drawn row has that title, which the waits above use to tell that a row is
        // gone.
        return null;
    }

    private int rows() {
        try (Cursor c = context.getContentResolver().query(Notification.URI_NOTIFICATION_CONTENT, null, null, null, null)) {
            return c.getCount();
        }
    }
}
