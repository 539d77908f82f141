package com.nordafen.utils.remindeer.activities;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.adapters.NotificationPopupPagerAdapter;
import com.nordafen.utils.remindeer.alarmsManagement.DeleteDataTask;
import com.nordafen.utils.remindeer.alarmsManagement.TaskStarter;
import com.nordafen.utils.remindeer.database.DatabaseContract;
import com.nordafen.utils.remindeer.helperClasses.AppConstants;

import java.util.Locale;

/**
 * Class to show {@link android.support.v4.view.ViewPager} with notification texts.
 */
public class NotificationPopupActivity extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String POSITION_INDICATOR_FORMAT = "%d / %d"; //Format for indicator string

    private NotificationPopupPagerAdapter mAdapter;     //Pager adapter backed by notifications cursor
    private ViewPager mViewPager;                       //Displays notification pages
    private ImageButton mNextButton;                    //Button to switch to next notification
    private ImageButton mPrevButton;                    //Button to switch to previous notification
    private TextView mPositionIndicator;                //Shows page no.
    private int mCurrentCount;                          //Total number of notifications in DB

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Retrieve intent data (indicates whether activity was showed on top)
        Intent requestIntent = getIntent();
        boolean isOnTop = requestIntent.getBooleanExtra("isOnTop", false);
        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);  //Get keyguard manager, because if we showed activity on top we must make it fix
        boolean isScreenLocked = keyguardManager.inKeyguardRestrictedInputMode();
        //Use transparent theme if shown on top of the lock screen
        if (isOnTop && isScreenLocked) {
            // The theme is set before super.onCreate so that it takes effect when the window is
            // built; set later, it would not reach the window. The transparent theme is used only
            // when the popup was asked to show on top and the keyguard is currently up.
            super.setTheme(R.style.TransparentPopUpThemeActivity);
        }

        super.onCreate(savedInstanceState);
        //If we are on top and screen is locked need to add flag to show over the lock screen
        if (isOnTop && isScreenLocked) {
            Window window = this.getWindow();
            // This is added after super.onCreate has set up the window and before the content view
            // is inflated.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(R.layout.notification_popup_activity_layout);
        //If we are on top and screen is locked set layout params to take all space (for floating window)
        if (isOnTop && isScreenLocked) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // This replaces the root container's layout params with MATCH_PARENT in both
            // directions, so the floating window is filled.
            findViewById(R.id.popup_notification_root_container).setLayoutParams(layoutParams);
            //Set title, because it won't be set without action bar
            ((Toolbar)findViewById(R.id.remindeer_toolbar)).setTitle(R.string.app_name);
        }
        // The adapter starts with no cursor. Pages appear only once the loader delivers its first
        // cursor in onLoadFinished.
        mAdapter = new NotificationPopupPagerAdapter(getSupportFragmentManager(), null);
        mViewPager = (ViewPager) findViewById(R.id.popup_notification_pager);
        mViewPager.setAdapter(mAdapter);
        mNextButton = (ImageButton) findViewById(R.id.popup_notification_btn_next);
        mPrevButton = (ImageButton) findViewById(R.id.popup_notification_btn_prev);
        mPositionIndicator = (TextView) findViewById(R.id.popup_notification_header_indicator);
        //Init loader and set click listener to handle next and prev button click's
        getSupportLoaderManager().initLoader(-1, null ,this);
        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        //Set listener to dismiss all button and dismiss current
        findViewById(R.id.popup_notification_dismiss_all_btn).setOnClickListener(this);
        findViewById(R.id.popup_notification_dismiss_btn).setOnClickListener(this);
        //Set listener to close button
        findViewById(R.id.popup_notification_close_btn).setOnClickListener(this);
        //Update indicators and prev/next buttons state on page change
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //Indicator positions start from 1
                updateIndicators(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String [] projection = {DatabaseContract.Notification._ID,
                DatabaseContract.Notification.COLUMN_NAME_TEXT,
                DatabaseContract.Notification.COLUMN_NAME_WAKE_TIME};
        // Rows are sorted by wake_time, newest first, so page 0 always shows the most recent
        // notification.
        return new CursorLoader(this, DatabaseContract.Notification.URI_NOTIFICATION_CONTENT, projection, null, null, "wake_time DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped before the null check, so the adapter always holds the latest
        // result. A null cursor leaves the count, the indicators and the activity unchanged.
        mAdapter.swapCursor(data);
        //Close activity if no data was received
        if (data != null) {
            mCurrentCount = data.getCount();
            // If a load returns zero rows, for example once every notification has been deleted,
            // the popup closes itself.
            if (mCurrentCount != 0) {
                mPositionIndicator.setVisibility(View.VISIBLE);
                mNextButton.setVisibility(View.VISIBLE);
                mPrevButton.setVisibility(View.VISIBLE);

                // The pager keeps its current item across reloads. Pager item 2 with 5 rows shows
                // "3 / 5".
                updateIndicators(mViewPager.getCurrentItem() + 1);
            }
            else finish();
        }
    }

    /**
     * curPosition is 1-based. Prev is disabled on page 1 and Next on the last page. With a single
     * notification, "1 / 1", both are disabled.
     */
    private void updateIndicators(int curPosition) {
        mPrevButton.setEnabled(curPosition != 1);
        mNextButton.setEnabled(curPosition != mCurrentCount);
        mPositionIndicator.setText(String.format(Locale.getDefault(), POSITION_INDICATOR_FORMAT, curPosition, mCurrentCount));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //Just set cursor as null
        mAdapter.swapCursor(null);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            //If prev button was clicked than change pager item
            case R.id.popup_notification_btn_prev: {
                int position = mViewPager.getCurrentItem();
                // Prev and Next are disabled at the ends, and ViewPager clamps an out-of-range
                // item anyway.
                mViewPager.setCurrentItem(position - 1);
                break;
            }
            //If next button was clicked change pager item to go to next element
            case R.id.popup_notification_btn_next: {
                int position = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(position + 1);
                break;
            }
            case R.id.popup_notification_dismiss_all_btn: {
                DeleteDataTask deleteDataTask = new DeleteDataTask(this);
                // All notifications are deleted in the background, and the activity closes without
                // waiting for the task to finish.
                TaskStarter.ExecuteAsyncTask(deleteDataTask, DatabaseContract.Notification.URI_NOTIFICATION_CONTENT);
                finish();
                break;
            }
            case R.id.popup_notification_dismiss_btn: {
                int curPosition = mViewPager.getCurrentItem();
                int id = mAdapter.getItemId(curPosition);
                // -1 from getItemId means there is no row at this position, so nothing is deleted.
                // The page stays on screen until the loader delivers a new cursor.
                if (id != -1) {
                    Uri deleteUri = Uri.withAppendedPath(DatabaseContract.Notification.URI_BASE_NOTIFICATION_ID_CONTENT, String.valueOf(id));
                    //Delete current notification from db by its id
                    DeleteDataTask deleteDataTask = new DeleteDataTask(getApplicationContext());
                    TaskStarter.ExecuteAsyncTask(deleteDataTask, deleteUri);
                }
                break;
            }
            case R.id.popup_notification_close_btn: {
                finish();
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // onDestroy also runs on configuration changes. Notification id 1, the same id the main
        // activity cancels, is dismissed whenever this popup is destroyed.
        cancelNotificationAndFinish();
        super.onDestroy();
    }

    private void cancelNotificationAndFinish() {
        NotificationManager notifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(AppConstants.REMINDEER_NOTIFICATION_ID);
        // This detaches the cursor from the adapter so that no page keeps using it.
        mAdapter.swapCursor(null);
    }
}
