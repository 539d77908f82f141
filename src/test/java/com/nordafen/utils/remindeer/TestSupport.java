package com.nordafen.utils.remindeer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** Shared steps of the tests: the launcher start with the EULA accepted, and waiting for loaders and tasks. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the launcher activity the way the home screen does and presses the EULA's Accept button. */
    public static <T extends Activity> ActivityController<T> launchAcceptingEula(Context context) throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(launch.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, launch).setup();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the EULA is not shown", eula);
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return controller;
    }

    /** Starts the activity that the given one has just asked for, with the intent it sent. */
    public static <T extends Activity> ActivityController<T> startNextActivity(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        idle();
        return controller;
    }

    /** Lays the activity's window out on a 1080 x 1920 screen, so that list rows and action items exist. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The shown action mode button with the given title, once the bar has faded in; null if there is none. */
    public static View actionItem(Activity activity, int title) {
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        layout(activity);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof ActionMenuItemView && v.isShown())
                return v;
        return null;
    }

    /** Runs what is queued on the main looper and lets background tasks and loaders finish. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the main looper and the pools behind tasks and loaders have been quiet for three
     * rounds. Called after each test, so that no late query hands the next test this test's database.
     */
    public static void awaitBackgroundWork() throws Exception {
        Field loaderPool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        loaderPool.setAccessible(true);
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) loaderPool.get(null);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quietRounds = {0};
        idleUntil("background work to finish", () -> {
            boolean quiet = shadowMainLooper().isIdle() && loaders.getActiveCount() + loaders.getQueue().size()
                    + tasks.getActiveCount() + tasks.getQueue().size() == 0;
            quietRounds[0] = quiet ? quietRounds[0] + 1 : 0;
            return quietRounds[0] >= 3;
        });
    }

    /** Idles until the condition holds, within a bounded number of rounds. */
    public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call())
                return;
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }
}
