package com.nordafen.utils.remindeer.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.adapters.ScheduleAdapter;
import com.nordafen.utils.remindeer.alarmsManagement.DeleteDataTask;
import com.nordafen.utils.remindeer.alarmsManagement.TaskStarter;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.dialogFragments.YesNoAlertDialogFragment;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.OnRemindeerEditListener;

import java.util.ArrayList;

/**
 * Fragment holding a list of all ACTIVE remindeers, that will strike in the foreseeable future.
 */
public class ScheduleListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                  ScheduleAdapter.OnActionRequiredListener {
    /** Key used for extracting selected remindeers ids from onSaveInstanceState() */
    private static final String sChosenRemindeersKey = "SelectedRemindeers";

    /** Communication interface used to tell the parent activity to start editing an existing remindeer. */
    private OnRemindeerEditListener mRemindeerEditListener;

    /** List adapter for this fragment */
    private ScheduleAdapter mAdapter;

    /** Contextual ActionMode callback, used to manage batched remindeers */
    private ActionMode.Callback mActionModeCallback;

    /** Contextual ActionMode, used to manage batched remindeers */
    private ActionMode mActionMode;

    /** Number of currently chosen remindeers */
    private int mCurrentChosenCount = 0;

    /** Whether view animations should be played currently or not */
    private boolean mAnimationNeeded = true;

    /** Boolean flag which tells whether the view should be fully refreshed, or the adapter data swapped only. */
    private boolean mIgnoreRefresh = false;

