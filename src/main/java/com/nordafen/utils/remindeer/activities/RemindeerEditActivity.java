/*
 * Hosts the reminder edit fragment declared in its layout. onCreate hands the launching intent's
 * data URI to that fragment and sets up the toolbar with an up arrow. The fragment reports the
 * save outcome through finishAction, which shows a matching toast and closes the activity. Pause
 * and resume keep the shared visibility flag in step with this screen.
 */
package com.nordafen.utils.remindeer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.fragments.RemindeerEditFragment;
import com.nordafen.utils.remindeer.helperClasses.ApplicationStates;

public class RemindeerEditActivity extends AppCompatActivity
        implements RemindeerEditFragment.OnActionCompletedListener {

    private RemindeerEditFragment mFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get data from intent, which launched this activity
        setContentView(R.layout.remindeer_edit_activity_layout);
        Intent launchingIntent = getIntent();
        Uri remindeerUri = launchingIntent.getData();
        Toolbar toolbar = (Toolbar) findViewById(R.id.remindeer_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment comes from the inflated layout, so this lookup only works after
        // setContentView above.
        mFragment = (RemindeerEditFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_remindeer_edit);
        mFragment.updateUri(remindeerUri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            //On home button pressed close activity and return to main activity
            case android.R.id.home:
                // Returning true marks the up event as handled, so the default handling below is
                // skipped.
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here and set again in onResume, so the flag is true only while this screen is in
        // the foreground.
        ApplicationStates.setApplicationVisibility(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationStates.setApplicationVisibility(true);
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first; the fragment is told afterwards, and only if it was
        // found in onCreate.
        super.onBackPressed();
        if (mFragment != null) {
            mFragment.onBackPerformed();
        }
    }

    @Override
    public void finishAction(RemindeerEditFragment.OnActionCompletedListener.SUCCESS_STATE actionState) {
        // -1 stands for an unmatched state: no toast is shown, but the activity still finishes.
        int stringId = -1;
        switch(actionState) {
            case SUCCESS:
                stringId = R.string.edit_remindeer_save_successfully;
                break;
            case FAILURE:
                stringId = R.string.edit_remindeer_save_failure;
                break;
            case NOT_FOUND:
                stringId = R.string.edit_remindeer_save_not_found;
                break;
        }
        if (stringId != -1 && getApplicationContext() != null)
            Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_SHORT).show();
        finish();
    }
}
