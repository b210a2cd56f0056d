/*
 * Turns a Julian day into a day-of-month label. It converts the day to CalendarTime fields,
 * rebuilds the date with Joda-Time and reads the day of month under the Islamic chronology.
 */
package com.quatefen.sdk_ui.view.refill.decor;

import android.content.Context;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.TimeFormatUtils;

import org.joda.time.DateTime;
import org.joda.time.chrono.IslamicChronology;

public class CalendarDateUtil {

    // 日付の作成
    public static DateTime createDate(int year, int month, int day) {
        // The instant is built in the default chronology and then re-expressed as Islamic, so the
        // same moment gets Islamic year, month and day fields.
        return new DateTime(year, month, day, 0, 0, 0).withChronology(IslamicChronology.getInstance());
    }

    /**
     * 日のラベル取得
     * @param context context
     * @return 日のラベルテキスト
     */
    public static String formatDateLabel(final Context context, int julianDay) {
        final CalendarTime cal = new CalendarTime(julianDay);
        // Joda months run from 1 to 12, so the CalendarTime month is shifted up by one.
        final DateTime clickDay = createDate(cal.year, cal.month + 1, cal.day);
        final String label = TimeFormatUtils.formatNumber(clickDay.getDayOfMonth(), "0");

        return label;
    }
}
