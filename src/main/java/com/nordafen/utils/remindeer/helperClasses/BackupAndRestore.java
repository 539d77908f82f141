/*
 * Copies the app's reminder database, the voice recordings in its external Notifications files
 * folder and its default shared preferences into a fixed folder on external storage, and copies
 * them back. A backup first checks that storage is mounted, then creates the folder or, if it
 * already holds entries, asks the user before wiping it. performBackup does the copying, and a
 * failed run deletes what it wrote. A restore accepts only a folder with exactly the four entries
 * a backup produces, then restarts the active reminders alarm and tells the one registered
 * listener.
 */
package com.nordafen.utils.remindeer.helperClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.alarmsManagement.RemindeerAlarmManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

public class BackupAndRestore
{
    /**
     * Callback that restoreDataFromSD runs only after a restore has succeeded.
     */
    public static interface IRestoreListener
    {
        void onRestoreFinished();
    }

    /**
     * Single static slot: each setOnRestoreDone call replaces the previous listener, and while it
     * is null no one is notified.
     */
    private static IRestoreListener sRestoreListener;

    // public folder on external storage
    private static final String sBackupFolderLocation = "Remindeer/backup";

    public static void backupDataToSD(final Context context) {
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, including read-only, stops the backup with a toast.
        if(!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(context, R.string.backup_failed_not_mounted, Toast.LENGTH_SHORT).show();
            return;
        }

        File root = Environment.getExternalStorageDirectory();
        final File backupFolder = new File(root, sBackupFolderLocation);
        if(!backupFolder.exists())
        {
            // mkdirs also creates every missing parent; if it fails, nothing is written.
            if(!backupFolder.mkdirs())
            {
                Toast.makeText(context, R.string.backup_failed_create_backup, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        else if(backupFolder.listFiles().length > 0)
        {
            // A folder that already has entries needs the user's consent: Yes empties it and backs
            // up, and No leaves the old backup untouched.
            AlertDialog.Builder adBld;
            // The themed Builder constructor exists only from API level 11, so older devices get
            // the default dialog look.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                adBld = new AlertDialog.Builder(context, R.style.RemindeerAlertDialogTheme);
            else
                adBld = new AlertDialog.Builder(context);

            adBld.setMessage(R.string.backup_already_exists);
            adBld.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Emptying the folder first is required, because performBackup fails when its
                    // database file or Voices folder already exists.
                    FilesHelper.deleteFolderContents(backupFolder);
                    backupDataToSDInternal(context, backupFolder);
                }
            });
            adBld.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No-op
                }
            });

            adBld.show();

            // show does not wait for an answer, so this returns at once and the backup, if any,
            // runs later inside the Yes handler.
            return;
        }

        // the folder was just created or is empty
        backupDataToSDInternal(context, backupFolder);
    }

    public static void restoreDataFromSD(Context context) {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(context, R.string.restore_failed_not_mounted, Toast.LENGTH_SHORT).show();
            return;
        }

        File root = Environment.getExternalStorageDirectory();
        File backupFolder = new File(root, sBackupFolderLocation);
        if(backupFolder.exists())
        {
            // Four is the number of entries performBackup writes: .nomedia, database_2, the Voices
            // folder and Prefs.bak. Any other count is reported as no backup.
            if(backupFolder.listFiles().length == 4)
            {
                boolean result = performRestore(context, backupFolder.getAbsolutePath());
                if(result)
                {
                    // restart the active remindeers alarm using the restored data
                    RemindeerAlarmManager.stopActiveRemindeersAlarm(context);
                    RemindeerAlarmManager.startActiveRemindeersAlarm(context);
                    Toast.makeText(context, R.string.restore_success, Toast.LENGTH_SHORT).show();
                    if(sRestoreListener != null)
                        sRestoreListener.onRestoreFinished();
                }
                else
                    Toast.makeText(context, R.string.restore_failed, Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(context, R.string.restore_failed_no_backup, Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(context, R.string.restore_failed_no_backup, Toast.LENGTH_SHORT).show();
    }

    public static void setOnRestoreDone(IRestoreListener listener) {
        sRestoreListener = listener;
    }

    /**
     * Runs the copy into a folder that is empty or freshly created. On success it shows a dialog
     * whose text is the success string followed directly by the folder path.
     */
    private static void backupDataToSDInternal(final Context context, final File backupFolder) {
        boolean result = performBackup(context, backupFolder.getAbsolutePath());
        if(result)
        {
            AlertDialog.Builder adBld;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                adBld = new AlertDialog.Builder(context, R.style.RemindeerAlertDialogTheme);
            else
                adBld = new AlertDialog.Builder(context);

            String backupMessage = context.getResources().getString(R.string.backup_success);
            adBld.setMessage(backupMessage + backupFolder.getPath());
            adBld.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No-op
                }
            });

            adBld.show();
        }
        else
        {
            Toast.makeText(context, R.string.backup_failed, Toast.LENGTH_SHORT).show();
            // Clearing the partial backup leaves an empty folder, so the next attempt skips the
            // overwrite prompt and a restore reports no backup instead of reading incomplete data.
            FilesHelper.deleteFolderContents(backupFolder);
        }
    }

    /**
     * Runs three steps in order: database, voices, preferences. The first two return false at
     * their first failure, and the final result comes from the preferences step alone, so the
     * value set during the voice loop is overwritten.
     */
    private static boolean performBackup(Context context, String chosenDirPath) {
        boolean result = false;

        // The result is not checked; the .nomedia marker asks Android's media scanner to skip this
        // folder, so backed-up voice files do not show up in media apps.
        FilesHelper.createFile(chosenDirPath + "/.nomedia");

        // Database handling
        {
            String backupDBPath = chosenDirPath + "/database_2";
            // createFile returns false for a file that already exists, so a leftover database_2
            // aborts the backup.
            if(FilesHelper.createFile(backupDBPath))
            {
                // Path of the app's SQLite database inside its private data directory.
                String db_location = context.getApplicationInfo().dataDir + "/databases/remindeer.db";
                if(FilesHelper.copyFile(db_location, backupDBPath))
                    result = true;
                else
                    return false;
            }
            else
                return false;
        }

        // Voice backup
        {
            File fileDir = new File(chosenDirPath + "/Voices");
            result = false;
            // mkdirs returns false when Voices already exists, which also ends the backup with
            // false.
            if(fileDir.mkdirs())
            {
                // getExternalFilesDir returns null when shared storage is unavailable, which fails
                // the backup.
                File notificationsDir = context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
                if(notificationsDir != null)
                {
                    for(File file : notificationsDir.listFiles())
                    {
                        String newFilePath = chosenDirPath + "/Voices/" + file.getName();
                        // The result is ignored because copyFile opens the destination with
                        // FileOutputStream, which creates or truncates it anyway.
                        FilesHelper.createFile(newFilePath);
                        if(FilesHelper.copyFile(file.getAbsolutePath(), newFilePath))
                            result = true;
                        else
                            return false;
                    }
                }
                else
                    return false;
            }
            else
                return false;
        }

        // Shared Preference handling
        {
            String backupPrefs = chosenDirPath + "/Prefs.bak";
            if(FilesHelper.createFile(backupPrefs))
                result = backupSharedPreferencesToFile(context, backupPrefs);
            else
                result = false;
        }

        return result;
    }

    /**
     * Mirrors performBackup: the database copy and the voice copy each return false at their first
     * failure, and the preferences step decides the final result. Steps already done stay done
     * when a later one fails.
     */
    private static boolean performRestore(Context context, String chosenDirPath) {
        boolean result;

        // Database restoring
        {
            String backupDBPath = chosenDirPath + "/database_2";
            if(FilesHelper.isFileExists(backupDBPath))
            {
                String db_location = context.getApplicationInfo().dataDir + "/databases/remindeer.db";
                // Writes the backed-up copy over the live database file in place.
                if(FilesHelper.copyFile(backupDBPath, db_location))
                    result = true;
                else
                    return false;
            }
            else
                return false;
        }

        // Voice restoring
        {
            File fileDir = new File(chosenDirPath + "/Voices");
            // Voices must exist and be a directory; otherwise the restore stops after the database
            // has already been replaced.
            if(FilesHelper.isFileExists(fileDir.getAbsolutePath()) && fileDir.isDirectory())
            {
                result = false;
                File notificationsDir = context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
                if(notificationsDir != null)
                {
                    // Always remove all current voice notifications
                    FilesHelper.deleteFolderContents(notificationsDir);

                    for(File file : fileDir.listFiles())
                    {
                        File toFile = new File(notificationsDir, file.getName());
                        if(toFile.exists())
                            continue; // TODO: Should we overwrite here?

                        FilesHelper.createFile(toFile.getAbsolutePath());
                        if(FilesHelper.copyFile(file.getAbsolutePath(), toFile.getAbsolutePath()))
                            result = true;
                        else
                            return false;
                    }
                }
                else
                    return false;
            }
            else
                return false;
        }

        // Shared Preference handling
        {
            // There is no existence check here: a missing Prefs.bak makes FileInputStream throw
            // inside the reader, which then returns false.
            String sourcePrefs = chosenDirPath + "/Prefs.bak";
            result = restoreSharedPreferencesFromFile(context, sourcePrefs);
        }

        return result;
    }

    /**
     * Serialises the map returned by getAll with Java object serialisation, so the restore side
     * must accept every class this writes. Any exception is printed and yields false, and the
     * stream is flushed and closed in finally whatever happened.
     */
    private static boolean backupSharedPreferencesToFile(Context context, String backupPrefs) {
        boolean result = false;
        ObjectOutputStream output = null;
        try
        {
            output = new ObjectOutputStream(new FileOutputStream(backupPrefs));
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            output.writeObject(pref.getAll());
            result = true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(output != null)
            {
                try
                {
                    output.flush();
                    output.close();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Allow-list of classes that may appear in the preferences backup, compared by exact name so
     * subclasses are refused. java.lang.Number is listed because deserialising Float, Integer or
     * Long also resolves their superclass. A new value type stored in preferences must be added
     * here or restores will fail.
     */
    private static boolean isPreferenceClass(String className) {
        return className.equals("java.util.HashMap")
                || className.equals("java.util.HashSet")
                || className.equals("java.lang.String")
                || className.equals("java.lang.Number")
                || className.equals("java.lang.Boolean")
                || className.equals("java.lang.Float")
                || className.equals("java.lang.Integer")
                || className.equals("java.lang.Long");
    }

    @SuppressWarnings("unchecked")
    private static boolean restoreSharedPreferencesFromFile(Context context, String backupPrefs) {
        boolean result = false;
        ObjectInputStream input = null;
        FileInputStream fileInput = null;
        try
        {
            fileInput = new FileInputStream(backupPrefs);
            // Overrides resolveClass so every class descriptor read from the file is checked
            // before loading. A name outside isPreferenceClass throws InvalidClassException, which
            // the catch below turns into false.
            input = new ObjectInputStream(fileInput) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if(!isPreferenceClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The clear is only staged in the editor together with the puts, so if reading or
            // casting fails before apply, the current preferences stay as they were.
            prefEdit.clear();
            Map<String, ?> entries = (Map<String, ?>)input.readObject();
            for(Map.Entry<String, ?> entry : entries.entrySet())
            {
                Object value = entry.getValue();
                String key = entry.getKey();

                // Only these five types are written back. Other values, such as HashSet string
                // sets that passed the allow-list, match no branch and are not restored.
                if(value instanceof Boolean)
                    prefEdit.putBoolean(key, (Boolean) value);
                else if(value instanceof Float)
                    prefEdit.putFloat(key, (Float) value);
                else if(value instanceof Integer)
                    prefEdit.putInt(key, (Integer) value);
                else if(value instanceof Long)
                    prefEdit.putLong(key, (Long) value);
                else if(value instanceof String)
                    prefEdit.putString(key, ((String)value));
            }

            // apply commits the clear and all puts in memory at once and writes them to disk in
            // the background, so returning true here does not wait for the disk write.
            prefEdit.apply();
            result = true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // The file stream is closed, as it is open even when the object stream could not read
            // its header.
            if(fileInput != null)
            {
                try
                {
                    fileInput.close();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }
}
