/*
 * Represents a whole year as a CalendarDate2 whose month index is the year number itself, so
 * adjacent years differ by one. Equality, hashing and copies use the year and the offset.
 */
package com.quatefen.sdk_ui.view.refill;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

import java.util.Calendar;

/**
 * One calendar year; getMonth always returns 0 (January, zero-based), getDay always returns 1,
 * and isEnabled is always false.
 */
public class Year implements CalendarDate2 {
    public int year;
    /**
     * Extra value carried with the year; it takes part in equals, hashCode and copy but not in
     * matches or toDayNumber.
     */
    public int offset = 0;

    /**
     * Delegates to copy, so Object.clone is never reached and nothing is thrown despite the
     * declaration.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public Year(int year) {
        this.year = year;
    }

    public Year(CalendarTime time) {
        this(time.year);
    }

    public Year(Calendar time) {
        this(time.get(Calendar.YEAR));
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public int getMonth() {
        return 0;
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
        return year;
    }

    /**
     * setDate takes day, month and year in that order, so the day number is computed for day 1 of
     * month 0 of the year.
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
        if (o instanceof Year) {
            return year == ((Year)o).year && offset == ((Year)o).offset;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Null gives false; only the year is compared, so any day of that year matches whatever the
     * offset.
     */
    @Override
    public boolean matches(CalendarTime calendar) {
        return calendar != null && year == calendar.year;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + getYear()+ "/" + (getMonth() + 1) + "/" + getDay() + " (" + getOffset() + ")";
    }

    /**
     * Hashes the toString text, which is built from the same year and offset that equals compares,
     * so equal objects hash alike; year 5 with offset 0 gives "Year:5/1/1 (0)".
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public Year copy() {
        Year date = new Year(year);
        date.offset = offset;
        return date;
    }
}
