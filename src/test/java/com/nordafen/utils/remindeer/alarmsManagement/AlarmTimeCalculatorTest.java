package com.nordafen.utils.remindeer.alarmsManagement;

import com.nordafen.utils.remindeer.helperClasses.RepetitionModes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.nordafen.utils.remindeer.helperClasses.RepetitionModes.*;
import static java.util.Calendar.*;
import static org.junit.Assert.assertEquals;

/**
 * The next alarm time of each repetition mode for a start in the past. The default zone is a fixed
 * one in which the wall clock reads 10:00 now, so no case crosses midnight by chance.
 */
public class AlarmTimeCalculatorTest {
    private static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR, WEEK = 7 * DAY;
    private final TimeZone savedZone = TimeZone.getDefault();
    private final Locale savedLocale = Locale.getDefault();
    private long now;   // cut to the minute

    @Before
    public void tenOClock() {
        long utc = System.currentTimeMillis();
        now = utc - utc % MIN;
        long offset = 10 * HOUR - now % DAY;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset < -12 * HOUR ? offset + DAY : offset), "Test"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void restore() {
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    private static Date next(long start, RepetitionModes mode, int primary) {
        return new Date(AlarmTimeCalculatorNew.getNextTime(start, mode, primary, 0));
    }

    /** Today moved by amount of field, at hour:00, and on the given day of the month unless 0. */
    private Calendar local(int field, int amount, int hour, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.add(field, amount);
        c.set(HOUR_OF_DAY, hour);
        c.set(MINUTE, 0);
        if (dayOfMonth > 0)
            c.set(DAY_OF_MONTH, dayOfMonth);
        return c;
    }

    @Test
    public void futureStartIsKeptAndPastOneOffEnds() {
        assertEquals(now + HOUR, next(now + HOUR, WEEKLY, 1).getTime());
        assertEquals(-1, next(now - HOUR, NOT_REPEATED, 0).getTime());
    }

    @Test
    public void everyHoursAndMinutes() {
        // 1 h 30 min from 200 minutes ago: 90 and 180 have passed, 270 is next.
        assertEquals(now + 70 * MIN, AlarmTimeCalculatorNew.getNextTime(now - 200 * MIN, CUSTOM_TIME, 1, 30));
    }

    @Test
    public void everyNDays() {
        long start = now - 3 * DAY + 2 * HOUR;
        assertEquals(new Date(start + 4 * DAY), next(start, DAILY, 2));
    }

    @Test
    public void selectedWeekDays() {
        // Today and the day after tomorrow are selected (bit 0 = Sunday); today's 09:00 has passed.
        Calendar start = local(DAY_OF_MONTH, -7, 9, 0);
        int today = start.get(DAY_OF_WEEK), inTwoDays = (today + 1) % 7 + 1;
        int mask = (1 << (today - 1)) | (1 << (inTwoDays - 1));
        assertEquals(new Date(start.getTimeInMillis() + 9 * DAY), next(start.getTimeInMillis(), SELECTED_DAYS, mask));
    }

    @Test
    public void everyNWeeks() {
        long start = now - 3 * WEEK + DAY - HOUR;
        assertEquals(new Date(start + 4 * WEEK), next(start, WEEKLY, 2));
    }

    @Test
    public void everyNMonths() {
        // The 1st two months back, every 2 months: this month's 1st has passed, so in two months.
        assertEquals(local(MONTH, 2, 9, 1).getTime(), next(local(MONTH, -2, 9, 1).getTimeInMillis(), MONTHLY, 2));
    }

    @Test
    public void everyNYears() {
        // 31 Dec 23:00 two years back, every 2 years: this year's is still ahead.
        Calendar start = local(YEAR, -2, 23, 31), expected = local(YEAR, 0, 23, 31);
        start.set(MONTH, DECEMBER);
        expected.set(MONTH, DECEMBER);
        assertEquals(expected.getTime(), next(start.getTimeInMillis(), YEARLY, 2));
    }

    @Test
    public void dailyAndWeeklyKeepTheirClockTimeAcrossADstChange() {
        // Summer time starts tonight at 02:00: a 09:00 reminder stays at 09:00, as with selected days.
        Calendar tomorrow = local(DAY_OF_MONTH, 1, 9, 0);
        int month = tomorrow.get(MONTH), day = tomorrow.get(DAY_OF_MONTH);
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset(), "DstTonight",
                month, day, 0, (int) (2 * HOUR), (month + 6) % 12, 1, 0, (int) (2 * HOUR)));
        assertEquals(local(DAY_OF_MONTH, 1, 9, 0).getTime(), next(local(DAY_OF_MONTH, -3, 9, 0).getTimeInMillis(), DAILY, 1));
        assertEquals(local(DAY_OF_MONTH, 7, 9, 0).getTime(), next(local(DAY_OF_MONTH, -7, 9, 0).getTimeInMillis(), WEEKLY, 1));
    }
}
