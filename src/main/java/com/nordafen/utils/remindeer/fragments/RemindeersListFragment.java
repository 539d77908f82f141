package com.nordafen.utils.remindeer.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.adapters.RemindeersAdapter;
import com.nordafen.utils.remindeer.alarmsManagement.DeleteDataTask;
import com.nordafen.utils.remindeer.alarmsManagement.DuplicateDataTask;
import com.nordafen.utils.remindeer.alarmsManagement.TaskStarter;
import com.nordafen.utils.remindeer.customViews.SelectableLayout;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.dialogFragments.RenameGroupDialogFragment;
import com.nordafen.utils.remindeer.dialogFragments.YesNoAlertDialogFragment;
import com.nordafen.utils.remindeer.helperClasses.OnRemindeerEditListener;

import java.util.ArrayList;

/**
 * This fragment displays the list of the registered alarms in the database.
 */
public class RemindeersListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, RemindeersAdapter.OnActionRequiredListener {
    private static final String sIsSelectedItemGroupKey = "IsSelectedItemGroup";
    private static final String sSelectedItemIdKey = "SelectedItemId";
    private static final String sExpandedGroupsKey = "ExpandedGroups";

    private ArrayList<Integer> mExpandedGroups = null; //Positions of the groups that were expanded, expanded again once the list of groups is loaded
    private ExpandableListView mList;
    private RemindeersAdapter mAdapter;
    private OnRemindeerEditListener mRemindeerEditListener;
    private ActionMode mActionMode = null;
    private boolean mIsGroupSelected = false;
    private boolean mIsLoaderResetRequired = false; //Keeps track of when the loaders should be refreshed OnResume
    private SelectableLayout mCurrentSelectedView;
    private ActionMode.Callback mActionModeCallback;