    /**
     * Creates a new instance of the schedule fragment, initialized with relevant settings
     * @param position Position of the fragment, as determined by the hosting FragmentPageAdapter
     * @return New ScheduleListFragment instance
     */
    public static ScheduleListFragment newInstance(int position) {
        ScheduleListFragment scheduleListFragment = new ScheduleListFragment();

        Bundle args = new Bundle();
        args.putInt("Position", position);
        scheduleListFragment.setArguments(args);
        return scheduleListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Indicates which db columns we are interested in
        String[] uiBindFrom = {BaseColumns._ID, DatabaseContract.Remindeer.COLUMN_NAME_TITLE, DatabaseContract.Remindeer.COLUMN_NAME_NEXT_ALARM_TIME, DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND};

        //Indicates where the mentioned db columns should be mapped to
        int[] uiBindTo = {R.id.schedule_item_title, R.id.schedule_item_time, R.id.schedule_item_audio_indicator};

        //finally create a simple cursor adapter
        mAdapter = new ScheduleAdapter(getActivity(), R.layout.schedule_list_item_layout, null, uiBindFrom, uiBindTo,
                                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();

        //Set the header of the context menu
        String title = getResources().getString(R.string.remindeers_list_context_title);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The header shows the title stored on the pressed item's container.
        View pressedLayout = info.targetView.findViewById(R.id.schedule_item_container);
        menu.setHeaderTitle(String.format(title, pressedLayout.getTag(R.string.edit_remindeer_title)));

        inflater.inflate(R.menu.schedule_list_fragment_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //Ignore context menu events while this fragment is not the visible one
        if(!getUserVisibleHint())
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        View pressedLayout = info.targetView.findViewById(R.id.schedule_item_container);

        switch (item.getItemId()) {
            case R.id.schedule_list_edit_action:
                // The item container's plain tag holds the remindeer id as an Integer. Its title
                // is stored under the edit_remindeer_title key.
                int remindeerId = (Integer)pressedLayout.getTag();
                onEditRemindeer(remindeerId);
                return true;

            case R.id.schedule_list_delete_action:
                remindeerId = (Integer)pressedLayout.getTag();
                String title = String.valueOf(pressedLayout.getTag(R.string.edit_remindeer_title));

                Uri remindeerUri = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT,
                                                        String.valueOf(remindeerId));
                String toastText = String.format(getResources().getString(R.string.remindeers_list_delete_remindeer_toast),
                                                 title);
                //Won't batch deletions, and display warning
                informBeforeDeletion(R.string.remindeers_list_delete_remindeer_warning, false, remindeerUri, toastText);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Check to be sure hosting activity has implemented correct interface
        Activity activity = getActivity();
        try {
            // Fails at attach time if the host cannot receive edit requests. This avoids failing
            // later on the first edit.
            mRemindeerEditListener = (OnRemindeerEditListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRemindeerEditListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A selection is saved and restored only from API 11 on, since batch selection exists only
        // there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && savedInstanceState != null) {
            if(savedInstanceState.containsKey(sChosenRemindeersKey)) {
                ArrayList<Integer> selectedRemindeers = savedInstanceState.getIntegerArrayList(sChosenRemindeersKey);
                // A missing list is treated as nothing chosen. The count must agree with the
                // adapter's list so the action mode menu logic starts from the right value.
                mCurrentChosenCount = selectedRemindeers != null ? selectedRemindeers.size() : 0;
                mAdapter.setChosenRemindeers(selectedRemindeers);
            }
        }

        // Makes the first load after (re)creation keep the chosen remindeers just restored from
        // saved state. Without it, onLoadFinished would clear that selection straight away.
        mIgnoreRefresh = true;
        // If a usable loader already exists, it is restarted so a fresh query runs for this view.
        // Otherwise a new loader is created.
        Loader<Cursor> scheduleLoader = getLoaderManager().getLoader(1);
        if(scheduleLoader != null && !scheduleLoader.isReset())
            getLoaderManager().restartLoader(1, null, this);
        else
            getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Set up the ui
     * @param savedInstanceState Saved state bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Set a fake footer, so that the fab doesnt obscures the last element
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_layout, getListView(), false);
        // On older API levels, footers must be added before the adapter is set. Below API 11
        // deletion uses a per-item context menu; from 11 on it uses a contextual action mode.
        getListView().addFooterView(footer);

        //Set listener for deletion
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            registerForContextMenu(getListView());
        else
            initializeActionModeCallback();

        //Attach the adapter we will use to display the loaded data (cursor)
        setListAdapter(mAdapter);
    }

    /**
     * Inflate the ui
     * @param inflater Layout inflater
     * @param container Parent view
     * @param savedInstanceState Saved state bundle
     * @return Created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.schedule_list_fragment_layout, container, false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //Create a loader that query the content provider, asking for only active and
        //future alarms.
        String[] projection = {BaseColumns._ID, DatabaseContract.Remindeer.COLUMN_NAME_TITLE, DatabaseContract.Remindeer.COLUMN_NAME_NEXT_ALARM_TIME, DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND};
        // Only active remindeers with a scheduled next alarm are listed, soonest first. The
        // projection must match the columns bound by the adapter in onCreate.
        String where = "is_active = 1" + " AND " + "next_alarm IS NOT NULL";
        String orderBy = "next_alarm ASC";

        return new CursorLoader(getActivity(), DatabaseContract.Remindeer.URI_REMINDEER_CONTENT,
                                projection, where, null, orderBy);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Register a shared preference change listener
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());
        settings.registerOnSharedPreferenceChangeListener(mPreferencesListener);

        //Forced refresh of the view; turn off animation during such refresh
        mAnimationNeeded = false;

        //Emulate a shared preference change for those keys we are interested in, to refresh our view
        mPreferencesListener.onSharedPreferenceChanged(settings, AppConstants.PREF_BIG_BUTTON);
        // Only the two keys handled here are emulated. "IsRemindersEnabled" also rereads the quiet
        // hours value, so it covers both settings.
        mPreferencesListener.onSharedPreferenceChanged(settings, AppConstants.PREF_AUDIO_STATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Unregister the listener
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());
        settings.unregisterOnSharedPreferenceChangeListener(mPreferencesListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key that onActivityCreated reads back.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            outState.putIntegerArrayList(sChosenRemindeersKey, mAdapter.getChosenRemindeers());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        //If the data set is different from the one we currently display, the contextual menu is closed
        if(!mIgnoreRefresh)
            clearSelection();

        // The flag lasts for one delivery only. Later loads come from content changes, and those
        // do clear the selection.
        mIgnoreRefresh = false;
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Start editing an existing remindeer, whose id is known
     * @param remindeerId Remindeer id
     */
    @Override
    public void onEditRemindeer(int remindeerId) {
        //Builds the remindeer uri, and pass it to the hosting activity
        Uri remindeerUri = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT,
                String.valueOf(remindeerId));

        // Editing is silently skipped when no listener is set.
        if(mRemindeerEditListener != null)
            mRemindeerEditListener.onRemindeerEdit(remindeerUri);
    }

    /**
     * Called when the selection count of a remindeers batch has changed
     * @param count New selected remindeers count
     */
    @Override
    public void onSelectedRemindeersChanged(int count) {
        onChosenRemindeersChanged(count);
    }

    /**
     * Called when a remindeer in the adapter is long pressed
     * @param v Pressed view
     */
    @Override
    public void onRemindeerLongPressed(View v) {
        getActivity().openContextMenu(v);
    }

    /**
     * Refresh the view state
     */
    public void refreshView() {
        // Rebinds the visible rows so that selection, enabled and audio state changes become
        // visible.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clear all selected remindeers, if any
     */
    public void clearSelection() {
        //Clear any previous selection, if needed
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            resetSelection();
    }

    /**
     * Called when the selection count of a remindeers batch has changed
     * @param count New selected remindeers count
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onChosenRemindeersChanged(int count) {
        //Check whether the action mode needs to change its menu layout
        boolean refreshMode = false;
        if(mActionMode != null) {
            // The action mode menu is refreshed only when the count crosses 1, because edit is
            // visible only for exactly one chosen remindeer. For example, 2 to 1 shows edit and 1
            // to 3 hides it, while 2 to 3 needs no refresh.
            if(mCurrentChosenCount > 1 && count == 1)
                refreshMode = true;
            else if(mCurrentChosenCount == 1 && count > 1)
                refreshMode = true;
        }

        // Must be stored before invalidate(), since onPrepareActionMode reads mCurrentChosenCount
        // to decide whether edit is visible.
        mCurrentChosenCount = count;
        if(mCurrentChosenCount > 0 ) {
            //Create the contextual action mode if necessary
            if(mActionMode == null)
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallback);
            else if(refreshMode)    //Change the actionMode menu layout
                mActionMode.invalidate();
        }
        else if(mActionMode != null)
            mActionMode.finish();
    }

    /**
     * Initializes a new action mode callback; the action mode is used in order to support
     * remindeers batch operations on API > 10, while older API are limited in their functionality.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initializeActionModeCallback() {
        //Create the callback which will manage the contextual mode menu
        mActionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater menuInflater = mode.getMenuInflater();
                menuInflater.inflate(R.menu.schedule_list_fragment_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                //Only allow editing if just a single remindeer is chosen
                MenuItem edit = menu.findItem(R.id.schedule_list_edit_action);
                // A count of 0 or more than 1 hides edit. Delete stays available for any batch.
                edit.setVisible(mCurrentChosenCount == 1);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean retValue = false;
                switch (item.getItemId()) {
                    case R.id.schedule_list_edit_action:
                        // Edit is offered only when exactly one remindeer is chosen, so the first
                        // entry is that remindeer.
                        onEditRemindeer( mAdapter.getChosenRemindeers().get(0));
                        mode.finish();
                        retValue = true;
                        break;

                    case R.id.schedule_list_delete_action:
                        //Will batch deletions, since the API allows it
                        informBeforeDeletion(R.string.schedule_list_delete_remindeer_warning, true,
                                DatabaseContract.Remindeer.URI_REMINDEER_CONTENT,
                                getResources().getString(R.string.schedule_list_delete_remindeer_toast));
                        retValue = true;
                }

                return retValue;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared first, so the next chosen remindeer starts a new action mode instead of
                // invalidating a finished one.
                mActionMode = null;
                resetSelection();
            }
        };
    }

    /**
     * Create a where clause which matches the selected remindeers
     * @return Where clause to be used in db delete operations
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private String prepareRemindeersSelection() {
        ArrayList<Integer> selectedRemindeers = mAdapter.getChosenRemindeers();
        StringBuilder strBuilder = new StringBuilder();

        //Since single deletion works by means of an id match, do the same with
        //a bunch of remindeers.
        strBuilder.append(BaseColumns._ID).append(" IN (");
        // Consumes the chosen-ids list returned by the adapter, building for example "_id IN
        // (3,7,9)" from ids 3, 7 and 9. At least one id must be chosen, or remove(0) throws
        // IndexOutOfBoundsException. It must run before the action mode finishes, because
        // onDestroyActionMode clears the chosen remindeers.
        strBuilder.append(selectedRemindeers.remove(0));
        while(selectedRemindeers.size() > 0)
            strBuilder.append(",").append(selectedRemindeers.remove(0));

        strBuilder.append(")");

        return strBuilder.toString();
    }

    /**
     * Clear currently chosen remindeers.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resetSelection() {
        mAdapter.getChosenRemindeers().clear();
        refreshView();
    }

    /**
     * Show a dialog asking for confirmation, before performing a deletion
     * @param alertText Warning text
     * @param isBatched If the deletion should be batched or not (accepted values depends on the target SDK)
     * @param uri Deletion uri
     * @param toastText Text to be used in the confirmation toast
     */
    private void informBeforeDeletion(int alertText, final boolean isBatched, final Uri uri, final String toastText) {
        //Create a dialog
        YesNoAlertDialogFragment alertDialog = new YesNoAlertDialogFragment();

        //Initialize the dialog with some text
        Bundle args = new Bundle();
        args.putInt("Text", alertText);
        alertDialog.setArguments(args);

        //Configure a listener, which will manage deletion in case the positive button is clicked
        alertDialog.setOnButtonClickedListener(new YesNoAlertDialogFragment.OnButtonClickedListener() {
            @Override
            public void onButtonClicked(boolean isPositiveClicked) {
                if(isPositiveClicked) {
                    DeleteDataTask deleteTask;
                    //Get the deletion task depending on the API supported by the device
                    if(isBatched && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // The where clause is built here, while the selection is still intact. The
                        // action mode is finished only after this listener has built it.
                        String where = prepareRemindeersSelection();
                        deleteTask = new DeleteDataTask(getActivity().getApplicationContext(), where);
                    }
                    else
                        deleteTask = new DeleteDataTask(getActivity().getApplicationContext());
                    // The deletion runs asynchronously, so the toast below can appear before the
                    // rows are actually gone.
                    TaskStarter.ExecuteAsyncTask(deleteTask, uri);

                    // Shown as soon as the deletion is started.
                    Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
                }

                //Always try to clear the action mode
                if(mActionMode != null)
                    mActionMode.finish();
            }
        });

        // The tag identifies this confirmation dialog in the fragment manager.
        alertDialog.show(getFragmentManager(), "ScheduleDeleteRemindeer");
    }

    /**
     * This listener reacts to changes in the app shared preferences.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Both keys feed a single enabled state: reminders must be on and quiet hours
                    // off. A missing value counts as reminders on and quiet hours off.
                    if(key.compareTo(AppConstants.PREF_BIG_BUTTON) == 0 ||
                            key.compareTo(AppConstants.PREF_QUIET_HOURS_STATE) == 0) {
                        View root = getView();
                        if (sharedPreferences.getBoolean(AppConstants.PREF_BIG_BUTTON, true) &&
                            !sharedPreferences.getBoolean(AppConstants.PREF_QUIET_HOURS_STATE, false)) {
                            mAdapter.setEnabledState(true);
                            refreshView();

                            //Fade out the 'reminders disabled' label
                            if(root != null) {
                                View warningLabel = root.findViewById(R.id.schedule_list_remindeers_disabled);
                                // The fade plays only on an actual change of visibility, so
                                // repeated calls with the same state do not replay it.
                                if (warningLabel.getVisibility() != View.GONE) {
                                    if (mAnimationNeeded) {
                                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                                        anim.setDuration(1200);
                                        warningLabel.startAnimation(anim);
                                    }
                                    warningLabel.setVisibility(View.GONE);
                                }
                            }
                        }
                        else {
                            mAdapter.setEnabledState(false);
                            refreshView();

                            //Fade in the 'reminders disabled' label
                            if(root != null) {
                                View warningLabel = root.findViewById(R.id.schedule_list_remindeers_disabled);
                                // Same guard as for hiding: the label fades in only when it is not
                                // already visible.
                                if(warningLabel.getVisibility() != View.VISIBLE) {
                                    if(mAnimationNeeded) {
                                        AlphaAnimation anim = new AlphaAnimation(0, 1);
                                        anim.setDuration(1200);
                                        warningLabel.startAnimation(anim);
                                    }

                                }
                                warningLabel.setVisibility(View.VISIBLE);
                            }
                            // While reminders are disabled, any batch of chosen remindeers is
                            // dropped.
                            clearSelection();
                        }
                    }
                    else if(key.compareTo(AppConstants.PREF_AUDIO_STATE) == 0) {
                        mAdapter.setCustomSoundState(sharedPreferences.getBoolean(AppConstants.PREF_AUDIO_STATE, true));
                        refreshView();
                    }

                    //Re-enable animation
                    mAnimationNeeded = true;
                }
            };
}
