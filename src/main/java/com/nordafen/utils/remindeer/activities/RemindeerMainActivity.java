package com.nordafen.utils.remindeer.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.adapters.RemindeerPagerAdapter;
import com.nordafen.utils.remindeer.alarmsManagement.StartRemindeerAlarmTask;
import com.nordafen.utils.remindeer.alarmsManagement.StopRemindeerAlarmTask;
import com.nordafen.utils.remindeer.alarmsManagement.TaskStarter;
import com.nordafen.utils.remindeer.customViews.SlidingTabLayout;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;
import com.nordafen.utils.remindeer.helperClasses.ApplicationStates;
import com.nordafen.utils.remindeer.helperClasses.Eula;
import com.nordafen.utils.remindeer.helperClasses.LoggerContextualInitializer;
import com.nordafen.utils.remindeer.helperClasses.OnRemindeerEditListener;

import java.util.Calendar;

/**
 * Main application activity.
 * Handles user's remindeers, notifications and settings.
 */
public class RemindeerMainActivity extends AppCompatActivity
        implements OnRemindeerEditListener, View.OnClickListener {

    private RemindeerPagerAdapter mAdapter;     //Adapter for ViewPager
    private ViewPager mViewPager;               //Contains all tabs of activity
    private Context mContext;                   //Context to use with notifications or showing toast
    private CompoundButton mMasterButton;       //Button to enable or disable notifications
    private String mCurrentDateFormat = "";     //Date format for remindeer list
    private String mCurrentTimeFormat = "";     //Time format for remindeer list
    private MenuItem mAudioOnItem;              //Audio on item
    private MenuItem mAudioOffItem;             //Audio off item

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Show EULA dialog if EULA hadn't accepted before
        Eula.showEula(this);

        //Initialize timeZone tracking mechanism
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The timezone ID is written only on the very first launch. A later launch never
        // overwrites the stored value here.
        if (!settings.contains(AppConstants.PREF_CURR_TIMEZONE)) {
            settings.edit().putString(AppConstants.PREF_CURR_TIMEZONE, Calendar.getInstance().getTimeZone().getID()).apply();
        }

        //Init logger
        LoggerContextualInitializer.initLogger(this);
        mContext = this;
        setContentView(R.layout.remindeer_main_activity_layout);
        mAdapter = new RemindeerPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        mViewPager = (ViewPager) findViewById(R.id.remindeer_pager);
        mViewPager.setAdapter(mAdapter);

        SlidingTabLayout slidingTabs = (SlidingTabLayout) findViewById(R.id.remindeer_tab_layout);
        slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(mContext, R.color.remindeer_accent_color);
            }

            @Override
            public int getDividerColor(int position) {
                return ContextCompat.getColor(mContext, R.color.remindeer_primary_color);
            }
        });

        slidingTabs.setCustomTabView(R.layout.tab_layout, R.id.tab_text);
        slidingTabs.setViewPager(mViewPager);
        //Set toolbar and action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.remindeer_toolbar);
        setSupportActionBar(toolbar);

        slidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Any selection in the adapter is cleared on every tab switch.
                mAdapter.clearSelection();
                //Delete notifications if user selected notifications tab (for better user visibility)
                if (position == 2) {
                    // Page index 2 is the notifications tab. Opening it cancels notification id 1,
                    // the same id the popup cancels.
                    NotificationManager notifyMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notifyMgr.cancel(AppConstants.REMINDEER_NOTIFICATION_ID);
                }
                //Remember whether notifications tab is currently visible
                ApplicationStates.setNotificationTabVisibility(position == 2);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        //Check if activity was opened due to notification pressed
        Intent intent = getIntent();
        String launchAction = intent.getAction();
        // The action is checked for null first, and compareTo returning 0 means the two strings
        // are equal. Only a launch from the notification jumps to tab 2.
        if (launchAction != null && launchAction.compareTo(AppConstants.ACTION_NOTIFICATION_PRESSED) == 0) {
            mViewPager.setCurrentItem(2);
        }
        //Find add button and set on click listener
        findViewById(R.id.remindeer_add_button).setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //Check if activity was opened due to notification pressed
        String launchAction = intent.getAction();
        // This handles an intent delivered to an instance that is already running, which onCreate
        // never sees.
        if (launchAction != null && launchAction.compareTo(AppConstants.ACTION_NOTIFICATION_PRESSED) == 0) {
            mViewPager.setCurrentItem(2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to add items to the action bar if present.
        getMenuInflater().inflate(R.menu.remindeers_list_activity_menu, menu);
        //Set up master button to enable or disable remindeer
        MenuItem item = menu.findItem(R.id.remindeers_list_master_button);
        // The master switch is the action view of a menu item. It exists only after the menu is
        // created, which is why onResume checks it for null.
        mMasterButton = (CompoundButton) MenuItemCompat.getActionView(item)
                .findViewById(R.id.remindeers_switch);
        mAudioOnItem = menu.findItem(R.id.remindeers_list_audio_on);
        mAudioOffItem = menu.findItem(R.id.remindeers_list_audio_off);
        //Store default preference values if they don't exist yet
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults are written only when a key is missing, so values already chosen by the user
        // are never reset here.
        if (!settings.contains(AppConstants.PREF_BIG_BUTTON)) {
            settings.edit().putBoolean(AppConstants.PREF_BIG_BUTTON, true).apply();
        }
        if (!settings.contains(AppConstants.PREF_QUIET_HOURS_STATE)) {
            settings.edit().putBoolean(AppConstants.PREF_QUIET_HOURS_STATE, false).apply();
        }
        if (!settings.contains(AppConstants.PREF_AUDIO_STATE)) {
            settings.edit().putBoolean(AppConstants.PREF_AUDIO_STATE, true).apply();
        }
        boolean isEnabled = settings.getBoolean(AppConstants.PREF_BIG_BUTTON, true);
        mMasterButton.setChecked(isEnabled);
        //Update audio icon
        boolean isAudioEnabled = settings.getBoolean(AppConstants.PREF_AUDIO_STATE, true);
        if (isAudioEnabled) {
            mAudioOnItem.setVisible(true);
            mAudioOffItem.setVisible(false);
        }
        else {
            mAudioOnItem.setVisible(false);
            mAudioOffItem.setVisible(true);
        }
        // The listener is attached after setChecked, so restoring the saved state does not start
        // or stop alarms or show a toast.
        mMasterButton.setOnCheckedChangeListener(mCheckedChangedListener);
        return true;
    }

    /**
     * Listener which handles enabling or disabling remindeer master button (button at action bar).
     * Enable/disable remindeers on tapping it and also save result to preferences.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // While quiet hours are active, toggling the switch only stores the preference. Alarms
            // are neither started nor stopped, and no toast is shown.
            boolean quietHoursState = preferences.getBoolean(AppConstants.PREF_QUIET_HOURS_STATE, false);
            if (isChecked) {
                //Save data in preferences to be able to restore remindeer state after activity reopening
                preferences.edit().putBoolean(AppConstants.PREF_BIG_BUTTON, true).apply();
                //Start remindeer alarms if quiet hours aren't enabled
                if (!quietHoursState) {
                    StartRemindeerAlarmTask startAlarmTask = new StartRemindeerAlarmTask(mContext);
                    TaskStarter.ExecuteAsyncTask(startAlarmTask, DatabaseContract.Remindeer.URI_REMINDEER_CONTENT);
                    //Show toast
                    Toast.makeText(mContext, R.string.remindeer_master_on_text, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                //Save data in preferences to be able to restore remindeer state after activity reopening
                preferences.edit().putBoolean(AppConstants.PREF_BIG_BUTTON, false).apply();
                //Stop remindeer alarms if quiet hours aren't enabled
                if (!quietHoursState) {
                    StopRemindeerAlarmTask stopAlarmTask = new StopRemindeerAlarmTask(mContext);
                    TaskStarter.ExecuteAsyncTask(stopAlarmTask, DatabaseContract.Remindeer.URI_REMINDEER_CONTENT);
                    //Show toast
                    Toast.makeText(mContext, R.string.remindeer_master_off_text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            //Show settings screen, with proper activity for version
            case R.id.remindeers_list_settings_action: {
                final Intent settingsIntent;
                //Show proper settings activity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    settingsIntent = new Intent(getApplicationContext(), SettingsActivityPost.class);
                }
                else {
                    settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                }
                //Start proper activity
                startActivity(settingsIntent);
                return true;
            }

            //Disable audio
            case R.id.remindeers_list_audio_on: {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                settings.edit().putBoolean(AppConstants.PREF_AUDIO_STATE, false).apply();
                mAudioOnItem.setVisible(false);
                mAudioOffItem.setVisible(true);
                Toast.makeText(mContext, R.string.remindeer_audio_off_text, Toast.LENGTH_SHORT).show();
                return true;
            }
            //Enable audio
            case R.id.remindeers_list_audio_off: {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                settings.edit().putBoolean(AppConstants.PREF_AUDIO_STATE, true).apply();
                mAudioOnItem.setVisible(true);
                mAudioOffItem.setVisible(false);
                Toast.makeText(mContext, R.string.remindeer_audio_on_text, Toast.LENGTH_SHORT).show();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Save current remindeer time & date format
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // These formats are snapshotted on pause, and onResume compares against them. The initial
        // empty strings mean no pause has happened yet.
        mCurrentDateFormat = settings.getString(AppConstants.PREF_DATE_FORMAT, AppConstants.DEFAULT_FORMAT);
        mCurrentTimeFormat = settings.getString(AppConstants.PREF_TIME_FORMAT, AppConstants.DEFAULT_FORMAT);
        //Set proper visibility flag
        ApplicationStates.setApplicationVisibility(false);
        ApplicationStates.setNotificationTabVisibility(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Remindeers refresh isn't needed if formats weren't saved on pause
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        ApplicationStates.setApplicationVisibility(true);
        // An empty snapshot means this is the first resume, so the refresh is skipped. Fragments
        // are rebuilt only when the date or time format changed while paused.
        if (mCurrentDateFormat.compareTo("") != 0) {
            String currentDateFormat = settings.getString(AppConstants.PREF_DATE_FORMAT, AppConstants.DEFAULT_FORMAT);
            String currentTimeFormat = settings.getString(AppConstants.PREF_TIME_FORMAT, AppConstants.DEFAULT_FORMAT);
            //Refresh fragments if date/time format changed
            if (mCurrentDateFormat.compareTo(currentDateFormat) != 0 ||
                    mCurrentTimeFormat.compareTo(currentTimeFormat) != 0) {
                mAdapter.refreshFragments();
            }
        }
        //Sync master button with the stored state
        //Listener is unregistered meanwhile (otherwise it will be called)
        if (mMasterButton != null) {
            // If the key is missing, the switch's own state is used as the default, so nothing
            // changes.
            boolean buttonState = settings.getBoolean(AppConstants.PREF_BIG_BUTTON, mMasterButton.isChecked());
            if (buttonState != mMasterButton.isChecked()) {
                //Disable listener not to consider button clicking by user
                mMasterButton.setOnCheckedChangeListener(null);
                mMasterButton.setChecked(buttonState);
                mMasterButton.invalidate();
                mMasterButton.setOnCheckedChangeListener(mCheckedChangedListener);
            }
        }
        // Both items are null until onCreateOptionsMenu has run.
        if (mAudioOnItem != null && mAudioOffItem != null) {
            //Update audio icon
            boolean isAudioEnabled = settings.getBoolean(AppConstants.PREF_AUDIO_STATE, true);
            mAudioOnItem.setVisible(isAudioEnabled);
            mAudioOffItem.setVisible(!isAudioEnabled);
        }
    }

    @Override
    public void onRemindeerEdit(Uri remindeerUri) {
        Intent intent = new Intent(getApplicationContext(), RemindeerEditActivity.class);
        intent.setData(remindeerUri);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.remindeer_add_button: {
                // The whole remindeer content URI, with no item id, asks the edit screen for a new
                // remindeer.
                onRemindeerEdit(DatabaseContract.Remindeer.URI_REMINDEER_CONTENT);
                break;
            }

        }
    }
}
