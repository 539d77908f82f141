/*
 * Shows a themed time picker dialog whose initial hour and minute come from the "Time" argument, a
 * Long of epoch milliseconds, with 12- or 24-hour display chosen by the "Is24H" Boolean. The
 * chosen time goes to the listener stored by setOnTimeSetListener, which must be set before
 * onCreateDialog builds the dialog.
 */
package com.nordafen.utils.remindeer.dialogFragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.nordafen.utils.remindeer.R;

import java.util.Calendar;

/**
 * Presents a time picker dialog.
 */
public class TimePickerDialogFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener mCallbackListener;

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.mCallbackListener = listener;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        //Make sure the time and 24 hour indicator are given
        Object timeObj = getArguments().get("Time");
        Object is24HObj = getArguments().get("Is24H");
        // Both arguments are required; a missing key or a wrong type throws before any dialog is
        // built.
        if (timeObj == null || !(timeObj instanceof Long) || is24HObj == null || !(is24HObj instanceof Boolean)) {
            throw new NumberFormatException("Must have time and 24hour indicator given in arguments");
        }

        //Get the initial time to display
        Calendar calendar = Calendar.getInstance();
        // Only HOUR_OF_DAY (0 to 23) and MINUTE in the default time zone are used, e.g. 14:05; the
        // 24-hour flag changes the display only.
        calendar.setTimeInMillis((long)timeObj);

        //Create and set up the dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), R.style.RemindeerAlertDialogTheme,
                mCallbackListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                (boolean)is24HObj);
        timePickerDialog.setCancelable(true);

        return timePickerDialog;
    }
}
