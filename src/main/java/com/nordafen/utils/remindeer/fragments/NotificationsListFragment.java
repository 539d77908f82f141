/*
 * Shows stored notifications as a checkable list and deletes either the checked ones or all of
 * them. A CursorLoader with id 1 queries the notification content URI and hands each cursor to
 * NotificationsAdapter, which maps text and wake time onto each row and reports how many rows are
 * checked. That count turns the dismiss button on or off. The loader is started or restarted in
 * onAttach and re-queried in onResume after any pause. Checked ids go into the saved state and
 * come back in onActivityCreated, and the dismiss-all enabled state is cached in a field when a
 * load finishes while no view exists.
 */
package com.nordafen.utils.remindeer.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.adapters.NotificationsAdapter;
import com.nordafen.utils.remindeer.alarmsManagement.DeleteDataTask;
import com.nordafen.utils.remindeer.alarmsManagement.TaskStarter;
import com.nordafen.utils.remindeer.database.DatabaseContract;

import java.util.ArrayList;

public class NotificationsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Bundle key for the checked notification ids, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String sChosenNotificationsKey = "SelectedNotifications";

    private NotificationsAdapter mAdapter;
    private Button mDismissButton;
    /**
     * Holds the dismiss-all enabled state when onLoadFinished runs with no view, so onViewCreated
     * can apply it once the button exists; the default true leaves the button enabled before any
     * load.
     */
    private boolean mDismissAllButtonState = true;
    /**
     * Set by onPause and cleared by onAttach and onResume, so only a resume that follows a pause
     * restarts the loader.
     */
    private boolean mIsRestartLoaderRequired = false;

    /**
     * The position goes into the arguments bundle rather than a field, so the framework restores
     * it when it recreates the fragment.
     */
    public static NotificationsListFragment newInstance(int position) {
        NotificationsListFragment fragment = new NotificationsListFragment();
        Bundle args = new Bundle();
        args.putInt("Position", position);
        fragment.setArguments(args);
        return fragment;
    }

    public NotificationsListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: text binds to the checkbox and wake time to the date text view. The
        // adapter starts with a null cursor until the loader delivers one.
        String[] bindFrom = {DatabaseContract.Notification.COLUMN_NAME_TEXT, DatabaseContract.Notification.COLUMN_NAME_WAKE_TIME};
        int[] bindTo = {R.id.notification_chk, R.id.notification_date_txt};
        mAdapter = new NotificationsAdapter(getActivity(), R.layout.notifications_list_item_layout,
                null, bindFrom, bindTo,
                android.widget.SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Add empty layout to the end of the list, in order to render it
        // behind the dismiss button
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_layout, getListView(), false);
        // The footer is added before setListAdapter because older ListView versions reject
        // addFooterView once an adapter is set.
        getListView().addFooterView(footerView);
        setListAdapter(mAdapter);
        mDismissButton = (Button)view.findViewById(R.id.notifications_list_dismiss_btn);
        mDismissButton.setOnClickListener(this);
        View dismissAllButton = view.findViewById(R.id.notifications_list_dismiss_all_btn);
        dismissAllButton.setEnabled(mDismissAllButtonState);
        dismissAllButton.setOnClickListener(this);
        mAdapter.setOnChosenNotificationsChangedListener(new NotificationsAdapter.OnChosenNotificationsChanged() {
            @Override
            public void onChosenNotificationsChanged(int count) {
                // Only flips the button when its state actually has to change, for example going
                // from 0 to 1 checked enables it and from 1 to 0 disables it.
                if (count > 0 && !mDismissButton.isEnabled()) {
                    mDismissButton.setEnabled(true);
                }
                else if (count == 0 && mDismissButton.isEnabled()) {
                    mDismissButton.setEnabled(false);
                }
            }
        });
        // Starts disabled because nothing is checked yet, and the adapter listener re-enables it
        // when the count rises above zero.
        mDismissButton.setEnabled(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<Integer> chosenNotifications = savedInstanceState.getIntegerArrayList(sChosenNotificationsKey);
            mAdapter.setChosenNotifications(chosenNotifications);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Id 1 must match the id used in onResume. A live, unreset loader is restarted to
        // re-query, while a missing or reset one is initialised.
        Loader loader = getLoaderManager().getLoader(1);
        if (loader != null && !loader.isReset()) {
            // Start new loader in order to continue updating data
            getLoaderManager().restartLoader(1, null, this);
        }
        else {
            getLoaderManager().initLoader(1, null, this);
        }
        mIsRestartLoaderRequired = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsRestartLoaderRequired) {
            // In case notification data was changed while fragment was in background or paused,
            // have the loader re-query the data
            getLoaderManager().restartLoader(1, null, this);
        }
        mIsRestartLoaderRequired = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsRestartLoaderRequired = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notifications_list_fragment_layout, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the adapter's checked ids so a recreated fragment can restore the same checkbox
        // state.
        outState.putIntegerArrayList(sChosenNotificationsKey, mAdapter.getChosenNotifications());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // CursorAdapter requires the _ID column; the reminder id is fetched too, although only
        // text and wake time are bound to views.
        String[] projection = {DatabaseContract.Notification._ID, DatabaseContract.Notification.COLUMN_NAME_TEXT, DatabaseContract.Notification.COLUMN_NAME_WAKE_TIME, DatabaseContract.Notification.COLUMN_NAME_REMINDEER_ID};
        return new CursorLoader(getActivity(), DatabaseContract.Notification.URI_NOTIFICATION_CONTENT, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (getView() != null) {
            View dismissAllButton = getView().findViewById(R.id.notifications_list_dismiss_all_btn);
            // An empty result disables dismiss-all, so there is nothing to delete in bulk.
            if (cursor.getCount() > 0) {
                dismissAllButton.setEnabled(true);
            } else {
                dismissAllButton.setEnabled(false);
            }
        }
        else {
            mDismissAllButtonState = (cursor.getCount() > 0) ? true : false;
        }
        // swapCursor does not close the previous cursor, since the loader owns and closes the
        // cursors it delivers.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notifications_list_dismiss_btn:
                // When nothing is checked no task starts, but the dismiss button is still disabled
                // below.
                if (mAdapter.getChosenNotifications().size() > 0) {
                    TaskStarter.ExecuteAsyncTask(new DeleteDataTask(getActivity().getApplicationContext(), prepareNotificationsSelection()), DatabaseContract.Notification.URI_NOTIFICATION_CONTENT);
                }
                break;
            case R.id.notifications_list_dismiss_all_btn:
                // This passes no selection, unlike the single-dismiss branch, and then falls
                // through to the default case, which only breaks.
                TaskStarter.ExecuteAsyncTask(new DeleteDataTask(getActivity().getApplicationContext()), DatabaseContract.Notification.URI_NOTIFICATION_CONTENT);
            default:
                break;
        }
        // Runs after either button. Deleted rows disappear only when the loader delivers a new
        // cursor; refreshView just redraws from the current one.
        mDismissButton.setEnabled(false);
        refreshView();
    }

    public void refreshView() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds an SQL IN clause by repeatedly removing the first id from the list returned by
     * getChosenNotifications until that list is empty. For example, ids [4, 9] give "_id IN
     * (4,9)". The result is null when nothing is checked. The loop relies on each call returning
     * the same list.
     */
    private String prepareNotificationsSelection() {
        StringBuilder whereString = new StringBuilder();
        String selection = null;
        if (mAdapter.getChosenNotifications().size() > 0) {
            whereString.append("_id").append(" IN (");
            whereString.append(mAdapter.getChosenNotifications().remove(0));
            while (mAdapter.getChosenNotifications().size() > 0) {
                whereString.append(",").append(mAdapter.getChosenNotifications().remove(0));
            }
            whereString.append(")");
            selection = whereString.toString();
        }
        return selection;
    }


}
