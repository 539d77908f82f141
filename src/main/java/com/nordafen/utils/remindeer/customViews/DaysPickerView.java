package com.nordafen.utils.remindeer.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordafen.utils.remindeer.R;

/**
 * Used to allow the user to pick the days of the week
 */
public class DaysPickerView extends LinearLayout implements CompoundButton.OnCheckedChangeListener
{
    //Used to store the selected days (in bitmap format)
    private int mSelectedDays = 0;

    /**
     * Constructor
     *
     * @param context   the context
     * @param attrs     The DaysPickerView attributes
     */
    public DaysPickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        String[] daysList = getResources().getStringArray(R.array.arr_days_of_week_short);
        View rootView = LayoutInflater.from(context).inflate(R.layout.days_picker_layout, this);
        for(int i = 0; i < daysList.length; i++)
        {
            // The layout must have views tagged day_1 to day_N for every entry in the days array,
            // each containing day_text and day_checkbox tags.
            View dayLayout = rootView.findViewWithTag("day_" + (i + 1));
            TextView dayTextView = (TextView)dayLayout.findViewWithTag("day_text");
            dayTextView.setText(daysList[i]);

            CheckBox dayCheckbox = (CheckBox)dayLayout.findViewWithTag("day_checkbox");
            // Each checkbox id is its day's bit: index 0 gives 1, index 2 gives 4, index 6 gives
            // 64, so all seven checked is 127.
            dayCheckbox.setId((int)Math.pow(2, i));
            dayCheckbox.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // XOR toggles the day's bit. This relies on exactly one callback per real state change,
        // which is why setSelectedDays detaches the listener.
        mSelectedDays = mSelectedDays ^ buttonView.getId();
    }

    /**
     * Used to return the days that the user has currently selected
     * @return  A bitmap representing the days of the week as a 7 bits long binary number
     */
    public int getSelectedDays()
    {
        return mSelectedDays;
    }

    /**
     * Used to mark the days as selected in the
     * number in bitmap form
     * @param selectedDays  The currently selected days
     */
    public void setSelectedDays(int selectedDays)
    {
        // Values outside 0 to 127 are ignored and leave the current selection unchanged.
        if(selectedDays >= 0 && selectedDays <= 127)
        {
            for(int i = 0; i < 7; i++)
            {
                int id = (int)Math.pow(2, i);
                CheckBox checkBox = (CheckBox)findViewById(id);
                if(checkBox != null)
                {
                    //Disable the listener so we do not get any unintended recursive calls
                    checkBox.setOnCheckedChangeListener(null);

                    //Change the state of the check box
                    checkBox.setChecked((selectedDays & id) == id);

                    //Reenable the listener
                    checkBox.setOnCheckedChangeListener(this);
                }
            }

            // The bitmap is set directly because the listener was detached while the boxes
            // changed.
            mSelectedDays = selectedDays;
        }
    }
}
