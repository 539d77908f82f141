/*
 * Robolectric tests of the edit screen, reached from the main activity either by the add button or
 * by onRemindeerEdit with a row's URI. Each test fills in views and dialogs, then presses the save
 * or cancel menu item. It checks the outcome through the provider rows (row, count), the latest
 * toast or alert, and the shadow alarm manager. The helpers idle the main looper after each click,
 * so that listeners and posted work run, and they take each dialog opened as the latest one.
 * Recording uses Robolectric's media shadows, and one test swaps in FailingMediaRecorder.
 * Background work is awaited after every test.
 */
package com.nordafen.utils.remindeer;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordafen.utils.remindeer.activities.RemindeerEditActivity;
import com.nordafen.utils.remindeer.activities.RemindeerMainActivity;
import com.nordafen.utils.remindeer.customViews.DurationPickerButton;
import com.nordafen.utils.remindeer.database.DatabaseContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The edit screen: create, edit, voice sound, new group from the spinner. */
@RunWith(RobolectricTestRunner.class)
public class RemindeerEditScreenTest {

    /**
     * Both row and count query this reminder table.
     */
    private static final Uri REMINDEERS = DatabaseContract.Remindeer.URI_REMINDEER_CONTENT;

    @Test
    public void createdReminderIsStoredAndItsAlarmSet() throws Exception {
        RemindeerEditActivity edit = openNewReminder();
        ((EditText) edit.findViewById(R.id.edit_remindeer_title_txt)).setText("Water the plants");
        // The start is tomorrow at 10:30:00.000. Seconds and milliseconds are zeroed because the
        // date and time pickers carry neither, so the saved start can equal this value exactly.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        pickDate(edit, start);
        TimePickerDialog time = (TimePickerDialog) openDialog(edit, R.id.edit_remindeer_start_time);
        time.updateTime(10, 30);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ((Spinner) edit.findViewById(R.id.edit_remindeer_repeat_spin)).setSelection(2); // every N days
        ((Spinner) edit.findViewById(R.id.edit_remindeer_repeat_interval_spin)).setSelection(2); // N = 3
        // Lets the spinners' selection callbacks run before the save reads them.
        TestSupport.idle();

        shadowOf(edit).clickMenuItem(R.id.edit_remindeer_save_action);

        assertSavedAndAlarmSetAt(edit, start);
        // The expected fields are: group 1, which openNewReminder waits to be selected; repetition
        // 2, for the "every N days" position; interval 3; the reminder active; and a text
        // notification.
        assertEquals("1 rows: Water the plants 1 " + start.getTimeInMillis() + " 2 3 1 1", row(edit, REMINDEERS,
                "title", "group_id", "start_date", "repetition", "primary_interval", "is_active", "is_text_notification"));
    }

