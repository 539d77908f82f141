/*
 * Starts the app, accepts the EULA, and checks the main screen's parts: a pager with three pages,
 * a tab strip with three tabs whose middle one carries the reminders title, an action bar and the
 * add button. In native graphics mode the laid-out window is drawn into a 1080 by 1920 bitmap and
 * saved as a PNG. Finally, a click on the third tab must move the pager to index 2.
 */
package com.nordafen.utils.remindeer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordafen.utils.remindeer.activities.RemindeerMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's start in its host: the launcher activity opens, the EULA is accepted, and a picture of
 * the main screen is written to target/main-screen.png. It is the test of the main screen too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStartTest {

    @After
    public void letBackgroundWorkFinish() throws Exception {
        TestSupport.awaitBackgroundWork();
    }

    @Test
    public void startsOnTheMainScreenWithThreeTabs() throws Exception {
        RemindeerMainActivity activity = TestSupport.<RemindeerMainActivity>launchAcceptingEula(
                RuntimeEnvironment.getApplication()).get();
        assertFalse(activity.isFinishing());

        ViewPager pager = activity.findViewById(R.id.remindeer_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The tab layout's first child holds the tab views, so its children are the tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.remindeer_tab_layout)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        // Tab index 1 is the reminders tab.
        assertEquals(activity.getString(R.string.pager_remindeers_fragment_title),
                ((TextView) tabs.getChildAt(1).findViewById(R.id.tab_text)).getText().toString());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.remindeer_add_button));

        // Laid out first, so the views have sizes to draw.
        TestSupport.layout(activity);
        // The decor view draws into a 1080 by 1920 ARGB_8888 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File picture = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        // A true result from compress and a non-empty file together show that the picture was
        // written.
        assertTrue(picture.length() > 0);

        tabs.getChildAt(2).performClick();
        // Clicking tab 2 selects pager page 2.
        assertEquals(2, pager.getCurrentItem());
    }
}
