/*
 * Binds an expandable list of reminder groups and their reminders to row views, each with an
 * on/off switch. Group rows come from the adapter's cursor. getChildrenCursor returns null and
 * only records each group's id-to-position pair and tells the listener, so child cursors must be
 * set separately. Whether a switch can be used depends on three preference flags, cached from the
 * default SharedPreferences and kept current by a change listener that redraws the list;
 * onAdapterReused registers that listener and onAdapterDestroyed unregisters it. Toggling a switch
 * starts or stops alarms through async tasks on a content URI built from the row's id. A selection
 * stored by setSelectedItem is handed to the listener once, when the matching row is bound.
 */
package com.nordafen.utils.remindeer.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.alarmsManagement.StartRemindeerAlarmTask;
import com.nordafen.utils.remindeer.alarmsManagement.StopRemindeerAlarmTask;
import com.nordafen.utils.remindeer.alarmsManagement.TaskStarter;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.FilesHelper;
import com.nordafen.utils.remindeer.helperClasses.RepetitionModes;

import java.util.Calendar;

public class RemindeersAdapter extends SimpleCursorTreeAdapter {

    /**
     * The first three flags cache preference values, loaded in onAdapterReused and updated by
     * mPreferencesListener. mIsGroupSelected tells whether mSelectedItemId names a group or a
     * reminder.
     */
    private boolean mMasterButtonState, mQuietHoursActive, mAudioEnabled, mIsGroupSelected = false;
    /**
     * -1 means no selection is waiting to be delivered; it is reset to -1 once the matching view
     * has been passed to the listener.
     */
    private int mSelectedItemId = -1;
    private final Context mContext;
    private final OnActionRequiredListener mListener;
    /**
     * Maps a group's database id to its position in the group cursor, filled in getChildrenCursor.
     * bindChildView uses it to find the parent group row of a reminder.
     */
    private final SparseIntArray mGroupMap = new SparseIntArray();

