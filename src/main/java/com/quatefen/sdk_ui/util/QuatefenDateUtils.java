/*
 * Formats and converts calendar values for display. It turns Julian day numbers, epoch
 * milliseconds, minutes of the day and `CalendarTime` objects into localized date, time,
 * event-range, countdown, reminder and relative-day strings. Julian days go through a per-thread,
 * soft-referenced legacy `Time`. Localized month and weekday names come from a `LocaleDateNames`
 * cached on the singleton and rebuilt when the language or default locale changes. Time text in
 * 12-, 24- and 36-hour styles is built by `formatTimeText` on top of `formatHourText`,
 * `formatTwoDigits` and an am/pm label cache. The static clock buffer is rewritten only inside
 * `synchronized` methods.
 */
package com.quatefen.sdk_ui.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.TimeFormatUtils;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.types.HourFormat;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.date.LocaleDateNames;
import com.quatefen.sdk_ui.theme.ThemeManager;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * 日付ユーティリティ
 *
 */
@SuppressWarnings("deprecation")
public class QuatefenDateUtils {
    /** 数値0の文字 */
    private static char zeroDigit = '0';

    /**
     * インスタンス
     */
    private static QuatefenDateUtils INSTANCE = new QuatefenDateUtils();

    /**
     * カレンダーキャッシュ
     */
    private static final ThreadLocal<Reference<Calendar>> calendarCache = new ThreadLocal<Reference<Calendar>>() {
        @Override
        protected Reference<Calendar> initialValue() {
            // Each thread lazily gets its own `Calendar`, wrapped in a `SoftReference`, so the
            // collector may clear it under memory pressure; any reader must be ready for `get()`
            // to return null.
            return createCalendarReference();
        }
        protected Reference<Calendar> createCalendarReference() {
            return new SoftReference<Calendar>(Calendar.getInstance());
        }
    };

    /** 時刻表記用 */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * The constructor is private, so the static `INSTANCE` is the only object that can hold the
     * localized-name cache used by every name lookup below.
     */
    private QuatefenDateUtils() {
    }

    /**
     * インスタンスを取得します。
     *
     * @return インスタンス
     */
    public static QuatefenDateUtils getInstance() {
        return INSTANCE;
    }

    /**
     * {@link CalendarTime}を生成して返します。
     *
     * @param julianDay 起点となるユリウス日
     * @return {@link CalendarTime}
     */
    public static CalendarTime createTime(int julianDay) {
        // Each call creates a new `CalendarTime` that the caller owns, positioned on the given
        // Julian day by `setJulianDay`.
        CalendarTime time = new CalendarTime();
        time.setJulianDay(julianDay);
        return time;
    }

    /**
     * ローカライズされた名称を取得します。
     * 言語またはロケールが変わった場合は再生成します。
     *
     * @param context アプリコンテキスト
     * @return {@link LocaleDateNames}
     */
    public LocaleDateNames getLocalizedNames(Context context) {
        // Two values are compared with the ones recorded in the cached `LocaleDateNames`: the JVM
        // default locale and the language of the resource configuration. A change in either
        // rebuilds the names.
        Locale currentLocale = Locale.getDefault();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // The first check runs without locking, so the common path stays cheap. The repeated check
        // inside the lock stops two threads that both saw a stale cache from building it twice.
        if(localizedNamesCache==null || !language.equals(localizedNamesCache.language) || !currentLocale.equals(localizedNamesCache.locale)) {
            synchronized (this) {
                if (localizedNamesCache==null || !language.equals(localizedNamesCache.language) || !currentLocale.equals(localizedNamesCache.locale)) {
                    this.localizedNamesCache = new LocaleDateNames(context);
                }
            }
        }
        return this.localizedNamesCache;
    }

    /**
     * ローカライズされたキャッシュ済み名称
     */
    private LocaleDateNames localizedNamesCache = null;

    /**
     * 指定された日付のフルネームの月表記を取得します。
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付
     * @return フルネームの月表記
     */
    public static String getMonthName(Context context, CalendarTime date) {
        // CalendarTime.month is used directly as the index, so the name arrays are 0-based by month,
        // as the month + 1 elsewhere in this class shows.
        return getInstance().getLocalizedNames(context).longMonths[date.month];
    }

    /**
     * 指定された日付の月の表記を取得します。
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付
     * @return 月の表記
     */
    public static String getMonthShortName(Context context, CalendarTime date) {
        return getInstance().getLocalizedNames(context).monthNames[date.month];
    }

    /**
     * 指定された日付の別名の月の表記を取得します。
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付
     * @return 別名の月の表記
     */
    public static String getMonthAltName(Context context, CalendarTime date) {
        return getInstance().getLocalizedNames(context).shortMonths[date.month];
    }

    /**
     * 指定された日付の曜日の表記を取得します。
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付
     * @return 曜日の表記
     */
    public static String getWeekdayName(Context context, CalendarTime date) {
        return getInstance().getLocalizedNames(context).shortWeekdays[date.weekday];
    }

