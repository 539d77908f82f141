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
 * Settings screen built from R.xml.preferences. Adds summaries, backup, restore, about and
 * feedback actions, and an optional developer section.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call, since lookups search only preferences already
        // added.
        addPreferencesFromResource(R.xml.preferences);
        // This will update the shared preferences with default values when they exist,
        // and will create the preferences file with the default values when the user starts the application.
        PreferenceManager.setDefaultValues(getActivity().getApplicationContext(), R.xml.preferences, false);

        // Captured by the listeners below, including the restore callback.
        final PreferenceHelper helper = new PreferenceHelper(getActivity().getApplicationContext());

        // Remove recording quality setting if this device's api level below requirements
        final boolean isRecordingQualityHidden;
        // Below KitKat the recording quality entry is removed from its category. After that
        // findPreference no longer finds it, so the flag keeps later code from passing it on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Preference recordingQualityPreference = findPreference("pref_key_recording_quality");
            PreferenceCategory generalSettingsPreference = (PreferenceCategory) findPreference("pref_key_general_settings");
            generalSettingsPreference.removePreference(recordingQualityPreference);
            isRecordingQualityHidden = true;
        }
        else {
            isRecordingQualityHidden = false;
        }

        // Set summaries
        helper.bindPreferenceSummaryToValue(findPreference("pref_key_date_format"), true);
        helper.bindPreferenceSummaryToValue(findPreference("pref_key_time_format"), true);
        helper.bindPreferenceSummaryToValue(findPreference("pref_key_notification_ringtone"), true);
        helper.bindPreferenceSummaryToValue(findPreference("pref_key_notification_vibrate"), true);
        helper.bindPreferenceSummaryToValue(findPreference("pref_key_notification_popup"), true);
        helper.bindPreferenceSummaryToValue(findPreference("pref_key_notification_light"), true);
        if (!isRecordingQualityHidden) {
            helper.bindPreferenceSummaryToValue(findPreference("pref_key_recording_quality"), true);
        }
        helper.bindPreferenceSummaryToValue(findPreference("pref_key_audio_intro"), true);

        // After a restore, stored values have changed underneath the screen. Summaries are
        // re-read, including quiet hours and auto quiet hours, which are bound further down. The
        // recording quality slot is null when that entry is hidden.
        BackupAndRestore.setOnRestoreDone(new BackupAndRestore.IRestoreListener() {
            @Override
            public void onRestoreFinished() {
                helper.refreshPreferences(new Preference[]{findPreference("pref_key_date_format"),
                        findPreference("pref_key_time_format"),
                        findPreference("pref_key_notification_ringtone"),
                        findPreference("pref_key_notification_vibrate"),
                        findPreference("pref_key_notification_popup"),
                        findPreference("pref_key_notification_light"),
                        findPreference("pref_key_quiet_hours_start"),
                        findPreference("pref_key_quiet_hours_end"),
                        findPreference("pref_key_auto_quiet_hours"),
                        findPreference("pref_key_audio_intro"),
                        isRecordingQualityHidden ? null : findPreference("pref_key_recording_quality")});
                helper.updateQuietHours();
            }
        });

        Preference backupPreferenceButton = findPreference("pref_key_backup");
        backupPreferenceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without the permission only the request is made, with code 2 for backup and 3
                // for restore. The backup or restore does not run on this click.
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);
                }
                else {
                    BackupAndRestore.backupDataToSD(getActivity());
                }
                return true;
            }
        });

        Preference restorePreferenceButton = findPreference("pref_key_restore");
        restorePreferenceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            3);
                }
                else {
                    BackupAndRestore.restoreDataFromSD(getActivity());
                }
                return true;
            }
        });

        Preference aboutPreferenceButton = findPreference("pref_key_about");
        aboutPreferenceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent aboutIntent = new Intent(getActivity().getApplicationContext(), AboutActivity.class);
                startActivity(aboutIntent);
                return true;
            }
        });

        Preference feedbackPreferenceButton = findPreference("pref_key_feedback");
        feedbackPreferenceButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare "mailto:" limits handlers to email apps.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, AppConstants.FEEDBACK_EMAILS);
                // Starting an intent nobody handles throws ActivityNotFoundException, so the click
                // does nothing when no email app exists.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            }
        });

        findPreference("pref_key_auto_quiet_hours").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Assumes a boolean preference. Any other value type makes this cast throw.
                boolean newState = (Boolean) newValue;
                helper.updateQuietHours(newState);
                return true;
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Stored as a string and parsed, default 8. A non-numeric stored value makes parseInt
        // throw.
        String logLevelSetting = preferences.getString("pref_key_log_level", String.valueOf(8));
        int logLevel = Integer.parseInt(logLevelSetting);
        // Developer settings are shown only when the log level differs from the default
        if (logLevel != 8) {
            // The log level preference exists only after this add. Its listener applies a new
            // level to Logger at once.
            addPreferencesFromResource(R.xml.developer_preferences);
            findPreference("pref_key_log_level").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int newLogLevel = Integer.parseInt((String) newValue);
                    Logger.setLogLevel(newLogLevel);
                    return true;
                }
            });
        }

        // Update quiet hours setting summary with time format from system settings
        Preference startQuietHours = findPreference("pref_key_quiet_hours_start");
        Preference endQuietHours = findPreference("pref_key_quiet_hours_end");
        // These two are bound with false, unlike the others. They then get their summaries from
        // the stored times, which default to "00:00" when unset.
        helper.bindPreferenceSummaryToValue(startQuietHours, false);
        helper.bindPreferenceSummaryToValue(endQuietHours, false);
        helper.updateTimePickersSummary(preferences.getString("pref_key_quiet_hours_start", "00:00"), startQuietHours);
        helper.updateTimePickersSummary(preferences.getString("pref_key_quiet_hours_end", "00:00"), endQuietHours);
    }
}
