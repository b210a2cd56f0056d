/*
 * Checks the date names, relative day labels, event time text and moon ages of QuatefenDateUtils
 * and LunarPhaseUtils. The default zone is UTC during each test, and the default locale and zone
 * are restored afterwards because both are JVM-wide. Dates enter as Julian day numbers from the
 * julianDay helper, with zero-based months. The Japanese test switches both the resource qualifier
 * and Locale.getDefault.
 */
package com.quatefen.sdk_ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.format.Time;

import com.quatefen.sdk_common.CalendarTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Rules of the date names, relative day labels and moon ages the calendar shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DateRulesTest {
    private Application app;
    private Locale locale;
    private TimeZone zone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Saved so tearDown can put them back for later tests.
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        // UTC matches the zone julianDay uses, so "today" and the helper's days line up.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void monthAndWeekdayNamesFollowTheLocale() {
        // Month 2 is March in this zero-based scheme.
        CalendarTime march = new CalendarTime(julianDay(2024, 2, 3)); // a Sunday
        assertEquals("March", QuatefenDateUtils.getMonthName(app, march));
        assertEquals("Mar", QuatefenDateUtils.getMonthAltName(app, march));
        assertEquals("Sun", QuatefenDateUtils.getWeekdayName(app, march));
    }

    @Test
    @Config(qualifiers = "ja")
    public void japaneseKeepsEnglishNamesAsTheAlternative() {
        // The Config qualifier switches resources, and this line switches the JVM locale for code
        // that reads it; the test sets both.
        Locale.setDefault(Locale.JAPAN);
        CalendarTime march = new CalendarTime(julianDay(2024, 2, 3));
        assertEquals("3月", QuatefenDateUtils.getMonthName(app, march));
        // The alternative labels of CJK locales are English.
        assertEquals("March", QuatefenDateUtils.getMonthShortName(app, march));
        assertEquals("Sun", QuatefenDateUtils.getInstance().getLocalizedNames(app).altWeekdays[0]);
        assertEquals("2024年3月3日 [日]", QuatefenDateUtils.formatJulianDay(app, julianDay(2024, 2, 3)));
    }

    @Test
    public void relativeDayLabels() {
        // Labels are built from today, so the result does not depend on the day the test runs.
        int today = QuatefenDateUtils.getTodayJulianDay();
        assertEquals("Today", QuatefenDateUtils.formatRelativeDay(app, today).toString());
        assertEquals("Tomorrow", QuatefenDateUtils.formatRelativeDay(app, today + 1).toString());
        assertEquals("Yesterday", QuatefenDateUtils.formatRelativeDay(app, today - 1).toString());
        assertEquals("In 5 days", QuatefenDateUtils.formatRelativeDay(app, today + 5).toString());
        assertEquals("5 days ago", QuatefenDateUtils.formatRelativeDay(app, today - 5).toString());
        // Julian days and dates convert both ways.
        assertEquals(julianDay(2024, 0, 25), QuatefenDateUtils.toJulianDay(QuatefenDateUtils.julianDayToDate(julianDay(2024, 0, 25))));
    }

    @Test
    public void moonAgeFollowsTheLunarMonth() {
        // New moon 2024-01-11 11:57 UTC, full moon 2024-01-25 17:54 UTC; the age is taken at noon.
        double atNewMoon = LunarPhaseUtils.getMoonAge(julianDay(2024, 0, 11));
        double atFullMoon = LunarPhaseUtils.getMoonAge(julianDay(2024, 0, 25));
        double dayBeforeNewMoon = LunarPhaseUtils.getMoonAge(julianDay(2024, 0, 10));
        // Tolerances are 0.1 day at new moon, 0.5 at full moon and 0.6 the day before new moon;
        // that age is near 28.5 rather than negative.
        assertEquals(0.0, atNewMoon, 0.1);
        assertEquals(14.0, atFullMoon, 0.5);
        assertEquals(28.5, dayBeforeNewMoon, 0.6);
        // Seven and a half days is a quarter of the phase circle.
        assertEquals(90.0, LunarPhaseUtils.dayToAngle(7.5), 1e-9);
        assertTrue(LunarPhaseUtils.dayToAngle(atFullMoon) > 160 && LunarPhaseUtils.dayToAngle(atFullMoon) < 180);
    }

    @Test
    public void eventTimesShowTheEndDayAndLateHours() {
        // From 5 January to 5 February: the end day has the same day of month but still shows.
        String range = QuatefenDateUtils.formatEventTimeRange(app, julianDay(2024, 0, 5), null, null,
                julianDay(2024, 1, 5), null, null, "", "", null, null, false, false, 1704844800000L);
        assertTrue(range, range.endsWith("Feb 5 "));
        // 24:30 keeps its hour like 25:00 does.
        assertEquals("24:30", QuatefenDateUtils.formatMinutesOfDay(app, 24 * 60 + 30));
    }

    /**
     * Same helper as in the drawing tests: a UTC date with a zero-based month becomes a Julian day
     * with offset 0.
     */
    private static int julianDay(int year, int month, int day) {
        Time t = new Time("UTC");
        t.set(day, month, year);
        return Time.getJulianDay(t.normalize(true), 0);
    }
}
