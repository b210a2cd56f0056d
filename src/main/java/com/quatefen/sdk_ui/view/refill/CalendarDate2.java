/*
 * Common contract for a calendar position at some granularity, such as a year or a month, giving
 * its fields, a month index, a day number and a test against a CalendarTime.
 */
package com.quatefen.sdk_ui.view.refill;

import com.quatefen.sdk_common.CalendarTime;

public interface CalendarDate2 extends Cloneable {
    /**
     * 日付が有効かどうか判定します。
     */
    boolean isValid();

    /**
     * 日付が空かどうか判定します。
     */
    boolean isEmpty();

    @Override
    boolean equals(Object o);

    /**
     * ユリウス日（のような数値）に変換します。
     * @return ユリウス日
     */
    int toDayNumber();

    boolean isEnabled();

    int getYear();

    int getMonth();

    int getDay();

    int getOffset();

    int getMonthIndex();

    boolean matches(CalendarTime day);
}
