/*
 * A button that shows a time of day as its text and, when tapped, opens a time picker dialog
 * fragment seeded with that time. A shared listener writes the chosen hour and minute into the
 * held Calendar and refreshes the text. Across state saving only the time in milliseconds is kept.
 * On restore the listener is re-attached to any picker fragment the fragment manager kept under
 * the tag. The view's context must be a FragmentActivity for the picker to be shown.
 */
package com.nordafen.utils.remindeer.customViews;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.nordafen.utils.remindeer.dialogFragments.TimePickerDialogFragment;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.LongSavedState;

import java.util.Calendar;

public class TimePickerButton extends Button {
    // Dialog fragment tag
    private static final String DIALOG_TITLE = "RemindeerTimePicker";

    // Current application context
    private final Context mContext;

    // Shown time
    private Calendar mSelectedTime;

    // Dialog fragment
    private DialogFragment mDialog;

    // Time set listener
    private final TimePickerDialog.OnTimeSetListener mListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only hour and minute change; the date, seconds and milliseconds of the held Calendar
            // stay as they were, and because the same object is returned by getSelectedTime,
            // callers holding it see the new time.
            mSelectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mSelectedTime.set(Calendar.MINUTE, minute);
            onTimeChanged();

            // Dropping the reference makes the next click build a fresh dialog whose arguments
            // carry the time just chosen.
            if (mDialog != null) {
                mDialog = null;
            }
        }
    };

    public TimePickerButton(final Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mSelectedTime = Calendar.getInstance();

        // In the layout editor preview the text formatting and click wiring are skipped.
        if (!isInEditMode()) {
            onTimeChanged();
            // Passing null still installs the internal click handler, so the picker opens even
            // when no outside listener is ever set.
            setOnClickListener(null);
        }
    }

    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        // The caller's listener is wrapped: the picker is shown first, then the caller's listener
        // runs; a later call replaces this wrapper with one around the new listener.
        super.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FragmentActivity activity;

                // Create the picker dialog
                if (mDialog == null) {
                    mDialog = new TimePickerDialogFragment();

                    // Prepare arguments.
                    Bundle arguments = new Bundle();
                    // The time is captured in milliseconds when the dialog is built, so later
                    // changes reach it only through a rebuilt dialog.
                    arguments.putLong("Time", mSelectedTime.getTimeInMillis());
                    arguments.putBoolean("Is24H", AppConstants.isTimeIn24Hours(mContext));
                    mDialog.setArguments(arguments);

                    // Change listener
                    ((TimePickerDialogFragment)mDialog).setOnTimeSetListener(mListener);
                }

                // The cast throws ClassCastException if the context is not a FragmentActivity; the
                // isAdded check keeps a quick second tap from showing the same fragment twice.
                activity = (FragmentActivity) getContext();
                if ((activity != null) && !(mDialog.isAdded())) {
                    mDialog.show(activity.getSupportFragmentManager(), DIALOG_TITLE);
                }

                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();

        // The dialog reference is not saved; restore finds the fragment again by its tag.
        return new LongSavedState(parcelable, mSelectedTime.getTimeInMillis());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        FragmentActivity activity;

        // States not produced by this view go straight to Button.
        if (!(state instanceof LongSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        LongSavedState savedState = (LongSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Writes into the current Calendar object rather than replacing it.
        mSelectedTime.setTimeInMillis(savedState.getLongValue());
        onTimeChanged();

        // Re-bind the time set listener
        activity = (FragmentActivity) getContext();
        if (activity != null) {
            // A picker still open across recreation is looked up by tag and given this view's
            // listener, so a time chosen in it updates this view.
            mDialog = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TITLE);
            if (mDialog != null) {
                ((TimePickerDialogFragment)mDialog).setOnTimeSetListener(mListener);
            }
        }
    }

    public void setSelectedTime(Calendar calendar) {
        // The given Calendar itself is stored, so later changes made by the caller or by the
        // picker act on the same object.
        mSelectedTime = calendar;
        onTimeChanged();
        // A dialog kept from a cancelled pick holds the old time, so the next click builds anew.
        mDialog = null;
    }

    public Calendar getSelectedTime() {
        // Returns the live Calendar; changing it directly does not refresh the button text.
        return mSelectedTime;
    }

    private void onTimeChanged() {
        setText(AppConstants.getFormattedTime(mContext, mSelectedTime.getTime()));
    }
}
