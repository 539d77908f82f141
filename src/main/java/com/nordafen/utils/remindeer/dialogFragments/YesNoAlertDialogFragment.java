package com.nordafen.utils.remindeer.dialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.nordafen.utils.remindeer.R;

/**
 * Alert with a message and yes / no buttons, used to confirm deletions.
 * The message is the string resource id given under the "Text" argument.
 * The pressed button is reported through {@link #setOnButtonClickedListener(OnButtonClickedListener)}.
 */
public class YesNoAlertDialogFragment extends SimpleAlertDialogFragment {

    private OnButtonClickedListener mListener;

    public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener) {
        mListener = onButtonClickedListener;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = createDialogBuilder();

        // Both buttons share one listener; closing the dialog by back or outside touch reports
        // nothing.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onButtonClicked(which == DialogInterface.BUTTON_POSITIVE);
                }
            }
        };
        dialogBuilder.setPositiveButton(R.string.button_yes, clickListener);
        dialogBuilder.setNegativeButton(R.string.button_no, clickListener);

        return dialogBuilder.create();
    }

    public interface OnButtonClickedListener {
        /**
         * @param isPositiveClicked true for the yes button, false for the no button
         */
        void onButtonClicked(boolean isPositiveClicked);
    }
}
