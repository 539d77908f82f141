package com.nordafen.utils.remindeer.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.nordafen.utils.remindeer.R;

/**
 * Used to show a selected item
 */
public class SelectableLayout extends RelativeLayout
{
    //Used to store the layout selection
    private static final int[] STATE_ITEM_SELECTED = { R.attr.state_item_selected };

    //Used to mark items as being selected
    private boolean mIsItemSelected = false;

    /**
     * Plain constructor
     *
     * @param context   the context
     */
    public SelectableLayout(Context context)
    {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context   the context
     * @param attrs     the attributes
     */
    public SelectableLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context               the context
     * @param attrs                 the attributes
     * @param defaultStyleAttribute the style attributes
     */
    public SelectableLayout(Context context, AttributeSet attrs, int defaultStyleAttribute)
    {
        super(context, attrs, defaultStyleAttribute);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        //Add an additional space for the drawable state
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if(mIsItemSelected)
        {
            // The merge writes into the slot reserved by the +1 above. Without that slot there
            // would be no room for the extra state.
            mergeDrawableStates(drawableState, STATE_ITEM_SELECTED);
        }

        return drawableState;
    }

    /**
     * Marks the current item as being selected or not selected
     * @param isItemSelected    Indicates whether the item should be marked as selected
     */
    public void setIsItemSelected(boolean isItemSelected)
    {
        mIsItemSelected = isItemSelected;
        // Refreshing re-runs onCreateDrawableState, so drawables react to the new flag now instead
        // of at the next unrelated state change.
        refreshDrawableState();
    }
}
