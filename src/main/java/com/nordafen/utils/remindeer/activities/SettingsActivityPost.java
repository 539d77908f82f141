package com.nordafen.utils.remindeer.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.nordafen.utils.remindeer.fragments.PreferencesFragment;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.ApplicationStates;
import com.nordafen.utils.remindeer.helperClasses.BackupAndRestore;

/**
 * Settings screen for API 11 and up. Hosts PreferencesFragment and runs the backup or restore
 * that the fragment asked storage permission for.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsActivityPost extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show the Up arrow
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the framework restores the fragment itself, so it is added only once.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is true only while this screen is in front.
        ApplicationStates.setApplicationVisibility(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationStates.setApplicationVisibility(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the parent activity declared for this one, not simply back.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PreferencesFragment only asks for the permission; the action it was asked for runs
        // here once it is granted. A refusal does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == AppConstants.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_BACKUP) {
                BackupAndRestore.backupDataToSD(this);
            } else if (requestCode == AppConstants.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RESTORE) {
                BackupAndRestore.restoreDataFromSD(this);
            }
        }
    }
}