    public RemindeersAdapter(Context context, int groupLayout, int childLayout, String[] groupFrom, int[] groupTo, String[] childrenFrom,
    int[] childrenTo, OnActionRequiredListener listener) {
        // Starts with no group cursor, so nothing is shown until a cursor is set on the adapter.
        super(context, null, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
        mListener = listener;
        mContext = context;
        // Loads the flags and registers the preference listener at construction, so
        // onAdapterDestroyed must be called later to unregister it.
        onAdapterReused();
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The position is read here, while the adapter has the group cursor on this group's row.
        int position = groupCursor.getPosition();
        int groupId = groupCursor.getInt(groupCursor.getColumnIndex(DatabaseContract.Group._ID));
        mGroupMap.put(groupId, position);
        // Called each time the base adapter asks for a group's children, which gives the host the
        // chance to supply that group's child cursor.
        if (mListener != null)
            mListener.onGroupExpanded(groupId);
        return null; //We are using already loaded cursor
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    protected void bindGroupView(@NonNull View view, Context context, @NonNull Cursor cursor, boolean isExpanded) {
        final int idColumnIndex = cursor.getColumnIndex(DatabaseContract.Group._ID);
        final int titleColumnIndex = cursor.getColumnIndex(DatabaseContract.Group.COLUMN_NAME_TITLE);
        final int isActiveColumnIndex = cursor.getColumnIndex(DatabaseContract.Group.COLUMN_NAME_IS_ENABLED);

        final int id = cursor.getInt(idColumnIndex);
        final String title = cursor.getString(titleColumnIndex);
        final boolean isActive = cursor.getInt(isActiveColumnIndex) != 0;

        final TextView titleTextView = (TextView) view.findViewById(R.id.remindeers_list_group_title);
        final CompoundButton active = (CompoundButton) view.findViewById(R.id.remindeers_switch);

        titleTextView.setText(title);
        // A recycled view still carries the listener, so it is detached first; otherwise
        // setChecked would start or stop alarms as if the user had flipped the switch.
        active.setOnCheckedChangeListener(null);
        active.setChecked(isActive);
        // The id goes under the default tag and a true under the settings_action key marks a
        // group; mCheckedListener reads both to choose the group URI.
        active.setTag(id);
        active.setTag(R.id.remindeers_list_settings_action, true);
        active.setOnCheckedChangeListener(mCheckedListener);
        // A group switch is usable only while the master setting is on and quiet hours are off.
        active.setEnabled(mMasterButtonState && !mQuietHoursActive);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View selectableView = view.findViewById(R.id.remindeers_list_group_container);
            selectableView.setTag(id);
            selectableView.setTag(R.id.remindeers_list_remindeer_title, title);
            // The selection is delivered only to a group row, and the id is cleared before the
            // callback so it fires just once.
            if (mListener != null && mIsGroupSelected && id == mSelectedItemId) {
                mSelectedItemId = -1;
                mListener.onItemSelectedViewCreated(selectableView);
            }
        }
    }

    @Override
    protected void bindChildView(@NonNull View view, Context context, @NonNull Cursor cursor, boolean isLastChild) {
        final int idColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer._ID);
        final int titleColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_TITLE);
        final int isActiveColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE);
        final int repetitionModeColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_REPETITION_MODE);
        final int startDateColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_START_DATE);
        final int primaryIntervalIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL);
        final int secondaryIntervalIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_SECONDARY_INTERVAL);
        final int groupColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_GROUP_ID);
        final int customSoundColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND);

        final int id = cursor.getInt(idColumnIndex);
        final String title = cursor.getString(titleColumnIndex);
        final boolean isActive = cursor.getInt(isActiveColumnIndex) != 0;
        final RepetitionModes repetitionMode = RepetitionModes.fromInteger(cursor.getInt(repetitionModeColumnIndex));
        final Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(cursor.getLong(startDateColumnIndex));
        final int primaryInterval = cursor.getInt(primaryIntervalIndex);
        final int secondaryInterval = cursor.getInt(secondaryIntervalIndex);
        final String customSound = cursor.getString(customSoundColumnIndex);

        final int groupId = cursor.getInt(groupColumnIndex);
        // Relies on getChildrenCursor having recorded this group's position when the group was
        // expanded.
        final Cursor groupCursor = this.getGroup(mGroupMap.get(groupId));

        // With no parent group row, binding is skipped and the view is left as it was.
        if (groupCursor == null)
            return;

        final int groupEnabledIndex = groupCursor.getColumnIndex(DatabaseContract.Group.COLUMN_NAME_IS_ENABLED);
        final boolean isGroupEnabled = groupCursor.getInt(groupEnabledIndex) != 0;

        final TextView titleTextView = (TextView) view.findViewById(R.id.remindeers_list_remindeer_title);
        final TextView startDateTextView = (TextView) view.findViewById(R.id.remindeers_list_remindeer_start_data);
        final TextView repeatDataTextView = (TextView) view.findViewById(R.id.remindeers_list_remindeer_repeat_data);
        final CompoundButton active = (CompoundButton) view.findViewById(R.id.remindeers_switch);

        titleTextView.setText(title);
        startDateTextView.setText(AppConstants.getFormattedDateAndTime(mContext, startDate.getTime()));
        if (repetitionMode != RepetitionModes.NOT_REPEATED) {
            repeatDataTextView.setVisibility(View.VISIBLE);
            repeatDataTextView.setText(prepareRepeatDataString(
                    repetitionMode, primaryInterval, secondaryInterval, startDate.get(Calendar.DAY_OF_WEEK)));
        } else {
            repeatDataTextView.setVisibility(View.GONE);
        }

        // The audio indicator needs audio turned on, a stored sound path, and that file still
        // present on disk.
        if (mAudioEnabled && customSound != null && FilesHelper.isFileExists(customSound))
            view.findViewById(R.id.remindeers_list_audio_data).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.remindeers_list_audio_data).setVisibility(View.GONE);

        active.setOnCheckedChangeListener(null);
        active.setChecked(isActive);
        active.setTag(id);
        // false marks a reminder, so a toggle here targets the reminder URI rather than the group
        // URI.
        active.setTag(R.id.remindeers_list_settings_action, false);

        final Calendar now = Calendar.getInstance();
        // A one-time reminder whose start has already passed can no longer be switched. Any other
        // reminder also needs its group enabled, along with the master and quiet-hours conditions
        // used for groups.
        if (repetitionMode == RepetitionModes.NOT_REPEATED && now.after(startDate))
            active.setEnabled(false);
        else
            active.setEnabled(isGroupEnabled && mMasterButtonState && !mQuietHoursActive);

        active.setOnCheckedChangeListener(mCheckedListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View selectableView = view.findViewById(R.id.remindeers_list_remindeer_container);
            selectableView.setTag(id);
            selectableView.setTag(R.id.remindeers_list_remindeer_title, title);
            // Same one-shot delivery as in bindGroupView, but only when the stored selection is a
            // reminder.
            if (mListener != null && !mIsGroupSelected && id == mSelectedItemId) {
                mSelectedItemId = -1;
                mListener.onItemSelectedViewCreated(selectableView);
            }
        }
    }

    public SparseIntArray getGroupsMap() {
        // Returns the live map, which holds only the groups that have been expanded so far.
        return mGroupMap;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setSelectedItem(int id, boolean isGroup) {
        // Stored until the matching row is next bound; nothing is redrawn here.
        mSelectedItemId = id;
        mIsGroupSelected = isGroup;
    }

    public void onAdapterDestroyed() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Must pair with onAdapterReused, including the call made from the constructor.
        settings.unregisterOnSharedPreferenceChangeListener(mPreferencesListener);
    }

    public void onAdapterReused() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // All three flags default to true when unset, so a fresh install starts with quiet hours
        // counted as active and every switch disabled.
        mMasterButtonState = settings.getBoolean(AppConstants.PREF_BIG_BUTTON, true);
        mQuietHoursActive = settings.getBoolean(AppConstants.PREF_QUIET_HOURS_STATE, true);
        mAudioEnabled = settings.getBoolean(AppConstants.PREF_AUDIO_STATE, true);
        settings.registerOnSharedPreferenceChangeListener(mPreferencesListener);
    }

    /**
     * Builds the repeat line. SELECTED_DAYS uses the days format; every other mode uses the normal
     * format, prefixed with the interval unless the mode is CUSTOM_TIME. For example, DAILY with 3
     * gives "3 " plus the plural day word, then inserts it into the normal format. CUSTOM_TIME
     * with 2 and 1 fills the time format with 2, "s", 1 and "".
     */
    private String prepareRepeatDataString(RepetitionModes repetitionMode, int primaryInterval, int secondaryInterval, int dayOfWeek) {
        String formatSource; //Resource used as source of formatted string
        StringBuilder preparedString = new StringBuilder();
        final Resources resources = mContext.getResources();

        if (repetitionMode != RepetitionModes.SELECTED_DAYS) {
            formatSource = resources.getString(R.string.remindeer_data_repeat_normal);

            if (repetitionMode != RepetitionModes.CUSTOM_TIME)
                preparedString.append(primaryInterval).append(" ");

        } else {
            formatSource = resources.getString(R.string.remindeer_data_repeat_days);
        }

        switch (repetitionMode) {
            case CUSTOM_TIME:
                String hourSuffix = "", minuteSuffix = "";
                if (primaryInterval != 1)
                    hourSuffix = "s";
                if (secondaryInterval != 1)
                    minuteSuffix = "s";
                preparedString.append(String.format(resources.getString(R.string.remindeer_data_repeat_time), primaryInterval, hourSuffix, secondaryInterval, minuteSuffix));
                break;
            case DAILY:
                if (primaryInterval != 1)
                    preparedString.append(resources.getString(R.string.edit_remindeer_repeat_days));
                else
                    preparedString.append(resources.getString(R.string.edit_remindeer_repeat_day));
                break;
            case WEEKLY:
                if (primaryInterval != 1)
                    preparedString.append(resources.getString(R.string.edit_remindeer_repeat_weeks));
                else
                    preparedString.append(resources.getString(R.string.edit_remindeer_repeat_week));
                break;
            case MONTHLY:
                if (primaryInterval != 1)
                    preparedString.append(resources.getString(R.string.edit_remindeer_repeat_months));
                else
                    preparedString.append(resources.getString(R.string.edit_remindeer_repeat_month));
                break;
            case YEARLY:
                if (primaryInterval != 1)
                    preparedString.append(resources.getString(R.string.edit_remindeer_repeat_years));
                else
                    preparedString.append(resources.getString(R.string.edit_remindeer_repeat_year));
                break;
            case SELECTED_DAYS:
                // primaryInterval is a bit mask in which bit i selects daysOfWeek[i]. For example,
                // 5 (bits 0 and 2) gives the first and third names joined by ", ".
                String[] daysOfWeek = mContext.getResources().getStringArray(R.array.arr_days_of_week_short);
                Boolean foundDay = false; //No selected day appended yet
                for (int i = 0; i < daysOfWeek.length; i++) {
                    final int selectedDay = (int) Math.pow(2, i);
                    if ((primaryInterval & selectedDay) == selectedDay) {
                        if (foundDay) {
                            preparedString.append(", ");
                        }
                        preparedString.append(daysOfWeek[i]);
                        foundDay = true;
                    }
                }
                // When no bit is set, the start date's weekday is shown instead. Calendar numbers
                // weekdays from 1, hence the minus one.
                if (!foundDay)
                    preparedString.append(daysOfWeek[dayOfWeek - 1]);
                break;
            default:
                break;
        }

        // The assembled text fills the single placeholder of whichever format was chosen above.
        return String.format(formatSource, preparedString.toString());
    }

    //Listeners
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The host reports a clear() (the restore does one) with a null key.
            if (key == null) return;
            // Each watched key updates its own flag and redraws every row so the switches are
            // re-enabled or disabled; other keys are ignored.
            if (key.compareTo(AppConstants.PREF_BIG_BUTTON) == 0) {
                mMasterButtonState = sharedPreferences.getBoolean(key, true);
                notifyDataSetChanged();
            } else if (key.compareTo(AppConstants.PREF_QUIET_HOURS_STATE) == 0) {
                mQuietHoursActive = sharedPreferences.getBoolean(key, true);
                notifyDataSetChanged();
            } else if (key.compareTo(AppConstants.PREF_AUDIO_STATE) == 0) {
                mAudioEnabled = sharedPreferences.getBoolean(key, true);
                notifyDataSetChanged();
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Both tags are set during binding before this listener is attached, so the casts find
            // an Integer and a Boolean.
            final int id = (int) buttonView.getTag();
            final boolean isGroup = (boolean) buttonView.getTag(R.id.remindeers_list_settings_action);

            Uri content = isGroup ? DatabaseContract.Group.URI_BASE_GROUP_ID_CONTENT : DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT;
            // The row id is appended as the last path segment of the group or reminder base URI.
            final Uri uri = Uri.withAppendedPath(content, String.valueOf(id));
            // Checked starts the alarm task and unchecked stops it; neither touches the switch
            // again.
            if (isChecked)
                TaskStarter.ExecuteAsyncTask(new StartRemindeerAlarmTask(mContext), uri);
            else
                TaskStarter.ExecuteAsyncTask(new StopRemindeerAlarmTask(mContext), uri);
        }
    };

    /**
     * Callbacks to the host: one when a group's children are requested, one delivering a stored
     * selection's row view.
     */
    public interface OnActionRequiredListener {

        void onGroupExpanded(int groupId);

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        void onItemSelectedViewCreated(View itemView);
    }
}
