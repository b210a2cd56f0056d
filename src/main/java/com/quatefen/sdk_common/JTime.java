package com.quatefen.sdk_common;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Wall-clock time in a named zone, with public fields (in the manner of android.text.format.Time):
 * set a time, change fields, then {@link #normalize(boolean)} to carry over-/underflows.
 */
public class JTime {

    /** Zone id. */
    public String timezone;
    public int second;
    public int minute;
    public int hour;
    /** Day of month, 1-31. */
    public int monthDay;
    /** Month, 0-11. */
    public int month;
    public int year;
    /** Day of week, 0 (Sunday) - 6. */
    public int weekDay;
    /** Day of year, 0-365. */
    public int yearDay;
    /** 1 when daylight saving time is in effect. */
    public int isDst;
    /** Offset from UTC in seconds, DST included. */
    public long gmtoff;

    public JTime() {
        this(TimeUtils2.getDefaultZoneId());
    }

    public JTime(String timezone) {
        this.timezone = (timezone == null || timezone.length() == 0) ? TimeUtils2.getDefaultZoneId() : timezone;
        set(System.currentTimeMillis());
    }

    /** The Julian day of millis at gmtoff seconds from UTC. */
    public static int getJulianDay(long millis, long gmtoff) {
        return TimeUtils2.julianDayNumber(millis, gmtoff * 1000L);
    }

    private TimeZone zone() {
        return TimeZoneManager.getInstance().createTimeZone(timezone, null);
    }

    /** Sets the fields to now. */
    public void setNow() {
        set(System.currentTimeMillis());
    }

    /** Sets the fields to the instant millis in this zone. */
    public void set(long millis) {
        Calendar c = Calendar.getInstance(zone());
        c.setTimeInMillis(millis);
        read(c);
    }

    private void read(Calendar c) {
        second = c.get(Calendar.SECOND);
        minute = c.get(Calendar.MINUTE);
        hour = c.get(Calendar.HOUR_OF_DAY);
        monthDay = c.get(Calendar.DAY_OF_MONTH);
        month = c.get(Calendar.MONTH);
        year = c.get(Calendar.YEAR);
        weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
        yearDay = c.get(Calendar.DAY_OF_YEAR) - 1;
        int dst = c.get(Calendar.DST_OFFSET);
        isDst = dst != 0 ? 1 : 0;
        gmtoff = (c.get(Calendar.ZONE_OFFSET) + dst) / 1000;
    }

    /** The instant of the fields (over- and underflows carried); ignoreDst is accepted as in Time. */
    public long toMillis(boolean ignoreDst) {
        Calendar c = Calendar.getInstance(zone());
        c.clear();
        // lenient: out-of-range fields carry over as wall-clock time
        c.setLenient(true);
        c.set(year, month, monthDay, hour, minute, second);
        return c.getTimeInMillis();
    }

    /** Same as {@link #toMillis(boolean)}. */
    public long getMillisResolved(boolean ignoreDst) {
        return toMillis(ignoreDst);
    }

    /** Carries over- and underflowed fields and recomputes the others; returns the instant. */
    public long normalize(boolean ignoreDst) {
        long millis = toMillis(ignoreDst);
        set(millis);
        return millis;
    }

    /** Keeps the instant and shows it in another zone. */
    public void switchTimezone(String timezone) {
        long millis = toMillis(true);
        this.timezone = timezone;
        set(millis);
    }

    /** Sets the fields to local midnight of julianDay; returns the instant. */
    public long setJulianDay(int julianDay) {
        long epochDay = julianDay - 2440588L;
        java.util.GregorianCalendar g = new java.util.GregorianCalendar(TimeZone.getTimeZone("UTC"));
        g.clear();
        g.setTimeInMillis(epochDay * 86400000L);
        year = g.get(Calendar.YEAR);
        month = g.get(Calendar.MONTH);
        monthDay = g.get(Calendar.DAY_OF_MONTH);
        hour = 0;
        minute = 0;
        second = 0;
        return normalize(true);
    }

    /** The Julian day of the fields' date. */
    public int getJulianDay() {
        return getJulianDay(toMillis(true), gmtoff);
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "%04d%02d%02dT%02d%02d%02d%s", year, month + 1, monthDay, hour, minute, second, timezone);
    }
}
