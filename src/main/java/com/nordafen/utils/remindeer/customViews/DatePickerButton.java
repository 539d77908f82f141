package com.nordafen.utils.remindeer.customViews;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.nordafen.utils.remindeer.dialogFragments.DatePickerDialogFragment;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.LongSavedState;

import java.util.Calendar;

/**
 * Used to allow the user to pick a reminder's date
 */
public class DatePickerButton extends Button
{
    //Used to store the dialog identifier
    private static final String DIALOG_TITLE = "RemindeerDatePicker";

    //Used to store the contextual reference
    private final Context mContext;

    //Used to store the selected date
    private Calendar mSelectedDate;

    //Used to store the dialog reference
    private DialogFragment mDialog;

    /**
     * Constructor
     *
     * @param context   the context
     * @param attrs     the attributes
     */
    public DatePickerButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        mSelectedDate = Calendar.getInstance();
        // In the layout editor the caption and the dialog-opening click handler are both skipped.
        if(!isInEditMode())
        {
            onDateChanged();
            // Passing null installs the dialog-opening handler with no extra listener. A caller's
            // listener set later is wrapped the same way, so clicks still open the picker.
            setOnClickListener(null);
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener l)
    {
        super.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is created lazily and seeded with the date current at creation. It is
                // reused until a date is set.
                if(mDialog == null)
                {
                    mDialog = new DatePickerDialogFragment();
                    Bundle args = new Bundle();
                    args.putLong("Date", mSelectedDate.getTimeInMillis());
                    mDialog.setArguments(args);
                    ((DatePickerDialogFragment)mDialog).setOnDateSetListener(mListener);
                }

                // The cast assumes the view's context is a FragmentActivity.
                FragmentActivity activity = (FragmentActivity)getContext();
                // The isAdded check stops a second show from quick repeated taps.
                if(activity != null && !mDialog.isAdded())
                {
                    mDialog.show(activity.getSupportFragmentManager(), DIALOG_TITLE);
                }

                if(l != null) {
                    l.onClick(v);
                }
            }
        });
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        // Only the time in milliseconds is saved, not the calendar's time zone.
        return new LongSavedState(superState, mSelectedDate.getTimeInMillis());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if(!(state instanceof LongSavedState))
        {
            super.onRestoreInstanceState(state);
        }
        else
        {
            LongSavedState s = (LongSavedState) state;
            super.onRestoreInstanceState(s.getSuperState());
            mSelectedDate.setTimeInMillis(s.getLongValue());
            onDateChanged();

            //If there was an active dialog, re-attach its listener
            FragmentActivity activity = (FragmentActivity)getContext();
            if(activity != null)
            {
                // After recreation the fragment manager restores the dialog without this listener.
                // Finding it by tag reconnects it, so a date picked after rotation still reaches
                // this button.
                mDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                        DIALOG_TITLE);
                if(mDialog != null)
                {
                    ((DatePickerDialogFragment) mDialog).setOnDateSetListener(mListener);
                }
            }
        }
    }

    /**
     * Sets the date used by this button
     *
     * @param selectedDate  The date to be used
     */
    public void setSelectedDate(Calendar selectedDate)
    {
        // The caller's Calendar object is kept, not copied, and later picks in the dialog modify
        // that same object.
        mSelectedDate = selectedDate;
        onDateChanged();
        // A dialog kept from a cancelled pick holds the old date, so the next click builds anew.
        mDialog = null;
    }

    /**
     * Returns the date configured by this button
     *
     * @return  the date configured
     */
    public Calendar getSelectedDate()
    {
        // This returns the internal instance. Changing it alters the date without updating the
        // caption.
        return mSelectedDate;
    }

    /**
     * Updates this button after the date has changed
     */
    private void onDateChanged()
    {
        setText(AppConstants.getFormattedDate(mContext, mSelectedDate.getTime()));
    }

    //Date set listener used by this button
    private final DatePickerDialog.OnDateSetListener mListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // Only the date fields change, and the time-of-day fields keep their values. The month
            // is 0-based, matching Calendar.MONTH.
            mSelectedDate.set(Calendar.YEAR, year);
            mSelectedDate.set(Calendar.MONTH, monthOfYear);
            mSelectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            onDateChanged();
            if(mDialog != null)
            {
                // Clearing the dialog makes the next click build a new dialog seeded with the
                // newly set date.
                mDialog = null;
            }
        }
    };
}