    /**
     * 指定された日付の曜日の表記を取得します。
     *
     * @param context アプリケーションコンテキスト
     * @param time 日付のミリ秒表現
     * @return 曜日の表記
     */
    public static String getWeekdayNameAt(Context context, long time) {
        LocaleDateNames localizedNames = getInstance().getLocalizedNames(context);
        // A fresh `Calendar` in the default time zone resolves the weekday of the instant, so the
        // result follows the device zone and not any zone a caller may have in mind.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // `Calendar.DAY_OF_WEEK` runs from `SUNDAY`=1 to `SATURDAY`=7, so subtracting one gives a
        // 0-based index with Sunday at 0. For example, Wednesday (4) reads `shortWeekdays[3]`, the
        // same array `getWeekdayName` indexes by `CalendarTime.weekday`.
        return localizedNames.shortWeekdays[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * 指定された日付の曜日の表記を取得します。
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付
     * @return 曜日の表記
     */
    @Deprecated
    public static String getWeekdayNameOf(Context context, Date date) {
        return getWeekdayNameAt(context, date.getTime());
    }

    /**
     * システムにローカライズされた日付をフォーマット規約に従ってフォーマットした文字列を返します。
     * 日本では曜日が併記されます。
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付
     * @return フォーマットされた文字列
     */
    public static String formatDateWithWeekday(Context context, Date date) {
        // Japanese text uses a fixed year-month-day pattern in the default locale, followed by a
        // bracketed short weekday taken from the cached names. Every other language gets Android's
        // abbreviated weekday, date, year and month form.
        if (LocaleHelper.isJapanese(context)) {
            String weekday = getWeekdayNameOf(context, date);
            return formatWithPattern(date, "yyyy年M月d日") + " [" + weekday + "]";
        } else {
            return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_MONTH);
        }
    }

    /**
     * システムにローカライズされた予定日時をフォーマット規約に従ってフォーマットした文字列を返します。
     * 日本では曜日が併記されます。
     *
     * @param context アプリケーションコンテキスト
     * @param date 予定日時
     * @return フォーマットされた文字列
     */
    public static String formatEventDate(Context context, CalendarTime date) {
        // Same split as `formatDateWithWeekday`, but the instant comes from the `CalendarTime`
        // through `getMillisResolved(false)`, and the weekday comes from its own `weekday` field
        // rather than from a `Calendar`.
        if (LocaleHelper.isJapanese(context)) {
            String weekday = getWeekdayName(context, date);
            return formatTimeWithPattern(date, "yyyy年M月d日") + " [" + weekday + "]";
        } else {
            return DateUtils.formatDateTime(context, date.getMillisResolved(false), DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_MONTH);
        }
    }

    /**
     * システムにローカライズされた日付をフォーマットした文字列を返します。
     * 日本では末尾に" [曜日]"の表記が付与されます。
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付
     * @return 日付の文字列表現
     */
    public static String formatDate(Context context, CalendarTime date) {
        if (date != null) {
            // A null date gives an empty string rather than an exception. Otherwise the
            // `CalendarTime` is reduced to milliseconds and handed to the `Date` formatter, so
            // both share one output format.
            return formatFullDate(context, new Date(date.getMillisResolved(false)));
        }
        return "";
    }

    /**
     * システムにローカライズされたユリウス日を日付形式にフォーマットした文字列を返します。
     * 日本では末尾に" [曜日]"の表記が付与されます。
     *
     * @param context アプリケーションコンテキスト
     * @param day ユリウス日
     * @return 日付の文字列表現
     */
    public static String formatJulianDay(Context context, Integer day) {
        if (day == null) {
            return "";
        }
        // `julianDayToDate` places a whole Julian day at 12:00 UTC. `formatFullDate` then renders
        // that instant in the device zone, so the noon anchor keeps the shown calendar day stable
        // for zones within twelve hours of UTC.
        return formatFullDate(context, julianDayToDate(day));
    }

    /**
     * システムにローカライズされた日付をフォーマットした文字列を返します。
     * 日本では末尾に" [曜日]"の表記が付与されます。
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付
     * @return 日付の文字列表現
     */
    public static String formatFullDate(Context context, Date date) {
        if (date == null) {
            return "";
        }
        String weekday = getWeekdayNameAt(context, date.getTime());
        // Japanese output is a fixed pattern plus " [weekday]". Other locales rely on the
        // `DateUtils` flags for date, weekday and year, with abbreviated weekday and month.
        return LocaleHelper.isJapanese(context)
                ? formatWithPattern(date, "yyyy年M月d日") + " [" + weekday + "]"
                : DateUtils.formatDateTime(
                        context,
                        date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_WEEKDAY
                                | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_ABBREV_WEEKDAY
                                | DateUtils.FORMAT_ABBREV_MONTH
                );
    }

    /**
     * フォーマット規約に従って時刻をフォーマットした文字列を返します。
     *
     * @param context アプリケーションコンテキスト
     * @param time 時刻のミリ秒表現
     *
     * @return フォーマットされた文字列を返します。
     */
    public static String formatTimeOfDay(Context context, long time) {
        // Time-only formatting. The user's 24-hour setting decides whether `FORMAT_24HOUR` is
        // added to `FORMAT_SHOW_TIME`.
        return DateUtils.formatDateTime(
                context,
                time,
                android.text.format.DateFormat.is24HourFormat(context)
                        ? DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_TIME
        );
    }

    /**
     * システムにローカライズされた時刻表記を文字列として返します。
     *
     * @param context アプリケーションコンテキスト
     * @param minutes 時刻を表す1日の分
     * @return ローカライズされた時刻表記
     */
    public static String formatMinutesOfDay(Context context, Integer minutes) {
        String text;
        if (minutes == null) {
            text = "--:--";
        } else {
            // Values below 24 hours go through the localized clock on today's date. Larger ones
            // are printed as raw hours and minutes, so 1500 becomes "25:00".
            if(minutes/60 < 24) {
                // The hour and minute are placed on today's date, so the localized clock reflects
                // today's zone offset. For example, 615 minutes gives hour 10, minute 15 and
                // second 0 before formatting.
                CalendarTime timeOfDay = new CalendarTime();
                timeOfDay.setJulianDay(getTodayJulianDay());
                timeOfDay.hour = minutes / 60;
                timeOfDay.minute = minutes % 60;
                timeOfDay.second = 0;
                timeOfDay.toMillis(false);
                text = formatTimeOfDay(context, timeOfDay.getMillisResolved(false));
            } else {
                // Hours beyond a day bypass localization entirely; 1530 minutes gives hour 25 and
                // minute 30, printed as "25:30".
                text = String.format("%02d:%02d", minutes/60, minutes % 60);
            }
        }
        return text;
    }

    /**
     * リソースから文字列を取得します。
     * @param context アプリケーションコンテキスト
     * @param resId 文字列リソースID
     * @return 文字列
     */
    private static String getResourceString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * 本日の日付のユリウス日を返します。
     * @return 本日の日付のユリウス日
     */
    public static int getTodayJulianDay() {
        // Today is the current instant converted with the device's current zone offset, so the
        // value changes at local midnight.
        return toJulianDay(new Date());
    }

    /**
     * 時刻キャッシュ
     */
    private static final ThreadLocal<Reference<Time>> timeCache = new ThreadLocal<Reference<Time>>() {
        @Override
        protected Reference<Time> initialValue() {
            // A second per-thread soft cache, holding the legacy `Time` reused by the Julian-day
            // conversions below.
            return createTimeReference();
        }
        protected Reference<Time> createTimeReference() {
            return new SoftReference<Time>(new Time());
        }
    };

    /**
     * スレッドごとにキャッシュされた {@link Time} を返します。
     * @return キャッシュされた {@link Time}
     */
    public static Time getCachedTime() {
        // Two cases produce a new `Time` that is stored back for this thread: a thread whose
        // reference has been replaced by null, and a soft reference already cleared by the
        // collector.
        Reference<Time> ref = timeCache.get();
        if(ref==null) {
            Time time = new Time();
            ref = new SoftReference<Time>(time);
            timeCache.set(ref);
        }
        Time time = ref.get();
        if(time==null) {
            time = new Time();
            ref = new SoftReference<Time>(time);
            timeCache.set(ref);
            timeCache.set(ref);
        }
        // The same `Time` is returned to every caller on a thread. `getTimeFromJulianDay` and both
        // `toJulianDay` overloads overwrite its zone and fields, so a returned object is only
        // valid until the next such call on that thread.
        return time;
    }

    /**
     * 現在の言語設定規約に従って短縮形表記を返します。
     *
     * @param context アプリケーションコンテキスト
     * @param time 日時のミリ秒表現
     * @return 短縮形表記された言語設定依存の日付表記
     */
    public static String formatShortDate(Context context, long time) {
        // Chinese and Korean get a numeric month/day such as "3/14", with Android's abbreviated
        // weekday appended. Others get Android's abbreviated date with weekday and month.
        if (LocaleHelper.isChinese(context) || LocaleHelper.isKorean(context)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // `Calendar.MONTH` is 0-based, so one is added before printing; the leading int
            // addition happens before the string concatenation starts.
            return calendar.get(Calendar.MONTH) + 1
                    + "/" + calendar.get(Calendar.DAY_OF_MONTH)
                    // 曜日を付与
                    + " " + DateUtils.formatDateTime(
                    context, time, DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_WEEKDAY);
        } else {
            return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_MONTH);
        }
    }

    /**
     * 現在の言語設定規約に従って短縮形表記を返します。
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付
     * @param todayYear 基準の年
     * @param todayMonth 基準の月
     * @return 短縮形表記された言語設定依存の日付表記
     */
    public static String formatDateRelative(Context context, long date, int todayYear, int todayMonth) {
        // The year and 0-based month of the date are compared with `todayYear` and `todayMonth`,
        // which must use the same 0-based month convention (callers pass `CalendarTime.month`).
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);

