package com.nordafen.utils.remindeer.helperClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.alarmsManagement.QuietHoursHelper;
import com.nordafen.utils.remindeer.customViews.TimeDialogPreference;

import java.util.Calendar;

/**
 * Preference helper class for the application
 */
public class PreferenceHelper
{
    private final Context mContext;
    
    public PreferenceHelper(Context context)
    {
        mContext = context;
    }
    
    // A method to set current value of 'pref_key_quiet_hours_end/start' in its summary
    public void updateTimePickersSummary(String currentValue, Preference pref)
    {
        // Only hour and minute are replaced. Date and seconds come from now and serve only for
        // display formatting.
        Calendar timePickerTime = Calendar.getInstance();
        timePickerTime.set(Calendar.HOUR_OF_DAY, TimeDialogPreference.getHour(currentValue));
        timePickerTime.set(Calendar.MINUTE, TimeDialogPreference.getMinute(currentValue));
        pref.setSummary(AppConstants.getFormattedTime(mContext, timePickerTime.getTime()));
    }
    
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private final Preference.OnPreferenceChangeListener
            sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            // Every caller in this class passes a String, so toString() returns the stored text.
            String stringValue = value.toString();
            
            if (preference instanceof ListPreference)
            {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value not among the entry values, which clears
                // the summary.
                int index = listPreference.findIndexOfValue(stringValue);
                
                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
                
            }
            else if (preference instanceof RingtonePreference)
            {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue))
                {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);
                    
                }
                else
                {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));
                    
                    if (ringtone == null)
                    {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    }
                    else
                    {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                        // The Ringtone is fetched only for its title. stop() makes sure nothing
                        // keeps playing.
                        ringtone.stop();
                    }
                }
            }
            else if (preference instanceof TimeDialogPreference)
            {
                // Differentiate between quiet hours (start and end) and set the adequate alarm,
                // only while quiet hours are in use
                if (PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getBoolean(AppConstants.PREF_AUTO_QUIET_HOURS, false))
                {
                    if (preference.getKey().compareTo(AppConstants.PREF_QUIET_HOURS_START) == 0)
                    {
                        QuietHoursHelper.updateStartOfQuietHours(mContext, stringValue);
                    }
                    else
                    {
                        QuietHoursHelper.updateEndOfQuietHours(mContext, stringValue);
                    }
                }
                // While quiet hours are in use, the quiet-hours alarm is rescheduled before the
                // summary changes. Refreshing a time preference then reschedules alarms as well.
                updateTimePickersSummary(stringValue, preference);
            }
            else
            {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            
            // Returning true accepts the new value so it is persisted.
            return true;
        }
    };
    
    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    public void bindPreferenceSummaryToValue(Preference preference, boolean updateSummary)
    {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        
        // The current value is read with getString. Pass true only for string-valued preferences,
        // since SharedPreferences.getString throws ClassCastException for other types.
        if (updateSummary)
        {
            // Trigger the listener immediately with the preference's current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }
    
    /**
     * Reloads each preference's shown state and summary from the stored values. Null entries are
     * skipped.
     */
    public void refreshPreferences(Preference[] preferences)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        for (Preference pref : preferences)
        {
            if (pref != null)
            {
                if (pref instanceof ListPreference)
                {
                    String currentValue = sp.getString(pref.getKey(), "");
                    ((ListPreference) pref).setValue(currentValue);
                    sBindPreferenceSummaryToValueListener.onPreferenceChange(pref, currentValue);
                    
                }
                else if (pref instanceof TimeDialogPreference)
                {
                    // A missing value defaults to midnight and, through the listener, reschedules
                    // the matching quiet-hours alarm while quiet hours are in use.
                    String currentValue = sp.getString(pref.getKey(), "00:00");
                    ((TimeDialogPreference) pref).setCurrentValue(currentValue);
                    sBindPreferenceSummaryToValueListener.onPreferenceChange(
                            pref, currentValue);
                    
                }
                else if (pref instanceof CheckBoxPreference)
                {
                    // Only the checked state is set here; the summary is left untouched.
                    boolean currentValue = sp.getBoolean(pref.getKey(), false);
                    ((CheckBoxPreference) pref).setChecked(currentValue);
                    
                }
                else
                {
                    // Other preferences show the raw stored string as their summary.
                    sBindPreferenceSummaryToValueListener
                            .onPreferenceChange(pref, sp.getString(pref.getKey(), ""));
                }
            }
        }
    }
    
    public void updateQuietHours()
    {
        // Start or cancel quiet hours, depending on the settings
        boolean autoQuietHoursEnabled = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(AppConstants.PREF_AUTO_QUIET_HOURS, false);
        updateQuietHours(autoQuietHoursEnabled);
    }
    
    public void updateQuietHours(boolean autoQuietHoursEnabled)
    {
        // Start or cancel quiet hours, depending on the given enabled parameter
        QuietHoursHelper.cancelQuietHoursAlarms(mContext);
        // Alarms are always cancelled first, so disabling leaves no quiet-hours alarms and
        // enabling starts from a clear state.
        if (autoQuietHoursEnabled)
        {
            QuietHoursHelper.resumeQuietHours(mContext);
        }
    }
}