    @Test
    public void invalidInputShowsAnAlertAndCancelDiscards() throws Exception {
        RemindeerEditActivity edit = openNewReminder();
        // The title is still empty here, so it is the first thing refused.
        assertRefused(edit, R.string.edit_remindeer_invalid_title);

        ((EditText) edit.findViewById(R.id.edit_remindeer_title_txt)).setText("Late");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday's date is refused even with a valid title.
        pickDate(edit, yesterday);
        assertRefused(edit, R.string.edit_remindeer_invalid_start_date);

        ((Spinner) edit.findViewById(R.id.edit_remindeer_repeat_spin)).setSelection(1); // every H hours M minutes
        TestSupport.idle();
        AlertDialog duration = (AlertDialog) openDialog(edit, R.id.edit_remindeer_repeat_duration);
        ((NumberPicker) duration.findViewById(R.id.duration_hour_layout).findViewById(R.id.number_picker)).setValue(0);
        duration.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The picker refuses 0 hours 0 minutes and keeps the shown 1 hour; a zero duration from a row is refused on save.
        DurationPickerButton durationButton = edit.findViewById(R.id.edit_remindeer_repeat_duration);
        assertEquals(edit.getString(R.string.edit_remindeer_repeat_duration_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(1, durationButton.getDurationHour());
        // Setting the button directly gets round the picker, so the check made on save is reached.
        durationButton.setDurationHour(0);
        assertRefused(edit, R.string.edit_remindeer_invalid_duration);

        // Valid now, but cancelled.
        durationButton.setDurationHour(2);
        shadowOf(edit).clickMenuItem(R.id.edit_remindeer_cancel_action);
        assertTrue(edit.isFinishing());
        // "0 rows:" is what row returns for an empty table.
        assertEquals("0 rows:", row(edit, REMINDEERS, "title"));
    }

    @Test
    public void editShowsTheRowAndSaveUpdatesIt() throws Exception {
        RemindeerMainActivity main = launchMain();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 2);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        ContentValues row = new ContentValues();
        row.put("title", "Work");
        row.put("is_enabled", 1);
        // The default group takes id 1, so this group takes id 2, which the reminder row and the
        // spinner check rely on.
        main.getContentResolver().insert(DatabaseContract.Group.URI_GROUP_CONTENT, row);
        row.clear();
        row.put("title", "Stretch");
        row.put("group_id", 2);
        row.put("start_date", start.getTimeInMillis());
        // Repetition 1 with 2 and 30 is the "every H hours M minutes" kind that this file's own
        // comments name, here 2 hours 30 minutes.
        row.put("repetition", 1);
        row.put("primary_interval", 2);
        row.put("secondary_interval", 30);
        row.put("is_active", 1);
        main.onRemindeerEdit(main.getContentResolver().insert(REMINDEERS, row)); // as the lists do
        RemindeerEditActivity edit = TestSupport.<RemindeerEditActivity>startNextActivity(main).get();
        Spinner groups = edit.findViewById(R.id.edit_remindeer_group_spn);
        // The spinner reaching id 2 shows that the row has been loaded into the screen, so the
        // title check after it does not race the load.
        TestSupport.idleUntil("the reminder's group", () -> groups.getSelectedItemId() == 2);
        EditText title = edit.findViewById(R.id.edit_remindeer_title_txt);
        assertEquals("Stretch", title.getText().toString());

        title.setText("Stretch and walk");
        shadowOf(edit).clickMenuItem(R.id.edit_remindeer_save_action);

        // The other fields were filled from the row: the save keeps them.
        assertSavedAndAlarmSetAt(edit, start);
        // Group, start, repetition and both intervals match the inserted row, so saving kept the
        // fields the screen had filled from it.
        assertEquals("1 rows: Stretch and walk 2 " + start.getTimeInMillis() + " 1 2 30", row(edit, REMINDEERS,
                "title", "group_id", "start_date", "repetition", "primary_interval", "secondary_interval"));
    }

    @Test
    public void editOfAnUnknownIdEndsWithNotFound() throws Exception {
        RemindeerMainActivity main = launchMain();
        // No row with id 42 exists, so the screen has to close itself with the not-found toast.
        main.onRemindeerEdit(Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, "42"));
        RemindeerEditActivity edit = TestSupport.<RemindeerEditActivity>startNextActivity(main).get();

        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.edit_remindeer_save_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceSoundRecordedPlayedDeletedAndSavedAsSoundOnly() throws Exception {
        // Every media source reports a 2000 ms length with no preparation delay, so playback has
        // something to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        RemindeerEditActivity edit = openNewReminder();
        TextView state = edit.findViewById(R.id.edit_remindeer_sound_state);
        CheckBox soundOnly = edit.findViewById(R.id.edit_remindeer_sound_only_chk);

        answerRecordPermission(edit, PackageManager.PERMISSION_GRANTED);
        assertEquals(edit.getString(R.string.edit_remindeer_recording_start_toast), ShadowToast.getTextOfLatestToast());
        // With recording started by the granted permission, this second press stops it.
        click(edit, R.id.edit_remindeer_sound_record); // stop
        assertEquals(edit.getString(R.string.edit_remindeer_custom_sound), state.getText().toString());
        assertTrue(soundOnly.isEnabled());
        click(edit, R.id.edit_remindeer_sound_delete);
        assertEquals(edit.getString(R.string.edit_remindeer_no_sound), state.getText().toString());
        assertFalse(edit.findViewById(R.id.edit_remindeer_sound_play).isEnabled());

        // The permission is already held, so no request is made and this press starts recording at
        // once.
        click(edit, R.id.edit_remindeer_sound_record); // record again, permission held
        click(edit, R.id.edit_remindeer_sound_record);
        click(edit, R.id.edit_remindeer_sound_play);
        // While playing, recording is switched off.
        assertFalse(edit.findViewById(R.id.edit_remindeer_sound_record).isEnabled());
        click(edit, R.id.edit_remindeer_sound_play); // stop playing
        assertTrue(edit.findViewById(R.id.edit_remindeer_sound_delete).isEnabled());
        // Sound only is expected to save is_text_notification as 0.
        soundOnly.setChecked(true);
        ((EditText) edit.findViewById(R.id.edit_remindeer_title_txt)).setText("Call home");
        ((Spinner) edit.findViewById(R.id.edit_remindeer_repeat_spin)).setSelection(2);
        TestSupport.idle();
        shadowOf(edit).clickMenuItem(R.id.edit_remindeer_save_action);

        // The save returns before its alarm task has run, so the test polls until next_alarm is
        // stored.
        TestSupport.idleUntil("the alarm task", () -> count(edit, "next_alarm NOT NULL") == 1);
        String dir = edit.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath();
        String saved = row(edit, REMINDEERS, "is_text_notification", "custom_sound");
        // The recording is expected to be an .mp4 file under the app's external notifications
        // folder.
        assertTrue(saved, saved.startsWith("1 rows: 0 " + dir + "/") && saved.endsWith(".mp4"));
    }

    @Test
    @Config(shadows = FailingMediaRecorder.class)
    public void aRecordingThatFailsToStartCanBeTriedAgainAndSavesNoSound() throws Exception {
        RemindeerEditActivity edit = openNewReminder();
        answerRecordPermission(edit, PackageManager.PERMISSION_GRANTED);
        // A literal string is compared, so a change in that message's resource text makes this
        // test fail.
        assertEquals("Failed to start recording sound, please try again later", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next check prove that a second toast came from the retry.
        ShadowToast.reset();

        click(edit, R.id.edit_remindeer_sound_record);

        assertEquals("Failed to start recording sound, please try again later", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.edit_remindeer_title_txt)).setText("Call home");
        ((Spinner) edit.findViewById(R.id.edit_remindeer_repeat_spin)).setSelection(2);
        TestSupport.idle();
        shadowOf(edit).clickMenuItem(R.id.edit_remindeer_save_action);
        // row prints a NULL column as "null", so this shows that no sound path was stored.
        assertEquals("1 rows: null", row(edit, REMINDEERS, "custom_sound"));
    }

    /** A recorder whose prepare fails with the IOException of MediaRecorder.prepare, as when the microphone is taken. */
    @Implements(MediaRecorder.class)
    public static class FailingMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            FailingMediaRecorder.<RuntimeException>raise(new IOException("microphone busy"));
        }

