/*
 * Holds a plain year, month and day, plus an extra offset, and implements CalendarDate2 over them
 * for drawing. Equality and hashing take the offset into account, while matches() compares only
 * the date. toDayNumber() turns the date into a julian day through CalendarTime.
 */
package com.quatefen.sdk_ui.view.refill;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

import java.util.Calendar;

/**
 * 着せ替え描画用日付情報
 */
public class CalendarDate implements CalendarDate2 {

    /** 年月日 */
    public int year, month, day;

    /** 指定年月の開始日からの日付オフセット値 */
    public int extra = 0;

    public CalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public CalendarDate(CalendarTime date) {
        this(date.year, date.month, date.day);
    }

    /**
     * Calendar.MONTH is zero-based, so month holds 0 for January here; toString() adds one when it
     * prints.
     */
    public CalendarDate(Calendar date) {
        this(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public int getMonth() {
        return month;
    }

    @Override
    public int getDay() {
        return day;
    }

    @Override
    public int toDayNumber() {
        CalendarTime c = new CalendarTime();
        c.setDate(getDay(), getMonth(), getYear());
        // toMillis(false) runs on c before the julian-day lookup; its return value is not used.
        c.toMillis(false);
        return QuatefenDateUtils.getJulianDay(c);
    }

    @Override
    public boolean matches(CalendarTime date) {
        return date != null && year == date.year && month == date.month && day == date.day;
    }

    @Override
    public boolean equals(Object o) {
        // Two dates that differ only in extra are not equal here, though matches() accepts both
        // against the same CalendarTime.
        return o instanceof CalendarDate && year == ((CalendarDate)o).year
                && month == ((CalendarDate)o).month && day == ((CalendarDate)o).day && extra == ((CalendarDate)o).extra;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ":" + getYear() + "/" + (getMonth() + 1) + "/" + getDay() + " (" + getOffset() + ")";
    }

    @Override
    public int hashCode() {
        // The hash comes from the string built from year, month, day and extra, so equal objects
        // get equal hashes.
        return toString().hashCode();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    public CalendarDate copy() {
        CalendarDate copy = new CalendarDate(year, month, day);
        copy.extra = extra;
        return copy;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getOffset() {
        return extra;
    }

    @Override
    public int getMonthIndex() {
        // Packs the date into one sortable number with 31 slots per month and 372 per year. For
        // example, 2024, month 0, day 5 gives 752928 + 0 + 5 = 752933. The values are ordered but
        // not consecutive.
        return (year * 12 * 31) + (month * 31) + day;
    }
}
