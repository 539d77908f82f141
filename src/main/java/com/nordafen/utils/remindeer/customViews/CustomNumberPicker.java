package com.nordafen.utils.remindeer.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plain number picker: a "+" button, the value and a "-" button, kept within min and max.
 * Used where the framework NumberPicker is not available.
 */
public class CustomNumberPicker extends LinearLayout implements View.OnClickListener
{
    //Used to raise the value by one
    private final Button mIncrementButton;

    //Used to show the current value
    private final TextView mValueText;

    //Used to store the allowed range and the current value
    private int mMinValue = 0;
    private int mMaxValue = 0;
    private int mValue = 0;

    /**
     * Plain constructor
     *
     * @param context   the context
     */
    public CustomNumberPicker(Context context)
    {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context   the context
     * @param attrs     the attributes
     */
    public CustomNumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mIncrementButton = new Button(context);
        mIncrementButton.setText("+");
        mIncrementButton.setOnClickListener(this);

        mValueText = new TextView(context);
        mValueText.setTextAppearance(context, android.R.style.TextAppearance_Large);
        mValueText.setText(String.valueOf(mValue));

        Button decrementButton = new Button(context);
        decrementButton.setText("-");
        decrementButton.setOnClickListener(this);

        addView(mIncrementButton);
        addView(mValueText);
        addView(decrementButton);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks past either end leave the value at that end.
        setValue(v == mIncrementButton ? mValue + 1 : mValue - 1);
    }

    public void setMinValue(int minValue)
    {
        mMinValue = minValue;
        setValue(mValue);
    }

    public void setMaxValue(int maxValue)
    {
        mMaxValue = maxValue;
        setValue(mValue);
    }

    /**
     * Sets the value, clamped to the range; set the range first, as with NumberPicker.
     */
    public void setValue(int value)
    {
        mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        mValueText.setText(String.valueOf(mValue));
    }

    public int getValue()
    {
        return mValue;
    }
}
