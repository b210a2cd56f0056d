/*
 * Turns iCalendar recurrence rules from the com.google.ical library into localized display text,
 * and re-serializes rules with a time of day on UNTIL. describeRepeatStrings parses the raw RRULE
 * and RDATE strings into a RecurrenceSet and passes it to describeRecurrence. That method builds
 * the text from the frequency, interval, BYDAY and COUNT or UNTIL, using string and plural
 * resources. toDisplayText and toDisplayTextForView both lead to toDisplayTextAt, which copies the
 * rule and rebuilds UNTIL through toDateTime and the nested DateTimeValue. All members are static
 * and keep no state.
 */
package com.quatefen.open.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.quatefen.open.events.ViewTime;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.recurrence.RecurrenceSet;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.pasonatquila.pasonamypage.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 繰り返しのViewHelper
 */
public class RepeatRuleHelper {
    /** log tag */
    private static final String logTag = "v";

    /**
     * インスタンス生成を抑制する
     */
    private RepeatRuleHelper() {
    }

    /**
     * 繰り返しルールが平日か
     * @param byday 繰り返しルール
     * @return 平日の場合はtrue
     */
    public static boolean isWeekdays(List<com.google.ical.values.WeekdayNum> byday) {
        // Only a list of exactly five entries can pass; each Monday-to-Friday entry adds one to
        // counter, and five are needed.
        if (byday == null || byday.size() != 5) {
            return false;
        }
        int counter = 0;
        for (com.google.ical.values.WeekdayNum weekday : byday) {
            switch (weekday.wday) {
                case MO:
                case TU:
                case WE:
                case TH:
                case FR:
                    counter ++;
                    break;
            }
        }
        return counter == 5;
    }

    /**
     * 毎日繰り返しかどうか
     * @param byday 繰り返しルール
     * @return 毎日の場合はtrue
     */
    public static boolean isEveryDay(List<com.google.ical.values.WeekdayNum> byday) {
        // Only the size is checked here, so any list of exactly seven entries returns true.
        if (byday == null || byday.size() != 7) {
            return false;
        }
        return true;
    }

    /**
     * 曜日をCalendar.SUNDAYなどの数値に変換する
     * @param day 曜日情報
     * @return
     */
    public static int toDayNumber(com.google.ical.values.WeekdayNum day) {
        // Returns Calendar constants 1 (SUNDAY) through 7 (SATURDAY); callers subtract 1 to index
        // day_of_week_names, so WE gives 4 and then index 3.
        switch (day.wday) {
            case SU:
                return Calendar.SUNDAY;
            case MO:
                return Calendar.MONDAY;
            case TU:
                return Calendar.TUESDAY;
            case WE:
                return Calendar.WEDNESDAY;
            case TH:
                return Calendar.THURSDAY;
            case FR:
                return Calendar.FRIDAY;
            case SA:
                return Calendar.SATURDAY;
        } // switch
        // Reached only if wday holds a value other than these seven.
        throw new RuntimeException("bad day of week: " + day);
    }

    /**
     * 繰り返しルールを表示用の文字列に変換する
     * @param context コンテキスト
     * @param rrule 繰り返しルール
     * @param rdate 繰り返し日リスト
     * @param startMillis 初回のタイムスタンプ
     * @param timezone タイムゾーン
     * @return 表示用の文字列
     */
    public static String describeRepeatStrings(Context context, String rrule, String rdate, Long startMillis, String timezone) {
        RecurrenceSet recurrenceSet = new RecurrenceSet(rrule, rdate);
        return describeRepeatRule(context, recurrenceSet, startMillis, timezone);
    }

