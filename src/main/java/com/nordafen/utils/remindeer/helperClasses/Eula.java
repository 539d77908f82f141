/*
 * Shows the licence text from the EULA.txt asset in a dialog until the user accepts it, keeping
 * the acceptance flag in a private preferences file of its own. Accepting stores the flag;
 * rejecting or cancelling the dialog finishes the calling activity.
 */
package com.nordafen.utils.remindeer.helperClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.nordafen.utils.remindeer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Eula
{
    private static final String ASSET_EULA = "EULA.txt";

    private static final String PREFERENCES_EULA = "eula";

    private static final String PREFERENCE_EULA_ACCEPTED = "eula_accepted";

    /**
     * Displays the EULA if it has not been accepted yet.
     * 
     * @param activity The Activity to finish if the user rejects the EULA.
     * @return Whether the user has agreed already.
     */
    public static boolean showEula(final Activity activity) {
        // Uses a separate preferences file rather than the default one, so the backup restore,
        // which clears the default preferences, does not reset acceptance.
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
        // A missing flag reads as false, so on first run the dialog is shown.
        if(!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
        {
            AlertDialog.Builder builder = createEulaDialog(activity);
            builder.setPositiveButton(R.string.eula_accept_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).apply();
                }
            });
            builder.setNegativeButton(R.string.eula_reject_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    eulaRefused(activity);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    eulaRefused(activity);
                }
            });
            builder.create().show();
            // The dialog does not block, so callers get false now and learn of acceptance only
            // through later checks of the stored flag.
            return false;
        }
        return true;
    }

    /**
     * Returns a titled, cancellable builder with the licence text but no buttons, leaving the
     * buttons to the caller.
     */
    public static AlertDialog.Builder createEulaDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.eula_title);
        builder.setCancelable(true);
        builder.setMessage(readEula(activity));
        return builder;
    }

    private static void eulaRefused(Activity activity) {
        activity.finish();
    }

    /**
     * Reads the asset line by line and appends a newline after each line, so two lines without a
     * final newline come back with a newline after both. An IOException while opening or reading
     * returns an empty string, and a failing close is ignored.
     */
    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while((line = in.readLine()) != null)
                buffer.append(line).append('\n');
            return buffer;
        }
        catch(IOException e)
        {
            return "";
        }
        finally
        {
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException e)
                {}
            }
        }
    }
}
