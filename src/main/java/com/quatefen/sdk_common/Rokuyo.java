/*
 * Classifies a day into one of six constants from its lunar month and day. The sum month + day is
 * reduced modulo 6, and the constant with that value is returned. The Julian-day and ChineseDate
 * overloads only extract the month and day first.
 */
package com.quatefen.sdk_common;

import android.util.Log;

import com.quatefen.sdk_common.calendar.lunar.CalendarConverter;
import com.quatefen.sdk_common.calendar.lunar.ChineseDate;
import com.quatefen.sdk_common.calendar.lunar.SimpleChineseDate;

/**
 * 六曜。
 */
public enum Rokuyo {
    /** 大安 */
    TAIAN(0),
    /** 赤口 */
    SEKIGUTI(1),
    /** 先勝 */
    SAKIKATI(2),
    /** 友引 */
    TOMOBIKI(3),
    /** 先負 */
    SAKIMAKE(4),
    /** 仏滅 */
    BUTUMETU(5),
    ;
    public final int value;
    Rokuyo(int value) {
        this.value = value;
    }
    /**
     * A linear scan over the constants; only 0 to 5 match, and any other value gives null.
     */
    public static Rokuyo valueOfSelf(int value) {
        for (Rokuyo self : Rokuyo.values()) {
            if (self.value == value) return self;
        }
        return null;
    }
    public static Rokuyo compute(int julianDay, String timeZone) {
        SimpleChineseDate d = CalendarConverter.fromJulianDay(julianDay, timeZone);
        return compute(d.month, d.day);
    }
    public static Rokuyo compute(ChineseDate date) {
        return compute(date.getMonth(), date.getDay());
    }
    public static Rokuyo compute(int month, int day) {
        if (AppBuildConfig.debugEnabled) Log.v("Rokuyo", String.format("Old month:%02d / day:%02d", month, day));
        // E.g. month 3, day 10: 13 % 6 = 1, giving SEKIGUTI; a negative sum would leave a negative
        // remainder and so a null result.
        int value = ((month + day) % 6);
        return valueOfSelf(value);
    }
}
