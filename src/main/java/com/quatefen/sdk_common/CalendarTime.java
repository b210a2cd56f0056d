package com.quatefen.sdk_common;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Mutable wall-clock fields backed by a Calendar and millis. Direct field edits take effect only
 * through toMillis or setTimezone, and syncFields then overwrites every field from the Calendar.
 */
public class CalendarTime {
    /**
     * <p>Timezone of time.</p>
     * 
     * <ul>
     * <li>Format, see {@link TimeZone#getID()}</li>
     * </ul>
     */
    public String timezoneId;

    /**
     * <p>Offset seconds of the fixed zone used when timezoneId is not a known zone.</p>
     */
    public int fallbackOffsetSec;

    /**
     * <p>Year.</p>
     */
    public int year;

    /**
     * <p>Month.</p>
     * <ul>
     * <li>0: January</li>
     * <li>1: February</li>
     * <li>2: March</li>
     * <li>3: April</li>
     * <li>4: May</li>
     * <li>5: June</li>
     * <li>6: July</li>
     * <li>7: August</li>
     * <li>8: September</li>
     * <li>9: October</li>
     * <li>10: November</li>
     * <li>11: December</li>
     * </ul>
     */
    public int month;

    /**
     * <p>Day of month.</p>
     * <ul>
     * <li>1-31: month days</li>
     * </ul>
     */
    public int day;

    /**
     * <p>Hour.</p>
     * <ul>
     * <li>0-23</li>
     * </ul>
     */
    public int hour;

    /**
     * <p>Minute.</p>
     * <ul>
     * <li>0-59</li>
     * </ul>
     */
    public int minute;

    /**
     * <p>Second.</p>
     * <ul>
     * <li>0-59: second</li>
     * </ul>
     */
    public int second;

    /**
     * <p>Weekday.</p>
     * <ul>
     * <li>0-6: 0: Sunday, 1: Monday, 2: Tuesday ... 6: Saturday</li>
     * </ul>
     */
    public int weekday;

    /**
     * <p>Year days.</p>
     * <ul>
     * <li>0-365</li>
     * </ul>
     */
    public int yearDay;

    /**
     * <p>Offset seconds of timezone.</p>
     */
    public int gmtOffset;

    /**
     * <p>Daylight savings time.</p>
     * <ul>
     * <li>Not zero: in DST</li>
     * <li>Zero: not in DST</li>
     * </ul>
     */
    public int inDst;

    private Calendar calendar;

    /**
     * <p>Absolute time in milliseconds.</p>
     */
    private long millis;

    /**
     * Create CalendarTime
     */
    public CalendarTime() {
        this(TimeUtils2.getDefaultZoneId());
    }

    /**
     * Create CalendarTime by timezone id
     * @param timezoneId
     */
    public CalendarTime(String timezoneId) {
        if(TextUtils.isEmpty(timezoneId)) timezoneId = TimeUtils2.getDefaultZoneId();
        synchronized (this) {
            TimeZoneManager tzMgr = TimeZoneManager.getInstance();
            this.timezoneId = timezoneId;
            // fallbackOffsetSec is still 0 here, because nothing has assigned it during construction.
            TimeZone timezone = tzMgr.createTimeZone(timezoneId, fallbackOffsetSec * 1000);
            this.timezoneId = timezoneId;
            this.calendar = Calendar.getInstance(timezone);
            // Week 1 is the first week with at least four days in the new year. The first weekday
            // stays the locale default.
            this.calendar.setMinimalDaysInFirstWeek(4);
            // The fields start at the current time, because Calendar.getInstance returns now.
            syncFields(this.calendar);
        }
    }

    /**
     * Create CalendarTime by julian day
     * @param julianDay
     */
    public CalendarTime(int julianDay) {
        this();
        setJulianDay(julianDay);
    }

    /**
     * Create CalendarTime by millis
     * @param millis
     */
    public CalendarTime(long millis) {
        this();
        setMillis(millis);
    }

    /**
     * Set current time and calendar
     */
    public void setNow() {
        setMillis(System.currentTimeMillis());
    }

    /** Same as {@link #setNow()}. */
    public void setToNow() {
        setNow();
    }

    /** Same as {@link #toMillis(boolean)}: carries out-of-range fields over and returns the time. */
    public long normalize(boolean ignoreDst) {
        return toMillis(ignoreDst);
    }

    /** Same as {@link #getMillisResolved(boolean)}. */
    public long getMillis(boolean ignoreDst) {
        return getMillisResolved(ignoreDst);
    }

    /** Same as {@link #getJulianDay()}. */
    public int toDayNumber() {
        return getJulianDay();
    }

    /**
     * Set time and calendar by millis
     * @param millis
     */
    public void setMillis(long millis) {
        synchronized (this) {
            TimeZoneManager tzMgr = TimeZoneManager.getInstance();
            Calendar calendar = this.calendar;
            TimeZone timezone = tzMgr.createTimeZone(timezoneId, fallbackOffsetSec * 1000);
            // Rebuilds the zone from timezoneId, so a changed timezoneId field takes effect here.
            this.calendar.setTimeZone(timezone);
            this.millis = millis;
            calendar.setTimeInMillis(millis);
            syncFields(calendar);
        }
    }

