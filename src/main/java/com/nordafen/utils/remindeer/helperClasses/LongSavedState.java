/*
 * Keeps one long value next to a view's parent saved state so it survives recreation. CREATOR
 * rebuilds instances from a parcel through the private constructor, and getLongValue hands the
 * value back.
 */
package com.nordafen.utils.remindeer.helperClasses;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.View;

public class LongSavedState extends View.BaseSavedState
{
    public static final Creator<LongSavedState> CREATOR = new Creator<LongSavedState>() {
        @Override
        public LongSavedState createFromParcel(Parcel source)
        {
            return new LongSavedState(source);
        }
    
        @Override
        public LongSavedState[] newArray(int size)
        {
            return new LongSavedState[size];
        }
    };
    
    private final long mValue;
    
    public LongSavedState(Parcelable superState, long value)
    {
        super(superState);
        mValue = value;
    }
    
    private LongSavedState(Parcel source)
    {
        super(source);
        // Reads the long after the parent state, in the same order writeToParcel writes them;
        // changing the order on either side breaks restoring.
        mValue = source.readLong();
    }
    
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeLong(mValue);
    }
    
    public long getLongValue()
    {
        return mValue;
    }
}
