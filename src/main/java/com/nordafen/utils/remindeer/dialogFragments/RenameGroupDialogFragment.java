/*
 * Shows the group title editor filled with the "Title" argument and, on confirm, writes the edited
 * title to the group row named by the "ID" argument through the content resolver. onCreateDialog
 * requires the title and throws without it. saveGroup looks up the id only when saving and returns
 * 0 when it is missing, which suppresses the confirmation toast. The toast names both the old
 * title and the new one.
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
import android.widget.EditText;
import android.widget.Toast;

import com.nordafen.utils.remindeer.R;
import com.nordafen.utils.remindeer.database.DatabaseContract;

/**
 * Dialog to rename a existing group
 */
public class RenameGroupDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and read again by saveGroup when the positive button runs.
     */
    private EditText mGroupTitle;

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        //Get the dialog layout view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.group_dialog_layout, null);
        if (dialogLayout == null) {
            throw new IllegalStateException("Failed to create dialog view");
        }

        mGroupTitle = (EditText)dialogLayout.findViewById(R.id.group_dialog_title_txt);

        //Get initial text
        Object titleObj = getArguments().get("Title");
        // An absent or non-String title stops dialog creation with an exception, so callers must
        // pass "Title".
        if (titleObj == null || !(titleObj instanceof String)) {
            throw new IllegalStateException("Failed to create dialog view - title must be provided");
        } else {
            mGroupTitle.setText((String)titleObj);
        }

        //Create the dialog
        AlertDialog.Builder dialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.RemindeerAlertDialogTheme);
        } else {
            dialogBuilder = new AlertDialog.Builder(getActivity());
        }
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setTitle(R.string.rename_group_dialog_title);
        dialogBuilder.setPositiveButton(R.string.button_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Rejects empty text and text that is exactly one space; two spaces, or a
                        // space followed by letters, still pass.
                        if (mGroupTitle.getText() != null && !mGroupTitle.getText().toString().isEmpty()
                                && mGroupTitle.getText().toString().compareTo(" ") != 0) {

                            //Save changes to database
                            int count = saveGroup();
                            // count is the number of rows the update changed, so 0 covers a
                            // missing or non-String id as well as an id with no matching row.
                            if (count != 0) {
                                // titleObj still holds the title from the arguments, so the
                                // message shows the old name first and the edited one second.
                                Toast.makeText(getActivity(),
                                        String.format(getResources().getString(R.string.group_rename_dialog_toast),
                                                titleObj, mGroupTitle.getText()), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
        dialogBuilder.setNegativeButton(R.string.button_cancel, null);

        return dialogBuilder.create();
    }

    private int saveGroup() {

        //Get the id of the group
        Object idObj = getArguments().get("ID");
        // The id must arrive as a String, e.g. "7", since it is appended as a path segment; any
        // other type means nothing is saved.
        if (idObj == null || !(idObj instanceof String)) {
            return 0;
        } else {

            // Builds the single-group URI by adding the id segment to the base group URI.
            Uri groupIdUri = Uri.withAppendedPath(DatabaseContract.Group.
                    URI_BASE_GROUP_ID_CONTENT, (String)idObj);
            if (groupIdUri != null) {
                ContentValues values = new ContentValues();

                // Only the title column is sent, so the group's enabled flag and other columns
                // keep their values.
                values.put(DatabaseContract.Group.COLUMN_NAME_TITLE,
                        mGroupTitle.getText() != null ? mGroupTitle.getText().toString() : "");

                //Update the value
                return getActivity().getContentResolver().update(groupIdUri, values, null, null);
            }

        }

        return 0;
    }
}