        @SuppressWarnings("unchecked")
        private static <E extends Exception> void raise(Exception e) throws E {
            throw (E) e;
        }
    }

    @Test
    public void deniedRecordPermissionRecordsNothing() throws Exception {
        RemindeerEditActivity edit = openNewReminder();
        answerRecordPermission(edit, PackageManager.PERMISSION_DENIED);

        assertEquals(edit.getString(R.string.edit_remindeer_no_record_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(edit.getString(R.string.edit_remindeer_no_sound),
                ((TextView) edit.findViewById(R.id.edit_remindeer_sound_state)).getText().toString());
    }

    @Test
    public void newGroupFromTheGroupSpinner() throws Exception {
        RemindeerEditActivity edit = openNewReminder();
        Spinner groups = edit.findViewById(R.id.edit_remindeer_group_spn);
        // Position 0 of the group spinner opens the new-group dialog instead of picking a group.
        groups.setSelection(0); // "Create new group"
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(edit.getString(R.string.group_dialog_title_missing_toast), ShadowToast.getTextOfLatestToast());
        // An empty title only shows a toast and leaves the dialog open for another try.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.group_dialog_title_txt)).setText("Work");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The new group takes id 2 after the default group and becomes the selected one.
        TestSupport.idleUntil("the new group selected", () -> groups.getSelectedItemId() == 2);
        assertFalse(dialog.isShowing());
        assertEquals("2 rows: 2 Work 1", row(edit, DatabaseContract.Group.URI_GROUP_CONTENT, "_id", "title", "is_enabled"));
    }

    /** A task or loader still querying after the test would hand the next test this test's provider. */
    @After
    public void letBackgroundWorkFinish() throws Exception {
        TestSupport.awaitBackgroundWork();
    }

    private static RemindeerMainActivity launchMain() throws Exception {
        // The EULA is accepted on launch so that the main activity is the one shown.
        return TestSupport.<RemindeerMainActivity>launchAcceptingEula(RuntimeEnvironment.getApplication()).get();
    }

    /** Starts the edit screen with the add button, and waits for the groups. */
    private static RemindeerEditActivity openNewReminder() throws Exception {
        RemindeerMainActivity main = launchMain();
        main.findViewById(R.id.remindeer_add_button).performClick();
        RemindeerEditActivity edit = TestSupport.<RemindeerEditActivity>startNextActivity(main).get();
        Spinner groups = edit.findViewById(R.id.edit_remindeer_group_spn);
        // Group 1 being selected shows that the spinner's groups have loaded; tests that save rely
        // on that group.
        TestSupport.idleUntil("the groups", () -> groups.getSelectedItemId() == 1);
        return edit;
    }

    private static void click(Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        // Idling runs whatever the click posted, such as opening a dialog, before the caller looks
        // at it.
        TestSupport.idle();
    }

    private static Dialog openDialog(Activity activity, int viewId) throws Exception {
        click(activity, viewId);
        // The caller casts this to the dialog type it expects, so the click must open exactly that
        // dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static void pickDate(Activity activity, Calendar date) throws Exception {
        DatePickerDialog dialog = (DatePickerDialog) openDialog(activity, R.id.edit_remindeer_start_date);
        // Only the date is set; the time keeps whatever the screen already shows.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Presses record, which asks for RECORD_AUDIO, and gives the user's answer. */
    private static void answerRecordPermission(Activity activity, int answer) throws Exception {
        click(activity, R.id.edit_remindeer_sound_record);
        // The request made by pressing record is read back, so the answer is delivered with its
        // own request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        if (answer == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        TestSupport.idle();
    }

    private static void assertRefused(Activity activity, int message) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.edit_remindeer_save_action);
        TestSupport.idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The alert must carry the given message, not only appear.
        assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After the alert is dismissed the screen stays open and nothing has been written.
        assertFalse(activity.isFinishing());
        assertEquals("0 rows:", row(activity, REMINDEERS, "title"));
    }

    private static void assertSavedAndAlarmSetAt(Activity activity, Calendar start) throws Exception {
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.edit_remindeer_save_successfully), ShadowToast.getTextOfLatestToast());
        // The next alarm is stored by background work, so the test polls for the row whose
        // next_alarm equals the start.
        TestSupport.idleUntil("the stored next alarm", () -> count(activity, "next_alarm = " + start.getTimeInMillis()) == 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm may be scheduled, and it must fire at the start itself.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(start.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
    }

    /** The row count and the newest row's columns, as "n rows: a b c". */
    private static String row(Context context, Uri table, String... columns) {
        // Rows are sorted by _id descending, so the first row is the newest.
        try (Cursor c = context.getContentResolver().query(table, columns, null, null, "_id DESC")) {
            StringBuilder text = new StringBuilder(c.getCount() + " rows:");
            // On an empty cursor moveToFirst is false, so only the count is written; each column
            // is read as text.
            for (int i = 0; c.moveToFirst() && i < columns.length; i++)
                text.append(' ').append(c.getString(i));
            return text.toString();
        }
    }

    private static int count(Context context, String selection) {
        // A null projection returns every column; only the row count is used.
        try (Cursor c = context.getContentResolver().query(REMINDEERS, null, selection, null, null)) {
            return c.getCount();
        }
    }
}