        if(LocaleHelper.isChinese(context) || LocaleHelper.isKorean(context)) {
            String dateText;
            // Same year and month shows only the day of month. Same year shows month and day.
            // Otherwise the year is included, so less context is shown the closer the date is to
            // the reference.
            if(year==todayYear && month==todayMonth) {
                dateText = String.valueOf(cal.get(Calendar.DATE));
            } else if(year==todayYear) {
                dateText = (month + 1) + "/" + cal.get(Calendar.DATE);
            } else {
                dateText = year + "/" + (month + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
            }
            return dateText + "[" + getWeekdayNameOf(context, cal.getTime()) + "]";
        } else {
            String dateText;
            if(year==todayYear && month==todayMonth) {
                dateText = String.valueOf(cal.get(Calendar.DATE));
            } else if(year==todayYear) {
                dateText = DateUtils.formatDateTime(
                        context,
                        date, DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_MONTH
                                | DateUtils.FORMAT_NO_YEAR
                );
            } else {
                dateText = DateUtils.formatDateTime(
                        context,
                        date, DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR
                );
            }
            // Non-CJK locales put the short weekday before the date text, while the Chinese and
            // Korean branch appends it in brackets after the date.
            return getWeekdayNameOf(context, cal.getTime()) + " " + dateText;
        }
    }

