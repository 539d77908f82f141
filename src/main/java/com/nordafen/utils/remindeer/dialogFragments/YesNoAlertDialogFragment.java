package com.nordafen.utils.remindeer.dialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.nordafen.utils.remindeer.R;

/**
 * Alert with a message and yes / no buttons, used to confirm deletions.
 * The message is the string resource id given under the "Text" argument.
 * The pressed button is reported through {@link #setOnButtonClickedListener(OnButtonClickedListener)}.
 */
public class YesNoAlertDialogFragment extends DialogFragment {

    private OnButtonClickedListener mListener;

    public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener) {
        mListener = onButtonClickedListener;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        //Create the dialog
        AlertDialog.Builder dialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.RemindeerAlertDialogTheme);
        } else {
            dialogBuilder = new AlertDialog.Builder(getActivity());
        }
        dialogBuilder.setMessage(getArguments().getInt("Text"));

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
        dialogBuilder.setPositiveButton(android.R.string.yes, clickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, clickListener);

        return dialogBuilder.create();
    }

    public interface OnButtonClickedListener {
        /**
         * @param isPositiveClicked true for the yes button, false for the no button
         */
        void onButtonClicked(boolean isPositiveClicked);
    }
}
