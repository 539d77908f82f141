/*
 * Builds the settings screen from the preferences XML resource. It first writes default values,
 * then removes the recording-quality entry on devices below KitKat and binds summaries through
 * PreferenceHelper. Click handlers run backup and restore, which first request write-storage
 * permission if it is missing, and also open the about screen and an email feedback intent. A
 * restore listener refreshes summaries and quiet hours after restored data arrives. Developer
 * settings are appended only when the stored log level differs from the default, and quiet-hour
 * summaries are formatted last from stored times.
 */
package com.nordafen.utils.remindeer.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.activities.AboutActivity;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.BackupAndRestore;
import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.PreferenceHelper;

/**
 * The annotation marks the use of the framework PreferenceFragment, which needs Honeycomb or
 * later.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML has to be loaded before any findPreference call below, since every lookup
        // searches this hierarchy.
        addPreferencesFromResource(R.xml.preferences);
        // This will update the shared preferences with default values when they exist,
        // and will create the preferences file with the default values when the user starts the application.
        PreferenceManager.setDefaultValues(getActivity().getApplicationContext(), R.xml.preferences, false);

        final PreferenceHelper helper = new PreferenceHelper(getActivity().getApplicationContext());

        // Remove recording quality setting if this device's api level below requirements
        final boolean isRecordingQualityHidden;
        // Below KitKat the recording-quality entry is removed from the general category. The final
        // flag records this so later code, including the restore listener, skips that preference.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Preference recordingQualityPreference = findPreference(AppConstants.PREF_RECORDING_QUALITY);
            PreferenceCategory generalSettingsPreference = (PreferenceCategory) findPreference(AppConstants.PREF_CATEGORY_GENERAL_SETTINGS);
            generalSettingsPreference.removePreference(recordingQualityPreference);
            isRecordingQualityHidden = true;
        }
        else {
            isRecordingQualityHidden = false;
        }

        // Set summaries
        helper.bindPreferenceSummaryToValue(findPreference(AppConstants.PREF_DATE_FORMAT), true);
        // Each call passes true, whereas the quiet-hour pickers at the end pass false and get
        // their summaries from updateTimePickersSummary instead.
        helper.bindPreferenceSummaryToValue(findPreference(AppConstants.PREF_TIME_FORMAT), true);
        helper.bindPreferenceSummaryToValue(findPreference(AppConstants.PREF_NOTIFICATION_RINGTONE), true);
        helper.bindPreferenceSummaryToValue(findPreference(AppConstants.PREF_NOTIFICATION_VIBRATE), true);
        helper.bindPreferenceSummaryToValue(findPreference(AppConstants.PREF_NOTIFICATION_POPUP), true);
        helper.bindPreferenceSummaryToValue(findPreference(AppConstants.PREF_NOTIFICATION_LIGHT), true);
        if (!isRecordingQualityHidden) {
            helper.bindPreferenceSummaryToValue(findPreference(AppConstants.PREF_RECORDING_QUALITY), true);
        }
        helper.bindPreferenceSummaryToValue(findPreference(AppConstants.PREF_AUDIO_INTRO), true);

        // The listener captures helper and the hidden flag. It rebuilds summaries for all eleven
        // slots, putting null in the recording-quality slot when that entry was removed, and then
        // reapplies quiet hours from the restored values.
        BackupAndRestore.setOnRestoreDone(new BackupAndRestore.IRestoreListener() {
            @Override
            public void onRestoreFinished() {
                helper.refreshPreferences(new Preference[]{findPreference(AppConstants.PREF_DATE_FORMAT),
                        findPreference(AppConstants.PREF_TIME_FORMAT),
                        findPreference(AppConstants.PREF_NOTIFICATION_RINGTONE),
                        findPreference(AppConstants.PREF_NOTIFICATION_VIBRATE),
                        findPreference(AppConstants.PREF_NOTIFICATION_POPUP),
                        findPreference(AppConstants.PREF_NOTIFICATION_LIGHT),
                        findPreference(AppConstants.PREF_QUIET_HOURS_START),
                        findPreference(AppConstants.PREF_QUIET_HOURS_END),
                        findPreference(AppConstants.PREF_AUTO_QUIET_HOURS),
                        findPreference(AppConstants.PREF_AUDIO_INTRO),
                        isRecordingQualityHidden ? null : findPreference(AppConstants.PREF_RECORDING_QUALITY)});
                helper.updateQuietHours();
            }
        });

        Preference backupPreferenceButton = findPreference(AppConstants.PREF_BACKUP);
        backupPreferenceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without the permission, the code only sends a request and the backup does not
                // run on this click. The separate backup and restore request codes let the
                // permission result tell the two actions apart.
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            AppConstants.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_BACKUP);
                }
                else {
                    BackupAndRestore.backupDataToSD(getActivity());
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference restorePreferenceButton = findPreference(AppConstants.PREF_RESTORE);
        restorePreferenceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            AppConstants.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RESTORE);
                }
                else {
                    BackupAndRestore.restoreDataFromSD(getActivity());
                }
                return true;
            }
        });

        Preference aboutPreferenceButton = findPreference(AppConstants.PREF_ABOUT);
        aboutPreferenceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent aboutIntent = new Intent(getActivity().getApplicationContext(), AboutActivity.class);
                startActivity(aboutIntent);
                return true;
            }
        });

        Preference feedbackPreferenceButton = findPreference(AppConstants.PREF_FEEDBACK);
        feedbackPreferenceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps, and the
                // addresses come from EXTRA_EMAIL.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, AppConstants.FEEDBACK_EMAILS);
                // Starting the activity only when a handler resolves avoids an
                // ActivityNotFoundException on devices without an email app.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            }
        });

        findPreference(AppConstants.PREF_AUTO_QUIET_HOURS).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change listener runs before the new value is saved, so the new state is
                // passed to updateQuietHours directly instead of being read from storage.
                // Returning true lets the value be stored.
                boolean newState = (Boolean) newValue;
                helper.updateQuietHours(newState);
                return true;
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The log level is stored as a string and parsed here, so a stored value that is not
        // numeric would throw NumberFormatException.
        String logLevelSetting = preferences.getString(AppConstants.PREF_LOG_LEVEL, String.valueOf(AppConstants.DEFAULT_LOG_LEVEL));
        int logLevel = Integer.parseInt(logLevelSetting);
        // Developer settings are shown only when the log level differs from the default
        if (logLevel != AppConstants.DEFAULT_LOG_LEVEL) {
            // The developer settings and their listener exist only on this branch, so the listener
            // is attached right after the resource is added.
            addPreferencesFromResource(R.xml.developer_preferences);
            findPreference(AppConstants.PREF_LOG_LEVEL).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // List preference values arrive as strings, and the parsed level is applied to
                    // Logger immediately, without waiting for a restart.
                    int newLogLevel = Integer.parseInt((String) newValue);
                    Logger.setLogLevel(newLogLevel);
                    return true;
                }
            });
        }

        // Update quiet hours setting summary with time format from system settings
        Preference startQuietHours = findPreference(AppConstants.PREF_QUIET_HOURS_START);
        Preference endQuietHours = findPreference(AppConstants.PREF_QUIET_HOURS_END);
        helper.bindPreferenceSummaryToValue(startQuietHours, false);
        helper.bindPreferenceSummaryToValue(endQuietHours, false);
        // When no time has been stored yet, "00:00" is used so both pickers still show a formatted
        // summary.
        helper.updateTimePickersSummary(preferences.getString(AppConstants.PREF_QUIET_HOURS_START, "00:00"), startQuietHours);
        helper.updateTimePickersSummary(preferences.getString(AppConstants.PREF_QUIET_HOURS_END, "00:00"), endQuietHours);
    }
}
