/*
 * Asks for a group title, inserts it as an enabled group through the content resolver, and reports
 * the new row id to an OnNewGroupCreatedListener. onCreateDialog builds the dialog with a positive
 * button, then replaces that button's click handler in an OnShowListener so that an empty title
 * shows a toast and keeps the dialog open. A non-empty title goes to saveNewGroup. Its returned
 * id, or -1, decides whether the listener and the confirmation toast run, and the dialog is
 * dismissed either way.
 */
package com.nordafen.utils.remindeer.dialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.database.DatabaseContract;

/**
 * Creates a dialog that contains EditText for group name and ok button.
 * Notification listener is set using {@link #setOnNewGroupCreatedListener(OnNewGroupCreatedListener)}.
 * This can be used to then list all of the groups.
 */
public class NewGroupDialogFragment extends DialogFragment {

    private EditText mGroupTitle;
    /**
     * Optional; when null the group is still saved and the toast still shown.
     */
    private OnNewGroupCreatedListener mListener;

    public void setOnNewGroupCreatedListener(OnNewGroupCreatedListener onNewGroupCreatedListener) {
        mListener = onNewGroupCreatedListener;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        //Get the dialog layout view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.group_dialog_layout, null);
        if (dialogLayout == null) {
            throw new IllegalStateException("Failed to create dialog view");
        }

        mGroupTitle = (EditText)dialogLayout.findViewById(R.id.group_dialog_title_txt);

        //Create the dialog
        AlertDialog.Builder dialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.RemindeerAlertDialogTheme);
        } else {
            dialogBuilder = new AlertDialog.Builder(getActivity());
        }
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setTitle(R.string.new_group_dialog_title);
        // The null handler only creates the button; the real handler is attached in onShow,
        // because a handler set on the builder closes the dialog after every click.
        dialogBuilder.setPositiveButton(R.string.button_confirm, null);

        final AlertDialog resDialog = dialogBuilder.create();
        resDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The button exists only once the dialog is shown, which is why this lookup sits
                // in onShow rather than right after create().
                Button b = resDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the empty string is rejected; a title made only of spaces still
                        // passes.
                        if (mGroupTitle.getText() != null && !mGroupTitle.getText().toString().isEmpty()) {
                            int id = saveNewGroup();
                            if (id != -1) {
                                if (mListener != null) {
                                    mListener.onNewGroupCreated(id);
                                }

                                // The format string receives the Editable itself, which %s renders
                                // through toString.
                                Toast.makeText(getActivity(),
                                        String.format(getResources().getString(R.string.group_create_dialog_toast),
                                                mGroupTitle.getText()), Toast.LENGTH_SHORT).show();
                            }
                            // Also reached when the insert returned -1, in which case the dialog
                            // closes without the listener call or the toast.
                            dismiss();
                        } else {
                            Toast.makeText(getActivity(), R.string.group_dialog_title_missing_toast, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        return resDialog;
    }

    private int saveNewGroup() {
        Uri groupUri = DatabaseContract.Group.URI_GROUP_CONTENT;

        ContentValues values = new ContentValues();
        String groupTitle = "";
        // Falls back to the empty title only if getText returns null; the click handler has
        // already filtered out empty text.
        if (mGroupTitle.getText() != null) groupTitle = mGroupTitle.getText().toString();

        values.put(DatabaseContract.Group.COLUMN_NAME_TITLE, groupTitle);
        // New groups start enabled, stored as 1.
        values.put(DatabaseContract.Group.COLUMN_NAME_IS_ENABLED, 1);

        Uri id = getActivity().getContentResolver().insert(groupUri, values);
        // The inserted row's URI ends in its id, so a last segment of "5" yields 5; a null URI
        // means the insert failed and maps to -1.
        return id != null ? Integer.parseInt(id.getLastPathSegment()) : -1;
    }

    //TODO Extract this
    public interface OnNewGroupCreatedListener {

        /**
         * groupId is the id parsed from the insert URI; it is never -1, because a failed insert
         * skips this call.
         */
        void onNewGroupCreated(int groupId);
    }
}
