/*
 * Robolectric test of QuietHoursHelper.isCurrentTimeWithinQuietHours across several windows and
 * local hours. For each case, within sets the default zone so that the local clock reads half past
 * the given hour, stores the window in the default shared preferences, and asks the helper. The
 * cases cover a window across midnight, a window inside one day, and a window whose start equals
 * its end, which counts as never quiet. savedZone is restored after the test.
 */
package com.nordafen.utils.remindeer;

import android.content.Context;
import android.preference.PreferenceManager;

import com.nordafen.utils.remindeer.alarmsManagement.QuietHoursHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/**
 * Quiet hours windows, across midnight and within a day. The default zone is set so that the wall
 * clock reads half past the given hour now.
 */
@RunWith(RobolectricTestRunner.class)
public class QuietHoursWindowTest {
    private static final long HOUR = 3_600_000L;
    /**
     * Captured before within changes the zone, so that restore can reset it.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(savedZone);
    }

    private static boolean within(String start, String end, int hourNow) {
        long utc = System.currentTimeMillis();
        // This picks an offset in [−12 h, 12 h) so that UTC plus the offset falls on hourNow:30.
        // With hourNow 23 and a UTC time of day of 10:00: 23.5 − 10 + 12 = 25.5, mod 24 gives 1.5,
        // minus 12 gives −10.5 h, and 10:00 − 10:30 reads 23:30.
        long offset = Math.floorMod(hourNow * HOUR + HOUR / 2 - utc + 12 * HOUR, 24 * HOUR) - 12 * HOUR;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes before returning, so the helper reads this case's window and not the
        // last one.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_quiet_hours_start", start)
                .putString("pref_key_quiet_hours_end", end).commit();
        return QuietHoursHelper.isCurrentTimeWithinQuietHours(context);
    }

    @Test
    public void windowsAcrossMidnightAndWithinADay() {
        assertEquals(true, within("22:00", "06:00", 23));
        // Half past three is after midnight but before 06:00, so it still lies inside the window
        // that began at 22:00.
        assertEquals(true, within("22:00", "06:00", 3));
        assertEquals(false, within("22:00", "06:00", 12));
        assertEquals(true, within("09:00", "17:00", 12));
        assertEquals(false, within("09:00", "17:00", 20));
        assertEquals(false, within("09:00", "17:00", 5));
        // A window that starts and ends at the same time holds no time at all, so even noon is
        // outside it.
        assertEquals(false, within("00:00", "00:00", 12));
    }
}
