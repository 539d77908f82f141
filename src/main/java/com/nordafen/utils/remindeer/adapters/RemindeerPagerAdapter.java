/*
 * Supplies the three main tabs (schedule, remindeers and notifications) along with their titles
 * and their icons for SlidingTabLayout. Each fragment the pager instantiates is recorded in a
 * SparseArray by position and dropped again when destroyed, so refreshFragments and clearSelection
 * reach only fragments that currently exist. Positions 0, 1 and 2 map to the same tab in getItem,
 * getPageTitle, getTabDrawable and the casts in those two methods.
 */
package com.nordafen.utils.remindeer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.customViews.SlidingTabLayout;
import com.nordafen.utils.remindeer.fragments.NotificationsListFragment;
import com.nordafen.utils.remindeer.fragments.RemindeersListFragment;
import com.nordafen.utils.remindeer.fragments.ScheduleListFragment;

public class RemindeerPagerAdapter extends FragmentPagerAdapter implements SlidingTabLayout.TabHeaderImageSetter {

    /**
     * Positions 0 to 2 are the only ones the switches below handle.
     */
    private final static int NUM_FRAGMENTS = 3;

    private final Context mContext;
    private final SparseArray<Fragment> mRegisteredFragments;

    public RemindeerPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.mContext = context;
        mRegisteredFragments = new SparseArray<>(NUM_FRAGMENTS);
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0 to 2.
        Fragment result = null;
        switch (position) {
            case 0:
                result = ScheduleListFragment.newInstance(position);
                break;
            case 1:
                result = RemindeersListFragment.newInstance(position);
                break;
            case 2:
                result = NotificationsListFragment.newInstance(position);
                break;
        }
        return result;
    }

    @Override
    public int getCount() {
        return NUM_FRAGMENTS;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources res = mContext.getResources();
        final CharSequence title;
        switch (position) {
            case 0:
                title = res.getString(R.string.pager_schedule_fragment_title);
                break;
            case 1:
                title = res.getString(R.string.pager_remindeers_fragment_title);
                break;
            case 2:
                title = res.getString(R.string.pager_notifications_fragment_title);
                break;
            default:
                title = super.getPageTitle(position);
        }
        return title;
    }

    @Override
    public int getTabDrawable(int position) {
        final int drawable;

        switch (position) {
            case 0:
                drawable = R.drawable.ic_event_white_18dp;
                break;
            case 1:
                drawable = R.drawable.ic_schedule_white_18dp;
                break;
            case 2:
                drawable = R.drawable.ic_notifications_white_18dp;
                break;
            default:
                // 0 is used for unknown positions because no valid resource id is 0.
                drawable = 0;
        }

        return drawable;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns a fragment already held by the FragmentManager when one exists, for
        // example after the activity is recreated. Recording it here therefore also captures
        // fragments that getItem never built in this instance.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Keeps the map limited to fragments the pager still holds, so later calls never reach a
        // destroyed page.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public void refreshFragments() {
        // Each cast matches the type getItem creates at that position. A missing entry means the
        // page is not instantiated, and it is skipped.
        ScheduleListFragment scheduleListFragment = (ScheduleListFragment) mRegisteredFragments.get(0);
        if (scheduleListFragment != null)
            scheduleListFragment.refreshView();

        RemindeersListFragment remindeersListFragment = (RemindeersListFragment) mRegisteredFragments.get(1);
        if (remindeersListFragment != null)
            remindeersListFragment.refreshView();

        NotificationsListFragment notificationsListFragment = (NotificationsListFragment) mRegisteredFragments.get(2);
        if (notificationsListFragment != null)
            notificationsListFragment.refreshView();
    }

    /**
     * Only the first two tabs are cleared here; the notifications fragment is left untouched.
     */
    public void clearSelection() {
        ScheduleListFragment scheduleListFragment = (ScheduleListFragment) mRegisteredFragments.get(0);
        if (scheduleListFragment != null)
            scheduleListFragment.clearSelection();

        RemindeersListFragment remindeersListFragment = (RemindeersListFragment) mRegisteredFragments.get(1);
        if (remindeersListFragment != null)
            remindeersListFragment.clearSelection();
    }
}
