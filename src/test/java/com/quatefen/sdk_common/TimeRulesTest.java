/*
 * Checks time-zone lookup and the Julian-day arithmetic of JTime and CalendarTime around one fixed
 * instant: midnight UTC on the date the MARCH_10 constants name. Zone lookups go through the
 * TimeZoneManager singleton. Day conversions turn an instant plus an offset into a local Julian
 * day, and turn a Julian day back into that day's local midnight. Every expected instant is
 * MARCH_10_UTC shifted by whole hours, so each assertion reduces to an offset from one reference.
 */
package com.quatefen.sdk_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeRulesTest {

    // 2024-03-10 00:00 UTC
    private static final long MARCH_10_UTC = 1710028800000L;
    /**
     * The Julian day of MARCH_10_UTC's date; an offset that moves the local clock across midnight
     * shifts the result by one.
     */
    private static final int MARCH_10_JULIAN = 2460380;

    @Test
    public void knownZonesAreUsedAndUnknownOnesFallBackToTheStoredOffset() {
        TimeZoneManager m = TimeZoneManager.getInstance();
        // A zone ID the platform knows comes back under its own ID, even though the offset
        // argument is 0.
        assertEquals("Asia/Tokyo", m.createTimeZone("Asia/Tokyo", 0).getID());
        // An ID missing from the zone database still keeps that ID, but uses the offset argument
        // as its raw offset: 5 × 3600 × 1000 = 18,000,000 ms.
        TimeZone unknown = m.createTimeZone("Mars/Base", 5 * 3600 * 1000);
        assertEquals("Mars/Base", unknown.getID());
        assertEquals(5 * 3600 * 1000, unknown.getRawOffset());
        // Tokyo is nine hours ahead of UTC, written as a sign, two-digit hours, a colon and
        // two-digit minutes.
        assertEquals("UTC+09:00", m.getUtcOffset("Asia/Tokyo"));
        // -(3 × 60 + 30) × 60000 = -12,600,000 ms, which is minus 3 h 30 min, with the half hour
        // shown in the minutes field.
        assertEquals("UTC-03:30", TimeZoneManager.formatOffset("UTC", -(3 * 60 + 30) * 60000));
        assertTrue(m.getZoneIds().contains("Europe/Paris"));
        assertTrue(m.getAvailableIds().contains("America/New_York"));
    }

    @Test
    public void julianDaysFollowTheLocalDate() {
        // 00:00 UTC is 09:00 in Tokyo and 19:00 the day before in New York
        assertEquals(MARCH_10_JULIAN, JTime.getJulianDay(MARCH_10_UTC, 9 * 3600));
        // An offset of -5 × 3600 = -18,000 s puts the local time at 19:00 on the previous date, so
        // the Julian day is one less. Offsets here are in seconds, while createTimeZone takes
        // milliseconds.
        assertEquals(MARCH_10_JULIAN - 1, JTime.getJulianDay(MARCH_10_UTC, -5 * 3600));
        // CalendarTime takes its offset from its own zone rather than from an argument; Tokyo's +9
        // h keeps the same date.
        CalendarTime tokyo = new CalendarTime("Asia/Tokyo");
        tokyo.setMillis(MARCH_10_UTC);
        assertEquals(MARCH_10_JULIAN, tokyo.getJulianDay());
        // local midnight of that day in Tokyo is 15:00 UTC the day before
        assertEquals(MARCH_10_UTC - 9 * 3600 * 1000L, tokyo.setJulianDay(MARCH_10_JULIAN));
    }

    @Test
    public void aDayInDaylightTimeStartsAtLocalMidnightAfterATimeReadWithoutDst() {
        CalendarTime ny = new CalendarTime("America/New_York");
        ny.setMillis(MARCH_10_UTC);
        // Reads the time with the ignore-DST flag and discards the result; the setJulianDay that
        // follows must not carry that choice over to the next day.
        ny.toMillis(true);
        // 2024-03-11 is in daylight time: its midnight is 04:00 UTC
        assertEquals(MARCH_10_UTC + (24 + 4) * 3600 * 1000L, ny.setJulianDay(MARCH_10_JULIAN + 1));
        // setJulianDay leaves the fields at local midnight, so hour is 0 even though the instant
        // is 04:00 UTC.
        assertEquals(0, ny.hour);
    }

    @Test
    public void jTimeNormalizesAndSwitchesZonesKeepingTheInstant() {
        // The JTime starts in New York; its gmtoff is counted in seconds.
        JTime t = new JTime("America/New_York");
        // New York moved to daylight time at 2024-03-10 02:00 local
        assertEquals(MARCH_10_UTC + 5 * 3600 * 1000L, t.setJulianDay(MARCH_10_JULIAN));
        // At that midnight the offset is standard time: -5 × 3600 = -18,000 s.
        assertEquals(-5 * 3600, t.gmtoff);
        t.hour = 12;
        // normalize(true) recomputes for 12:00, which is after the switch, so the offset becomes
        // -14,400 s.
        t.normalize(true);
        assertEquals(-4 * 3600, t.gmtoff);
        // Taking one second and 720 minutes off 12:00:00 leaves the fields out of range; normalize
        // carries them back to 23:59:59 on the previous day.
        t.second--;
        t.minute -= 60 * 12;
        t.normalize(true);
        assertEquals(9, t.monthDay);
        assertEquals(23, t.hour);
        assertEquals(59, t.second);
        // The instant is kept: 23:59:59 on the 9th at UTC−5, before the switch, is 04:59:59 UTC on
        // the 10th.
        t.switchTimezone("UTC");
        assertEquals(10, t.monthDay);
        assertEquals(4, t.hour);
        // month is zero-based, so 2 is March.
        assertEquals(2, t.month);
    }
}
