/*
 * Checks the conversion of Gregorian dates to Chinese lunisolar dates, including a leap month,
 * plus a converter that starts from a Julian day in a named zone and the Rokuyo lookup built on
 * lunar month and day. assertLunar runs the two steps ChineseDate needs, construct and then
 * calculate, before it reads any field. Each assertion message carries the solar date, so a
 * failure names the row that broke.
 */
package com.quatefen.sdk_common.calendar.lunar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatefen.sdk_common.Rokuyo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LunarCalendarTest {

    private static void assertLunar(int y, int m, int d, int ly, int lm, int ld, boolean leap) {
        ChineseDate c = new ChineseDate(y, m, d);
        // Fields are read only after calculate.
        c.calculate();
        String at = y + "-" + m + "-" + d;
        assertEquals(at, ly, c.getYear());
        assertEquals(at, lm, c.getMonth());
        assertEquals(at, ld, c.getDay());
        assertEquals(at, leap, c.isLeapMonth());
    }

    @Test
    public void solarDatesConvertToTheLunisolarDate() {
        assertLunar(2024, 2, 10, 2024, 1, 1, false);   // new year 2024
        assertLunar(2024, 2, 9, 2023, 12, 30, false);  // its eve
        // 2023 has a leap second month (22 Mar - 19 Apr)
        assertLunar(2023, 3, 21, 2023, 2, 30, false);
        // The first day of the leap month repeats the number 2 with the leap flag set, one day
        // after 2/30.
        assertLunar(2023, 3, 22, 2023, 2, 1, true);
        assertLunar(2023, 4, 20, 2023, 3, 1, false);   // months after the leap month keep their number
        // 13 December starts the eleventh month, still within lunar year 2023.
        assertLunar(2023, 12, 13, 2023, 11, 1, false);
    }

    @Test
    public void converterTakesTheDateInTheGivenZone() {
        // 2024-02-10 in Tokyo; Julian day 2460351
        SimpleChineseDate d = CalendarConverter.fromJulianDay(2460351, "Asia/Tokyo");
        // Julian day 2460351 read in Tokyo is lunar 1/1, not in a leap month.
        assertEquals(1, d.month);
        assertEquals(1, d.day);
        assertFalse(d.leap);
        // The Julian day before sorts earlier, so compareTo orders by lunar date.
        assertTrue(CalendarConverter.fromJulianDay(2460351 - 1, "Asia/Tokyo").compareTo(d) < 0);
    }

    @Test
    public void rokuyoFollowsTheLunarMonthAndDay() {
        // lunar 1/1 is 先勝, 2023-03-22 (leap 2/1) is 友引 like 2/1
        assertEquals(Rokuyo.SAKIKATI, Rokuyo.compute(2460351, "Asia/Tokyo"));
        ChineseDate leap = new ChineseDate(2023, 3, 22);
        leap.calculate();
        assertEquals(Rokuyo.TOMOBIKI, Rokuyo.compute(leap));
        // The month-and-day form needs no year and no leap flag.
        assertEquals(Rokuyo.TAIAN, Rokuyo.compute(6, 6));
        assertEquals(Rokuyo.BUTUMETU, Rokuyo.compute(12, 29));
    }
}
