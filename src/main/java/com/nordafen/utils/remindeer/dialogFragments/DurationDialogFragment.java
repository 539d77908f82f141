/*
 * Shows a dialog with an hour picker (0 to 48) and a minute picker (0 to 90) and reports the
 * confirmed pair to an OnDurationSetListener. onCreate seeds mHour and mMinute from the optional
 * "Hour" and "Minute" arguments. onCreateDialog then inflates the layout and loads those values
 * into the pickers, and the positive button reads the pickers back before notifying the listener.
 * Each picker view may be a platform NumberPicker or a CustomNumberPicker, and the hour picker's
 * type decides which cast path is used for both. onSaveInstanceState and onViewStateRestored carry
 * the last stored values across recreation.
 */
package com.nordafen.utils.remindeer.dialogFragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.customViews.CustomNumberPicker;

/**
 * Creates a dialog that contains two number pickers, one for hour and another for minute.
 * Notification listener is set using {@link #setOnDurationSetListener(OnDurationSetListener)}.
 * This can be used to get an update of user set duration (hour and minute).
 *
 * Duration is optional argument, if not given hour and minute are set to 0
 */
public class DurationDialogFragment extends DialogFragment {

    //TODO Extract these values to XML
    private static final int MAX_HOUR = 48;
    /**
     * Upper bounds are inclusive because they go straight to setMaxValue; the minute range goes
     * past 59, so 90 minutes can be entered directly as well as 1 hour 30.
     */
    private static final int MAX_MINUTE = 90;
    private static final int MIN_HOUR = 0;
    private static final int MIN_MINUTE = 0;

    /**
     * Typed as View because the inflated picker may be either NumberPicker or CustomNumberPicker;
     * code checks the hour picker with instanceof and casts both pickers the same way.
     */
    private View mHourPicker;
    private View mMinutePicker;
    /**
     * Last known duration; refreshed from the pickers only when the positive button is pressed
     * with a listener set, so scrolling without confirming leaves these unchanged.
     */
    private int mHour;
    private int mMinute;
    private OnDurationSetListener mListener;

    public void setOnDurationSetListener(OnDurationSetListener durationSetListener) {
        mListener = durationSetListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the initial hour and minute values
        Object hourObj = getArguments().get("Hour");
        Object minuteObj = getArguments().get("Minute");
        // Missing or non-Integer values fall back to 0, e.g. a Long stored under "Hour" is ignored
        // rather than cast.
        if (hourObj == null || !(hourObj instanceof Integer)) {
            hourObj = MIN_HOUR;
        }
        if (minuteObj == null || !(minuteObj instanceof Integer)) {
            minuteObj = MIN_MINUTE;
        }

        mHour = (int)hourObj;
        mMinute = (int)minuteObj;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        //Get the dialog layout view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is given because the view is attached to the dialog later through setView.
        View dialogLayout = inflater.inflate(R.layout.duration_dialog_layout, null);
        if (dialogLayout == null) {
            throw new IllegalStateException("Failed to create dialog view");
        }

        //Get the pickers
        LinearLayout hourPickerLayout = (LinearLayout)dialogLayout.findViewById(R.id.duration_hour_layout);
        LinearLayout minutePickerLayout = (LinearLayout)dialogLayout.findViewById(R.id.duration_minute_layout);

        // Both sub-layouts reuse the same number_picker id, so each lookup is scoped to its own
        // container to get two distinct pickers.
        mHourPicker = hourPickerLayout.findViewById(R.id.number_picker);
        mMinutePicker = minutePickerLayout.findViewById(R.id.number_picker);

        //Initialize the correct view of number pickers
        if (mHourPicker instanceof NumberPicker) {
            // Platform NumberPicker calls live in a HONEYCOMB-annotated method; the else branch
            // covers layouts that supply CustomNumberPicker instead.
            initializeNumberPickers();
        } else {
            ((CustomNumberPicker)mHourPicker).setMinValue(MIN_HOUR);
            ((CustomNumberPicker)mHourPicker).setMaxValue(MAX_HOUR);
            ((CustomNumberPicker)mMinutePicker).setMinValue(MIN_MINUTE);
            ((CustomNumberPicker)mMinutePicker).setMaxValue(MAX_MINUTE);

            ((CustomNumberPicker)mHourPicker).setValue(mHour);
            ((CustomNumberPicker)mMinutePicker).setValue(mMinute);
        }

        //Create the dialog
        AlertDialog.Builder dialogBuilder;
        // The Builder constructor that takes a theme exists only from HONEYCOMB onward; older
        // versions get the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.RemindeerAlertDialogTheme);
        } else {
            dialogBuilder = new AlertDialog.Builder(getActivity());
        }
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setTitle(R.string.duration_dialog_title);
        dialogBuilder.setPositiveButton(R.string.button_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {

                            //Refresh last values from the pickers before notifying the listener
                            if (mHourPicker instanceof NumberPicker) {
                                // Values are read at confirm time rather than tracked through
                                // change listeners, so this step is what makes the listener see
                                // the current picker positions.
                                updateValuesFromNumberPickers();
                            } else {
                                mHour = ((CustomNumberPicker)mHourPicker).getValue();
                                mMinute = ((CustomNumberPicker)mMinutePicker).getValue();
                            }

                            mListener.onDurationSet(mHour, mMinute);
                        }
                    }
                });
        // A null handler makes Cancel just close the dialog without touching mHour or mMinute.
        dialogBuilder.setNegativeButton(R.string.button_cancel, null);

        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save last user given values
        outState.putInt("Hour", mHour);
        outState.putInt("Minute", mMinute);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Null on first creation, in which case the values read from the arguments in onCreate are
        // kept.
        if (savedInstanceState != null) {
            //Restore the user given hour and minute
            mHour = savedInstanceState.getInt("Hour");
            mMinute = savedInstanceState.getInt("Minute");
        }

    }

    /**
     * Marks the platform NumberPicker calls as HONEYCOMB-only; they run only after the hour
     * picker's instanceof check has matched.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initializeNumberPickers() {
        ((NumberPicker)mHourPicker).setMinValue(MIN_HOUR);
        ((NumberPicker)mHourPicker).setMaxValue(MAX_HOUR);
        ((NumberPicker)mMinutePicker).setMinValue(MIN_MINUTE);
        ((NumberPicker)mMinutePicker).setMaxValue(MAX_MINUTE);

        ((NumberPicker)mHourPicker).setValue(mHour);
        ((NumberPicker)mMinutePicker).setValue(mMinute);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateValuesFromNumberPickers() {
        mHour = ((NumberPicker)mHourPicker).getValue();
        mMinute = ((NumberPicker)mMinutePicker).getValue();
    }

    //TODO Extract this
    public interface OnDurationSetListener {
        /**
         * Receives an hour within 0 to 48 and a minute within 0 to 90, the bounds the pickers were
         * given.
         */
        void onDurationSet(int hour, int minute);
    }
}
