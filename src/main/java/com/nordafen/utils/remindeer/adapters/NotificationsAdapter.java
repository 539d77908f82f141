/*
 * Shows notification log rows, each with a checkbox, and keeps the database ids of checked rows in
 * a list that outlives view recycling. A check change, whether from a tap or from the long-click
 * handler flipping the box, updates the list, the row's selected background and the optional
 * listener with the new count. bindView restores each reused row's checkbox from that list, and
 * the getter and setter let the host read the list or replace it.
 */
package com.nordafen.utils.remindeer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.customViews.SelectableLayout;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * <p/>
 * Adapter for showing the notification log entries with selectable rows
 */
public class NotificationsAdapter extends SimpleCursorAdapter {

    // for keeping the selected notifications database ids to perform operations on.
    private ArrayList<Integer> mChosenNotifications;
    /**
     * Receives the number of chosen ids each time the list changes or is replaced.
     */
    private OnChosenNotificationsChanged mListener;

    private final CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Store the id of the notification to execute operations on selected notifications.
            int databaseId = (Integer) buttonView.getTag();

            // Set the selected background.
            RelativeLayout container = (RelativeLayout) buttonView.getParent();
            // The parent is cast to SelectableLayout, so the row layout must use that view as the
            // checkbox's direct parent.
            if (container != null) {
                SelectableLayout selectableLayout = (SelectableLayout) container;
                selectableLayout.setIsItemSelected(isChecked);
            }

            // The contains checks keep each id in the list at most once. Casting to Integer
            // selects remove(Object) rather than removal by index.
            if (isChecked && !mChosenNotifications.contains(databaseId))
                mChosenNotifications.add(databaseId);
            else if (!isChecked && mChosenNotifications.contains(databaseId))
                mChosenNotifications.remove((Integer) databaseId);

            if (mListener != null) {
                mListener.onChosenNotificationsChanged(mChosenNotifications.size());
            }
        }
    };

    private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The long-click listener is set on the row container, so the checkbox is looked up
            // inside it. Flipping the box runs mCheckListener, and returning true consumes the
            // long click.
            final CheckBox chkBox = (CheckBox) v.findViewById(R.id.notification_chk);
            if (chkBox != null)
                chkBox.setChecked(!chkBox.isChecked());
            return true;
        }
    };

    public void setOnChosenNotificationsChangedListener(OnChosenNotificationsChanged listener) {
        mListener = listener;
    }

    // Called when the adapter is constructed
    public NotificationsAdapter(Context context, int layout, Cursor c, String[] from,
                                int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        mChosenNotifications = new ArrayList<>();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports as disabled, so the list delivers no item clicks; selection happens
        // only through the checkbox or a long click.
        return false;
    }

    // Binds the notification data of the current cursor row to the view
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int idCol = cursor
                .getColumnIndex(DatabaseContract.Notification._ID);
        final int notificationTextCol = cursor
                .getColumnIndex(DatabaseContract.Notification.COLUMN_NAME_TEXT);
        final int notificationWakeCol = cursor.getColumnIndex(DatabaseContract.Notification.COLUMN_NAME_WAKE_TIME);

        final String notificationText;
        final Calendar wakeCal;
        final int id = cursor.getInt(idCol);
        notificationText = cursor.getString(notificationTextCol);

        wakeCal = Calendar.getInstance();
        wakeCal.setTimeInMillis(cursor.getLong(notificationWakeCol));

        final View container = view.findViewById(R.id.notification_item_container);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.notification_chk);
        final TextView textView = (TextView) view.findViewById(R.id.notification_title_txt);
        final TextView timeText = (TextView) view.findViewById(R.id.notification_date_txt);

        if (checkBox != null && timeText != null) {
            // The tag carries the row id that mCheckListener reads back.
            checkBox.setTag(id);
            // The listener is attached before the setChecked call below, so restoring a reused box
            // can fire it. The contains checks leave the list unchanged in that case, but the size
            // callback still runs.
            checkBox.setOnCheckedChangeListener(mCheckListener);

            container.setOnLongClickListener(mLongClickListener);

            textView.setText(notificationText);

            String time = AppConstants.getFormattedDateAndTime(mContext, wakeCal.getTime());
            timeText.setText(time);

            // The check state comes from the list rather than the view, because a recycled view
            // may still show the state of another row.
            checkBox.setChecked(mChosenNotifications.contains(id));
            SelectableLayout layout = (SelectableLayout) container;
            layout.setIsItemSelected(checkBox.isChecked());
        }
    }

    public ArrayList<Integer> getChosenNotifications() {
        // Returns the live list rather than a copy, so any change the caller makes alters the
        // selection directly.
        return mChosenNotifications;
    }

    public void setChosenNotifications(ArrayList<Integer> chosenNotifications) {
        // A null argument is ignored and the current selection stays. Rows already on screen keep
        // their old checkbox state until they are bound again.
        if (chosenNotifications != null) {
            this.mChosenNotifications = chosenNotifications;
            if (mListener != null)
                mListener.onChosenNotificationsChanged(mChosenNotifications.size());
        }
    }

    public interface OnChosenNotificationsChanged {
        void onChosenNotificationsChanged(int size);
    }
}