    /**
     * フォーマット規約に従って長い表記で日付を文字列フォーマットして返します。
     *
     * @param context アプリケーションコンテキスト
     * @param date 日付
     * @return 長い表記をした日付の文字列表現
     */
    public static String formatLongDate(Context context, long date) {
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_WEEKDAY
                | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * システムにローカライズされた、フォーマット規約に従った時刻表現を文字列として返します。
     *
     *
     * <p>
     *     日本における戻り値例:
     *     <ul>
     *         <li>11:50</li>
     *     </ul>
     * </p>
     *
     * @param context アプリケーションコンテキスト
     * @param time 日付のミリ秒表現
     * @return 時刻のフォーマット規約に従ってローカライズされた文字列表現
     */
    public static String formatClockTime(Context context, long time) {
        // Matches `formatTimeOfDay`: the time alone, in 24-hour form when the device setting asks
        // for it.
        return DateUtils.formatDateTime(
                context,
                time,
                android.text.format.DateFormat.is24HourFormat(context)
                        ? DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_TIME
        );
    }


    //--------------------------------------------------------------------------------

    /**
     * ユリウス日からレガシーな{@link Time}を生成して返します。
     *
     * @param julianDay ユリウス日
     * @return  {@link Time}
     */
    public static Time getTimeFromJulianDay(int julianDay) {
        // The returned `Time` is the thread's shared instance. Its zone is reset to the current
        // device zone first, so `setJulianDay` positions it at that zone's local day.
        Time time = getCachedTime();
        time.timezone = Time.getCurrentTimezone();
        time.setJulianDay(julianDay);
        return time;
    }

    /**
     * {@link CalendarTime}からユリウス日を取得します。
     *
     * @param date {@link CalendarTime}
     * @return ユリウス日
     */
    public static int getJulianDay(CalendarTime date) {
        // The day is computed in the `CalendarTime`'s own `gmtOffset`, not the device zone, so the
        // same instant can map to different days for objects in different zones.
        return CalendarTime.julianDayWithOffset(date.getMillisResolved(false), date.gmtOffset);
    }

    /**
     * {@link Calendar}をユリウス日に変換します。
     *
     * @param calendar {@link Calendar}
     * @return ユリウス日
     */
    public static int toJulianDay(Calendar calendar) {
        // `Time.set(millis)` fills `gmtoff` with the current zone's offset at that very instant,
        // daylight saving included. `Time.getJulianDay` then shifts the millis by that offset
        // before counting days. For example, with an offset of 32400 seconds, an instant at 20:00
        // UTC counts as the next local day.
        Time time = getCachedTime();
        time.timezone = Time.getCurrentTimezone();
        time.set(calendar.getTimeInMillis());
        return Time.getJulianDay(calendar.getTimeInMillis(), time.gmtoff);
    }

    /**
     * {@link Date}をユリウス日に変換します。
     *
     * @param date {@link Date}
     * @return ユリウス日
     */
    public static int toJulianDay(Date date) {
        Time time = getCachedTime();
        time.timezone = Time.getCurrentTimezone();
        time.set(date.getTime());
        // Same conversion as the `Calendar` overload, using the `Date`'s milliseconds and the
        // cached per-thread `Time`.
        return Time.getJulianDay(date.getTime(), time.gmtoff);
    }

    /**
     * ユリウス日を{@link Date}に変換して返します。
     *
     * @param julianDay ユリウス日
     * @return {@link Date}
     */
    public static Date julianDayToDate(int julianDay) {
        //ユリウス日 2440587.5 が 1970/1/1 0:00 (UTC)
        double value = (double) (julianDay- 2440587.5);
        //1日のミリ秒数を掛けてミリ秒に変換
        value *= (60.0 * 60.0 * 24.0 * 1e+3);
        // A whole Julian day lands at 12:00 UTC: 2440588 − 2440587.5 = 0.5 day, and 0.5 ×
        // 86,400,000 = 43,200,000 ms. The `long` cast truncates any fractional millisecond toward
        // zero.
        return new Date((long)value);
    }

    /**
     * フォーマットにしたがってフォーマットされた文字列を返します。
     * @param date 日付表現
     * @param cal フォーマット指定の言語設定依存のフォーマッター
     * @return 言語設定依存に整形された日付
     */
    public static String formatWith(Date date, java.text.DateFormat cal) {
        // Formatting goes through the caller's `DateFormat`, so its zone, locale and pattern
        // decide the output. A `SimpleDateFormat` keeps mutable state while formatting, so one
        // shared across threads needs outside synchronization.
        return cal.format(date);
    }

    /**
     * 指定された文字列によるフォーマットパターンにしたがってフォーマットされた文字列を返します。
     * @param date 日付表現
     * @param pattern {@link SimpleDateFormat} の記法に従い、日付表現を指定するフォーマット文字列
     * @return フォーマットされた文字列表現
     */
    public static String formatWithPattern(Date date, String pattern) {
        // A new `SimpleDateFormat` is built on each call, using the default locale and zone, so no
        // formatter state is shared between callers.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 指定された文字列によるフォーマットパターンにしたがってフォーマットされた文字列を返します。
     * @param time 日付事象を特定するコントラクト
     * @param pattern {@link SimpleDateFormat} の記法に従い、日付表現を指定するフォーマット文字列
     * @return フォーマットされた文字列表現
     */
    public static String formatTimeWithPattern(CalendarTime time, String pattern) {
        Date date = new Date(time.getMillisResolved(false));
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 時と分を1日の分表現に変換します。
     * @param time 日付事象を特定するコントラクト
     * @return 時刻表現
     */
    public static synchronized int toMinutesOfDay(CalendarTime time) {
        // Example: hour 13 and minute 45 give 13 × 60 + 45 = 825.
        return time.hour * 60 + time.minute;
    }

    /**
     * 表示する時刻文字列をキャッシュしておくバッファ
     */
    private static StringBuilder timeBuffer = new StringBuilder("00:00");
    private static StringBuilder twoDigitBuffer = new StringBuilder("00");

    /**
     * 表記キャッシュ用
     */
    static final  DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    static final  DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * 1日の分毎の表現を時刻の表記文字列に変換して返します。
     * @param dayPart 時刻表現
     * @return HH:MM 型の時刻表記文字列
     */
    public static synchronized String formatMinutesAsClock(int dayPart) {
        // The method is `synchronized` because it rewrites the shared `timeBuffer` in place. Each
        // field becomes two characters by adding tens and units to `zeroDigit`, so 825 gives hour
        // 13 and minute 45, printed as "13:45".
        int hour = dayPart / 60;
        int minute = dayPart % 60;
        timeBuffer.setCharAt(0, (char) (zeroDigit + hour / 10));
        timeBuffer.setCharAt(1, (char) (zeroDigit + hour % 10));
        timeBuffer.setCharAt(2, ':');
        timeBuffer.setCharAt(3, (char) (zeroDigit + minute / 10));
        timeBuffer.setCharAt(4, (char) (zeroDigit + minute % 10));
        // `toString()` copies the buffer contents, so the returned string is unaffected by the
        // next call overwriting the buffer.
        return timeBuffer.toString();
    }

    /**
     * 指定されている日付文字列を指定されたフォーマットで解析する。
     * @param dateString 日付文字列
     * @param format フォーマット
     * @return 日付コントラクト(解析できない場合null)
     */
    public static Date parseDate(String dateString, DateFormat format) {
        Date date = null;
        try {
            // A `ParseException` is swallowed and null is returned. Leniency, zone and pattern all
            // come from the supplied format.
            date = format.parse(dateString);
        } catch (ParseException e) {
            //何もしない
        }
        return date;
    }

    /**
     * 指定されたミリ秒をパターンにしたがってフォーマットした文字列を返します。
     * @param pattern {@link SimpleDateFormat}のフォーマット
     * @param millis  ミリ秒表現
     * @param locale ローカル設定
     * @return フォーマットされた文字列
     */
    public static String formatMillisWithPattern(String pattern, long millis, Locale locale) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // The `Calendar` only turns the millis into a `Date`. The explicit locale controls month
        // and weekday names, while the time zone stays the default one.
        return new SimpleDateFormat(pattern, locale).format(cal.getTime());
    }

    /**
     * フォーマット規約に従って表示するべく、指定された時刻文字列をフォーマットします。
     * @param context アプリケーションコンテキスト
     * @param timeText HH:mm 型の時刻表記
     * @param hourFormat 時間パターン
     * @return フォーマットされた時刻フォーマット文字列
     */
    public static String formatTimeText(Context context, String timeText, HourFormat hourFormat) {
        return formatTimeText(context, timeText, hourFormat, false);
    }
    /**
     * フォーマット規約に従って表示するべく、指定された時刻文字列をフォーマットします。
     * @param context アプリケーションコンテキスト
     * @param timeText HH:mm 型の時刻表記
     * @param hourFormat 時間パターン
     * @param hideZeroZeroMinute trueにすると、":00"の部分を表示しない
     * @return フォーマットされた時刻フォーマット文字列
     */
    public static String formatTimeText(Context context, String timeText, HourFormat hourFormat, boolean hideZeroZeroMinute) {
        if (TextUtils.isEmpty(timeText)) {
            return null;
        }
        // With `HOUR_24` the input passes through untouched except for the optional ":00" removal.
        // `HOUR_36` keeps hours of 24 and above and adds no am/pm suffix. Any other format gets a
        // 12-hour hour plus a lowercase am/pm suffix.
        boolean isHour24 = HourFormat.HOUR_24.equals(hourFormat);
        boolean isHour36 = HourFormat.HOUR_36.equals(hourFormat);

        String ret = timeText;
        try {
            // Worked example with `HOUR_12` and English symbols: "13:05" has no label, so hour 13
            // chooses index 1. `formatHourText` turns 13 into "01", giving "01:05pm". With
            // `HOUR_36` the same input gives "13:05".
            if (!isHour24) {
                String[] hourMinutes = timeText.split(":");
                String[] ampmlabels = new DateFormatSymbols().getAmPmStrings();
                // These labels, derived from the device's own time formatting, only detect whether
                // the text already carries a marker. The suffix actually appended comes from
                // `DateFormatSymbols` for the default locale.
                String[] amPmLabels = getAmPmLabels(context);
                int ampmIndex = -1;
                if (timeText.contains(amPmLabels[0])) {
                    ampmIndex = 0;
                } else if (timeText.contains(amPmLabels[1])) {
                    ampmIndex = 1;
                }
                // In 36-hour mode any detected marker is ignored, so the index is derived from the
                // numeric hour or left at -1. It is never used for a suffix there.
                if (isHour36) {
                    ampmIndex = -1;
                }
                // Without a marker, the hour alone decides the suffix: below 12 is morning (0), 12
                // and above is afternoon (1).
                if (ampmIndex < 0) {
                    String[] hourMinutes2 = timeText.split(":");
                    if (hourMinutes2.length == 2) {
                        int hour = Integer.parseInt(hourMinutes2[0]);
                        if (hour < 12) {
                            ampmIndex = 0;
                        } else {
                            ampmIndex = 1;
                            hourMinutes2[0] = String.format("%02d", hour - 12);
                        }
                    }
                }
                //有効な時刻かどうかを判定
                try {
                    // Non-digits are stripped from the minute part, so a trailing marker such as
                    // "10:30 PM" leaves minutes "30". If the text has no colon, `hourMinutes[1]`
                    // is missing and the outer catch ends the call with null.
                    if (hourMinutes.length > 1)
                        hourMinutes[1] = hourMinutes[1].replaceAll("[^0-9]", "");
                    if (Integer.parseInt(hourMinutes[0]) < 12) {
                        String ampm = "";
                        if (!isHour36) {
                            ampm = ampmlabels[ampmIndex].toLowerCase();
                        }
                        ret = formatHourText(context, hourMinutes[0], hourFormat) + ":" + formatTwoDigits(hourMinutes[1])
                                + ampm;
                    }else if (Integer.parseInt(hourMinutes[0]) >= 24) {
                        // Hours of 24 and above are printed as they stand, and the suffix is
                        // computed on the hour minus 24. For example, "25:30" becomes "25:30am" in
                        // 12-hour mode and "25:30" in 36-hour mode.
                        String ampm = "";
                        if (!isHour36) {
                            ampm = (Integer.parseInt(hourMinutes[0]) - 24 >= 12) ? ampmlabels[1].toLowerCase() : ampmlabels[0].toLowerCase();
                        }
                        ret = formatTwoDigits(hourMinutes[0]) + ":" + formatTwoDigits(hourMinutes[1])
                            + ampm;
                    } else {
                        String ampm = "";
                        if (!isHour36) {
                            ampm = ampmlabels[ampmIndex].toLowerCase();
                        }
                        ret = formatHourText(context, hourMinutes[0], hourFormat) + ":" + formatTwoDigits(hourMinutes[1])
                                + ampm;
                    }
                } catch (NumberFormatException nfe) {
                    // When the hour part isn't a plain integer, such as a marker placed before the
                    // digits, that hour part alone is returned, unless it is empty.
                    if (!TextUtils.isEmpty(hourMinutes[0])) {
                        ret = hourMinutes[0];
                    }
                }
            }
            // This replaces every ":00", not only the minutes; for example, "01:00pm" becomes
            // "01pm".
            if(hideZeroZeroMinute) {
                ret = ret.replaceAll(":00", "");
            }
        } catch (Exception e) {
            // Any other failure, such as a missing minute part or a -1 label index, makes the
            // method return null rather than throw.
            e.printStackTrace();
            return null;
        }
        return ret;
    }

    /** 前置詞キャッシュ用 */
    private static final String[] amPmLabels = new String[2];
    /** 言語キャッシュ */
    private static Locale cachedLocale;
    /** 24時間表記監視用 */
    private static Boolean cachedIs24Hour;

    /**
     * 時刻に付与する前置詞を取得します。
     * @param context アプリケーションコンテキスト
     * @return 時刻に付与する前置詞
     */
    public static String[] getAmPmLabels(Context context) {
        // The labels are recomputed only when the default locale or the device 24-hour setting
        // differs from the values recorded at the last build. The check is double-checked under
        // the class lock.
        boolean is24Hours = android.text.format.DateFormat.is24HourFormat(context);

        if (cachedLocale == null
                || !cachedLocale.equals(Locale.getDefault())
                || cachedIs24Hour == null
                || !cachedIs24Hour.equals(is24Hours)) {
            synchronized (QuatefenDateUtils.class) {
                if (cachedLocale == null
                        || !cachedLocale.equals(Locale.getDefault())
                        || cachedIs24Hour == null
                        || !cachedIs24Hour.equals(is24Hours)) {

                    // Two times today, at 00:00 and at 13:00, are formatted with the device's time
                    // style, so the morning and afternoon markers can be extracted from real
                    // output.
                    Time time = new Time();
                    Time time1 = new Time();
                    time.setToNow();
                    time1.setToNow();

                    time.hour = 0;
                    time1.hour = 13;
                    time1.minute = 0;
                    time.minute = 0;
                    time1.second = 0;
                    time.second = 0;
                    Time[] timeArray = {time, time1};
                    int i = 0;
                    for (Time t : timeArray) {
                        amPmLabels[i] = (DateUtils.formatDateTime(context, t
                                .normalize(false), DateUtils.FORMAT_SHOW_TIME));
                        // Digits, colons and hyphens are stripped, leaving whatever marker text
                        // the locale produced, spacing included. When the format shows no marker,
                        // little or nothing remains.
                        amPmLabels[i] = amPmLabels[i].replaceAll("[0-9:-]", "");
                        i++;
                    }
                    Locale locale = Locale.getDefault();
                    // A new `Locale` is built from the language, country and variant of the
                    // default, and recorded so later calls can detect a locale change.
                    cachedLocale = new Locale(locale.getLanguage(), locale.getCountry(), locale.getVariant());
                    cachedIs24Hour = android.text.format.DateFormat.is24HourFormat(context);
                }
            }
        }
        // The static array itself is returned, and it is refilled in place on the next rebuild.
        // Callers share it and should not modify it.
        return amPmLabels;
    }

    /**
     * フォーマット規約に従って表示するべく、指定された時間をフォーマットします。
     * @param context アプリケーションコンテキスト
     * @param hourText {@link #formatTwoDigits(String)} を適用する前の時間文字列
     * @param hourFormat 時間パターン
     * @return フォーマットされた時間の文字列
     */
    public static String formatHourText(Context context, String hourText, HourFormat hourFormat) {
        if (TextUtils.isEmpty(hourText)) {
            return null;
        }
        boolean isHour24 = HourFormat.HOUR_24.equals(hourFormat);
        boolean isHour36 = HourFormat.HOUR_36.equals(hourFormat);
        String s = null;

        int hour = Integer.parseInt(hourText);
        // In 12-hour mode, 0 becomes 12, 1–12 stay as they are and 13–23 lose 12. For example, 17
        // gives 5 and 0 gives 12; any value outside 0–23 becomes 0.
        if (!isHour24 && !isHour36) {
            switch (hour) {
                case 0:
                    hour = 12;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    hour -= 12;
                    break;
                default:
                    hour = 0;
                    break;
            }
            // Both branches format with the "00" pattern. In 24- and 36-hour modes the parsed hour
            // is kept, so 25 stays 25.
            s = TimeFormatUtils.formatNumber(hour, "00");
        } else {
            s = TimeFormatUtils.formatNumber(hour, "00");
        }
        return s;
    }


    /**
     * 2桁表現の数字表記を返します。
     * @param hourText 1または2桁の文字列表現
     * @return 2桁の数字表現
     */
    public static String formatTwoDigits(String hourText) {
        if (TextUtils.isEmpty(hourText)) {
            return null;
        }
        // `Integer.parseInt` throws `NumberFormatException` for non-numeric text; `formatTimeText`
        // catches it.
        return TimeFormatUtils.formatNumber(Integer.parseInt(hourText), "00");
    }

    /**
     * 指定されたタイムゾーンにおける時刻をフォーマットした文字列を返します。
     * @param date 日付事象を特定するコントラクト
     * @param time 1日の分表現の時刻
     * @param fromTimezone タイムゾーンID(ex. "Asia/Tokyo")
     * @param toTimezone タイムゾーンID(ex. "Asia/Tokyo")
     * @return 時刻文字列表現
     */
    public static String formatTimeAtZone(CalendarTime date, Integer time, String fromTimezone, String toTimezone) {
        Integer newTime = convertTimeZone(date, time, fromTimezone, toTimezone);
        // A null from the conversion is passed on as null; otherwise the minutes are printed
        // through the shared "HH:mm" buffer.
        return newTime == null ? null : formatMinutesAsClock(newTime);
    }

    /**
     * 指定されたタイムゾーンにおける時刻を返します。
     * @param date 日付事象を特定するコントラクト
     * @param time 1日の分表現の時刻
     * @param fromTimezone タイムゾーンID(ex. "Asia/Tokyo")
     * @param toTimezone タイムゾーンID(ex. "Asia/Tokyo")
     * @return 時刻
     */
    public static Integer convertTimeZone(CalendarTime date, Integer time, String fromTimezone, String toTimezone) {
        // A missing time falls back to the date's own hour and minute, for example 13:45 giving
        // 825.
        if (time == null && date != null)
            time = toMinutesOfDay(date);
        // With no source zone, the time is returned unconverted, which may be null when both
        // `time` and `date` are null.
        if (TextUtils.isEmpty(fromTimezone)) {
            return time;
        }
        if (time != null && ! fromTimezone.equals(toTimezone)) {
            // Conversion requires a non-null `date`, whose day, month and year fix the instant in
            // the source zone with seconds at 0.
            CalendarTime convertTime = new CalendarTime(fromTimezone);
            convertTime.setFields(0, time % 60, time / 60, date.day, date.month, date.year);
            convertTime.setTimezone(toTimezone);
            // After `setTimezone(toTimezone)`, the minutes of the day are read back from the hour
            // and minute fields. Only that value is returned, not any change of date.
            time = toMinutesOfDay(convertTime);
        }
        return time;
    }

    /**
     * システムにローカライズされ、指定されたフォーマットに従った、イベントの時刻表現の文字列を返します。
     *
     * @param context アプリケーションコンテキスト
     * @param startJulianDay イベント開始日(ユリウス日)
     * @param startTime イベント開始時刻(1日の分表現)
     * @param displayZone 開始側のタイムゾーン(ex. "Asia/Tokyo")
     * @param endJulianDay イベント終了日(ユリウス日)
     * @param endTime イベント終了時刻(1日の分表現)
     * @param endDisplayZone 終了側のタイムゾーン(ex. "Asia/Tokyo")
     * @param monthLabel 月の後に付与する表記
     * @param dayLabel 日の後に付与する表記
     * @param eventType イベントの種別
     * @param allDay 終日の場合True
     * @return イベントの時刻表現の文字列を返します。
     */
    public static String formatEventTimeRange(Context context, Integer startJulianDay, Integer startTime, String displayZone, Integer endJulianDay, Integer endTime, String endDisplayZone, String monthLabel, String dayLabel, String eventType, boolean allDay) {
        // This overload passes no reference Julian day, `suppressNow` false and the current
        // instant as "now".
        return formatEventTimeRange(context, startJulianDay, startTime, displayZone, endJulianDay, endTime, endDisplayZone, monthLabel, dayLabel, eventType, null, allDay, false, System.currentTimeMillis());
    }

    /**
     * システムにローカライズされ、指定されたフォーマットに従った、イベントの時刻表現の文字列を返します。
     *
     * @param context アプリケーションコンテキスト
     * @param startJulianDay イベント開始日(ユリウス日)
     * @param startTime イベント開始時刻(1日の分表現)
     * @param displayZone 開始側のタイムゾーン(ex. "Asia/Tokyo")
     * @param endJulianDay イベント終了日(ユリウス日)
     * @param endTime イベント終了時刻(1日の分表現)
     * @param endDisplayZone 終了側のタイムゾーン(ex. "Asia/Tokyo")
     * @param monthLabel 月の後に付与する表記
     * @param dayLabel 日の後に付与する表記
     * @param eventType イベントの種別
     * @param nowTimeOfTimezone 基準日(ユリウス日)
     * @param allDay 終日の場合True
     * @param suppressNow trueの場合、同年でも月を表記する
     * @param nowTime 現在時刻(ミリ秒)
     * @return イベントの時刻表現の文字列を返します。
     */
    public static String formatEventTimeRange(Context context, Integer startJulianDay, Integer startTime, String displayZone, Integer endJulianDay, Integer endTime, String endDisplayZone, String monthLabel, String dayLabel, String eventType, Integer nowTimeOfTimezone, boolean allDay, boolean suppressNow, Long nowTime) {
        Locale locale = Locale.getDefault();
        CalendarTime now = null;
        // `now` drives the year and month comparisons when a `nowTime` is given. Otherwise
        // `today`, set to the current instant, is used instead.
        if (nowTime != null) {
            now = new CalendarTime();
            now.setMillis(nowTime);
        }
        CalendarTime today = new CalendarTime();
        today.setNow();

        String result = "";

        LocaleDateNames localizedNames = getInstance().getLocalizedNames(context);
        // `HOUR_24` is never chosen here: a 24-hour device gets `HOUR_36`, which keeps hours past
        // 24 and drops am/pm, and any other device gets `HOUR_12`.
        HourFormat hourFormat = HourFormat.HOUR_36;
        if (!android.text.format.DateFormat.is24HourFormat(context)) {
            hourFormat = HourFormat.HOUR_12;
        }

        // A true flag suppresses the date part on that side. Both flags start from `allDay`.
        boolean isOneDay = allDay;
        boolean endisOneday = allDay;
        if (startJulianDay != null && endJulianDay != null) {
            // For multi-day entries with a reference day, each side's date is hidden only when
            // that side falls on the reference day.
            if (nowTimeOfTimezone != null && ! startJulianDay.equals(endJulianDay)) {
                isOneDay = startJulianDay.equals(nowTimeOfTimezone);
                endisOneday = endJulianDay.equals(nowTimeOfTimezone);
            }
            // When start and end share a day, the end date is always hidden, since the start
            // already shows it.
            if (startJulianDay.equals(endJulianDay)) {
                endisOneday = true;
            }
        }

        CalendarTime st = null;
        String startTimeText = "";
        if (startJulianDay != null) {
            st = new CalendarTime();
            long startTimeInMillis = st.setJulianDay(startJulianDay);

            int startYear = st.year;
            String startYearString = "";
            String dayString = String.valueOf(st.day);
            int startDay = st.day;

            if (!isOneDay) {
                // Only the exact `Locale.JAPAN` or `Locale.JAPANESE` defaults take the Japanese
                // branch. Any other locale, including other Japanese variants, uses
                // `formatDateRelative`.
                if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
                    if (now != null && now.year == startYear) {
                        // In the current year, the month and `monthLabel` appear only when
                        // `suppressNow` is set or the month differs from now. For example, 0-based
                        // month 2 and day 5 give "3" + monthLabel + "5" + dayLabel + "(weekday) ".
                        // Other years use `formatDate`'s full form.
                        if (suppressNow || (now.year == st.year && now.month != st.month)) {
                            startYearString = st.month + 1 + monthLabel;
                        }
                        startYearString = startYearString + dayString + dayLabel + "(" + localizedNames.shortWeekdays[st.weekday] + ") ";
                    } else {
                        startYearString = formatDate(context, st) + " ";
                    }
                } else {
                    // `CalendarTime.month` is 0-based like `Calendar.MONTH`, which is what
                    // `formatDateRelative` compares against.
                    if (now != null) {
                        startYearString = formatDateRelative(context, startTimeInMillis, now.year, now.month) + " ";
                    } else  {
                        startYearString = formatDateRelative(context, startTimeInMillis, today.year, today.month) + " ";
                    }
                }
            }
            if (startTime != null) {
                // Both zone arguments are the same default zone ID. Whether it is empty or not,
                // `convertTimeZone` returns `startTime` unchanged, so only the "HH:mm" rendering
                // and `formatTimeText` apply.
                String startTimeOfTimezone = formatTimeAtZone(st, startTime, CalendarTime.getDefaultZoneId(), CalendarTime.getDefaultZoneId());
                startTimeText = TextUtils.isEmpty(startTimeOfTimezone) ? "" : formatTimeText(context, startTimeOfTimezone, hourFormat);
            }
            result += startYearString + startTimeText;
        }
        String endTimeText = null;
        // `st == null` is tested first, so `startJulianDay.equals` is reached only when a start
        // day exists.
        if (endJulianDay != null) {
            CalendarTime ed = new CalendarTime();
            long endTimeInMillis = ed.setJulianDay(endJulianDay);

            String endYear = "";
            // The end date part is built when there is no start, when the day differs, or
            // when an end time is given. The Julian days are compared.
            if (st == null || !startJulianDay.equals(endJulianDay) || endTime != null) {
                String dayString = String.valueOf(ed.day);
                int endDay = ed.day;
                // The end side mirrors the start logic, but the Japanese branch ignores
                // `suppressNow`, so the month appears only when it differs from now's month.
                if (!endisOneday) {
                    if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
                        if (now != null && now.year == ed.year) {
                            if (now.year == ed.year && now.month != ed.month) {
                                endYear = ed.month + 1 + monthLabel;
                            }
                            endYear = endYear + dayString + dayLabel + "(" + localizedNames.shortWeekdays[ed.weekday] + ") ";
                        } else {
                            endYear = formatDate(context, ed) + " ";
                        }
                    } else {
                        if (now != null) {
                            endYear = formatDateRelative(context, endTimeInMillis, now.year, now.month) + " ";
                        } else {
                            endYear = formatDateRelative(context, endTimeInMillis, today.year, today.month) + " ";
                        }
                    }

                }
            }
            // An end day with no end time and no date part leaves `endTimeText` empty. The join
            // below then treats the end as absent.
            endTimeText = "";
            if (endTime != null) {
                String endTimeOfTimezone = formatTimeAtZone(ed, endTime, CalendarTime.getDefaultZoneId(), CalendarTime.getDefaultZoneId());
                endTimeText = TextUtils.isEmpty(endTimeOfTimezone) ? "" : formatTimeText(context, endTimeOfTimezone, hourFormat);
            }
            endTimeText = endYear + endTimeText;
        }
        // `eventType` is mapped through `EntryKind.valueOfSelf`. Task entries get no dangling dash
        // when one side is missing.
        boolean isTask = EntryKind.TASK.equals(EntryKind.valueOfSelf(eventType));

        // Both sides give "start - end". A start alone with a start time gets a trailing " - " for
        // non-tasks. An end alone gets a leading " - " for non-tasks, or the bare end text for
        // tasks.
        if (! TextUtils.isEmpty(result) && ! TextUtils.isEmpty(endTimeText)) {

            result += (" - " + endTimeText);
        } else if (! TextUtils.isEmpty(result)) {
            if (startTime != null) {
                result += (isTask ? "" : " - ");
            }
        } else if (! TextUtils.isEmpty(endTimeText)) {
            result += ((isTask ? "" : " - ") + endTimeText);
        }
        return result;
    }

