package com.nordafen.utils.remindeer.customViews;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.dialogFragments.DurationDialogFragment;

/**
 * Used to allow the users to pick a duration in hours and minutes
 */
public class DurationPickerButton extends Button
{
    //Used to store the dialog identifier
    private static final String DIALOG_TITLE = "RemindeerDurationPicker";

    //Used to store the contextual reference
    private final Context mContext;

    //Used to store the selected duration
    private int mHour = 1;
    /**
     * The default duration is 1 hour and 0 minutes.
     */
    private int mMinute = 0;

    //Used to store the dialog reference
    private DialogFragment mDialog;

    /**
     * Constructor
     *
     * @param context   the context
     * @param attrs     the attributes
     */
    public DurationPickerButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        // The caption is set even in the layout editor, but the click handler is not.
        onDurationChanged();
        if(!isInEditMode())
        {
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
                // The dialog is created lazily and seeded with the current duration. The listener
                // is attached on every click, not only when the dialog is created.
                if(mDialog == null)
                {
                    mDialog = new DurationDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("Hour", mHour);
                    args.putInt("Minute", mMinute);
                    mDialog.setArguments(args);
                }

                ((DurationDialogFragment)mDialog).setOnDurationSetListener(mListener);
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
        // Hour and minute travel with the view state so the caption survives recreation.
        return new DurationSavedState(superState, mHour, mMinute);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if(!(state instanceof DurationSavedState))
        {
            super.onRestoreInstanceState(state);
        }
        else
        {
            DurationSavedState s = (DurationSavedState) state;
            super.onRestoreInstanceState(s.getSuperState());
            mHour = s.mHour;
            mMinute = s.mMinute;
            onDurationChanged();

            //If there was an active dialog, re-attach its listener
            FragmentActivity activity = (FragmentActivity)getContext();
            if(activity != null)
            {
                // The restored dialog comes back without this listener, so it is found by tag and
                // reconnected.
                mDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                        DIALOG_TITLE);
                if(mDialog != null)
                {
                    ((DurationDialogFragment) mDialog).setOnDurationSetListener(mListener);
                }
            }
        }
    }

    /**
     * Sets the hours duration that this button will keep track of
     *
     * @param hour  The hours duration
     */
    public void setDurationHour(int hour)
    {
        // No range check is done here. A value of 0 or less for both fields shows the unset
        // caption.
        mHour = hour;
        onDurationChanged();
        // A dialog kept from a cancelled pick holds the old duration, so the next click builds anew.
        mDialog = null;
    }

    /**
     * Sets the minutes duration that this button will keep track of
     *
     * @param minute    The minutes duration
     */
    public void setDurationMinute(int minute)
    {
        // No range check is done here, and 0 minutes with a positive hour shows the hour-only
        // caption.
        mMinute = minute;
        onDurationChanged();
        mDialog = null;
    }

    /**
     * Returns the hours duration that is configured by this button
     * @return  The hours duration
     */
    public int getDurationHour()
    {
        return mHour;
    }

    /**
     * Returns the minutes duration that is configured by this button
     * @return  The minutes duration
     */
    public int getDurationMinute()
    {
        return mMinute;
    }

    /**
     * Updates this button's caption after the duration has changed
     */
    private void onDurationChanged()
    {
        String value;
        // Each format string takes its arguments in order as a number followed by its plural
        // suffix. For example, 2h 1m passes (2, "s", 1, ""), and 1h 0m uses the hour caption with
        // (1, "").
        if(mHour > 0 && mMinute > 0)
        {
            //We have both hours and minutes set, produce an appropriately pluralised text
            value = String.format(
                    mContext.getResources().getString(R.string.edit_remindeer_repeat_duration_caption),
                    mHour,
                    mHour != 1 ? "s" : "",
                    mMinute,
                    mMinute != 1 ? "s" : "");
        }
        else if(mHour > 0)
        {
            //We only have hours that are set, produce an appropriately pluralised text
            value = String.format(
                    mContext.getResources().getString(R.string.edit_remindeer_repeat_duration_hour_caption),
                    mHour,
                    mHour != 1 ? "s" : "");
        }
        else if(mMinute > 0)
        {
            //We only have minutes that are set, produce an appropriately pluralised text
            value = String.format(
                    mContext.getResources().getString(R.string.edit_remindeer_repeat_duration_minute_caption),
                    mMinute,
                    mMinute != 1 ? "s" : "");
        }
        else
        {
            //We have neither hours nor minutes set
            value = mContext.getResources().getString(
                    R.string.edit_remindeer_repeat_duration_unset_caption);
        }

        setText(value);
    }

    /**
     * Hour and minute are parcelled in a fixed order. writeToParcel and the Parcel constructor
     * must change together.
     */
    private static class DurationSavedState extends BaseSavedState
    {
        //Used to store the current duration
        final int mHour;
        final int mMinute;

        /**
         * Constructor
         *
         * @param superState    The currently selected state
         * @param hour          The current hour duration
         * @param minute        The current minute duration
         */
        DurationSavedState(Parcelable superState, int hour, int minute)
        {
            super(superState);
            mHour = hour;
            mMinute = minute;
        }

		/**
		 * Constructor
		 *
		 * @param source    The parcelable source
		 */
		private DurationSavedState(Parcel source)
		{
			super (source);
			// The read order must match the write order in writeToParcel: hour, then minute.
			mHour = source.readInt();
			mMinute = source.readInt();
		}

		@Override
		public void writeToParcel(@NonNull Parcel dest, int flags)
		{
            super.writeToParcel(dest, flags);

			//Record the duration
            dest.writeInt(mHour);
			dest.writeInt(mMinute);
		}

        /**
         * Required field for all parcelable objects
         */
        public static final Creator<DurationSavedState> CREATOR =
                new Creator<DurationPickerButton.DurationSavedState>()
        {
            // The framework rebuilds the saved state through this CREATOR, which uses the private
            // Parcel constructor.
            @Override
            public DurationPickerButton.DurationSavedState createFromParcel(Parcel source)
            {
                return new DurationPickerButton.DurationSavedState(source);
            }

            @Override
            public DurationPickerButton.DurationSavedState[] newArray(int size)
            {
                return new DurationSavedState[size];
            }
        };
    }

    //The duration set listener used by this button
    private final DurationDialogFragment.OnDurationSetListener mListener =
            new DurationDialogFragment.OnDurationSetListener()
    {
        @Override
        public void onDurationSet(int hour, int minute)
        {
            //User must not set both hours and minutes to 0
            if(hour == 0 && minute == 0)
            {
                // A 0/0 pick is refused with a toast. The stored duration and the caption stay as
                // they were.
                Toast.makeText(mContext, R.string.edit_remindeer_repeat_duration_warning,
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                mHour = hour;
                mMinute = minute;
                onDurationChanged();
                if(mDialog != null)
                {
                    // The listener dismisses the dialog itself. Clearing the reference makes the
                    // next click seed a new dialog with the new duration.
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        }
    };
}
