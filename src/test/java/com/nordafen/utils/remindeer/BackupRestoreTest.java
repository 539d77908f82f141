/*
 * Drives the settings screen's backup and restore rows against mounted external storage under
 * Robolectric. Before each test a fresh settings screen is opened, and after each test background
 * work is awaited. clickAndAllow takes the permission path: the storage permission is denied, the
 * row is clicked, the request code the app records is checked, and a grant is then simulated by
 * calling onRequestPermissionsResult by hand. confirm checks the latest alert dialog's message and
 * presses its positive button. The first test backs up, removes the reminder, the voice file and
 * the changed setting, then restores and checks that each came back.
 */
package com.nordafen.utils.remindeer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.nordafen.utils.remindeer.alarmsManagement.DeleteDataTask;
import com.nordafen.utils.remindeer.alarmsManagement.TaskStarter;
import com.nordafen.utils.remindeer.database.DatabaseContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.nordafen.utils.remindeer.AlarmSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Backup to and restore from external storage, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Only the write permission is denied and granted; the deny, the grant and the result callback
     * all take this same array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Activity settings;
    /**
     * The backup target; the tests count its entries after each backup.
     */
    private File folder;

    @After
    public void letBackgroundWorkFinish() throws Exception {
        // Runs after each test, so work started by the test's clicks ends before the next test
        // begins.
        TestSupport.awaitBackgroundWork();
    }

    @Before
    public void openSettingsWithStorageMounted() throws Exception {
        // Set before the settings screen opens, so the backup and restore rows see mounted
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "Remindeer/backup");
        // The EULA is accepted on the main screen, whose menu then opens settings while the main
        // screen is stopped.
        settings = openSettings(TestSupport.launchAcceptingEula(app()));
    }

    /** Clicks the preference without the permission; the app asks for it and the user allows it. */
    private void clickAndAllow(String key, int requestCode) throws Exception {
        // Denying first sends the app down its request path, so the click asks for the permission
        // instead of acting at once.
        shadowOf(app()).denyPermissions(STORAGE);
        clickPreference(settings, key);
        // The request code tells which action asked: the tests pass 2 for backup and 3 for
        // restore.
        assertEquals(requestCode, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(STORAGE);
        // Robolectric does not answer the request itself, so the activity's callback is called
        // directly with a granted result, which lets the action go on.
        settings.onRequestPermissionsResult(requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();
    }

    private void confirm(int message) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message is only checked to begin with the resource text, so any text after it still
        // passes.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(app().getString(message)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void aRestoreBringsBackTheBackedUpReminderVoiceAndSettings() throws Exception {
        // Vibrate is stored as "3" here and changed to "1" before the restore; reading "3" at the
        // end shows the settings came back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putString("pref_key_notification_vibrate", "3").apply();
        // Starts one hour ahead with repetition 0, so its alarm is still pending when it is looked
        // up.
        int id = addReminder("Tea", System.currentTimeMillis() + 3600000, 0, 0, 0);
        // An empty voice file in the app's notifications folder; its return after the restore
        // shows that voice files go into the backup.
        File voice = new File(app().getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), "tea.3gp");
        assertTrue(voice.createNewFile());

        clickAndAllow("pref_key_backup", 2);
        confirm(R.string.backup_success);
        // The backup folder must hold exactly four entries.
        assertEquals(4, folder.listFiles().length);

        Uri row = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, String.valueOf(id));
        // Deleted through the app's delete task rather than the resolver, so the alarm is
        // cancelled as well; the wait below checks both the row and the alarm.
        TaskStarter.ExecuteAsyncTask(new DeleteDataTask(app()), row);
        TestSupport.idleUntil("the reminder to go", () -> valueOf(id, "_id") == null && alarmOf(id) == null);
        assertTrue(voice.delete());
        prefs.edit().putString("pref_key_notification_vibrate", "1").apply();

        // Restore ends with a toast rather than a dialog, so nothing has to be confirmed.
        clickAndAllow("pref_key_restore", 3);
        assertEquals(app().getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
        // The restored row keeps its old id, so the same request code finds the alarm that was set
        // again.
        assertEquals(Long.valueOf(id), valueOf(id, "_id"));
        assertNotNull("alarm not set again", alarmOf(id));
        assertTrue(voice.exists());
        assertEquals("3", prefs.getString("pref_key_notification_vibrate", null));
    }

    @Test
    public void aSecondBackupAsksBeforeOverwriting() throws Exception {
        // Granted up front, so each click goes straight to the backup without a permission
        // request.
        shadowOf(app()).grantPermissions(STORAGE);
        clickPreference(settings, "pref_key_backup");
        confirm(R.string.backup_success);

        // The second backup finds the first one in place: a question about overwriting comes
        // first, and the success dialog only after OK is pressed.
        clickPreference(settings, "pref_key_backup");
        confirm(R.string.backup_already_exists);
        confirm(R.string.backup_success);
        // Still four entries, so the overwrite replaced the files rather than adding to them.
        assertEquals(4, folder.listFiles().length);
    }
}