    /**
     * Creates a new instance of ListFragment to display the list of the registered alarms
     *
     * @param position The position stored in the fragment's arguments.
     * @return The newly created fragment.
     */
    public static RemindeersListFragment newInstance(int position) {
        RemindeersListFragment fragment = new RemindeersListFragment();
        Bundle args = new Bundle();
        // Stored in the arguments so the value survives the fragment being recreated.
        args.putInt("Position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //The parameters necessary for the adapter
        String[] listGroupParams = {
                DatabaseContract.Group.COLUMN_NAME_TITLE,
                DatabaseContract.Group.COLUMN_NAME_IS_ENABLED};
        int[] listGroupsViews = {
                R.id.remindeers_list_group_title,
                R.id.remindeers_switch};
        String[] listRemindeerParams = {
                DatabaseContract.Remindeer.COLUMN_NAME_TITLE,
                DatabaseContract.Remindeer.FULL_COLUMN_NAME_IS_ACTIVE};
        int[] listRemindeerViews = {
                R.id.remindeers_list_remindeer_title,
                R.id.remindeers_switch};

        //Create the adapter
        mAdapter = new RemindeersAdapter(
                getActivity(), // context
                R.layout.remindeers_list_group_layout, // xml group layout
                R.layout.remindeers_list_item_layout, // xml child layout
                listGroupParams, // the fields from the group to associate to the views
                listGroupsViews, // the views to which the group fields must be attached to
                listRemindeerParams, // the fields from the children to associate to the views
                listRemindeerViews, // the views to which the children fields must be attached to
                this); // Listener to the adapter to call methods such as onGroupExpanded and onItemSelectedViewCreated
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // To get the listener
        Activity activity = getActivity();
        try {
            // The host activity must implement OnRemindeerEditListener; otherwise attaching fails
            // with a clear message.
            mRemindeerEditListener = (OnRemindeerEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRemindeerEditListener");
        }

        // Initialize the loader to query the list of groups of remindeer. If it exists, will reuse what was there before
        getLoaderManager().initLoader(-1, null, this);

        //If the adapter exists, query the groups it had queried before. If not, nothing will be done
        if (mAdapter != null) {
            SparseIntArray groups = mAdapter.getGroupsMap();
            for (int i = 0; i < groups.size(); i++) {
                Loader loader = getLoaderManager().getLoader(groups.keyAt(i));
                if (loader == null || loader.isReset())
                    getLoaderManager().initLoader(groups.keyAt(i), null, this); //If the loader does not exist (adapter was created and populated, and then the view was destroyed and created again) or has been reset, call initLoader to get the previous loader back, or creating it new.
                else
                    getLoaderManager().restartLoader(groups.keyAt(i), null, this); //If the loader has been saved, call restartLoader for it to refresh data.
            }
            mAdapter.onAdapterReused();
        }
        // Loaders were just refreshed here, so the following onResume must not restart them a
        // second time.
        mIsLoaderResetRequired = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.remindeers_expand_list) { //If the long pressed view is the list
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            MenuInflater inflater = getActivity().getMenuInflater();

            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            String title = getResources().getString(R.string.remindeers_list_context_title);

            if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {//If the long pressed object is a group
                //Get the group from the adapter
                Cursor group = mAdapter.getGroup(groupPos);
                if (group != null) {
                    menu.setHeaderTitle(String.format(title, group.getString(
                            group.getColumnIndex(DatabaseContract.Group.COLUMN_NAME_TITLE))));
                    inflater.inflate(R.menu.remindeers_list_group_menu, menu);
                    // The group with _id 1 cannot be deleted, so its delete entry is hidden. The
                    // action mode menu applies the same rule.
                    if (group.getInt(group.getColumnIndex(DatabaseContract.Group._ID)) == 1) {
                        MenuItem item = menu.findItem(R.id.remindeers_list_delete_action);
                        item.setVisible(false);
                    }
                }
            } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {//If it was an item
                int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

                Cursor child = mAdapter.getChild(groupPos, childPos);
                if (child != null) {
                    menu.setHeaderTitle(String.format(title, child.getString(
                            child.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_TITLE))));
                    inflater.inflate(R.menu.remindeers_list_remindeer_menu, menu);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item events reach every fragment in turn. Only the visible one handles the
        // event; the others return false so it passes on.
        if (getUserVisibleHint()) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            if (info != null) {
                int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    onGroupActionRequired(groupPos, item.getItemId());
                } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
                    onRemindeerActionRequired(groupPos, childPos, item.getItemId());
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.remindeers_list_fragment_layout, container, false);

        if (v == null)
            return null;

        //Pick the expandable list view object
        mList = (ExpandableListView) v.findViewById(R.id.remindeers_expand_list);

        // Add a footer at the end of the list
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_layout, mList, false);
        // On older platform versions a footer can only be added before the adapter is set, so this
        // must stay ahead of setAdapter.
        mList.addFooterView(convertView, null, false);
        mList.setAdapter(mAdapter);
        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                editRemindeer(groupPosition, childPosition);
                return true;
            }
        });

        //Register the context menu and get the callback
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            registerForContextMenu(mList);
        else {
            initializeActionModeCallback();
            mList.setOnItemLongClickListener(mItemLongClickListener);
        }
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mExpandedGroups = savedInstanceState.getIntegerArrayList(sExpandedGroupsKey);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mIsGroupSelected = savedInstanceState.getBoolean(sIsSelectedItemGroupKey);
                // The adapter keeps this id and calls onItemSelectedViewCreated once the matching
                // row is drawn, which restarts the action mode.
                if (savedInstanceState.containsKey(sSelectedItemIdKey))
                    mAdapter.setSelectedItem(savedInstanceState.getInt(sSelectedItemIdKey), mIsGroupSelected);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ArrayList<Integer> checkedGroups = new ArrayList<>();
        // Only expanded groups are saved, by position, and they are re-expanded once the groups
        // cursor arrives.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            if (mList.isGroupExpanded(i))
                checkedGroups.add(i);
        }
        outState.putIntegerArrayList(sExpandedGroupsKey, checkedGroups);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mCurrentSelectedView != null) {
                // The tag must hold an Integer id; the same value is handed back to the adapter in
                // onActivityCreated.
                outState.putInt(sSelectedItemIdKey, (int) mCurrentSelectedView.getTag());
            }
            outState.putBoolean(sIsSelectedItemGroupKey, mIsGroupSelected);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //Prepare loaders refresh when the fragment is resumed
        mIsLoaderResetRequired = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set in onPause and cleared in onAttach, so loaders are restarted only when
        // returning from a pause, not on the first resume.
        if (mIsLoaderResetRequired) {
            //Restart the list of groups loader to refresh data
            getLoaderManager().restartLoader(-1, null, this);
            // If the adapter exists, query the groups it had queried before. If not, nothing will be done
            if (mAdapter != null) {
                SparseIntArray groups = mAdapter.getGroupsMap();
                for (int i = 0; i < groups.size(); i++) {
                    Loader loader = getLoaderManager().getLoader(groups.keyAt(i));
                    if (loader == null || loader.isReset()) {
                        getLoaderManager().initLoader(groups.keyAt(i), null, this); //If the loader did not exist or has been reset, call initLoader to get the previous loaders back, or creating them new.
                    } else {
                        getLoaderManager().restartLoader(groups.keyAt(i), null, this); //If the loader has been saved, call restartLoader for it to refresh data.
                    }
                }
            }
        }
        mIsLoaderResetRequired = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the adapter release what it holds for the loaders when this fragment goes away.
        if (mAdapter != null)
            mAdapter.onAdapterDestroyed();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //If this is the loader for the groups, return the cursor loader for the groups or if this is a loader for the items of a group return the loader for the children. Same for onLoadFinished()
        String[] projection;
        String selection;
        Uri contentUri;
        // Id -1 is reserved for the loader that lists the groups; every other id is treated as a
        // group id.
        if (id == -1) {
            projection = new String[]{
                    DatabaseContract.Group._ID,
                    DatabaseContract.Group.COLUMN_NAME_TITLE,
                    DatabaseContract.Group.COLUMN_NAME_IS_ENABLED
            };
            selection = null;
            contentUri = DatabaseContract.Group.URI_GROUP_CONTENT;
        } else {
            projection = new String[]{
                    DatabaseContract.Remindeer._ID,
                    DatabaseContract.Remindeer.COLUMN_NAME_TITLE,
                    DatabaseContract.Remindeer.COLUMN_NAME_IS_ACTIVE,
                    DatabaseContract.Remindeer.COLUMN_NAME_REPETITION_MODE,
                    DatabaseContract.Remindeer.COLUMN_NAME_START_DATE,
                    DatabaseContract.Remindeer.COLUMN_NAME_PRIMARY_INTERVAL,
                    DatabaseContract.Remindeer.COLUMN_NAME_SECONDARY_INTERVAL,
                    DatabaseContract.Remindeer.COLUMN_NAME_GROUP_ID,
                    DatabaseContract.Remindeer.COLUMN_NAME_CUSTOM_SOUND,
                    DatabaseContract.Remindeer.COLUMN_NAME_IS_TEXT_NOTIFICATION
            };
            // Loader ids other than -1 are database group ids, so each expanded group gets its own
            // loader and its children are filtered by that id. A group id of -1 would collide with
            // the groups loader.
            selection = "group_id=" + id;
            contentUri = DatabaseContract.Remindeer.URI_REMINDEER_CONTENT;
        }
        return new CursorLoader(
                getActivity(),
                contentUri,
                projection,
                selection,
                null,
                null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        if (loaderId == -1) { //Set the returned list of groups' data to the groups
            mAdapter.setGroupCursor(data);
            // Expanding a group makes the adapter call onGroupExpanded, which starts that group's
            // children loader. The saved list is then cleared so later reloads of the groups do
            // not expand them again.
            if (mExpandedGroups != null) { //If there are previously expanded groups to restore
                // These are list positions saved in onSaveInstanceState, so they only match if the
                // group order is unchanged.
                for (int i = 0; i < mExpandedGroups.size(); i++) {
                    mList.expandGroup(mExpandedGroups.get(i));
                }
                mExpandedGroups = null;
            }
        } else { //Set the returned items' data to the group the loader had been initialised with.
            SparseIntArray groupIds = mAdapter.getGroupsMap();
            try {
                // The groups map translates the loader id, which is a group id, into the group's
                // current position in the list.
                int groupPos = groupIds.get(loaderId);
                mAdapter.setChildrenCursor(groupPos, data);
            } catch (NullPointerException e) { //If the adapter has expired, the query will be done again on the next request
                Log.w("remindeer.List", "Adapter has expired, try again on next query: " + e.getMessage());
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        int loaderId = loader.getId();
        if (loaderId == -1) { //Reset the cursor of the groups of remindeer
            // The adapter must drop the cursor here because the loader is about to close it.
            mAdapter.setGroupCursor(null);
        } else { //Or reset the cursor of the items of a group
            SparseIntArray groupIds = mAdapter.getGroupsMap();
            try {
                int groupPos = groupIds.get(loaderId);
                // Detaches the children cursor of the group mapped to this loader before the
                // loader closes it.
                mAdapter.setChildrenCursor(groupPos, null);
            } catch (NullPointerException e) { //If the adapter has expired, there are no cursors to invalidate
                Log.w("remindeer.List", "Adapter has expired, try again on next query: " + e.getMessage());
            }
        }
    }

    /**
     * Initializes the loaders of a group of alarms when it's expanded in the list.
     *
     * @param groupId The group which was expanded
     */
    @Override
    public void onGroupExpanded(int groupId) {
        // The adapter can call this while the fragment is detached, and getLoaderManager must not
        // be used then.
        if (isAdded()) {
            Loader loader = getLoaderManager().getLoader(groupId);
            // An existing loader is restarted so that re-expanding a group reloads its children
            // from the database.
            if ((loader == null) || loader.isReset()) //If the loader does not exist or has been reset, call initLoader to get the loader back, or create it new
                getLoaderManager().initLoader(groupId, null, this);
            else //Otherwise restart the loader to refresh its data
                getLoaderManager().restartLoader(groupId, null, this);
        }
    }

    /**
     * Called when the view of the selected item is created
     *
     * @param view The view corresponding to the item that was selected
     */
    @Override
    public void onItemSelectedViewCreated(View view) {
        // Used when a saved selection is restored: the row is marked again and the action mode is
        // reopened for it.
        mCurrentSelectedView = (SelectableLayout) view;
        mCurrentSelectedView.setIsItemSelected(true);
        onItemSelectedChanged();
    }

    /**
     * Called to clear the current selection and exit the action mode.
     */
    public void clearSelection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            if (mActionMode != null)
                mActionMode.finish();
    }

    /**
     * Called when a selection was made or cancelled on the remindeers list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onItemSelectedChanged() {
        if (mCurrentSelectedView != null) { // Item selected, start the action mode
            if (mActionMode == null)
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback); //Start the action mode
            else
                mActionMode.invalidate(); //Refresh the action mode in case the item selected is different
        } else if (mActionMode != null) // Close the action mode
            mActionMode.finish(); //Exit the action mode
    }

    /**
     * Called when a long click is made on an item in the expandable list.
     */
    private final AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Groups and remindeers can share the same database id, so the group flag is needed to
            // tell them apart.
            boolean isGroup = ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP; // Determine whether it is a group or an item
            if (mCurrentSelectedView != null) {
                mCurrentSelectedView.setIsItemSelected(false); //Unselect the previously selected item
                // A long press on the row that is already selected clears the selection, and
                // onItemSelectedChanged then closes the action mode.
                if (mCurrentSelectedView.getTag().equals(view.getTag()) && mIsGroupSelected == isGroup) //If the current selected item is the same, unselect it
                    mCurrentSelectedView = null;
                else { //Else, select the new clicked item
                    mCurrentSelectedView = (SelectableLayout) view;
                    mCurrentSelectedView.setIsItemSelected(true);
                }
            } else {
                mCurrentSelectedView = (SelectableLayout) view;
                mCurrentSelectedView.setIsItemSelected(true);
            }
            // This is set after the comparison above, because that comparison needs the type of
            // the previous selection.
            mIsGroupSelected = isGroup;
            onItemSelectedChanged();
            return true;
        }
    };

    /**
     * Initializes the action mode callback
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initializeActionModeCallback() {
        mActionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The same Menu object is reused on each invalidate, so it is cleared first to
                // avoid stacking group and remindeer items.
                menu.clear();
                MenuInflater inflater = mode.getMenuInflater();

                if (mIsGroupSelected) {
                    inflater.inflate(R.menu.remindeers_list_group_menu, menu);
                    // The selected view's tag holds the database id, not the list position, so 1
                    // here is the group that cannot be deleted.
                    if ((int) mCurrentSelectedView.getTag() == 1) {
                        menu.findItem(R.id.remindeers_list_delete_action).setVisible(false);
                    }
                } else {
                    inflater.inflate(R.menu.remindeers_list_remindeer_menu, menu);
                }
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The default tag holds the database id and the title is stored under a second tag
                // key. Both are passed to the id-based overloads, not the position-based ones.
                int selectedItemId = (int) mCurrentSelectedView.getTag();
                String title = (String) mCurrentSelectedView.getTag(R.id.remindeers_list_remindeer_title);
                if (mIsGroupSelected)
                    onGroupActionRequired(selectedItemId, title, item.getItemId());
                else
                    onRemindeerActionRequired(selectedItemId, title, item.getItemId());
                // Finishing the mode triggers onDestroyActionMode, which clears the selected row.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared so the next selection starts a new action mode instead of invalidating a
                // finished one.
                mActionMode = null;
                if (mCurrentSelectedView != null) {
                    mCurrentSelectedView.setIsItemSelected(false);
                    mCurrentSelectedView = null;
                }
            }
        };
    }

    /**
     * Some action is needed to perform on the selected group
     *
     * @param groupPos The position of the group in the expandable list.
     * @param actionId The id representing the action that is needed to perform.
     */
    private void onGroupActionRequired(int groupPos, int actionId) {
        // Resolves a list position into the group's database id and title. The context menu path
        // works with positions, the action mode path with ids.
        Cursor group = mAdapter.getGroup(groupPos);
        if (group != null) {
            int groupId = group.getInt(group.getColumnIndex(DatabaseContract.Group._ID));
            String title = group.getString(group.getColumnIndex(DatabaseContract.Group.COLUMN_NAME_TITLE));
            onGroupActionRequired(groupId, title, actionId);
        }
    }

    /**
     * Some action is needed to perform on the selected group that is given by its id
     *
     * @param groupId The group on which to perform the action
     * @param title   Needed by some actions (eg: displaying which group was deleted, or getting the title).
     * @param actionId The id representing the action that is needed to perform.
     */
    private void onGroupActionRequired(int groupId, String title, int actionId) {
        switch(actionId){
            case R.id.remindeers_list_edit_action:
                DialogFragment renameDialog = new RenameGroupDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("Title", title);
                // The rename dialog reads the id back as a string under the "ID" key.
                bundle.putString("ID", String.valueOf(groupId));
                renameDialog.setArguments(bundle);
                renameDialog.show(getFragmentManager(), "ListRenameGroup");
                break;
            case R.id.remindeers_list_delete_action:
                deleteData(groupId, title, R.string.remindeers_list_delete_group_warning, R.string.remindeers_list_delete_group_toast, true);
                break;

        }
    }

    /**
     * Some action is needed to perform on an alarm
     *
     * @param groupPos The position of the remindeer's group in the expandable list.
     * @param childPos The position of the remindeer in its group in the expandable list.
     * @param actionId The id representing the action that is needed to perform.
     */
    private void onRemindeerActionRequired(int groupPos, int childPos, int actionId) {
        // Resolves a list position into the remindeer's id and title before delegating to the
        // id-based overload.
        Cursor child = mAdapter.getChild(groupPos, childPos);
        if (child != null) {
            int remindeerId = child.getInt(child.getColumnIndex(DatabaseContract.Remindeer._ID));
            String title = child.getString(child.getColumnIndex(DatabaseContract.Remindeer.COLUMN_NAME_TITLE));
            onRemindeerActionRequired(remindeerId, title, actionId);
        }
    }

    /**
     * Some action is needed to perform on an alarm
     *
     * @param remindeerId The alarm on which to perform the action
     * @param title       Needed by some actions (eg: displaying which alarm was deleted).
     * @param actionId    The id representing the action that is needed to perform.
     */
    private void onRemindeerActionRequired(int remindeerId, String title, int actionId) {
        Uri alarmUri;
        switch (actionId) {
            case R.id.remindeers_list_edit_action:
                editRemindeer(remindeerId);
                break;
            case R.id.remindeers_list_delete_action:
                deleteData(remindeerId, title, R.string.remindeers_list_delete_remindeer_warning, R.string.remindeers_list_delete_remindeer_toast, false);
                break;
            case R.id.remindeers_list_duplicate_action:
                alarmUri = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, String.valueOf(remindeerId));
                // Duplication runs in the background with the application context, like deletion.
                TaskStarter.ExecuteAsyncTask(new DuplicateDataTask(getActivity().getApplicationContext()), alarmUri);
                break;
        }
    }

    /**
     * Asks the adapter to refresh the views
     */
    public void refreshView() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes a group or item from the database and shows a toast
     *
     * @param id       The id to remove
     * @param title    The title to show on the toast
     * @param alertMsg The message to show on the alert dialog
     * @param toastMsg The message to show on the toast
     * @param isGroup  True if it is a group to delete, false for an item
     */
    private void deleteData(final int id, final String title, final int alertMsg, final int toastMsg, final boolean isGroup) {
        // Nothing is deleted until the user confirms in this dialog.
        YesNoAlertDialogFragment dialog = new YesNoAlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("Text", alertMsg);
        dialog.setArguments(bundle);
        dialog.setOnButtonClickedListener(new YesNoAlertDialogFragment.OnButtonClickedListener() {
            @Override
            public void onButtonClicked(boolean isPositiveClicked) {
                if (isPositiveClicked) {
                    Uri uri;
                    if (isGroup)
                        uri = Uri.withAppendedPath(DatabaseContract.Group.URI_BASE_GROUP_ID_CONTENT, String.valueOf(id));
                    else
                        uri = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, String.valueOf(id));
                    // The application context is used because the task can outlive this fragment
                    // and its activity.
                    TaskStarter.ExecuteAsyncTask(new DeleteDataTask(getActivity().getApplicationContext()), uri);
                    // The toast is shown as soon as the task starts, not when the deletion
                    // completes. toastMsg must contain one format placeholder for the title.
                    Toast.makeText(getActivity(), String.format(getResources().getString(toastMsg), title), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show(getFragmentManager(), "ListDeleteData");
    }

    /**
     * Asks the activity to open the editor of the selected alarm
     *
     * @param groupPos The position of the alarm's group in the expandable list
     * @param childPos The position of the alarm in its group in the expandable list
     */
    private void editRemindeer(int groupPos, int childPos) {
        Cursor child = mAdapter.getChild(groupPos, childPos);
        if (child != null) {
            int id = child.getInt(child.getColumnIndex(DatabaseContract.Remindeer._ID));
            editRemindeer(id);
        }
    }

    /**
     * Asks the activity to open the editor of the given alarm
     *
     * @param alarmId The id of the alarm to edit.
     */
    private void editRemindeer(int alarmId) {
        Uri uri = Uri.withAppendedPath(DatabaseContract.Remindeer.URI_BASE_REMINDEER_ID_CONTENT, String.valueOf(alarmId));
        // The listener is only set in onAttach, so edits requested before then are ignored.
        if (mRemindeerEditListener != null)
            mRemindeerEditListener.onRemindeerEdit(uri);
    }
}
