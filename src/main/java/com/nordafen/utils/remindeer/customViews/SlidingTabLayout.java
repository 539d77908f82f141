package com.nordafen.utils.remindeer.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a {@link ViewPager}: one tab per page, inflated from the layout given to
 * {@link #setCustomTabView(int, int)}. Tapping a tab selects its page. The selected tab is
 * underlined in the colorizer's indicator colour, and tabs are separated by its divider colour.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
    /**
     * Gives the colours of the selected tab underline and of the divider after each tab.
     */
    public interface TabColorizer
    {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Implemented by a pager adapter whose tabs show an icon next to the title.
     */
    public interface TabHeaderImageSetter
    {
        /**
         * @return the drawable resource id of the tab icon, or 0 for none
         */
        int getTabDrawable(int position);
    }

    private static final int INDICATOR_HEIGHT_DIPS = 3;
    private static final int DIVIDER_WIDTH_DIPS = 1;

    //Used to hold the tab views and draw the underline and dividers
    private final TabStrip mTabStrip;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private TabColorizer mTabColorizer;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;

    public SlidingTabLayout(Context context)
    {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Makes the strip at least as wide as this view, so the tabs can share the width.
        setFillViewport(true);

        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer)
    {
        mTabColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * Sets the layout inflated for each tab and the id of the TextView in it that shows the title
     * (and the icon, as a compound drawable). Call before {@link #setViewPager(ViewPager)}.
     */
    public void setCustomTabView(int layoutResId, int textViewId)
    {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * The listener gets every page change of the pager set by {@link #setViewPager(ViewPager)}.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds the tabs from the pager's adapter, which must already be set.
     */
    public void setViewPager(ViewPager viewPager)
    {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if(viewPager != null)
        {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
            mTabStrip.setSelectedPosition(viewPager.getCurrentItem());
        }
    }

    private void populateTabStrip()
    {
        PagerAdapter adapter = mViewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for(int i = 0; i < adapter.getCount(); i++)
        {
            View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
            TextView tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            tabTitleView.setText(adapter.getPageTitle(i));
            if(adapter instanceof TabHeaderImageSetter)
            {
                // The icon goes above the title, centred like it; a 0 id means no icon.
                tabTitleView.setCompoundDrawablesWithIntrinsicBounds(
                        0, ((TabHeaderImageSetter) adapter).getTabDrawable(i), 0, 0);
            }

            // All tabs share the width evenly; if they do not fit, the strip scrolls.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            params.width = 0;
            params.weight = 1;

            final int position = i;
            tabView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView, params);
        }
    }

    /**
     * Scrolls so that the tab at position is shown, when the tabs are wider than this view.
     */
    private void scrollToTab(int position)
    {
        View tabView = mTabStrip.getChildAt(position);
        if(tabView != null)
        {
            smoothScrollTo(tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2, 0);
        }
    }

    /**
     * Marks the selected tab and forwards every page change to the listener of
     * {@link #setOnPageChangeListener(ViewPager.OnPageChangeListener)}.
     */
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            if(mViewPagerPageChangeListener != null)
            {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position)
        {
            mTabStrip.setSelectedPosition(position);
            scrollToTab(position);
            if(mViewPagerPageChangeListener != null)
            {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            if(mViewPagerPageChangeListener != null)
            {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Row of tab views that draws the selected tab underline and the dividers over them.
     */
    private class TabStrip extends LinearLayout
    {
        private final Paint mPaint = new Paint();
        private int mSelectedPosition;

        TabStrip(Context context)
        {
            super(context);
        }

        void setSelectedPosition(int position)
        {
            mSelectedPosition = position;
            // The selected state also lets the tab layout's own selectors react.
            for(int i = 0; i < getChildCount(); i++)
            {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas)
        {
            // Drawn after the tabs so that tab backgrounds do not cover the marks.
            super.dispatchDraw(canvas);
            if(mTabColorizer == null)
            {
                return;
            }

            float density = getResources().getDisplayMetrics().density;
            int height = getHeight();
            for(int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                if(i == mSelectedPosition)
                {
                    mPaint.setColor(mTabColorizer.getIndicatorColor(i));
                    canvas.drawRect(child.getLeft(), height - INDICATOR_HEIGHT_DIPS * density,
                            child.getRight(), height, mPaint);
                }
                if(i < getChildCount() - 1)
                {
                    // The divider after tab i covers the middle half of the strip's height.
                    mPaint.setColor(mTabColorizer.getDividerColor(i));
                    canvas.drawRect(child.getRight() - DIVIDER_WIDTH_DIPS * density, height / 4f,
                            child.getRight(), height * 3 / 4f, mPaint);
                }
            }
        }
    }
}
