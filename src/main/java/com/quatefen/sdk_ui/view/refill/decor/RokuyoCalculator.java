/*
 * Computes the six-value day cycle for each day of a month, using the Chinese-calendar month and
 * day, and maps cycle values to names. A single shared instance keeps up to 12 computed months.
 * getRokuyoName converts the Julian day, then getValue finds the month array and indexes it by
 * day. getRokuyoName returns a name only for values 0 to 5.
 */
package com.quatefen.sdk_ui.view.refill.decor;

import android.content.Context;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.Rokuyo;
import com.quatefen.sdk_common.calendar.lunar.ChineseDate;
import com.quatefen.sdk_ui.R;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 六曜算出
 *
 */
public class RokuyoCalculator {

    /**
     * Entries are kept in insertion order, and once a 13th month is added the oldest one is
     * evicted. Keys join year and month as text, so year 2024 month 1 gives "20241".
     */
    LinkedHashMap<String, int[]> monthCache = new LinkedHashMap<String, int[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
            return this.size() > 12;
        }
    };

    /**
     * Created once from the first Context passed in, and later Contexts are ignored.
     */
    private static RokuyoCalculator instance;
    private String[] rokuyoNames = null;

    private RokuyoCalculator(Context context) {
        rokuyoNames = context.getResources().getStringArray(R.array.quatefen_res_rokuyo_items);
    }

    public static RokuyoCalculator getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (RokuyoCalculator.class) {
            if (instance == null) {
                instance = new RokuyoCalculator(context);
            }
            return instance;
        }
    }

    /**
     * There is no bounds check here. getRokuyoName only calls this with values below 6.
     */
    public String getName(int i) {
        return rokuyoNames[i];
    }

    /**
     * Walks forward from the first of the month, and toMillis normalises day overflow into the
     * next month, which ends the loop. ret holds one value per day starting at index 0. Slots past
     * the month's length stay 0, so in a 30-day month ret[30] is 0.
     */
    public int[] getMonthValues(Context c, int year, int month) {
        if (monthCache.get(String.valueOf(year) + month) == null) {
            int[] ret = new int[31];
            CalendarTime cal = new CalendarTime();
            cal.setFields(0, 0, 0, 1, month, year);
            ChineseDate chineseDate = new ChineseDate();
            for (int i = 0; year == cal.year && month == cal.month; i++) {
                // The Chinese-date conversion expects months 1 to 12, so the month is shifted up
                // by one.
                chineseDate.setSolar(year, cal.month + 1, cal.day);
                chineseDate.calculate();
                Rokuyo r = Rokuyo.compute(chineseDate.getMonth(), chineseDate.getDay());
                ret[i] = r.value;
                cal.day++;
                cal.toMillis(false);
            }
            monthCache.put(String.valueOf(year) + month, ret);
        }
        return monthCache.get(String.valueOf(year) + month);
    }

    public static Integer getValue(Context context, CalendarTime cal) {
        int[] month = RokuyoCalculator.getInstance(context).getMonthValues(context, cal.year, cal.month);
        if (month != null) {
            try {
                // Days are 1-based. An out-of-range day is logged and gives null.
                return month[cal.day - 1];
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * カレンダーデイの六曜表示をすべき場合はその名前を返す
     *
     * @param context
     * @param julianDay
     * @return 六曜名のテキスト　（条件をみたす場合）
     */
    public static String getRokuyoName(final Context context, int julianDay) {
        int date = julianDay;

        Integer rokuyo = RokuyoCalculator.getValue(context, QuatefenDateUtils.createTime(date));
        if (rokuyo != null && rokuyo < 6) {
            RokuyoCalculator rcl = RokuyoCalculator.getInstance(context);
            return rcl.getName(rokuyo);
        }
        return null;
    }
}
