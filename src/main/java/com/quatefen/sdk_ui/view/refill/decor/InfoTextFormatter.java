/*
 * Converts a Julian day to a Chinese-calendar date and formats it as "month.day", adding "*" in
 * front for a leap month. For example, leap month 4 day 15 gives "*4.15". It returns null when the
 * conversion gives no date.
 */
package com.quatefen.sdk_ui.view.refill.decor;

import android.content.Context;

import com.quatefen.sdk_common.calendar.lunar.CalendarConverter;
import com.quatefen.sdk_common.calendar.lunar.SimpleChineseDate;

/**
 * 年間情報レベル取得
 *
 */
public class InfoTextFormatter {

    /**
     * フォーマットテキスト生成
     *
     * @param context
     * @param julianDay
     * @return
     */
    public static String formatInfo(final Context context, int julianDay) {
        SimpleChineseDate model = CalendarConverter.fromJulianDay(julianDay);
        String info = null;
        if (model != null) {
            info = model.month + "." + model.day;
            return model.leap ? "*"+ info : info;
        }
        return null;
    }
}