    /**
     * `FORMAT_UTC` in `flags` selects the "UTC" zone; otherwise the zone comes from
     * `TimeZoneManager`. A new builder and `Formatter` on each call keep separate calls from
     * sharing output.
     */
    public static String formatDateRangeText(Context context, long beginTime, long endTime, int flags) {
        String sTimezone = ((flags & DateUtils.FORMAT_UTC) != 0) ? "UTC" : TimeZoneManager.getInstance().getDefaultZoneId();
        StringBuilder sb = new StringBuilder(50);
        Formatter f = new Formatter(sb, Locale.getDefault());
        sb.setLength(0);
        // `formatDateRange` writes into the `Formatter`, and `toString()` returns the builder's
        // accumulated text.
        return DateUtils.formatDateRange(context, f, beginTime, endTime, flags, sTimezone).toString();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // カウントダウンの表示メソッド
    /////////////////////////////////////////////////////////////////////////////////////////

    /**
     * カウントダウンの表記をする文字列を生成します。
     * 指定された日付の情報からカウントダウンが表記できない場合NULLを返します。
     *
     * @param density                   密度(dp)
     * @param beginTimeInMilis          カウントダウンの設定対象の開始時刻(ミリ秒)
     * @param beginDays                 カウントダウンの設定対象の開始時刻(ユリウス日)
     * @param hasBeginAccentColor       カウントダウンの設定対象がアクセントカラーを持つ場合
     * @param endTimeInMilis            カウントダウンの設定対象の終了時刻(ミリ秒)
     * @param endDays                   カウントダウンの設定対象の終了ユリウス日
     * @param hasEndAccentColor         カウントダウンの設定対象がアクセントカラーを持つ場合
     * @param currentTimeInMilis        nullの場合カウントダウンを生成しない
     * @param beginTimeColor            設定対象の表現色
     * @param toUTCMillis               現在時刻(ミリ秒)
     * @param timeInMillisFromJulianDay 現在日付の算出に使用する日付
     * @return カウントダウンの文字列
     */
    public static CharSequence buildCountdownText(
            Context context,
            float density,
            Long beginTimeInMilis, Integer beginDays, Integer hasBeginAccentColor,
            Long endTimeInMilis, Integer endDays, Integer hasEndAccentColor,
            Long currentTimeInMilis,
            Integer beginTimeColor, long toUTCMillis, CalendarTime timeInMillisFromJulianDay
    ) {
        // Any null start or end value ends the call with null before anything is computed.
        if (beginTimeInMilis == null || beginDays == null) {
            return null;
        }
        if (endTimeInMilis == null || endDays == null) {
            return null;
        }
        CharSequence countdownText = null;
        if (currentTimeInMilis != null) {
            // The caller's CalendarTime is reset to now and left modified. Its Julian day in its own
            // gmtOffset becomes the current day for the countdown.
            timeInMillisFromJulianDay.setNow();
            int currentBaseDays = CalendarTime.julianDayWithOffset(timeInMillisFromJulianDay.getMillisResolved(false), timeInMillisFromJulianDay.gmtOffset);
            // `currentTimeInMilis` only decides whether a countdown is built at all. The instant
            // compared against the begin and end times is `toUTCMillis`, and any non-null accent
            // value counts as true.
            countdownText = buildCountdownSpan(
                    context,
                    density,
                    beginTimeInMilis, beginDays, hasBeginAccentColor != null,
                    endTimeInMilis, endDays, hasEndAccentColor != null,
                    toUTCMillis,
                    currentBaseDays,
                    beginTimeColor
            );
        }

        return countdownText;
    }

    /**
     * カウントダウン文字列を生成します。
     *
     * @param density 密度
     * @param beginTimeInMillis        カウントダウンの設定対象の開始時刻(ミリ秒)
     * @param beginBaseJulianDay       カウントダウンの設定対象の開始日
     * @param hasBeginAccentColor      カウントダウンの設定対象がアクセントカラーを持つ場合
     * @param endTimeInMillis          カウントダウンの設定対象の終了時刻(ミリ秒)
     * @param endBaseJulianDay         カウントダウンの設定対象の終了日
     * @param hasEndAccentColor        カウントダウンの設定対象がアクセントカラーを持つ場合
     * @param currentTimeInMillis      現在時間(ミリ秒)
     * @param currentBaseJulianDay     現在日付(ユリウス日)
     * @param beginTimeColor           数値部分の表現色
     * @return カウントダウン文字列オブジェクト
     */
    private static CharSequence buildCountdownSpan(
            Context context,
            float density,
            long beginTimeInMillis, int beginBaseJulianDay, boolean hasBeginAccentColor,
            long endTimeInMillis, int endBaseJulianDay, boolean hasEndAccentColor,
            long currentTimeInMillis, int currentBaseJulianDay,
            Integer beginTimeColor
    ) {

        // Reversed ranges, in either milliseconds or Julian days, throw `IllegalArgumentException`
        // instead of producing text.
        if (beginTimeInMillis > endTimeInMillis) {
            throw new IllegalArgumentException("beginMillis > endMillis");
        }
        if (beginBaseJulianDay > endBaseJulianDay) {
            throw new IllegalArgumentException("beginDay > endDay");
        }

        Integer key = null;
        Integer value = null;
        // Before the start, units are tried from coarse to fine, and the first that yields a
        // positive count wins: calendar days, then whole hours, then whole minutes, then the
        // "begin soon" text with 0.
        if (currentTimeInMillis < beginTimeInMillis) {
            //未来の日の場合

            // 1日以上先の場合は日単位でのカウントダウンとする。
            // それより近い開催日の場合時間単位でのカウントダウンとする。
            // それより近い開催日の場合分単位でのカウントダウンとする。
            int rideDays = (beginBaseJulianDay - currentBaseJulianDay);
            // Days are counted between calendar days, not 24-hour spans. An event tomorrow at
            // 00:30 seen at 23:50 today therefore shows 1 day, even though only 40 minutes remain.
            if (rideDays > 0) {
                //未来の日の予定
                key = ResourceIds.StringResIds.quatefen_res_counter_down_to_days;
                value = rideDays;
            }

            if (key == null || value == null) {
                //未来のミリ秒差を算出する。
                long diffMillis = beginTimeInMillis - currentTimeInMillis;
                // Integer division floors the difference: 90 minutes (5,400,000 ms) gives 1 hour.
                // Under an hour, the minutes step takes over, and under one minute the "begin
                // soon" text is used.
                int rideHours = (int) ((diffMillis / 1000) / 60 / 60);
                if (rideHours > 0) {
                    //未来の日付時間の予定
                    key = ResourceIds.StringResIds.quatefen_res_counter_down_to_hours;
                    value = rideHours;
                }
            }

            if (key == null || value == null) {
                //未来のミリ秒差を算出する。
                long diffMillis = beginTimeInMillis - currentTimeInMillis;
                int rideMinites = (int) ((diffMillis / 1000) / 60);
                if (rideMinites > 0) {
                    //未来の日付時間の予定
                    key = ResourceIds.StringResIds.quatefen_res_counter_down_to_minutes;
                    value = rideMinites;
                }
            }

            if (key == null || value == null) {
                //それ以外
                key = ResourceIds.StringResIds.quatefen_res_counter_begin_soon;
                value = 0;
            }

        } else if ((currentTimeInMillis >= beginTimeInMillis && currentTimeInMillis <= endTimeInMillis)) {
            //開催中の予定
            if (!hasBeginAccentColor && currentBaseJulianDay == beginBaseJulianDay) {
                // While the event is running, the "today" text is shown when there is no begin
                // accent and the current day is the start day; otherwise the "exec" text is shown.
                key = ResourceIds.StringResIds.quatefen_res_counter_today;
            } else {
                key = ResourceIds.StringResIds.quatefen_res_counter_exec;
            }
            value = 0;

        } else if ((currentTimeInMillis > endTimeInMillis)) {
            //終了済
            if (!hasBeginAccentColor && currentBaseJulianDay == beginBaseJulianDay) {
                // After the end, the "today" text still applies on the start day when there is no
                // begin accent.
                key = ResourceIds.StringResIds.quatefen_res_counter_today;
                value = 0;
            }

            if ((key == null || value == null)) {

                // After the end, the "exec" text is given only to zero-length entries without an
                // end accent that started on the current day. Every other past entry yields no
                // countdown.
                if (!hasEndAccentColor && beginTimeInMillis == endTimeInMillis && beginBaseJulianDay == currentBaseJulianDay) {
                    //同日以外は実行済を許可しない
                    key = ResourceIds.StringResIds.quatefen_res_counter_exec;
                    value = 0;
                }
            }
        }

        // No matching case means no countdown, and callers receive null.
        if (key == null || value == null) {
            return null;
        }

        SpannableStringBuilder city = new SpannableStringBuilder();
        String baseString = context.getResources().getString(key);
        // The template is filled with the configuration's locale. The template must place the
        // number through `%1$s` for the spans below to find it.
        city.append(String.format(context.getResources().getConfiguration().locale, baseString, value));
        // The placeholder's index in the template equals the number's index in the output, because
        // the text before it is copied unchanged. For example, "あと%1$s日" with 12 gives start 2 and
        // end 4.
        int numberStart = baseString.indexOf("%1$s");
        int numberEnd = numberStart + String.valueOf(value).length();

        // `AbsoluteSizeSpan(int)` takes pixels, so the number is sized at twice the density,
        // rounded; a density of 3.0 gives 6 px.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(Math.round(2 * density));
        // Templates without `%1$s` get no size, typeface or color spans; the plain formatted text
        // is returned.
        if(0 <= numberStart) {
            city.setSpan(sizeSpan, numberStart, numberEnd
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            city.setSpan(new FontTypefaceSpan(ThemeManager.getInstance().getDefaultTypeface())
                    , numberStart, numberEnd
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The color span is applied only when a color is supplied and the placeholder was found.
        if (beginTimeColor != null && 0 <= numberStart) {
            city.setSpan(new ForegroundColorSpan(beginTimeColor), numberStart, numberEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return city;
    }

    /**
     * リマインダの通知タイミングの表現を生成します。
     *
     * @param context アプリケーションコンテキスト
     * @param minutes 何分前か('0'が入っている場合は予定時刻に通知)
     * @return リマインダの通知タイミングの表記
     */
    public static CharSequence formatReminderOffset(Context context, int minutes) {
        String display;
        // Zero means the reminder fires at the event time, so no count and no "ago" suffix are
        // used.
        if (minutes == 0) {
            // 予定時刻の場合
            display = context.getString(ResourceIds.StringResIds.quatefen_res_reminder_on_time);
        } else {
            // Larger units are checked first because 10080 is also divisible by 1440 and 60. So
            // 10080 reads as 1 week rather than 7 days, 2880 as 2 days, and 90 as 90 minutes.
            if (minutes > 0 && minutes % 10080 == 0) {
                int weeks = minutes / (60 * 24 * 7);
                display = weeks + " "
                        + getResourceString(context, weeks == 1 ? ResourceIds.StringResIds.quatefen_res_reminder_a_week
                        : ResourceIds.StringResIds.quatefen_res_reminder_weeks);
            } else if (minutes > 0 && minutes % 1440 == 0) {
                int days = minutes / 1440;
                display = days + " "
                        + getResourceString(context, days == 1 ? ResourceIds.StringResIds.quatefen_res_reminder_a_day
                        : ResourceIds.StringResIds.quatefen_res_reminder_days);
            } else if (minutes > 0 && minutes % 60 == 0) {
                int hours = minutes / 60;
                display = hours + " "
                        + getResourceString(context, hours == 1 ? ResourceIds.StringResIds.quatefen_res_reminder_an_hour
                        : ResourceIds.StringResIds.quatefen_res_reminder_hours);
            } else {
                display = minutes + " "
                        + getResourceString(context, minutes == 1 ? ResourceIds.StringResIds.quatefen_res_reminder_a_minute
                        : ResourceIds.StringResIds.quatefen_res_reminder_minutes);
            }
            // The "ago" resource is appended directly after the unit text, so any spacing must
            // come from the resource strings. Negative values take the minutes branch and also get
            // this suffix.
            display = display + getResourceString(context, ResourceIds.StringResIds.quatefen_res_reminder_ago);
        }
        return display;
    }


    public static CharSequence formatRelativeDay(Context context, int day) {
        // Today comes from the device's current zone, so "today", "tomorrow" and "yesterday" shift
        // at local midnight.
        int today = getTodayJulianDay();
        if (day == today) {
            //	当日は、「今日」とする
            return context.getResources().getString(ResourceIds.StringResIds.quatefen_res_datalist_today);
        }

        if (day ==  today + 1) {
            //	1日後は「明日」とする
            return context.getResources().getString(ResourceIds.StringResIds.quatefen_res_datalist_tomorrow);
        }

        if (day == today - 1) {
            //	1日前は「昨日」とする
            return context.getResources().getString(ResourceIds.StringResIds.quatefen_res_datalist_yesterday);
        }

        // Past days show their distance from today (today − 5 gives 5 days ago), and future days
        // beyond tomorrow show day − today. Both counts are formatted with the configuration
        // locale.
        if (day < today) {
            //	過去の日付は「○日前」とする
            int deckIndex = (today - day);
            return String.format(
                    context.getResources().getConfiguration().locale,
                    context.getResources().getString(ResourceIds.StringResIds.quatefen_res_datalist_daysago),
                    deckIndex
            );
        }

        //	未来の日付は「○日後」とする
        return String.format(
                context.getResources().getConfiguration().locale,
                context.getResources().getString(ResourceIds.StringResIds.quatefen_res_datalist_indays),
                (day - today)
        );
    }
}
