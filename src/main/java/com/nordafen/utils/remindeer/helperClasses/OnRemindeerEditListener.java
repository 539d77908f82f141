package com.nordafen.utils.remindeer.helperClasses;

import android.net.Uri;

/**
 * Callback interface notified when a remindeer has been edited
 */
public interface OnRemindeerEditListener
{
    /**
     * The Uri identifies the remindeer that was edited.
     */
    void onRemindeerEdit(Uri editedRemindeerUri);
}