    /**
     * 繰り返しルールを表示用の文字列に変換する
     * @param context コンテキスト
     * @param rset 繰り返しセット
     * @param startMillis 初回のタイムスタンプ
     * @param timezone タイムゾーン
     * @return 表示用の文字列
     */
    private static String describeRepeatRule(Context context, RecurrenceSet rset, Long startMillis, String timezone) {
        // An invalid set shows the "none" text rather than null.
        if (!rset.isValidRecurrence()){
            return context.getString(R.string.repeat_none);
        }

        // Only GREGORIAN rules are described; any other type, or a parse failure, falls through to
        // return null, so callers can get null as well as text.
        switch (rset.getType()) {
            case GREGORIAN:
                try {
                    return describeRecurrence(context, (com.google.ical.values.RRule)rset.parseRule(), startMillis, timezone);
                } catch (ParseException e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(logTag, "Parse error on RRule.", e);
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * 繰り返しルールを表示用の文字列に変換する
     * @param context コンテキスト
     * @param recurrenceWrap 繰り返しルール
     * @param startMillis 初回のタイムスタンプ
     * @param timezone タイムゾーン
     * @return 表示用の文字列
     */
    public static String describeRecurrence(Context context, com.google.ical.values.RRule recurrenceWrap, Long startMillis, String timezone) {
        // A missing rule or a rule with no FREQ counts as no repetition.
        if (recurrenceWrap == null || recurrenceWrap.getFreq() == null) {
            return context.getString(R.string.repeat_none);
        }

        Resources res = context.getResources();
        StringBuilder sb = new StringBuilder();
        // The start time is resolved in the given timezone; the monthly and yearly branches take
        // the start's day and date from it.
        CalendarTime startTime = new CalendarTime(timezone);
        startTime.setMillis(startMillis);
        Calendar until = Calendar.getInstance();
        until.setTimeInMillis(startMillis);

        final int interval = recurrenceWrap.getInterval();
        switch (recurrenceWrap.getFreq()) {
            case DAILY:
                until.add(Calendar.DATE, interval * 5);
                // An interval of 1 or less uses the singular text; a larger interval picks the
                // plural form with the interval as both quantity and format argument, so interval
                // 3 gives the "every 3 days" form.
                if (interval <= 1) {
                    sb.append(res.getString(R.string.repeat_every_day));
                } else {
                    sb.append(
                            res.getQuantityString(
                                    R.plurals.repeat_other_daily, interval, interval));
                }
                break;

            case WEEKLY:
                if (interval <= 1) {
                    sb.append(res.getString(R.string.repeat_weekly));
                } else {
                    until.add(Calendar.DATE, interval * 35);
                    sb.append(res.getQuantityString(R.plurals.repeat_other_weekly, interval, interval));
                }
                sb.append(" "); // weekly と星期関係の間にスペースを入れる
                // The weekday check runs before the every-day check; only when neither matches are
                // the individual day names listed.
                if (isWeekdays(recurrenceWrap.getByDay())) {
                    // 平日を指定した場合
                    until.add(Calendar.DATE, 35);
                    sb.append(res.getString(R.string.repeat_weekday));
                }
                else if (isEveryDay(recurrenceWrap.getByDay())) {
                    // 全曜日繰り返しの場合
                    until.add(Calendar.DATE, 35);
                    sb.append(res.getString(R.string.repeat_week_all));
                } else {
                    // 曜日指定の場合
                    StringBuilder sbBuff = new StringBuilder();
                    String[] days;
                    // Day names are indexed by the Calendar constant minus 1, so the array must
                    // start with Sunday; BYDAY=MO,FR yields the Monday and Friday names joined by
                    // ", ".
                    days = context.getResources().getStringArray(R.array.day_of_week_names);
                    List<com.google.ical.values.WeekdayNum> weekdays = recurrenceWrap.getByDay();
                    // A null or empty BYDAY leaves the day part empty, so the text ends with the
                    // frequency label and a space.
                    int length = weekdays == null ? 0 : weekdays.size();
                    if (length > 0){
                        sbBuff.append(days[toDayNumber(weekdays.get(0)) - 1]);
                        for (int xn = 1; xn < length; xn++) {
                            sbBuff.append(", ").append(days[toDayNumber(weekdays.get(xn)) - 1]);
                        }
                    }
                    sb.append(sbBuff.toString());
                }
                break;

            case MONTHLY:
                if (interval <= 1) {
                    sb.append(res.getString(R.string.repeat_monthly));
                } else {
                    until.add(Calendar.MONTH, interval * 35);
                    sb.append(res.getQuantityString(R.plurals.repeat_other_monthly, interval, interval));
                }


                Calendar calendar = Calendar.getInstance();
                // clear() zeroes the time fields, so only the start's year, month and day drive
                // the day-of-month and week lookups below.
                calendar.clear();
                calendar.set(startTime.year, startTime.month, startTime.day);

                List<com.google.ical.values.WeekdayNum> weekdays = recurrenceWrap.getByDay();
                int bydays = weekdays == null ? 0 : weekdays.size();
                //ルールない場合
                if (bydays == 0) {
                    sb.append(" " + calendar.get(Calendar.DAY_OF_MONTH) + res.getString(R.string.repeat_daily));
                    break;
                }
                //ウィークリー指定の場合
                if (bydays == 1) {
                    String[] days;
                    days = res.getStringArray(R.array.day_of_week_names);
                    sb.append(res.getQuantityString(R.plurals.repeat_the_week, calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH), calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH)) + " "
                            + days[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                }
                break;

            case YEARLY:
                if (interval <= 1) {
                    sb.append(res.getString(R.string.repeat_yearly));
                } else {
                    until.add(Calendar.YEAR, interval * 5);
                    sb.append(res.getQuantityString(
                            R.plurals.repeat_other_yearly, interval, interval));
                }
                // Yearly rules show the start date in the format_date_unit pattern and the default
                // locale.
                sb.append(" " + QuatefenDateUtils.formatMillisWithPattern(res.getString(R.string.format_date_unit), startTime.getMillisResolved(true), Locale.getDefault()));
                break;

        } // switch (frequencyField)

        int r_count = recurrenceWrap.getCount();
        com.google.ical.values.DateValue r_until = recurrenceWrap.getUntil();

        // COUNT takes precedence over UNTIL, and a count of 0 or less is treated as unset.
        if (r_count > 0) {
            sb.append(", ");

            // With COUNT=1 the whole text built so far, including the ", " just added, is erased,
            // so only the count phrase remains.
            if (r_count == 1) {
                // 1回限りの繰り返しは全ての表示を消す。
                sb.delete(0, sb.length());
            }
            sb.append(res.getQuantityString(R.plurals.repeat_time, r_count, r_count));
        }
        else if (r_until != null) {
            // UNTILでの設定（回数で設定した場合は出てこない）
            CalendarTime untilTime = new CalendarTime();
            // DateValue months run from 1 to 12 and CalendarTime takes them from 0, so month 3
            // becomes 2; the leading zero arguments give a zeroed time.
            untilTime.setFields(0, 0, 0, r_until.day(), r_until.month() - 1, r_until.year());
            sb.append(", ");
            sb.append("(" + res.getString(R.string.repeat_until,
                    QuatefenDateUtils.formatMillisWithPattern(res.getString(R.string.format_date_full), untilTime.getMillisResolved(true), Locale.getDefault())) + ")");
        }

        return sb.toString();
    }

    /**
     * Google式で表記された繰り返し場ルールを表示用文字列に変換する
     * @param rule 繰り返しルール
     * @return 表示用の文字列
     */
    public static String toDisplayText(com.google.ical.values.RRule rule) {
        // No time of day is passed, so any UNTIL is rewritten to 00:00.
        return toDisplayTextAt(rule, null);
    }

    /**
     * 表示用のビューからGoogle式に変換し、繰り返しルールを表示用文字列に変換する
     * @param rule 繰り返しルール
     * @return 表示用の文字列
     */
    public static String toDisplayTextForView(com.google.ical.values.RRule rule, ViewTime viewTime) {
        Integer minutesOfDay = null;
        // A null viewTime or a null minutes value also falls back to midnight.
        if (viewTime != null && viewTime.minutes != null) {
            minutesOfDay = viewTime.minutes;
        }
        return toDisplayTextAt(rule, minutesOfDay);
    }

    /**
     * 表示用のビューからGoogle式に変換し、繰り返しルールを表示用文字列に変換する
     * @param rule 繰り返しルール
     * @return 表示用の文字列
     */
    public static String toDisplayTextAt(com.google.ical.values.RRule rule, Integer minutesOfDay) {
        // Every rule part is copied into a new RRule, so the UNTIL replaced below is never written
        // back into the caller's rule.
        com.google.ical.values.RRule gRule = new com.google.ical.values.RRule();
        gRule.setFreq(rule.getFreq());
        gRule.setWkSt(rule.getWkSt());
        gRule.setUntil(rule.getUntil());
        gRule.setCount(rule.getCount());
        gRule.setInterval(rule.getInterval());
        gRule.setByDay(rule.getByDay());
        gRule.setByMonth(rule.getByMonth());
        gRule.setByMonthDay(rule.getByMonthDay());
        gRule.setByWeekNo(rule.getByWeekNo());
        gRule.setByYearDay(rule.getByYearDay());
        gRule.setBySetPos(rule.getBySetPos());
        gRule.setByHour(rule.getByHour());
        gRule.setByMinute(rule.getByMinute());
        gRule.setBySecond(rule.getBySecond());
        com.google.ical.values.DateValue gUntil = gRule.getUntil();
        if (gUntil != null) {
            // UNTILに指定時刻を付与する
            int hour = 0;
            int minute = 0;
            if (minutesOfDay != null) {
                // For example, 570 minutes gives hour 9 and minute 30.
                hour = minutesOfDay / 60;
                minute = minutesOfDay % 60;
            }
            // Only UNTIL's date is kept; any time it already had is replaced by the given hour and
            // minute, with seconds at 0.
            com.google.ical.util.DTBuilder gDateTime = new com.google.ical.util.DTBuilder(
                    gUntil.year(),
                    gUntil.month(),
                    gUntil.day(),
                    hour,
                    minute,
                    0
            );
            // The value is wrapped in the nested DateTimeValue so that its toString gives the
            // fixed UNTIL text.
            gRule.setUntil(RepeatRuleHelper.toDateTime(gDateTime.toDateTime()));
        }
        return gRule.toIcal();
    }

    /**
     * Google式の時刻ワッパーから日時情報に変換する
     * @param dateTime Google式の時刻ワッパー
     * @return 日時
     */
    public static DateTimeValue toDateTime(com.google.ical.values.DateValue dateTime) {
        int year = dateTime.year();
        int month = dateTime.month();
        int day = dateTime.day();
        int hour = 0;
        int minute = 0;
        int second = 0;
        // Time fields are copied only from date-time values; a date-only value becomes midnight.
        if (dateTime instanceof com.google.ical.values.DateTimeValue) {
            hour = ((com.google.ical.values.DateTimeValue)dateTime).hour();
            minute = ((com.google.ical.values.DateTimeValue)dateTime).minute();
            second = ((com.google.ical.values.DateTimeValue)dateTime).second();
        }

        return new DateTimeValue(year, month, day, hour, minute, second);
    }

    /**
     * 日時情報
     */
    private static class DateTimeValue extends com.google.ical.values.DateTimeValueImpl {
        /**
         * A fixed English locale keeps the formatted digits ASCII whatever the device locale is.
         */
        private static Locale formatLocale = new Locale("en");

        public DateTimeValue(int year, int month, int monthDay, int hour, int minute, int second) {
            super(year, month, monthDay, hour, minute, second);
        }

        @Override
        public String toString() {
            // Gives a four-digit year, then two-digit month, day, hour, minute and second around a
            // literal 'T', with no zone suffix.
            return String.format(formatLocale, "%04d%02d%02dT%02d%02d%02d", year(), month(), day(), hour(), minute(), second());
        }
    }
}
