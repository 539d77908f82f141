/*
 * Builds the settings screen from a preferences XML resource, writes its defaults once, and wires
 * each entry either to a PreferenceHelper or to a click action. Most list-style entries get their
 * summary bound to the stored value. The backup, restore, about and feedback entries start
 * actions. The auto quiet hours toggle, and the log level entry when it is shown, pass their
 * changes on to the helper or to Logger. A restore callback set on BackupAndRestore re-reads the
 * listed summaries and the quiet hours after restored data arrives, and onResume and onPause
 * report this screen's visibility to ApplicationStates.
 */
package com.nordafen.utils.remindeer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.ApplicationStates;
import com.nordafen.utils.remindeer.helperClasses.BackupAndRestore;
import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.PreferenceHelper;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, because every lookup searches the
        // hierarchy inflated here.
        addPreferencesFromResource(R.xml.preferences);

        // With readAgain false, the XML defaults are written only on the first call, so values the
        // user has already chosen are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        final PreferenceHelper helper = new PreferenceHelper(getApplicationContext());

        // The recording quality entry is found and then removed from the general category, so it
        // is defined in the XML but never shown on this screen.
        final Preference recordingQualityPreference = findPreference(AppConstants.PREF_RECORDING_QUALITY);
        PreferenceCategory generalSettingsPreference = (PreferenceCategory) findPreference(AppConstants.PREF_CATEGORY_GENERAL_SETTINGS);
        generalSettingsPreference.removePreference(recordingQualityPreference);

        //Set the respective summaries that will be displayed for the selected
        //value of the preference
        Preference pref = findPreference(AppConstants.PREF_DATE_FORMAT);
        helper.bindPreferenceSummaryToValue(pref, true);
        pref = findPreference(AppConstants.PREF_TIME_FORMAT);
        helper.bindPreferenceSummaryToValue(pref, true);

        //Ringtone Preference
        Preference ringtonePref = findPreference(AppConstants.PREF_NOTIFICATION_RINGTONE);
        helper.bindPreferenceSummaryToValue(ringtonePref, true);

        //Notification Vibrate Preference
        Preference vibratePref = findPreference(AppConstants.PREF_NOTIFICATION_VIBRATE);
        helper.bindPreferenceSummaryToValue(vibratePref, true);

        //Notification PopUp Preference
        Preference popupPref = findPreference(AppConstants.PREF_NOTIFICATION_POPUP);
        helper.bindPreferenceSummaryToValue(popupPref, true);

        //Notification LED Light Preference
        pref = findPreference(AppConstants.PREF_NOTIFICATION_LIGHT);
        helper.bindPreferenceSummaryToValue(pref, true);

        //Audio intro
        pref = findPreference(AppConstants.PREF_AUDIO_INTRO);
        helper.bindPreferenceSummaryToValue(pref, true);

        // The listener looks up its preferences through this activity when a restore finishes. It
        // refreshes all ten listed entries, including the quiet hours ones bound further down, and
        // then reapplies quiet hours from the restored values.
        BackupAndRestore.setOnRestoreDone(new BackupAndRestore.IRestoreListener() {
            @Override
            public void onRestoreFinished() {
                helper.refreshPreferences(new Preference[]{findPreference(AppConstants.PREF_DATE_FORMAT), findPreference(AppConstants.PREF_TIME_FORMAT),
                        findPreference(AppConstants.PREF_NOTIFICATION_RINGTONE), findPreference(AppConstants.PREF_NOTIFICATION_VIBRATE),
                        findPreference(AppConstants.PREF_NOTIFICATION_POPUP), findPreference(AppConstants.PREF_NOTIFICATION_LIGHT),
                        findPreference(AppConstants.PREF_QUIET_HOURS_START), findPreference(AppConstants.PREF_QUIET_HOURS_END),
                        findPreference(AppConstants.PREF_AUTO_QUIET_HOURS), findPreference(AppConstants.PREF_AUDIO_INTRO)});
                helper.updateQuietHours();
            }
        });

        Preference backupPref = findPreference(AppConstants.PREF_BACKUP);
        backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BackupAndRestore.backupDataToSD(SettingsActivity.this);
                // Returning true marks the click as handled, so no default preference handling
                // follows.
                return true;
            }
        });

        Preference restorePref = findPreference(AppConstants.PREF_RESTORE);
        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BackupAndRestore.restoreDataFromSD(SettingsActivity.this);
                return true;
            }
        });

        final Preference aboutPref = findPreference(AppConstants.PREF_ABOUT);
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
                return true;
            }
        });

        final Preference feedbackPref = findPreference(AppConstants.PREF_FEEDBACK);
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, AppConstants.FEEDBACK_EMAILS);
                // ACTION_SENDTO with a bare mailto: URI matches only email apps. If none is
                // installed, the intent is not started, and the click does nothing but still
                // reports as handled.
                if (emailIntent.resolveActivity(getPackageManager()) != null)
                    startActivity(emailIntent);
                return true;
            }
        });

        final Preference quietHoursAutoStart = findPreference(AppConstants.PREF_AUTO_QUIET_HOURS);
        quietHoursAutoStart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A toggle delivers its new value as a Boolean. Returning true lets that value be
                // saved after the helper has been updated.
                boolean enabled = (Boolean) newValue;
                helper.updateQuietHours(enabled);
                return true;
            }
        });


        //If the log level differs from the default value, show the developer preferences and register the log level listener
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The log level is stored as a string, so it is parsed to an int. When it equals the
        // default, the developer entries are never added and the log level listener below is never
        // registered.
        String logLevel = defaultPrefs.getString(AppConstants.PREF_LOG_LEVEL, String.valueOf(AppConstants.DEFAULT_LOG_LEVEL));
        int logLevelValue = Integer.parseInt(logLevel);
        if (logLevelValue != AppConstants.DEFAULT_LOG_LEVEL) {
            addPreferencesFromResource(R.xml.developer_preferences);

            // This finds the entry only because the developer XML has just been appended to the
            // same screen.
            final Preference logLevelPref = findPreference(AppConstants.PREF_LOG_LEVEL);
            logLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String logLevelStr = (String) newValue;
                    int level = Integer.parseInt(logLevelStr);
                    // Applies the new level to Logger at once. Returning true then lets the string
                    // value be stored.
                    Logger.setLogLevel(level);
                    return true;
                }
            });


        }

        Preference quietHoursStartPref = findPreference(AppConstants.PREF_QUIET_HOURS_START);
        Preference quietHoursEndPref = findPreference(AppConstants.PREF_QUIET_HOURS_END);

        // The quiet hours entries are bound with false, and their summaries are then set
        // explicitly from the stored times below.
        helper.bindPreferenceSummaryToValue(quietHoursStartPref, false);
        helper.bindPreferenceSummaryToValue(quietHoursEndPref, false);

        // Each time falls back to 00:00 when nothing is stored, so an unset start and end both
        // show midnight.
        String startTime = defaultPrefs.getString(AppConstants.PREF_QUIET_HOURS_START, "00:00"); //Default time: 00:00
        String endTime = defaultPrefs.getString(AppConstants.PREF_QUIET_HOURS_END, "00:00");

        helper.updateTimePickersSummary(startTime, quietHoursStartPref);
        helper.updateTimePickersSummary(endTime, quietHoursEndPref);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // False on pause and true on resume, so the shared visibility flag follows whether this
        // screen is in the foreground.
        ApplicationStates.setApplicationVisibility(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationStates.setApplicationVisibility(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the parent activity declared for this one. Any other item falls through to
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
