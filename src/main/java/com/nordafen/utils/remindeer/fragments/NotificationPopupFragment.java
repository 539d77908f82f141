package com.nordafen.utils.remindeer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;

import java.util.Date;

/**
 * One page of the notification popup: the time the notification fired and its text.
 * The arguments are the "_id", "notification_text" and "wake_time" (millis) of one notification.
 */
public class NotificationPopupFragment extends Fragment {

    public static NotificationPopupFragment newInstance(Bundle args) {
        NotificationPopupFragment fragment = new NotificationPopupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        //The two texts are built here instead of in a layout file
        TextView timeText = new TextView(getActivity());
        timeText.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
        timeText.setText(AppConstants.getFormattedDateAndTime(getActivity(),
                new Date(args.getLong(DatabaseContract.Notification.COLUMN_NAME_WAKE_TIME))));

        TextView notificationText = new TextView(getActivity());
        notificationText.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
        notificationText.setText(args.getString(DatabaseContract.Notification.COLUMN_NAME_TEXT));

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.addView(timeText);
        content.addView(notificationText);

        // Long texts scroll inside the page.
        ScrollView root = new ScrollView(getActivity());
        root.addView(content);
        return root;
    }
}
