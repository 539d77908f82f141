/*
 * Launches the main activity from the launcher intent several times and checks what the EULA
 * dialog does each time. launch builds the activity from the package's launch intent and sets it
 * up fully. Rejecting with the negative button and cancelling the dialog both leave the activity
 * finishing. After the EULA is accepted, a further launch does not finish and shows no new dialog.
 */
package com.nordafen.utils.remindeer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.nordafen.utils.remindeer.activities.RemindeerMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The EULA on the launcher start: reject or cancel closes the app; accept lets the user in for good. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Activity launch() {
        // The package's own launch intent, so the start takes the launcher path on which the EULA
        // check runs.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(RemindeerMainActivity.class, launch).setup().get();
    }

    @After
    public void letBackgroundWorkFinish() throws Exception {
        TestSupport.awaitBackgroundWork();
    }

    @Test
    public void rejectOrCancelClosesTheAppAcceptIsRemembered() throws Exception {
        Activity rejected = launch();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Reject is the negative button.
        eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(rejected.isFinishing());

        Activity cancelled = launch();
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog on the second launch shows that the rejection was not remembered.
        assertNotSame(eula, second);
        second.cancel();
        TestSupport.idle();
        assertTrue(cancelled.isFinishing());

        assertFalse(TestSupport.launchAcceptingEula(context).get().isFinishing());
        // The number of dialogs shown so far; the next launch must not raise it.
        int shown = ShadowDialog.getShownDialogs().size();
        assertFalse(launch().isFinishing());
        assertEquals("the EULA came back after it was accepted", shown, ShadowDialog.getShownDialogs().size());
    }
}
