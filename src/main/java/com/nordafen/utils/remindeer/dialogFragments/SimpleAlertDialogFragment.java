package com.nordafen.utils.remindeer.dialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.nordafen.utils.remindeer.R;

/**
 * Alert with a message and an ok button that only closes it.
 * The message is the string resource id given under the "Text" argument.
 */
public class SimpleAlertDialogFragment extends DialogFragment {

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialogBuilder().setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * @return a builder in the app's dialog theme, holding the message of the "Text" argument
     */
    AlertDialog.Builder createDialogBuilder() {
        AlertDialog.Builder dialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.RemindeerAlertDialogTheme);
        } else {
            dialogBuilder = new AlertDialog.Builder(getActivity());
        }
        return dialogBuilder.setMessage(getArguments().getInt("Text"));
    }
}
