package com.nordafen.utils.remindeer.customViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.nordafen.utils.remindeer.R;

/**
 * Used to allow the user to pick an audio file from the list
 */
public class AudioFilePreference extends ListPreference
{
    //Used to store the contextual reference
    private final Context mContext;

    //Used to store the audio values to be used in this preference
    private final CharSequence[] mEntryValues;

    //Used to store the current audio file selection
    private int mClickedDialogEntryIndex;

    //Used to play the audio files
    private MediaPlayer mPlayer = null;

    /**
     * Constructor
     *
     * @param context   the context
     * @param attrs     the attributes
     */
    public AudioFilePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        // Entry values are captured once, so later changes to the entry values are not seen by
        // this preference.
        mEntryValues = getEntryValues();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        // This is -1 when the stored value is not among the entry values. Then no item is
        // pre-checked, and confirming without a click keeps -1, which onDialogClosed skips.
        mClickedDialogEntryIndex = findIndexOfValue(getValue());
        builder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex,
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Any earlier preview is stopped and released first, so at most one player exists
                // at a time.
                mClickedDialogEntryIndex = which;

                //Stop the current sound file event if we have any
                if(mPlayer != null)
                {
                    if(mPlayer.isPlaying())
                    {
                        mPlayer.stop();
                    }

                    mPlayer.release();
                    mPlayer = null;
                }

                //Play the sound file, except for the first entry
                if(mClickedDialogEntryIndex != 0)
                {
                    // Entry 0 plays nothing. Every other entry value must name a raw resource in
                    // this package.
                    mPlayer = MediaPlayer.create(
                            mContext,
                            mContext.getResources().getIdentifier(
                                    mEntryValues[mClickedDialogEntryIndex].toString(),
                                    "raw",
                                    mContext.getPackageName()));
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            // A finished preview releases itself, and the null checks in the click
                            // and close handlers then skip it.
                            mPlayer.release();
                            mPlayer = null;
                        }
                    });
                    mPlayer.start();
                }
            }
        });

        // The replacement item listener only previews and never closes the dialog, so confirming
        // is the only way to reach onDialogClosed with a positive result.
        builder.setPositiveButton(
                mContext.getResources().getString(R.string.button_confirm),
                this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        //Stop the current sound file event if we have any
        if(mPlayer != null)
        {
            if(mPlayer.isPlaying())
            {
                mPlayer.stop();
            }

            mPlayer.release();
            mPlayer = null;
        }

        // The preview is stopped on every close, but the value is stored only on confirm and only
        // if the change listener accepts it.
        if(positiveResult && mClickedDialogEntryIndex >= 0 && mEntryValues != null)
        {
            String value = mEntryValues[mClickedDialogEntryIndex].toString();
            if(callChangeListener(value))
            {
                setValue(value);
            }
        }
    }
}