    /**
     * Set time and calendar by fields
     * @param second [0 - 59]
     * @param minute [0 - 59]
     * @param hour [0 - 23]
     * @param day [1 - 31]
     * @param month 0: Jan, 1: Feb ... 11: Dec
     * @param year ex: 2015
     */
    public void setFields(int second, int minute, int hour, int day, int month, int year) {
        // Only the fields change. millis and the Calendar keep the old instant until toMillis, so
        // getJulianDay, formatDate and toString still see the old time.
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.weekday = 0;
        this.yearDay = 0;
        this.gmtOffset = 0;
    }

    /**
     * Set time and calendar by date or time
     * @param day [1 - 31]
     * @param month 0: Jan, 1: Feb ... 11: Dec
     * @param year ex: 2015
     */
    public void setDate(int day, int month, int year) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = 0;
        this.minute = 0;
        this.second = 0;
        this.weekday = 0;
        this.yearDay = 0;
        this.gmtOffset = 0;
    }

    /**
     * Convert millis from time and calendar
     * @param ignoreDst True: DST savings are treated as zero, False: use the timezone's DST setting
     * @return Millis time
     */
    public long toMillis(boolean ignoreDst) {
        // The lenient Calendar normalises out-of-range fields, and syncFields writes them back.
        // For example, hour 25 becomes 01:00 the next day.
        synchronized (this) {
            Calendar calendar = this.calendar;
            applyTimeZone(calendar, ignoreDst);
            millis = calendar.getTimeInMillis();
            calendar.setTimeInMillis(millis);
            syncFields(calendar);
            return millis;
        }
    }

    // spread field to instance
    private void syncFields(Calendar calendar) {
        this.millis = calendar.getTimeInMillis();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        this.second = calendar.get(Calendar.SECOND);
        // Calendar counts 1 for Sunday and day 1 of the year, and both are shifted to start at 0.
        this.weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        this.yearDay = calendar.get(Calendar.DAY_OF_YEAR) - 1;
        TimeZone timezone = calendar.getTimeZone();
        // Seconds including DST, e.g. 32400 for UTC+9.
        this.gmtOffset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET))/ 1000;
        this.inDst = timezone.inDaylightTime(new Date(this.millis)) ? 1 : 0;
    }

    // apply instance calendar from instance fields
    private void applyTimeZone(Calendar calendar, boolean ignoreDst) {
        TimeZoneManager tzMgr = TimeZoneManager.getInstance();
        TimeZone timezone = tzMgr.createTimeZone(timezoneId, fallbackOffsetSec * 1000);
        calendar.setTimeZone(timezone);

        timezone = calendar.getTimeZone();

        // java's TimeZone cannot disable the automatic DST correction,
        // so wrap it to report zero DST savings when DST is ignored
        final int dstOffset = (ignoreDst) ? -1 : 0; // -1: ignore DST, 0: use default offset
        if (ignoreDst) {
            final TimeZone base = timezone;
            // The wrapper only reports zero DST savings and delegates everything else to the base
            // zone.
            timezone = new TimeZone() {
                {
                    setRawOffset(base.getRawOffset());
                    setID(base.getID());
                }

                @Override
                public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
                    return base.getOffset(era, year, month, day, dayOfWeek, milliseconds);
                }

                @Override
                public int getRawOffset() {
                    return base.getRawOffset();
                }

                @Override
                public int getDSTSavings() {
                    return dstOffset == -1 ? 0 : base.getDSTSavings();
                }

                @Override
                public boolean inDaylightTime(Date date) {
                    return base.inDaylightTime(date);
                }

                @Override
                public void setRawOffset(int offsetMillis) {
                    base.setRawOffset(offsetMillis);
                }

                @Override
                public boolean useDaylightTime() {
                    return base.useDaylightTime();
                }
            };
            this.calendar.setTimeZone(timezone);
        }
        // clear drops leftover fields such as MILLISECOND, which set does not touch. Without it,
        // the old milliseconds would leak into the result.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
    }

    @Override
    public String toString() {
        // create yyyyMMdd'T'HHmmss format
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        // Produces e.g. "20150301T093000Asia/Tokyo" from stored millis, which may be stale after
        // field edits.
        df.setTimeZone(this.calendar.getTimeZone());
        String formatted = df.format(new java.util.Date(this.millis));
        return String.format("%s%s", formatted, this.timezoneId);
    }

    /**
     * Update timezone.
     * @param timezone New timezone id in TimeZone#getID() format
     */
    public void setTimezone(String timezone) {
        synchronized (this) {
            Calendar calendar = this.calendar;
            applyTimeZone(calendar, false);
            this.millis = calendar.getTimeInMillis();
            calendar.setTimeZone(TimeZoneManager.getInstance().createTimeZone(timezone, this.fallbackOffsetSec * 1000));
            calendar.setTimeInMillis(this.millis);
            this.timezoneId = timezone;
            // recalcurate fields
            syncFields(calendar);
        }
    }

    /**
     * Convert millis from time and calendar
     * @param ignoreDst True: DST savings are treated as zero, False: use the timezone's DST setting
     * @return Millis time
     */
    public long getMillisResolved(boolean ignoreDst) {
        synchronized (this) {
            Calendar calendar = this.calendar;
            applyTimeZone(calendar, ignoreDst);
            TimeZone timezone = calendar.getTimeZone();

            this.millis = calendar.getTimeInMillis();
            if(ignoreDst && !timezone.useDaylightTime()) {
                return this.millis;
            }
            if(timezone.useDaylightTime()) {
                int rawOffset = timezone.getRawOffset();
                int offsetMillis = timezone.getOffset(this.millis) - rawOffset;
                if(offsetMillis != 0) {
                    timezone.getOffset(this.millis - timezone.getDSTSavings() + 1);
                }
            }
            return this.millis;
        }
    }

    /**
     * 指定したミリ秒をオフセット済み儒略日に変換します。
     * @param utcMillis epoch milliseconds
     * @return 儒略日インデックス
     */
    public static int julianDayOf(long utcMillis) {
        // Uses the default zone's offset at that instant, DST included.
        long deviceOffset = TimeZone.getTimeZone(TimeUtils2.getDefaultZoneId()).getOffset(utcMillis);
        return TimeUtils2.julianDayNumber(utcMillis, deviceOffset);
    }

    /**
     * epoch ミリ秒と秒単位のオフセットから儒略日を取得します。
     * @param epochMills
     * @param gmtOffsetSec
     * @return
     */
    public static int julianDayWithOffset(long epochMills, int gmtOffsetSec) {
        // Seconds become milliseconds, and 14 h (50400 s) stays well within int.
        return TimeUtils2.julianDayNumber(epochMills, gmtOffsetSec * 1000);
    }

    /**
     * Get julian day from millis
     * @return Julian day
     */
    public int getJulianDay() {
        // Uses stored millis and gmtOffset, which are stale after setFields until toMillis runs.
        return CalendarTime.julianDayWithOffset(this.millis, this.gmtOffset);
    }

    /**
     * Update time and calendar from julian day
     * @param julianDay Julian day
     * @return Converted millis
     */
    public long setJulianDay(int julianDay) {
        // First assumes the raw offset. If DST applies at that instant, it recomputes with the
        // full offset so the result is local midnight. For example, day 2440588 in UTC gives 0.
        synchronized (this) {
            Calendar calendar = this.calendar;
            TimeZone timezone = TimeZoneManager.getInstance().createTimeZone(timezoneId, fallbackOffsetSec * 1000);
            calendar.setTimeZone(timezone);
            int rawOffset = timezone.getRawOffset();

            this.millis = TimeUtils2.julianDayToMillis(julianDay, rawOffset);
            if(timezone.useDaylightTime()) {
                int offsetMillis = timezone.getOffset(this.millis) - rawOffset;
                if(offsetMillis != 0) {
                    // convert to daylight millis time
                    this.millis = TimeUtils2.julianDayToMillis(julianDay, offsetMillis + rawOffset);
                }
            }
            calendar.setTimeInMillis(this.millis);

            // recalcurate fields
            syncFields(calendar);
            return this.millis;
        }
    }

    /**
     * Get 'week of year' value from calendar.
     * @return 'week of year' value.
     */
    public int getWeekOfYear() {
        // Week numbering follows the rule set in the constructor.
        return this.calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Returns formatted date
     * @param isDateOnly True: allday format, False: normal format
     * @return Formatted time
     */
    public String formatDate(boolean isDateOnly) {
        // Formats stored millis with a new formatter per call, e.g.
        // "2015-03-01T09:30:00.000+0900".
        Date d = new Date(this.millis);
        DateFormat dateFormat = null;
        if (isDateOnly) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        }

        TimeZoneManager tzMgr = TimeZoneManager.getInstance();
        TimeZone timeZone = tzMgr.createTimeZone(timezoneId, fallbackOffsetSec * 1000);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(d);
    }

    /**
     * 端末デフォルトのタイムゾーンID
     *
     * @return tz id
     */
    public static String getDefaultZoneId() {
        // Reads the JVM default directly, unlike TimeUtils2.getDefaultZoneId.
        return TimeZone.getDefault().getID();
    }

    /**
     * 指定テンプレートを使用して日付フォーマットします。
     *
     * @param tpl テンプレート文字列, see {@link TemplateFormatter}
     * @return テンプレートで整形された日付文字列
     */
    public String formatWithTemplate(String tpl) {
        synchronized (this) {
            applyTimeZone(this.calendar, false);
            return new TemplateFormatter(tpl, Locale.getDefault())
                    .format(new Date(getMillisResolved(false)));
        }
    }
}
