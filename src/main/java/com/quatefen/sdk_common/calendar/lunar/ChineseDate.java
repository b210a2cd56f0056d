package com.quatefen.sdk_common.calendar.lunar;

import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;
import android.icu.util.TimeZone;

/**
 * 旧暦(中国暦)の日付。A solar (Gregorian) date, taken as a date in China (GMT+08:00), is converted
 * to its lunisolar date: the lunar year (the Gregorian year in which it begins), month 1-12, day
 * and whether the month is a leap month.
 * <p>
 * {@link #computeLunarDate()} finds the month by its order in the lunar year (1-13, counting a
 * leap month); {@link #adjustLeapMonth()} turns that into a month number with the leap flag.
 * {@link #calculate()} does both.
 */
public class ChineseDate {

    /** The Chinese era count begins 2637 years before year 0 of the Gregorian count. */
    private static final int EXTENDED_YEAR_OFFSET = 2637;

    private static final TimeZone CHINA = TimeZone.getTimeZone("GMT+08:00");

    private int solarYear;
    private int solarMonth;
    private int solarDay;

    private int year;
    /** Month: the order in the year until adjustLeapMonth, the month number after it. */
    private int month;
    private int day;
    private boolean leapMonth;
    private int leapMonthNumber;
    private boolean adjusted;

    public ChineseDate() {
    }

    /**
     * @param year  solar year
     * @param month solar month 1-12
     * @param day   solar day of month
     */
    public ChineseDate(int year, int month, int day) {
        setSolar(year, month, day);
    }

    /** Sets the solar date (month 1-12); the lunar date is computed by {@link #calculate()}. */
    public void setSolar(int year, int month, int day) {
        this.solarYear = year;
        this.solarMonth = month;
        this.solarDay = day;
    }

    /** Computes the lunar date and turns the month into its number with the leap flag. */
    public void calculate() {
        computeLunarDate();
        adjustLeapMonth();
    }

    /** Computes the lunar year, the month's order in that year (1-13) and the day. */
    public void computeLunarDate() {
        ChineseCalendar chinese = new ChineseCalendar(CHINA);
        GregorianCalendar solar = new GregorianCalendar(CHINA);
        solar.clear();
        solar.set(solarYear, solarMonth - 1, solarDay, 12, 0, 0);
        chinese.setTimeInMillis(solar.getTimeInMillis());

        this.year = chinese.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET;
        this.day = chinese.get(ChineseCalendar.DAY_OF_MONTH);
        int number = chinese.get(ChineseCalendar.MONTH) + 1;
        boolean leap = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;

        // order of the month in its year: count the months from the first day of the year
        int order = 1;
        int leapNumber = 0;
        ChineseCalendar walk = (ChineseCalendar) chinese.clone();
        walk.set(ChineseCalendar.DAY_OF_MONTH, 1);
        while (true) {
            ChineseCalendar prev = (ChineseCalendar) walk.clone();
            prev.add(ChineseCalendar.DAY_OF_MONTH, -1);
            if (prev.get(ChineseCalendar.EXTENDED_YEAR) != walk.get(ChineseCalendar.EXTENDED_YEAR)) {
                break;
            }
            if (prev.get(ChineseCalendar.IS_LEAP_MONTH) == 1) {
                leapNumber = prev.get(ChineseCalendar.MONTH) + 1;
            }
            prev.set(ChineseCalendar.DAY_OF_MONTH, 1);
            walk = prev;
            order++;
        }
        if (leap) {
            leapNumber = number;
        }
        this.month = order;
        this.leapMonthNumber = leapNumber;
        this.leapMonth = leap;
        this.adjusted = false;
    }

    /**
     * Turns the month's order in the year into its number: months after a leap month come one
     * lower, and the leap month takes the number of the month before it.
     */
    public void adjustLeapMonth() {
        if (adjusted) {
            return;
        }
        if (leapMonthNumber > 0 && month > leapMonthNumber) {
            month -= 1;
        }
        adjusted = true;
    }

    /** Lunar year (4 digits). */
    public int getYear() {
        return year;
    }

    /** Lunar month 1-12. */
    public int getMonth() {
        return month;
    }

    /** Lunar day of month 1-30. */
    public int getDay() {
        return day;
    }

    public boolean isLeapMonth() {
        return leapMonth;
    }
}
