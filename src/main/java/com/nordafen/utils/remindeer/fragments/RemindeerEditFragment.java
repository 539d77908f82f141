/*
 * Lets the user create or edit one reminder row through the content resolver, using a form whose
 * group spinner is fed by a CursorLoader. The host calls updateUri once the views exist: the plain
 * table URI means insert mode, while any other URI is queried and its columns are copied into the
 * widgets. Sound handling shares three fields. mSoundFilePath holds the stored file,
 * mTmpSoundFilePath holds a new, unsaved take, and mIsSoundDeleteRequested defers removal until
 * save. Saving validates the form, writes ContentValues, starts or stops the alarm task based on
 * the group and preferences, and then tidies the sound files. Every outcome is reported to the
 * host activity through OnActionCompletedListener.
 */
package com.nordafen.utils.remindeer.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.adapters.GroupsAdapter;
import com.nordafen.utils.remindeer.alarmsManagement.StartRemindeerAlarmTask;
import com.nordafen.utils.remindeer.alarmsManagement.StopRemindeerAlarmTask;
import com.nordafen.utils.remindeer.alarmsManagement.TaskStarter;
import com.nordafen.utils.remindeer.customViews.DatePickerButton;
import com.nordafen.utils.remindeer.customViews.DaysPickerView;
import com.nordafen.utils.remindeer.customViews.DurationPickerButton;
import com.nordafen.utils.remindeer.customViews.TimePickerButton;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.dialogFragments.NewGroupDialogFragment;
import com.nordafen.utils.remindeer.dialogFragments.SimpleAlertDialogFragment;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.FilesHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the loader callback for the single groups loader (id 0) started in onCreate.
 */
