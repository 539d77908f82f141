/*
 * Drives the popup activity that pages through logged notification rows. open first takes the main
 * screen through the EULA and stops it. It then inserts one row per text with wake times 1000,
 * 2000 and 3000 ms, so later texts are newer. Last, it starts the popup as from outside an
 * activity and waits for the indicator to read "1 / n". waitFor idles until the header indicator
 * shows a given text, press checks that a button is enabled before clicking it, and shown reads
 * the text on the current page. The tests cover paging, dismissing one or all rows, the last
 * dismiss closing the popup and its notification, and close keeping the rows.
 */
package com.nordafen.utils.remindeer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordafen.utils.remindeer.activities.NotificationPopupActivity;
import com.nordafen.utils.remindeer.database.DatabaseContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.nordafen.utils.remindeer.AlarmSupport.app;
import static com.nordafen.utils.remindeer.AlarmSupport.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The popup that shows the fired reminders, one page each. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPopupTest {

    /**
     * Kept so the tests can reach the activity and drive its lifecycle after open returns.
     */
    private ActivityController<NotificationPopupActivity> popup;

    /** Logs the fired reminders, oldest first, and opens the popup as the alarm service does. */
    private NotificationPopupActivity open(String... texts) throws Exception {
        // The main screen is started and stopped first, so the popup opens after the EULA with the
        // app in the background.
        TestSupport.launchAcceptingEula(app()).pause().stop();
        for (int i = 0; i < texts.length; i++) {
            ContentValues v = new ContentValues();
            // Every row points at reminder id 1; the popup pages through rows, not reminders.
            v.put("remindeer_id", 1);
            v.put("notification_text", texts[i]);
            // Wake times 1000, 2000, 3000 for three texts make the last text the newest, and the
            // tests expect it on the first page.
            v.put("wake_time", 1000L * (i + 1));
            app().getContentResolver().insert(DatabaseContract.Notification.URI_NOTIFICATION_CONTENT, v);
        }
        // FLAG_ACTIVITY_NEW_TASK is set because the start comes from the application context, not
        // from an activity.
        Intent intent = new Intent(app(), NotificationPopupActivity.class).putExtra("isOnTop", false)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        popup = Robolectric.buildActivity(NotificationPopupActivity.class, intent).setup();
        // The rows load in the background, so the first page is only checked once the indicator
        // shows the full count.
        waitFor("1 / " + texts.length);
        return popup.get();
    }

    private void waitFor(String indicator) throws Exception {
        TextView view = popup.get().findViewById(R.id.popup_notification_header_indicator);
        // The indicator view stays the same; only its text is polled.
        TestSupport.idleUntil(indicator, () -> indicator.equals(view.getText().toString()));
    }

    private void press(int button) throws Exception {
        // Checks that the button is enabled first, so a press the user could not make fails here.
        assertTrue(popup.get().findViewById(button).isEnabled());
        popup.get().findViewById(button).performClick();
        TestSupport.idle();
    }

    private boolean enabled(int button) {
        return popup.get().findViewById(button).isEnabled();
    }

    /** The reminder text on the page in view. */
    private String shown() {
        ViewPager pager = popup.get().findViewById(R.id.popup_notification_pager);
        // instantiateItem returns the page fragment for the current position, so its view can be
        // read.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        ViewGroup content = (ViewGroup) ((ViewGroup) page.getView()).getChildAt(0);
        // The text is the second child of the page view's first child.
        return ((TextView) content.getChildAt(1)).getText().toString();
    }

    @After
    public void letBackgroundWorkFinish() throws Exception {
        TestSupport.awaitBackgroundWork();
    }

    @Test
    public void pagesNewestFirstAndDismissesTheShownOneOrAll() throws Exception {
        // "Gym" is the newest of the three rows, so it is on the first page.
        NotificationPopupActivity activity = open("Tea", "Post", "Gym");
        assertEquals("Gym", shown());
        // The first page has no previous page.
        assertFalse(enabled(R.id.popup_notification_btn_prev));

        press(R.id.popup_notification_btn_next);
        waitFor("2 / 3");
        assertEquals("Post", shown());
        // Dismissing page 2 of 3 leaves two rows; "Tea" takes its place, so the indicator reads 2
        // / 2.
        press(R.id.popup_notification_dismiss_btn);
        waitFor("2 / 2");
        // The dismissed row is gone from the log.
        assertEquals(0, logged("notification_text='Post'"));
        assertFalse(enabled(R.id.popup_notification_btn_next));
        press(R.id.popup_notification_btn_prev);
        waitFor("1 / 2");
        assertEquals("Gym", shown());

        // Dismiss all finishes the popup at once, but the rows are removed afterwards, so the test
        // waits until none are left.
        press(R.id.popup_notification_dismiss_all_btn);
        assertTrue(activity.isFinishing());
        TestSupport.idleUntil("all rows to go", () -> logged(null) == 0);
    }

    @Test
    public void dismissingTheLastClosesThePopupAndItsNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is posted beforehand, so its removal can be checked after the popup
        // closes.
        manager.notify(1, new Notification.Builder(app()).setSmallIcon(R.drawable.remindeer_notification).build());
        NotificationPopupActivity activity = open("Tea");
        assertFalse(enabled(R.id.popup_notification_btn_prev));
        assertFalse(enabled(R.id.popup_notification_btn_next));

        press(R.id.popup_notification_dismiss_btn);
        // Dismissing the only row closes the popup.
        TestSupport.idleUntil("the popup to close", activity::isFinishing);
        assertEquals(0, logged(null));
        // The notification is checked only after the popup has been taken through destroy.
        popup.pause().stop().destroy();
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void closeKeepsTheReminders() throws Exception {
        NotificationPopupActivity activity = open("Tea", "Post");
        press(R.id.popup_notification_close_btn);
        assertTrue(activity.isFinishing());
        // Close finishes the popup, but both rows stay logged.
        assertEquals(2, logged(null));
    }
}
