package com.nordafen.utils.remindeer.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.nordafen.utils.remindeer.helperClasses.AppConstants;

import java.util.Locale;

/**
 * Used to pick a time of day (the quiet hours start and end). The value is stored as an "HH:mm"
 * string.
 */
public class TimeDialogPreference extends DialogPreference
{
    //Used when neither a stored value nor an XML default exists
    private static final String DEFAULT_VALUE = "00:00";

    //Used to store the current "HH:mm" value
    private String mCurrentValue = DEFAULT_VALUE;

    //Used to pick the time; exists only while the dialog is built
    private TimePicker mTimePicker;

    /**
     * Constructor
     *
     * @param context   the context
     * @param attrs     the attributes
     */
    public TimeDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Returns the hour of an "HH:mm" value.
     */
    public static int getHour(String time)
    {
        return Integer.parseInt(time.split(":")[0]);
    }

    /**
     * Returns the minute of an "HH:mm" value.
     */
    public static int getMinute(String time)
    {
        return Integer.parseInt(time.split(":")[1]);
    }

    /**
     * Sets and stores a new value without showing the dialog, e.g. after a restore.
     * The change listener is not called here.
     */
    public void setCurrentValue(String value)
    {
        mCurrentValue = value;
        persistString(value);
    }

    @Override
    protected View onCreateDialogView()
    {
        mTimePicker = new TimePicker(getContext());
        mTimePicker.setIs24HourView(AppConstants.isTimeIn24Hours(getContext()));
        return mTimePicker;
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        mTimePicker.setCurrentHour(getHour(mCurrentValue));
        mTimePicker.setCurrentMinute(getMinute(mCurrentValue));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if(positiveResult)
        {
            // Clearing the focus commits a value typed into the picker's text fields.
            mTimePicker.clearFocus();
            String newValue = String.format(Locale.US, "%02d:%02d",
                    mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
            // The listener (PreferenceHelper) reschedules the quiet hours while they are in use
            // and updates the summary before the value is stored.
            if(callChangeListener(newValue))
            {
                setCurrentValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        String defaultValue = a.getString(index);
        return defaultValue != null ? defaultValue : DEFAULT_VALUE;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
    {
        if(restorePersistedValue)
        {
            mCurrentValue = getPersistedString(DEFAULT_VALUE);
        }
        else
        {
            setCurrentValue(defaultValue != null ? defaultValue.toString() : DEFAULT_VALUE);
        }
    }
}
