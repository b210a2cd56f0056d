/*
 * Represents one month of a year as a CalendarDate2, with the month zero-based as in
 * java.util.Calendar. The month index year*12+month orders months in a line, and ofMonthIndex
 * reverses it. Equality and hashing use year, month and offset.
 */
package com.quatefen.sdk_ui.view.refill;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

import java.util.Calendar;

public class YearMonth implements CalendarDate2 {
    public int year;
    public int month;
    /**
     * Carried in equals, hashCode and copy but ignored by matches and toDayNumber.
     */
    public int offset = 0;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public YearMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public YearMonth(CalendarTime time) {
        this(time.year, time.month);
    }

    public YearMonth(Calendar calendar) {
        this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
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
        return 1;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public int getMonthIndex() {
        return year * 12 + month;
    }

    /**
     * Inverse of getMonthIndex: 37 gives year 3, month 1. Integer division truncates toward zero,
     * so a negative index such as -1 gives year 0, month -1 rather than the previous month 11.
     */
    public static YearMonth ofMonthIndex(int monthIndex) {
        return new YearMonth(monthIndex / 12, monthIndex % 12);
    }

    /**
     * The cast truncates toward zero, so 37.9 gives the same month as 37.
     */
    public static YearMonth ofFloat(float monthIndex) {
        return ofMonthIndex((int)monthIndex);
    }

    /**
     * Day number of the first day of the month, since getDay always returns 1.
     */
    @Override
    public int toDayNumber() {
        CalendarTime day = new CalendarTime();
        day.setDate(getDay(), getMonth(), getYear());
        day.toMillis(false);
        return QuatefenDateUtils.getJulianDay(day);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof YearMonth) {
            return year == ((YearMonth)o).year && month == ((YearMonth)o).month && offset == ((YearMonth)o).offset;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Null gives false; year and month must both match, and offset is ignored.
     */
    @Override
    public boolean matches(CalendarTime calendar) {
        return calendar != null && year == calendar.year && month == calendar.month;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + getYear() + "/" + (getMonth() + 1) + "/" + getDay() + " (" + getOffset() + ")";
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public YearMonth copy() {
        YearMonth date = new YearMonth(year, month);
        date.offset = offset;
        return date;
    }
}