public class RemindeerEditFragment extends Fragment implements
                                                    LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Bundle key for the unsaved recording path, restored in onActivityCreated so a take survives
     * recreation.
     */
    private static final String EDIT_REMINDEER_STORED_SOUND = "edit_remindeer_stored_sound";
    /**
     * Bundle key for the id of the group selected in the spinner, read back from the merged groups
     * cursor.
     */
    private static final String EDIT_REMINDEER_SELECTED_GROUP = "edit_remindeer_selected_group";

    /**
     * Request code sent with the RECORD_AUDIO request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    /**
     * Values of mState, chosen in updateUri and used by saveRemindeer to pick insert or update.
     */
    private static final int STATE_INSERT = 0;
    private static final int STATE_EDIT = 1;

    /**
     * Column order matters: updateUri reads the result by index 0 to 7 in exactly this order.
     */
    private static final String [] sProjection = {DatabaseContract.Remindeer.COLUMN_NAME_TITLE,
                                                  DatabaseContract.Remindeer.COLUMN_NAME_GROUP_ID,
                                                  DatabaseContract.Remindeer.COLUMN_NAME_START_DATE,
                                                  DatabaseContract.Remindeer.COLUMN_NAME_REPETITION_MODE,
                                                  DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL,
                                                  DatabaseContract.Remindeer.COLUMN_NAME_SECONDARY_INTERVAL,
                                                  DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND,
                                                  DatabaseContract.Remindeer.COLUMN_NAME_IS_TEXT_NOTIFICATION};


    /**
     * Form widgets, bound in onViewCreated; they are null until then.
     */
    private DatePickerButton      mStartDate;
    private TimePickerButton      mStartTime;
    private TextView              mSoundState;
    private ImageButton           mRecordSound;
    private ImageButton           mPlaySound;
    private ImageButton           mRemoveSound;
    private CheckBox              mSoundOnlyCheckBox;
    private DurationPickerButton  mDurationTime;
    private EditText              mTitleText;
    private Spinner               mGroups;
    private Spinner               mRepetition;
    private Spinner               mRepeatInterval;
    private TextView              mRepeatIntervalTitle;
    private DaysPickerView        mRepeatDays;

    /**
     * Table URI in insert mode, replaced by the new row URI after a successful insert; row URI in
     * edit mode. This is the URI handed to the alarm tasks.
     */
    private Uri            mUri;
    private int            mState;
    /**
     * Sound path stored in the row. It is reset to null in updateUri when the file no longer
     * exists, and it is deleted from disk only after a save that replaced or removed it.
     */
    private String         mSoundFilePath          = null;
    /**
     * Path of a recording not yet saved. It is deleted on cancel, on back and on a new take, and
     * it becomes the stored sound on save.
     */
    private String         mTmpSoundFilePath       = null;
    /**
     * Set by the delete button so the stored sound is dropped at save rather than at once.
     * Stopping a new recording clears it.
     */
    private boolean        mIsSoundDeleteRequested = false;
    private MediaRecorder  mRecorder               = null;
    /**
     * Non-null only while recording or playing. The click listener uses these as the toggle state
     * of the record and play buttons.
     */
    private MediaPlayer    mPlayer                 = null;
    private Timer          mSecondTimer;
    /**
     * Elapsed seconds of the current recording, advanced by mSecondTimer once a second.
     */
    private int            mSecondCounter;

    /**
     * Its cursor is a MergeCursor with a synthetic "Create new group" row at position 0, so
     * spinner position 1 is the first real group.
     */
    private SimpleCursorAdapter    mGroupsAdapter;
    /**
     * Group id to select once the groups cursor arrives. It is set from the row, from saved state
     * or from a newly created group. A value of -1 makes selectCurrentGroup do nothing.
     */
    private long                   mCurrentGroupId = 1L;
    /**
     * Last spinner position of a real group, used to undo a pick of the synthetic row.
     */
    private int                    mCurrentPosition;

    /**
     * Host activity that receives every completion state.
     */
    private OnActionCompletedListener  mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = getActivity();
        try {
            mListener = (OnActionCompletedListener)activity;

        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnActionCompletedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Loader id 0 is the only loader here; the callbacks below serve it.
        getLoaderManager().initLoader(0, null, this);

        String[] fromColumns = {DatabaseContract.Group.COLUMN_NAME_TITLE};
        int[] toViews = {android.R.id.text1}; // The TextView in simple_spinner_item

        // FLAG_REGISTER_CONTENT_OBSERVER lets the adapter react to changes in its cursor, such as
        // a group inserted by the new group dialog.
        mGroupsAdapter = new GroupsAdapter(getActivity(),
                                           android.R.layout.simple_spinner_item,
                                           null,
                                           fromColumns,
                                           toViews,
                                           SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* savedInstance != null indicates the fragment was stopped and restored, so the selected
           group id and the stored sound path should be restored. */
        if ((savedInstanceState != null) &&
                savedInstanceState.containsKey(EDIT_REMINDEER_SELECTED_GROUP)) {

            // The group id is applied to the spinner only when the groups cursor loads, through
            // selectCurrentGroup.
            mCurrentGroupId = savedInstanceState.getLong(EDIT_REMINDEER_SELECTED_GROUP);
            // Only the path is restored; the file itself stayed on disk, so play and save keep
            // working on it.
            mTmpSoundFilePath = savedInstanceState.getString(EDIT_REMINDEER_STORED_SOUND);

            /* Update the sound views only if they were already created. */
            if (mSoundState != null) {
                updateSoundButtons();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.remindeer_edit_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View                    view,
                              Bundle                  savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mTitleText = (EditText)view.findViewById(R.id.edit_remindeer_title_txt);
        mGroups = (Spinner)view.findViewById(R.id.edit_remindeer_group_spn);
        mStartDate = (DatePickerButton)view.findViewById(R.id.edit_remindeer_start_date);
        mStartTime = (TimePickerButton)view.findViewById(R.id.edit_remindeer_start_time);
        mSoundState = (TextView)view.findViewById(R.id.edit_remindeer_sound_state);
        mRecordSound = (ImageButton)view.findViewById(R.id.edit_remindeer_sound_record);
        mPlaySound = (ImageButton)view.findViewById(R.id.edit_remindeer_sound_play);
        mRemoveSound = (ImageButton)view.findViewById(R.id.edit_remindeer_sound_delete);
        mSoundOnlyCheckBox = (CheckBox)view.findViewById(R.id.edit_remindeer_sound_only_chk);
        mRepetition = (Spinner)view.findViewById(R.id.edit_remindeer_repeat_spin);
        mRepeatInterval = (Spinner)view.findViewById(R.id.edit_remindeer_repeat_interval_spin);
        mRepeatIntervalTitle = (TextView)view.findViewById(R.id.edit_remindeer_repeat_interval_txt);
        mRepeatDays = (DaysPickerView)view.findViewById(R.id.edit_remindeer_repeat_days);
        mDurationTime = (DurationPickerButton)view.findViewById(R.id.edit_remindeer_repeat_duration);

        mGroupsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner shows the merged cursor, so its positions include the synthetic row at 0.
        mGroups.setAdapter(mGroupsAdapter);

        mGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An id of -1 can only come from the synthetic "Create new group" row added in
                // onLoadFinished. Selecting it opens the dialog instead of choosing a group. The
                // spinner is then put back on the last real position; before any real group was
                // selected that is this row, which isDataValid refuses.
                if (id == -1) {
                    NewGroupDialogFragment newFragment = new NewGroupDialogFragment();

                    newFragment.setOnNewGroupCreatedListener(
                            new NewGroupDialogFragment.OnNewGroupCreatedListener() {
                              @Override
                              public void onNewGroupCreated(int newGroupId) {
                                  // Only the id is remembered here. The groups reload that follows
                                  // the insert calls selectCurrentGroup, which selects the row with
                                  // this id.
                                  mCurrentGroupId = newGroupId;
                              }
                            });
                    // The dialog result arrives asynchronously in onNewGroupCreated, so the code
                    // below runs before the user answers.
                    newFragment.show(getFragmentManager(), "EditRemindeerNewGroup");

                    /* The callback to the database query that will update the groups cursor will
                       update the new created group as selected, so this is only relevant if the
                       new group dialog was canceled. */
                    mGroups.setSelection(mCurrentPosition);
                } else {
                    // Only positions of real groups are remembered, so once one was selected the
                    // row restored on cancel is never the synthetic one.
                    mCurrentPosition = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Shows only the rows that the chosen mode needs. Spinner positions 0 to 6 are also the
        // values stored as repetition mode. For example, mode 4 with interval position 2 shows the
        // interval row titled with the plural week string.
        mRepetition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Guards against a selection callback that arrives when the fragment no longer has
                // a view, since the rows are looked up from it.
                if(getView() == null) {
                    return;
                }

                View intervalRow = getView().findViewById(
                        R.id.edit_remindeer_repeat_interval_row);
                View daysRow = getView().findViewById(
                        R.id.edit_remindeer_repeat_days_row);
                View durationRow = getView().findViewById(
                        R.id.edit_remindeer_repeat_duration_row);

                switch (position) {

                    case 0: { //Repetition = None

                        intervalRow.setVisibility(View.GONE);
                        daysRow.setVisibility(View.GONE);
                        durationRow.setVisibility(View.GONE);
                        break;
                    }

                    case 1: { //Repetition = Duration
                        intervalRow.setVisibility(View.GONE);
                        daysRow.setVisibility(View.GONE);
                        durationRow.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 2: { //Repetition = Every X days
                        intervalRow.setVisibility(View.VISIBLE);
                        daysRow.setVisibility(View.GONE);
                        durationRow.setVisibility(View.GONE);

                        // Interval position 0 stands for an interval of 1, so only positions above
                        // 0 take the plural title.
                        if (mRepeatInterval.getSelectedItemPosition() > 0) {
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_days);
                        } else {
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_day);
                        }

                        break;
                    }

                    case 3: { //Repetition = Selected week days
                        intervalRow.setVisibility(View.GONE);
                        daysRow.setVisibility(View.VISIBLE);
                        durationRow.setVisibility(View.GONE);
                        break;
                    }

                    case 4: { //Repetition = Every X weeks
                        intervalRow.setVisibility(View.VISIBLE);
                        daysRow.setVisibility(View.GONE);
                        durationRow.setVisibility(View.GONE);

                        if (mRepeatInterval.getSelectedItemPosition() > 0) {
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_weeks);
                        } else {
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_week);
                        }

                        break;
                    }

                    case 5: { //Repetition = Every X months
                        intervalRow.setVisibility(View.VISIBLE);
                        daysRow.setVisibility(View.GONE);
                        durationRow.setVisibility(View.GONE);

                        if (mRepeatInterval.getSelectedItemPosition() > 0) {
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_months);
                        } else {
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_month);
                        }

                        break;
                    }

                    case 6: { //Repetition = Every X years
                        intervalRow.setVisibility(View.VISIBLE);
                        daysRow.setVisibility(View.GONE);
                        durationRow.setVisibility(View.GONE);

                        if (mRepeatInterval.getSelectedItemPosition() > 0) {
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_years);
                        } else {
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_year);
                        }

                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Keeps the interval title singular or plural when only the interval changes. Modes
        // without an interval row (0, 1 and 3) match no case and leave the title unchanged.
        mRepeatInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is an interval of 1, because saving adds 1 to the position.
                if (position == 0) {
                    //In this case there is only one interval, so use singular form
                    switch (mRepetition.getSelectedItemPosition()) {
                        case 2:
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_day);
                            break;
                        case 4:
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_week);
                            break;
                        case 5:
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_month);
                            break;
                        case 6:
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_year);
                            break;
                    }
                } else {
                    //In this case there is X intervals, so use plural form
                    switch (mRepetition.getSelectedItemPosition()) {
                        case 2:
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_days);
                            break;
                        case 4:
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_weeks);
                            break;
                        case 5:
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_months);
                            break;
                        case 6:
                            mRepeatIntervalTitle.setText(R.string.edit_remindeer_repeat_years);
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // All three sound buttons share one listener that dispatches on the view id.
        mRecordSound.setOnClickListener(mClickListener);
        mPlaySound.setOnClickListener(mClickListener);
        mRemoveSound.setOnClickListener(mClickListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.remindeer_edit_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b_ret = false;

        switch (item.getItemId()) {

            case R.id.edit_remindeer_save_action: {
                if (isDataValid()) {
                    saveRemindeer();
                }

                b_ret = true;
                break;
            }

            case R.id.edit_remindeer_cancel_action: {

                // The stored sound is not deleted here; it is removed from disk only after a
                // successful save.
                if (mTmpSoundFilePath != null) {
                    FilesHelper.deleteFile(mTmpSoundFilePath);
                }
                mListener.finishAction(OnActionCompletedListener.SUCCESS_STATE.ABORTED);

                b_ret =  true;
                break;
            }

            default:
                b_ret = super.onOptionsItemSelected(item);
                break;
        }

        return b_ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Cursor groupsCursor = mGroupsAdapter.getCursor();

        groupsCursor.moveToFirst();
        groupsCursor.move(mGroups.getSelectedItemPosition());

        // Column 0 is _ID both in the synthetic MatrixCursor and in the loader projection.
        outState.putLong(EDIT_REMINDEER_SELECTED_GROUP, groupsCursor.getLong(0));
        outState.putString(EDIT_REMINDEER_STORED_SOUND, mTmpSoundFilePath);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mRecorder != null) {
            mRecorder.stop();

            if (mSecondTimer != null) {
                mSecondTimer.cancel();
                mSecondTimer.purge();
            }

            // The getColor overload that takes a Theme exists only from API 23 (M); older levels
            // use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                mSoundState.setTextColor(getResources().getColor(
                        R.color.color_text,
                        getActivity().getTheme()));
            } else {
                mSoundState.setTextColor(getResources().getColor(R.color.color_text));
            }
            mRecorder.release();
            mRecorder = null;

            mRecordSound.setImageDrawable(
                    ResourcesCompat.getDrawable(
                            getResources(),
                            R.drawable.ic_action_mic,
                            null));

            updateSoundButtons();
        }

        if (mPlayer != null) {
            // Because mPlayer is non-null, the simulated tap runs the play button's stop branch,
            // which releases the player and restores the buttons.
            mPlaySound.performClick();
        }
    }

    public void updateUri(Uri newUri) {

        if (newUri == null) {
            mListener.finishAction(OnActionCompletedListener.SUCCESS_STATE.NOT_FOUND);

        } else {
            mUri = newUri;

            // compareTo returns 0 only for an identical URI, so any row URI falls through to edit
            // mode.
            if (mUri.compareTo(DatabaseContract.Remindeer.URI_REMINDEER_CONTENT) == 0) {
                mState = STATE_INSERT;
                updateSoundButtons();

            } else {
                mState = STATE_EDIT;
                Cursor remindeerCursor;

                remindeerCursor = getActivity().getContentResolver().query(mUri,
                                                                           sProjection,
                                                                           null,
                                                                           null,
                                                                           null);

                if ((remindeerCursor != null) && remindeerCursor.moveToFirst()) {

                    mTitleText.setText(remindeerCursor.getString(0));

                    // Only remembered here; the spinner is moved to this group in onLoadFinished
                    // through selectCurrentGroup.
                    mCurrentGroupId = remindeerCursor.getLong(1);

                    Calendar startTime = Calendar.getInstance();
                    // The start is stored as epoch milliseconds, and one Calendar feeds both the
                    // date button and the time button.
                    startTime.setTimeInMillis(remindeerCursor.getLong(2));
                    mStartDate.setSelectedDate(startTime);
                    mStartTime.setSelectedTime(startTime);

                    // The stored mode is the spinner position written by saveRemindeer, and the
                    // switch below reads it back from the spinner.
                    mRepetition.setSelection(remindeerCursor.getInt(3));

                    switch (mRepetition.getSelectedItemPosition()) {
                        case 0: {
                            // Nothing to set
                            break;
                        }

                        case 1: {
                            // Mode 1 keeps hours in the primary interval column and minutes in the
                            // secondary one, mirroring saveRemindeer.
                            mDurationTime.setDurationHour(remindeerCursor.getInt(4));
                            mDurationTime.setDurationMinute(remindeerCursor.getInt(5));
                            break;
                        }

                        case 2: {
                            // The stored interval is 1-based, the spinner position is 0-based
                            mRepeatInterval.setSelection(remindeerCursor.getInt(4) - 1);
                            break;
                        }

                        case 3: {
                            // The integer is passed back unchanged to the days picker, which
                            // produced it in saveRemindeer.
                            mRepeatDays.setSelectedDays(remindeerCursor.getInt(4));
                            break;
                        }

                        case 4: {
                            // The stored interval is 1-based, the spinner position is 0-based
                            mRepeatInterval.setSelection(remindeerCursor.getInt(4) - 1);
                            break;
                        }

                        case 5: {
                            // The stored interval is 1-based, the spinner position is 0-based
                            mRepeatInterval.setSelection(remindeerCursor.getInt(4) - 1);
                            break;
                        }

                        case 6: {
                            // The stored interval is 1-based, the spinner position is 0-based
                            mRepeatInterval.setSelection(remindeerCursor.getInt(4) - 1);
                            break;
                        }

                        default:
                            break;
                    }

                    // The sound path may be null. A path whose file is gone is cleared just below,
                    // so the form shows no sound.
                    mSoundFilePath = remindeerCursor.getString(6);
                    // The stored flag is the inverse of the checkbox: a stored 0 checks it,
                    // matching saveRemindeer, which writes 0 when it is checked.
                    mSoundOnlyCheckBox.setChecked(remindeerCursor.getInt(7) == 0);
                    if ((mSoundFilePath != null) &&
                            (!FilesHelper.isFileExists(mSoundFilePath))) {

                        mSoundFilePath = null;
                    }

                    updateSoundButtons();

                    // Closed on the success path here, and on the empty-result path below.
                    remindeerCursor.close();
                } else {
                    if (remindeerCursor != null) {
                        remindeerCursor.close();
                    }

                    mListener.finishAction(OnActionCompletedListener.SUCCESS_STATE.NOT_FOUND);
                }
            }
        }
    }

    /**
     * Called by the host on back navigation. Like cancel, it throws away the unsaved take, but it
     * reports nothing to the listener.
     */
    public void onBackPerformed() {
        if (mTmpSoundFilePath != null) {
            FilesHelper.deleteFile(mTmpSoundFilePath);
        }
    }

    private boolean isDataValid() {
        // Checks run in a fixed order, and only the first failure shows an alert and returns
        // false. The order is: title, group, repetition, then a rule for each mode. Modes 6 and
        // above have no extra rule and pass.
        boolean b_ret = false;

        // An empty string counts as no title; whitespace alone is accepted.
        if ((mTitleText.getText() == null) || (mTitleText.getText().toString().compareTo("") == 0)) {
            DialogFragment newFragment = new SimpleAlertDialogFragment();
            newFragment.setArguments(
                    prepareBundleForDialog(R.string.edit_remindeer_invalid_title));
            newFragment.show(getFragmentManager(), "InvalidTitleAlert");

        } else if (mGroups.getSelectedItemPosition() <= 0) {
            DialogFragment newFragment = new SimpleAlertDialogFragment();
            newFragment.setArguments(
                    prepareBundleForDialog(R.string.edit_remindeer_invalid_group));
            newFragment.show(getFragmentManager(), "InvalidGroupAlert");

        } else if (mRepetition.getSelectedItemPosition() == -1) {
            DialogFragment newFragment = new SimpleAlertDialogFragment();
            newFragment.setArguments(
                    prepareBundleForDialog(R.string.edit_remindeer_invalid_repetition));
            newFragment.show(getFragmentManager(), "InvalidRepetitionAlert");

        } else {
            switch (mRepetition.getSelectedItemPosition()) {

                // A one-shot reminder must fall in a later minute than now. Seconds and
                // milliseconds are cleared on both sides, so at 10:15:40 the current time counts
                // as 10:15:00. A start of 10:15 is then rejected and 10:16 is accepted.
                case 0: {
                    // Start date must not be in the past
                    Calendar startTime = mStartDate.getSelectedDate();
                    startTime.set(Calendar.HOUR_OF_DAY, mStartTime.getSelectedTime().get(Calendar.HOUR_OF_DAY));
                    startTime.set(Calendar.MINUTE, mStartTime.getSelectedTime().get(Calendar.MINUTE));
                    startTime.set(Calendar.MILLISECOND, 0);
                    startTime.set(Calendar.SECOND, 0);

                    Calendar currentTime = Calendar.getInstance();
                    currentTime.set(Calendar.MILLISECOND, 0);
                    currentTime.set(Calendar.SECOND, 0);
                    // Forces the Calendar to recompute its time from the fields just cleared
                    // before the comparison.
                    currentTime.getTimeInMillis();

                    if (startTime.after(currentTime)) {
                        b_ret = true;

                    } else {
                        DialogFragment newFragment = new SimpleAlertDialogFragment();
                        newFragment.setArguments(
                                prepareBundleForDialog(R.string.edit_remindeer_invalid_start_date));
                        newFragment.show(getFragmentManager(), "InvalidStartDateAlert");
                    }
                    break;
                }

                case 1: {
                    // Duration must not be 0
                    if ((mDurationTime.getDurationHour() == 0) &&
                            (mDurationTime.getDurationMinute() == 0)) {

                        DialogFragment newFragment = new SimpleAlertDialogFragment();
                        newFragment.setArguments(
                                prepareBundleForDialog(R.string.edit_remindeer_invalid_duration));
                        newFragment.show(getFragmentManager(), "InvalidDurationAlert");

                    } else {
                        b_ret = true;
                    }
                    break;
                }

                case 2:
                case 3:
                case 4:
                // Mode 6 also uses the interval spinner but falls to the default branch, so it is
                // accepted without this check.
                case 5: {
                    // Interval must be valid
                    if (mRepeatInterval.getSelectedItemPosition() == -1) {
                        DialogFragment newFragment = new SimpleAlertDialogFragment();
                        newFragment.setArguments(
                                prepareBundleForDialog(R.string.edit_remindeer_invalid_interval));
                        newFragment.show(getFragmentManager(), "InvalidIntervalAlert");

                    } else {
                        b_ret = true;
                    }
                    break;
                }

                default: {
                    b_ret = true;
                    break;
                }
            }
        }

        return b_ret;
    }

    private void saveRemindeer() {

        ContentValues newValues = new ContentValues();

        newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_TITLE,
                mTitleText.getText() != null ?
                        mTitleText.getText().toString() : "");

        Cursor groupsCursor = mGroupsAdapter.getCursor();
        groupsCursor.moveToFirst();
        // The spinner position is used directly as the merged cursor position; for example,
        // position 1 is the first real group row.
        groupsCursor.move(mGroups.getSelectedItemPosition());

        newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_GROUP_ID, groupsCursor.getLong(0));

        Calendar startTime = mStartDate.getSelectedDate();
        startTime.set(Calendar.HOUR_OF_DAY, mStartTime.getSelectedTime().get(Calendar.HOUR_OF_DAY));
        startTime.set(Calendar.MINUTE, mStartTime.getSelectedTime().get(Calendar.MINUTE));
        startTime.set(Calendar.MILLISECOND, 0);
        startTime.set(Calendar.SECOND, 0);

        // Stored as epoch milliseconds, with the date from the date picker and only hour and
        // minute from the time picker.
        newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_START_DATE,
                startTime.getTimeInMillis());

        // The stored mode is just the spinner index, and updateUri restores it with setSelection.
        newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_REPETITION_MODE,
                mRepetition.getSelectedItemPosition());

        switch (mRepetition.getSelectedItemPosition()) {
            // No interval column is put for a one-shot reminder.
            case 0:
                // Primary interval is not used

                break;

            // For example, 1 h 30 min is stored as primary 1 and secondary 30.
            case 1:
                // Primary interval is used as hours interval
                newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL,
                        mDurationTime.getDurationHour());

                // Secondary interval is used as minutes interval
                newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_SECONDARY_INTERVAL,
                        mDurationTime.getDurationMinute());

                break;

            case 2:
                // The spinner position is 0-based, the stored interval is 1-based
                newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL,
                        mRepeatInterval.getSelectedItemPosition() + 1);
                break;

            case 3:
                // The selected days are stored as a single integer value
                newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL,
                        mRepeatDays.getSelectedDays());
                break;

            case 4:
                // The spinner position is 0-based, the stored interval is 1-based
                newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL,
                        mRepeatInterval.getSelectedItemPosition() + 1);
                break;

            case 5:
                // The spinner position is 0-based, the stored interval is 1-based
                newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL,
                        mRepeatInterval.getSelectedItemPosition() + 1);
                break;

            case 6:
                // The spinner position is 0-based, the stored interval is 1-based
                newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL,
                        mRepeatInterval.getSelectedItemPosition() + 1);
                break;
        }


        // Every saved reminder is written as active, whatever its previous state.
        newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE, 1);

        /* A newly recorded sound wins, otherwise keep the old one unless it was deleted. */
        String newSound = null;
        if (mTmpSoundFilePath != null) {
            newSound = mTmpSoundFilePath;

        } else if (!mIsSoundDeleteRequested && mSoundFilePath != null){
            newSound = mSoundFilePath;
        }

        // A null value stores no sound; updateUri then reads null and shows no sound.
        newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND, newSound);
        // Inverted as in updateUri: a checked box stores 0.
        newValues.put(DatabaseContract.Remindeer.COLUMN_NAME_IS_TEXT_NOTIFICATION,
                mSoundOnlyCheckBox.isChecked() ? 0 : 1);

        // Becomes 1 after a successful insert, 0 after an SQLException, and the row count returned
        // by the update in edit mode. Only a value above 0 counts as success.
        int updatedRowsNum = 1;

        switch (mState) {
            case STATE_INSERT:
                try {
                    // The returned row URI replaces the table URI, so the alarm tasks and any
                    // later call work on the new row.
                    mUri = getActivity().getContentResolver().insert(mUri,
                            newValues);

                    updatedRowsNum = 1;
                } catch (SQLException e) {
                    updatedRowsNum = 0;
                }

                break;

            case STATE_EDIT:
                updatedRowsNum = getActivity().getContentResolver().update(mUri,
                        newValues,
                        null,
                        null);

                break;
        }

        final boolean isGroupEnabled =
                                groupsCursor.getInt(2) != 0;
        final SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(
                        getActivity().getApplicationContext());
        // Missing preferences default to the master switch on and quiet hours off.
        final boolean masterButtonState =
                settings.getBoolean(AppConstants.PREF_BIG_BUTTON, true);
        final boolean quietHoursState =
                settings.getBoolean(AppConstants.PREF_QUIET_HOURS_STATE, false);

        // An enabled group, with the master switch on and outside quiet hours, starts the alarm. A
        // disabled group stops it. An enabled group with the master switch off or during quiet
        // hours triggers neither task here.
        if (updatedRowsNum > 0) {
            /* If saved remindeer is enabled immediately activate the alarm */

            if (isGroupEnabled && masterButtonState && !quietHoursState) {
                TaskStarter.ExecuteAsyncTask(new StartRemindeerAlarmTask(
                                getActivity().getApplicationContext()),
                        mUri);

            } else if (!isGroupEnabled) {
                /* Make sure the saved remindeer's alarm is canceled, there might be an already
                   active alarm in case the group of the remindeer changed */
                TaskStarter.ExecuteAsyncTask(new StopRemindeerAlarmTask(
                                getActivity().getApplicationContext(),
                                false),
                        mUri);
            }

            // Old files are removed only after a successful save, so a failed save leaves the
            // stored sound in place. For example, stored A replaced by take B deletes A; stored A
            // with delete requested also deletes A.
            if (mSoundFilePath != null && (mTmpSoundFilePath != null || mIsSoundDeleteRequested)) {
                /* If we had a previous sound file and it was either replaced or
                   deleted, delete the sound file from storage */
                FilesHelper.deleteFile(mSoundFilePath);
            }

            if (mTmpSoundFilePath != null){
                /* Ask the media scanner to update our file in its database */
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                       FilesHelper.getUriOfFile(mTmpSoundFilePath)));

                // Cleared so that a later cancel or back press does not delete the file the row
                // now points to.
                mTmpSoundFilePath = null;
            }

            mListener.finishAction(OnActionCompletedListener.SUCCESS_STATE.SUCCESS);
        } else {
            mListener.finishAction(OnActionCompletedListener.SUCCESS_STATE.FAILURE);
        }
    }

    /**
     * SimpleAlertDialogFragment receives the message as a string resource id under the key "Text".
     */
    private Bundle prepareBundleForDialog(int text) {
        Bundle args = new Bundle();
        args.putInt("Text", text);

        return args;
    }

    /**
     * Scans the merged cursor for the row whose _ID equals mCurrentGroupId and selects it. Cursor
     * positions match spinner positions because both include the synthetic row. With no match the
     * selection is left as it is, and -1 is skipped so the synthetic row is never picked here.
     */
    private void selectCurrentGroup() {
        if (mCurrentGroupId != -1) {
            Cursor cursor = mGroupsAdapter.getCursor();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    if (cursor.getLong(0) ==
                            mCurrentGroupId) {

                        mGroups.setSelection(cursor.getPosition());
                        break;
                    }

                    cursor.moveToNext();
                }
            }
        }
    }

    private void updateSoundButtons() {

        if ((mSoundFilePath == null && mTmpSoundFilePath == null) || mIsSoundDeleteRequested ||
                (mSoundFilePath != null && !FilesHelper.isFileExists(mSoundFilePath))) {

            mSoundState.setText(R.string.edit_remindeer_no_sound);

            mPlaySound.setEnabled(false);
            mRemoveSound.setEnabled(false);
            mSoundOnlyCheckBox.setEnabled(false);
            // Unchecking keeps a sound-only reminder from being saved without a sound, since the
            // checkbox drives the text notification flag.
            mSoundOnlyCheckBox.setChecked(false);

        } else {
            mSoundState.setText(R.string.edit_remindeer_custom_sound);

            mPlaySound.setEnabled(true);
            mRemoveSound.setEnabled(true);
            mSoundOnlyCheckBox.setEnabled(true);
        }
    }

    private void prepareAndRecordAudio() {

        mPlaySound.setEnabled(false);
        mRemoveSound.setEnabled(false);

        if (mTmpSoundFilePath != null) {
            FilesHelper.deleteFile(mTmpSoundFilePath);
            mTmpSoundFilePath = null;
        }

        File notificationsDir = getActivity().getExternalFilesDir(
                Environment.DIRECTORY_NOTIFICATIONS);
        // getExternalFilesDir returns null when external storage is not available, in which case
        // nothing is recorded.
        if (notificationsDir == null) {
            Toast.makeText(
                    getActivity(),
                    R.string.edit_remindeer_recording_failed_toast,
                    Toast.LENGTH_SHORT).show();

        } else {
           mTmpSoundFilePath = notificationsDir.getAbsolutePath();

            // Locale.US keeps the digits ASCII whatever the device locale is. The name has
            // one-second resolution, in day-month-year-hour-minute-second order.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss", Locale.US);
            String date = dateFormat.format(new Date());

            /* This is a tmp file, which will be used during edit and discarded on cancel
               or saved on valid editing. */
            mTmpSoundFilePath = mTmpSoundFilePath + "/" + date +
                    ".mp4";

            // Ensures the directories of the path exist before the recorder opens the file.
            FilesHelper.createFilePath(mTmpSoundFilePath);
            // On failure recordAudio has already released the recorder and cleared the path, so a
            // save keeps the stored sound.
            if (!recordAudio()) {
                /* If the recording failed, abort and let the user try again later */

                Toast.makeText(
                        getActivity(),
                        "Failed to start recording sound, please try again later",
                        Toast.LENGTH_SHORT).show();

            } else {
                mRecordSound.setImageDrawable(
                        ResourcesCompat.getDrawable(
                                getResources(),
                                R.drawable.ic_action_stop,
                                null));
            }
        }
    }

    private boolean recordAudio() {

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mTmpSoundFilePath);

        // From API 19 (KITKAT) the quality preference picks AAC for the default value and AAC_ELD
        // otherwise. API 10 to 18 always use AAC, and older levels use the platform default
        // encoder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            String encodingQuality = PreferenceManager.getDefaultSharedPreferences(
                    getActivity().getApplicationContext()).getString(
                            AppConstants.PREF_RECORDING_QUALITY,
                            AppConstants.DEFAULT_FORMAT);

            if (encodingQuality.compareTo(AppConstants.DEFAULT_FORMAT) == 0) {

                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            } else {

                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC_ELD);
            }

        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {

            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        } else {

            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        }

        // Requests 320 kbit/s at 96 kHz for every encoder chosen above.
        mRecorder.setAudioEncodingBitRate(320000);
        mRecorder.setAudioSamplingRate(96000);

        try {
            mRecorder.prepare();
        } catch (IOException e) {

            // No take was made: the recorder is let go, and the path is dropped so a save keeps the
            // stored sound.
            mRecorder.release();
            mRecorder = null;
            FilesHelper.deleteFile(mTmpSoundFilePath);
            mTmpSoundFilePath = null;
            return false;
        }

        // The same string is later used as a format pattern with the elapsed time filled in.
        mSoundState.setText(R.string.edit_remindeer_recording_sound);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
            mSoundState.setTextColor(getResources().getColor(
                    R.color.color_recording_indication,
                    getActivity().getTheme()));
        } else {
            mSoundState.setTextColor(getResources().getColor(R.color.color_recording_indication));
        }

        // The Timer fires at once and then every 1000 ms on its own thread. Each tick formats the
        // counter as minutes:seconds, padding each to two digits. For example, 75 gives 01:15 and
        // 605 gives 10:05. Only the view update is posted to the UI thread.
        mSecondCounter = 0;
        mSecondTimer = new Timer();
        mSecondTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                final StringBuilder secondsPassed = new StringBuilder();

                if ((mSecondCounter / 60) < 10) {
                    secondsPassed.append("0");
                }

                secondsPassed.append(mSecondCounter / 60).append(":");
                if ((mSecondCounter % 60) < 10) {
                    secondsPassed.append("0");
                }

                secondsPassed.append(mSecondCounter % 60);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSoundState.setText(
                                String.format(
                                        getResources().getString(
                                                R.string.edit_remindeer_recording_sound),
                                        secondsPassed.toString()));
                    }
                });

                // Incremented after formatting, so the first tick shows 00:00.
                ++mSecondCounter;
            }
        },
        0,
        1000);

        Toast.makeText(
                getActivity(),
                R.string.edit_remindeer_recording_start_toast,
                Toast.LENGTH_SHORT).show();

        // Recording starts only after the timer and toast, and only once prepare has succeeded.
        mRecorder.start();

        return true;
    }

    /**
     * Shared by the record, play and delete buttons. Record and play toggle on whether mRecorder
     * or mPlayer is null; delete acts on whichever take is current.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() { 
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                //-----------------------------------------------------------
                case R.id.edit_remindeer_sound_record: {

                    // With no recorder active, a tap starts recording. Without the RECORD_AUDIO
                    // permission it asks for it, and recording then starts from
                    // onRequestPermissionsResult if the permission is granted.
                    if (mRecorder == null) {
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                            requestPermissions(
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

                        } else {
                            prepareAndRecordAudio();
                        }


                    } else {
                        // A second tap finishes the take. The recorder is stopped and released,
                        // the timer cancelled and the text colour restored.
                        mRecorder.stop();

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
                            mSoundState.setTextColor(getResources().getColor(
                                    R.color.color_text,
                                    getActivity().getTheme()));

                        } else {
                            mSoundState.setTextColor(getResources().getColor(R.color.color_text));
                        }

                        mSecondTimer.cancel();
                        mSecondTimer.purge();

                        mRecorder.release();
                        mRecorder = null;

                        Toast.makeText(
                                getActivity(),
                                R.string.edit_remindeer_recording_stop_toast,
                                Toast.LENGTH_SHORT).show();

                        // A fresh take supersedes an earlier delete request, so updateSoundButtons
                        // enables play and delete again.
                        mIsSoundDeleteRequested = false;
                        updateSoundButtons();

                        mRecordSound.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                        getResources(),
                                        R.drawable.ic_action_mic,
                                        null));
                    }

                    break;
                }

                //-----------------------------------------------------------
                case R.id.edit_remindeer_sound_play: {

                    if (mPlayer == null) {
                        // Record and delete are disabled while playing so the file being played is
                        // not replaced or removed.
                        mRecordSound.setEnabled(false);
                        mRemoveSound.setEnabled(false);

                        mPlayer = new MediaPlayer();
                        try {

                            /* The tmp sound file is the one that will replace the original
                               sound file so always play it if it exists. */
                            mPlayer.setDataSource((mTmpSoundFilePath != null) ?
                                    mTmpSoundFilePath :
                                    mSoundFilePath);

                            /* Both channels should be at maximum volume... */
                            mPlayer.setVolume(1.0f, 1.0f);
                            // prepare is synchronous, so start below can follow straight away.
                            mPlayer.prepare();

                            mPlayer.setOnCompletionListener(
                                    new MediaPlayer.OnCompletionListener(){
                                        @Override
                                        public void onCompletion(MediaPlayer mp){
                                            //Simulate a click on stop playing so the state
                                            //will be reseted
                                            mPlaySound.performClick();
                                        }
                            });

                            mPlayer.start();

                        } catch (IOException e) {

                            // On failure the player is released and the buttons restored; the
                            // break then skips the switch to the stop icon.
                            mPlayer.release();
                            mPlayer = null;
                            mRecordSound.setEnabled(true);
                            mRemoveSound.setEnabled(true);

                            Toast.makeText(
                                    getActivity(),
                                    "Failed to start playing sound, please try again later",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }

                        mPlaySound.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                        getResources(),
                                        R.drawable.ic_action_stop,
                                        null));

                    } else {

                        // In the playing state a tap releases the player, which ends playback, and
                        // puts the buttons and the play icon back.
                        mPlayer.release();
                        mPlayer = null;

                        mRecordSound.setEnabled(true);
                        mRemoveSound.setEnabled(true);

                        mPlaySound.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                        getResources(),
                                        R.drawable.ic_action_play,
                                        null));
                    }

                    break;
                }


                //-----------------------------------------------------------
                case R.id.edit_remindeer_sound_delete: {

                    // An unsaved take is deleted at once, because no row points to it. The flag is
                    // set too, so any stored sound is dropped at save. For example, with stored A
                    // and take B, B goes now and A goes on save.
                    if (mTmpSoundFilePath != null) {
                        FilesHelper.deleteFile(mTmpSoundFilePath);
                        mTmpSoundFilePath = null;
                        mIsSoundDeleteRequested = true;
                        updateSoundButtons();

                    } else if (mSoundFilePath != null) {
                        mIsSoundDeleteRequested = true;
                        updateSoundButtons();
                    }

                    break;
                }

                //-----------------------------------------------------------
                default:
                    break;
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        /* Query only the group fields used by this fragment. */
        String[] projection =
                new String [] {DatabaseContract.Group._ID,
                        DatabaseContract.Group.COLUMN_NAME_TITLE,
                        DatabaseContract.Group.COLUMN_NAME_IS_ENABLED};

        return new CursorLoader(
                getActivity(), /* parent activity context */
                DatabaseContract.Group.URI_GROUP_CONTENT,      /* URI to return */
                projection,                                    /* Projection to return */
                null,                                          /* No selection clause */
                null,                                          /* No selection arguments */
                null                                           /* Use default sort order */
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        /* Prepare "create new group" view and add it on top of the list of groups. */
        String[] fromColumns = {DatabaseContract.Group._ID, DatabaseContract.Group.COLUMN_NAME_TITLE};
        // The synthetic cursor has only _ID and title, which is enough for the adapter's title
        // mapping. No IS_ENABLED is read from this row because a save needs a position above 0.
        MatrixCursor tempCursor = new MatrixCursor(fromColumns);

        // The id -1 is what the group spinner listener treats as "create new group" and what
        // selectCurrentGroup skips.
        Object row[] = {-1, "Create new group"};
        tempCursor.addRow(row);

        Cursor newCursor = new MergeCursor(new Cursor[]{ tempCursor, cursor });

        mGroupsAdapter.swapCursor(newCursor);
        selectCurrentGroup();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mGroupsAdapter.swapCursor(null);
    }

    @Override
    public void onRequestPermissionsResult(int          requestCode,
                                           @NonNull     String[] permissions,
                                           @NonNull     int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {

                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    prepareAndRecordAudio();
                } else {

                    Toast.makeText(getActivity(),
                            R.string.edit_remindeer_no_record_permission,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Notifies the listener an action was completed, so it can trigger the next action,
     * if necessary. */
    public interface OnActionCompletedListener {

        enum SUCCESS_STATE {SUCCESS,    /* Remindeer was created/updated successfully */
                            FAILURE,    /* Remindeer was NOT created/updated successfully */
                            ABORTED,    /* User aborted the create/update remindeer operation */
                            NOT_FOUND}; /* invalid URI was given for the remindeer ID */

        /* The callback that will indicate to listener that an action on the edit fragment had
           completed, whether if it was success/failure etc. */
        void finishAction(SUCCESS_STATE successState);
    }
}
