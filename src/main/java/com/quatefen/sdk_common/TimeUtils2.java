/*
 * Converts between epoch milliseconds, integer day numbers taken from the Julian date in a given
 * local offset, and ISO-8601 strings. Day-and-minute inputs become instants by loading the day
 * into a CalendarTime with setJulianDay, overwriting hour, minute and second, then calling
 * toMillis, which carries overflowing fields into later days. Several methods mutate the
 * CalendarTime they are given, and formatters are cached per type and per thread.
 */
package com.quatefen.sdk_common;

import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_common.pair.PairFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class TimeUtils2 {
    // number of days in a month
    public static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30,
        31, 31, 30, 31, 30, 31};

    public static String getDefaultZoneId() {
        return TimeZoneManager.getInstance().getDefaultZoneId();
    }
    
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * 指定したオフセット済み儒略日と設定をもとに日付文字列を取得します。
     * @param offsetDay
     * @param offsetMinutes
     * @param hasOffset
     * @param tz
     * @param offsetBuf
     * @return
     */
    public static String formatWithOffset(final int offsetDay, final Integer offsetMinutes, final boolean hasOffset,
                                          final TimeZone tz, final CalendarTime offsetBuf) {
        // The zone must be set before setJulianDay, which builds its time zone from timezoneId.
        offsetBuf.timezoneId = tz.getID();
        offsetBuf.setJulianDay(offsetDay);

        String dateStr = null;
        // With no minutes the result is local midnight printed date-only, so hasOffset has no
        // effect; otherwise 570 minutes becomes 09:30:00 printed with the time.
        if (offsetMinutes == null) {
            offsetBuf.second = 0;
            offsetBuf.minute = 0;
            offsetBuf.hour = 0;
            dateStr = formatDate(offsetBuf.toMillis(false), false, hasOffset, tz);
        } else {
            offsetBuf.hour = offsetMinutes / 60;
            offsetBuf.minute = offsetMinutes % 60;
            offsetBuf.second = 0;
            dateStr = formatDate(offsetBuf.toMillis(false), true, hasOffset, tz);
        }
        return dateStr;
    }
    
    public static long getDefaultRawOffset() {
        return TimeZone.getTimeZone(getDefaultZoneId()).getRawOffset();
    }

    /**
     * Adds the offset to reach local time, converts to a fractional Julian date, adds 0.5 and
     * truncates, so the number changes at local midnight. Epoch 0 with offset 0 gives 2440587.5 +
     * 0.5 = 2440588; with offset -3600000 it gives about 2440587.96, truncated to 2440587.
     */
    public static final int julianDayNumber(long epochMills, long deviceOffset) {
        long localMillis = epochMills + deviceOffset;
        return (int) (toJulianDay(localMillis) + 0.5);
    }

    /**
     * Inverse of julianDayNumber: julianDay - 0.5 is that day's local midnight, and subtracting
     * the offset gives UTC, so day 2440588 with offset 32400000 gives -32400000.
     */
    public static final long julianDayToMillis(int julianDay, long deviceOffset) {
        return  fromJulianDay((double)julianDay - 0.5) - deviceOffset;
    }

    public enum DateFormatType {
        ISO8601_DT,
        ISO8601_DT_NOFF,
        ISO8601_D,
    }

    /**
     * hasOffset only matters when hasTime is true; the cached formatter gets timeZone on every
     * call, which decides how text without an offset is read. Throws ParseException when the text
     * does not match.
     */
    public static long parseDate(String dateString, boolean hasTime, boolean hasOffset, TimeZone timeZone) throws ParseException {
        DateFormat dateFormat = null;
        if (hasTime) {
            if (hasOffset) {
                dateFormat = getDateFormat(DateFormatType.ISO8601_DT);
            } else {
                dateFormat = getDateFormat(DateFormatType.ISO8601_DT_NOFF);
            }
        } else {
            dateFormat = getDateFormat(DateFormatType.ISO8601_D);
        }
        dateFormat.setTimeZone(timeZone);
        Date dateObj = dateFormat.parse(dateString);
        return dateObj.getTime();
    }

    /**
     * Same format choice as parseDate; a null epochMills throws NullPointerException when unboxed.
     */
    public static String formatDate(Long epochMills, boolean hasTime, boolean hasOffset, TimeZone timeZone) {
        DateFormat dateFormat = null;
        if (hasTime) {
            if (hasOffset) {
                dateFormat = getDateFormat(DateFormatType.ISO8601_DT);
            } else {
                dateFormat = getDateFormat(DateFormatType.ISO8601_DT_NOFF);
            }
        } else {
            dateFormat = getDateFormat(DateFormatType.ISO8601_D);
        }
        dateFormat.setTimeZone(timeZone);
        Date dateObj = new Date(epochMills);
        return dateFormat.format(dateObj);
    }

    /**
     * One ThreadLocal per format type, so each thread keeps its own SimpleDateFormat, which is not
     * safe to share between threads.
     */
    private static final Map<DateFormatType, ThreadLocal<DateFormat>> formatCache = new ConcurrentHashMap<DateFormatType, ThreadLocal<DateFormat>>();
    private static final Object cacheLock = new Object();
    private static final Object formatLock = new Object();
    /**
     * The first lock makes sure only one ThreadLocal is stored per type; the thread's formatter is
     * then created on first use and reused, keeping whatever zone the last setTimeZone call gave
     * it.
     */
    public static DateFormat getDateFormat(DateFormatType format) {
        ThreadLocal<DateFormat> cache = formatCache.get(format);
        if (cache == null) {
            synchronized(cacheLock) {
                cache = formatCache.get(format);
                if (cache == null) {
                    cache = new ThreadLocal<DateFormat>();
                    formatCache.put(format, cache);
                }
            }
        }
        DateFormat result = cache.get();
        if (result == null) {
            synchronized(formatLock) {
                result = cache.get();
                if (result == null) {
                    result = createDateFormat(format);
                    cache.set(result);
                }
            }
        }
        return result;
    }

    /**
     * Uses Locale.US, so the digits stay ASCII. ISO8601_DT prints the offset as "+0900", e.g.
     * "2015-03-01T09:30:00+0900".
     */
    public static DateFormat createDateFormat(DateFormatType format) {
        switch(format) {
            case ISO8601_DT:
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            case ISO8601_DT_NOFF:
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            case ISO8601_D:
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            default:
                throw new IllegalArgumentException("Unknown date format: " + format.toString());
        }
    }

    /**
     * 指定した年月日のオフセット済み儒略日を算出します。
     * @param year
     * @param month
     * @param day
     * @param offsetMinutes
     * @param dateTimezone
     * @param offsetBuf
     * @return
     */
    public static int computeDayNumber(int year, int month, int day, Integer offsetMinutes, String dateTimezone, CalendarTime offsetBuf) {
        // Keeps the buffer's current zone so the result is expressed in it: fields are set in
        // dateTimezone, converted to an instant, then the buffer is switched back and the day
        // number comes from that zone's gmtOffset.
        final String timezone = offsetBuf.timezoneId;
        offsetBuf.timezoneId = dateTimezone;
        offsetBuf.year = year;
        offsetBuf.month = month;
        offsetBuf.day = day;
        if (offsetMinutes == null) {
            offsetBuf.second = 0;
            offsetBuf.minute = 0;
            offsetBuf.hour = 0;
        } else {
            offsetBuf.hour = offsetMinutes / 60;
            offsetBuf.minute = offsetMinutes % 60;
            offsetBuf.second = 0;
        }
        // When both zones match and offsetMinutes is 1440 or more, toMillis carries into the next
        // day, e.g. 1500 minutes becomes 01:00 the following day, and subtracting one keeps the
        // requested day.
        boolean rolledToNextDay = false;
        if (dateTimezone.equals(timezone)) {
            if (offsetBuf.hour >= 24) {
                rolledToNextDay = true;
            }
        }
        final long mills = offsetBuf.toMillis(false);
        offsetBuf.setTimezone(timezone);
        final int julianDay = CalendarTime.julianDayWithOffset(mills, offsetBuf.gmtOffset);
        if (rolledToNextDay) {
            return julianDay - 1;
        }
        return julianDay;
    }

    /**
     * Start defaults to 00:00:00 and end to 23:59:59 of their days, each in its own zone; both
     * zones must be non-null.
     */
    public static LongLongPair createTimeRange(String startTimezone, int startOffsetDay, Integer startOffsetMinutes,
                                               String endTimezone, int endOffsetDay, Integer endOffsetMinutes) {
        if ((startTimezone == null) || (endTimezone == null)) {
            throw new IllegalArgumentException("Timezone do not allow null");
        }

        final CalendarTime start = new CalendarTime(startTimezone);
        // setJulianDay must come first because it rewrites every field from the new instant; the
        // time fields are overwritten only afterwards.
        start.setJulianDay(startOffsetDay);
        if (startOffsetMinutes == null) {
            start.second = 0;
            start.minute = 0;
            start.hour = 0;
        } else {
            start.hour = startOffsetMinutes / 60;
            start.minute = startOffsetMinutes % 60;
            start.second = 0;
        }
        final long startMills = start.toMillis(false);

        final CalendarTime end = new CalendarTime(endTimezone);
        end.setJulianDay(endOffsetDay);
        if (endOffsetMinutes == null) {
            end.hour = 23;
            end.minute = 59;
            end.second = 59;
        } else {
            end.hour = endOffsetMinutes / 60;
            end.minute = endOffsetMinutes % 60;
            end.second = 0;
        }
        final long endMills = end.toMillis(false);

        return PairFactory.newLongLongPair(startMills, endMills);
    }

    public static Long toMillis(final String timezoneId, final Integer watchDay, final Integer minutesOfDay,
                                boolean watchDayEnd) {
        // A null or empty timezoneId falls back to the default zone in the CalendarTime
        // constructor.
        return TimeUtils2.toMillis(new CalendarTime(timezoneId), watchDay, minutesOfDay, watchDayEnd);
    }

    /**
     * watchDayEnd is used only when minutesOfDay is null, picking 23:59:59 over 00:00:00; 90
     * minutes gives 01:30:00. The watch is left holding the result, and a null watchDay throws
     * NullPointerException on unboxing.
     */
    public static Long toMillis(final CalendarTime watch, final Integer watchDay, final Integer minutesOfDay,
                                boolean watchDayEnd) {
        watch.setJulianDay(watchDay);
        if (minutesOfDay == null) {
            if (watchDayEnd) {
                watch.hour = 23;
                watch.minute = 59;
                watch.second = 59;
            } else {
                watch.second = 0;
                watch.minute = 0;
                watch.hour = 0;
            }
        } else {
            watch.hour = (minutesOfDay / 60);
            watch.minute = (minutesOfDay % 60);
            watch.second = 0;
        }
        return watch.toMillis(false);
    }


    /**
     * 2440587.5 is the Julian date of the Unix epoch, and 86400000 ms make one day.
     */
    private static final double toJulianDay(long from) {
        return 2440587.5 + (from / (1000.0 * 60.0 * 60.0 * 24.0));
    }

    private static final long fromJulianDay(double from) {
        return (long)((from - 2440587.5) * (1000.0 * 60.0 * 60.0 * 24.0));
    }
}
