/*
 * Binds a flat list of reminders with their next alarm times. Day headers are inserted by
 * comparing each row with the one before it, so the cursor's order decides where headers fall.
 * Tapping a row asks the listener to edit it. On newer platforms a long press or a tap on the
 * row's checkbox flips the checkbox, and checkbox changes keep a list of chosen reminder ids whose
 * size is reported to the listener. The enabled and custom-sound flags are set by the host and
 * take effect the next time rows are bound.
 */
package com.nordafen.utils.remindeer.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.customViews.SelectableLayout;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.FilesHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleAdapter extends SimpleCursorAdapter
{
    /**
     * Ids of checked rows. The checked listener keeps each id at most once, and the getter and
     * setter share this list with the host by reference.
     */
    private ArrayList<Integer> mChosenRemindeers;
    private boolean mEnabledState = true, mCustomSoundsState = true;
    private final Context mContext;
    private final OnActionRequiredListener mListener;

    public ScheduleAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, OnActionRequiredListener listener)
    {
        super(context, layout, c, from, to, flags);
        mContext = context;
        mListener = listener;
        mChosenRemindeers = new ArrayList<>();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        final int idColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer._ID);
        final int titleColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_TITLE);
        final int timeColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_NEXT_ALARM_TIME);
        final int customSoundColumnIndex = cursor.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND);

        final int id = cursor.getInt(idColumnIndex);
        final String title = cursor.getString(titleColumnIndex);
        final long time = cursor.getLong(timeColumnIndex);
        final String customSound = cursor.getString(customSoundColumnIndex);

        Long previousTime = null;
        // On the first row moveToPrevious fails but still moves the cursor to before-first, so the
        // moveToNext that always follows puts the cursor back on this row in both cases.
        if (cursor.moveToPrevious())
            previousTime = cursor.getLong(timeColumnIndex);
        cursor.moveToNext();

        Calendar remindeerCalendar = Calendar.getInstance();
        remindeerCalendar.setTimeInMillis(time);

        Calendar nowCalendar = Calendar.getInstance();

        // The first row always gets a header.
        boolean needNewHeader = previousTime == null;

        if (previousTime != null) {
            Calendar previousRemindeerCalendar = Calendar.getInstance();
            previousRemindeerCalendar.setTimeInMillis(previousTime);

            // A header starts the first "tomorrow" row after a "today" row, and the first row two
            // or more days ahead after a today or tomorrow row. With now on Monday: Monday 22:00
            // then Tuesday 08:00 adds a header, Tuesday then Thursday adds one, and Wednesday then
            // Thursday does not.
            if (isOnSameDay(nowCalendar, previousRemindeerCalendar) && isOnDayAfter(nowCalendar, remindeerCalendar))
                //First remindeer for tomorrow
                needNewHeader = true;
            else if ((isOnSameDay(nowCalendar, previousRemindeerCalendar) || isOnDayAfter(nowCalendar, previousRemindeerCalendar))
                    && isOnFuture(nowCalendar, remindeerCalendar))
                needNewHeader = true;
        }

        //Cleaning last state of view
        View headerView = view.findViewById(R.id.schedule_header_container);
        RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.schedule_item_container);
        // A recycled view may still hold a header from an earlier row, so it is removed before
        // deciding again.
        if (headerView != null)
            ((RelativeLayout) view).removeView(headerView);

        //Adding header when necessary
        if (needNewHeader) {
            headerView = LayoutInflater.from(mContext).inflate(R.layout.schedule_list_header_layout, (ViewGroup) view, false);

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Places the item container below the new header, using the id of the header's root
            // view.
            params.addRule(RelativeLayout.BELOW, headerView.getId());
            itemLayout.setLayoutParams(params);

            ((RelativeLayout) view).addView(headerView, 0);
            view.invalidate();

            TextView headerTitle = (TextView) view.findViewById(R.id.schedule_item_header_title);
            TextView headerDate = (TextView) view.findViewById(R.id.schedule_item_header_date);

            // Today and tomorrow headers also show the date; the upcoming header shows its title
            // only.
            if (isOnSameDay(nowCalendar, remindeerCalendar)) {
                headerTitle.setText(R.string.schedule_today_header);
                headerDate.setText(AppConstants.getFormattedDate(mContext, remindeerCalendar.getTime()));
            }
            else if (isOnDayAfter(nowCalendar, remindeerCalendar)) {
                headerTitle.setText(R.string.schedule_tomorrow_header);
                headerDate.setText(AppConstants.getFormattedDate(mContext, remindeerCalendar.getTime()));
            }
            else
                headerTitle.setText(R.string.schedule_upcoming_header);
        }

        TextView titleTextView = (TextView) view.findViewById(R.id.schedule_item_title);
        titleTextView.setText(title);

        TextView date = (TextView) view.findViewById(R.id.schedule_item_time);
        // Rows two or more days ahead show their date before the time, because their header
        // carries no date.
        final boolean isDateOnFuture = isOnFuture(nowCalendar, remindeerCalendar);
        StringBuilder dateTextViewText = new StringBuilder();
        if (isDateOnFuture)
            dateTextViewText.append(AppConstants.getFormattedDate(mContext, remindeerCalendar.getTime())).append(",\n");
        dateTextViewText.append(AppConstants.getFormattedTime(mContext, remindeerCalendar.getTime()));
        date.setText(dateTextViewText.toString());

        itemLayout.setTag(id);
        // The id tag is what mClickListener and mCheckedListener read back.
        itemLayout.setTag(R.string.edit_remindeer_title, title);

        if (mCustomSoundsState && customSound != null && FilesHelper.isFileExists(customSound))
            view.findViewById(R.id.schedule_item_audio_indicator).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.schedule_item_audio_indicator).setVisibility(View.INVISIBLE);

        itemLayout.setOnClickListener(mClickListener);
        itemLayout.setOnLongClickListener(mLongClickListener);

        // Selection checkboxes exist only on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            prepareCheckBox(view, id);

        itemLayout.setEnabled(mEnabledState);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void prepareCheckBox(View v, int id) {
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.schedule_item_selector);
        checkBox.setOnCheckedChangeListener(mCheckedListener);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setEnabled(mEnabledState);
        // The listener is attached before setChecked, so if a recycled box changes state, the
        // row's selected look and the reported count are updated; the contains checks keep the id
        // list unchanged.
        checkBox.setChecked(mChosenRemindeers.contains(id));
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every position reports disabled, so taps are handled only by the listeners on the item
        // container.
        return false;
    }

    public void setEnabledState(boolean enabledState) {
        // No redraw is triggered here; the new state shows on the next bind.
        mEnabledState = enabledState;
    }

    public void setCustomSoundState(boolean customSoundState) {
        mCustomSoundsState = customSoundState;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ArrayList<Integer> getChosenRemindeers() {
        return mChosenRemindeers;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setChosenRemindeers(ArrayList<Integer> chosenRemindeers) {
        // A null list is ignored. Otherwise the list is adopted as is and the listener is told its
        // size.
        if (chosenRemindeers != null) {
            mChosenRemindeers = chosenRemindeers;
            if (mListener != null)
                mListener.onSelectedRemindeersChanged(mChosenRemindeers.size());
        }
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the reminder id set in bindView.
            int remindeerId = (int) v.getTag();
            if (mListener != null)
                mListener.onEditRemindeer(remindeerId);
        }
    };

    private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // On Honeycomb and later a long press flips the checkbox, which runs mCheckedListener;
            // earlier versions hand the view to the listener instead. Returning true consumes the
            // press, so no click follows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.schedule_item_selector);
                if (checkBox != null)
                    checkBox.setChecked(!checkBox.isChecked());
            }
            else if (mListener != null) {
                mListener.onRemindeerLongPressed(v);
            }
            return true;
        }
    };

    private final CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The checkbox's direct parent must be the tagged item container, a SelectableLayout,
            // for the cast and the id lookup to work.
            SelectableLayout parent = (SelectableLayout) buttonView.getParent();

            if (parent != null) {
                parent.setIsItemSelected(isChecked);
                int id = (int) parent.getTag();
                if (isChecked && !mChosenRemindeers.contains(id))
                    mChosenRemindeers.add(id);
                else if (!isChecked && mChosenRemindeers.contains(id))
                    mChosenRemindeers.remove(Integer.valueOf(id));

                if (mListener != null)
                    mListener.onSelectedRemindeersChanged(mChosenRemindeers.size());
            }
        }
    };

    //Helper methods
    private static boolean isOnSameDay(Calendar calendar1, Calendar calendar2) {
        // Two nulls count as the same day. Otherwise era, year and day of year must all match.
        boolean isSameDay = true;

        if (calendar1 == null || calendar2 == null) {
            if (calendar1 != calendar2)
                isSameDay = false;
        } else {
            if (calendar1.get(Calendar.ERA) != calendar2.get(Calendar.ERA) ||
                    calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR) ||
                    calendar1.get(Calendar.DAY_OF_YEAR) != calendar2.get(Calendar.DAY_OF_YEAR)) {
                isSameDay = false;
            }
        }

        return isSameDay;
    }

    private static boolean isOnDayAfter(Calendar refDate, Calendar checkedDate) {
        boolean isOnDayAfter = true;

        if (refDate == null || checkedDate == null) {
            if (refDate != checkedDate)
                isOnDayAfter = false;
        }
        else {
            // A fresh copy is shifted so that refDate itself is not changed. Calendar handles
            // rollover; for example, Dec 31 plus one day becomes Jan 1 of the next year.
            Calendar refDateClone = Calendar.getInstance();
            refDateClone.setTimeInMillis(refDate.getTimeInMillis());
            refDateClone.add(Calendar.DAY_OF_MONTH, 1);

            isOnDayAfter = isOnSameDay(refDateClone, checkedDate);
        }

        return isOnDayAfter;
    }

    private static boolean isOnFuture(Calendar refDate, Calendar checkedDate) {
        boolean isOnFuture = true;

        if (refDate == null || checkedDate == null) {
            if (refDate != checkedDate)
                isOnFuture = false;
        }
        else {

            Calendar refDateClone = Calendar.getInstance();
            refDateClone.setTimeInMillis(refDate.getTimeInMillis());
            // True when checkedDate falls on the day two days after refDate or at any later
            // instant. With refDate Monday 10:00, Wednesday 08:00 is true because it is the same
            // day as the copy, while Tuesday 23:00 is false.
            refDateClone.add(Calendar.DAY_OF_MONTH, 2);

            isOnFuture = isOnSameDay(refDateClone, checkedDate) || refDateClone.before(checkedDate);
        }

        return isOnFuture;
    }

    /**
     * Host callbacks for editing a row, changes in the number of chosen rows, and long presses on
     * older platforms.
     */
    public interface OnActionRequiredListener
    {
        void onEditRemindeer(int remindeerId);

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        void onSelectedRemindeersChanged(int count);

        void onRemindeerLongPressed(View v);
    }
}
