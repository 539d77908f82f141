/*
 * Shows a themed date picker dialog that starts on the day given by the "Date" argument, a Long of
 * epoch milliseconds, and passes the user's choice to the listener stored by setOnDateSetListener.
 * The listener must be set before onCreateDialog runs, since that method hands the field's current
 * value to the DatePickerDialog.
 */
package com.nordafen.utils.remindeer.dialogFragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.nordafen.utils.remindeer.R;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {

    /**
     * May be null, in which case the dialog is built with no callback and a picked date goes
     * nowhere.
     */
    private DatePickerDialog.OnDateSetListener mCallbackListener;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.mCallbackListener = listener;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        //Make sure the date is given
        Object timeObj = getArguments().get("Date");
        // A missing key or a value of another type, such as an Integer, fails here rather than at
        // the cast below.
        if (timeObj == null || !(timeObj instanceof Long)) {
            throw new NumberFormatException("Must have date given in arguments");
        }

        //Get the initial date to display
        Calendar calendar = Calendar.getInstance();
        // Uses the device's default time zone, so the same millisecond value can land on a
        // different day elsewhere; MONTH is zero-based, which is what DatePickerDialog expects, so
        // it is passed on unchanged.
        calendar.setTimeInMillis((long)timeObj);

        //Create and set up the dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.RemindeerAlertDialogTheme,
                mCallbackListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setCancelable(true);

        return datePickerDialog;
    }
}
