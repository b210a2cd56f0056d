/*
 * Converts Gregorian dates into SimpleChineseDate lunar values. Every public entry funnels into
 * toSimpleChineseCalendar: fromJulianDay turns a Julian day into a CalendarTime in the given or OS
 * default zone, and fromCalendar lifts its zero-based month to one-based. toSimpleChineseCalendar
 * then builds a ChineseDate, runs its lunar computation and copies the result into a
 * SimpleChineseDate.
 */
package com.quatefen.sdk_common.calendar.lunar;

import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;

import java.util.List;
import java.util.TimeZone;

/**
 * 新暦から旧暦への変換を行うクラス。
 */
public class CalendarConverter {
	
	private static List<Integer> cachedList = null;
	private static int[][][][] lookupTable = null;

    /**
     * 使用する時差ID
     */
    public static final TimeZone CHINA_TIME_ZONE = TimeZone.getTimeZone("GMT+08:00");
    public static final String CHINA_TIME_ZONE_ID = TimeZone.getTimeZone("GMT+08:00").getID();
	
	private static CalendarMarker marker;
	private static final String TAG = "b";

	public static SimpleChineseDate toSimpleChineseCalendar(int year, int month, int day, String timezoneId) {
		ChineseDate oldChinese;
		// Only an exact string match with the GMT+08:00 ID skips the CalendarTime round trip; any
		// other ID, including one naming the same offset, takes the else branch.
		if (CHINA_TIME_ZONE_ID.equals(timezoneId)) {
			oldChinese = new ChineseDate(year, month, day);
		}
		else {
			CalendarTime cal = new CalendarTime();
			cal.setTimezone(timezoneId);
			// CalendarTime takes a zero-based month, hence month - 1 here and chinaCal.month + 1
			// when the ChineseDate is built.
			cal.setDate(day, month - 1, year);

			CalendarTime chinaCal = new CalendarTime();
			chinaCal.setTimezone(CHINA_TIME_ZONE_ID);
			chinaCal.setDate(cal.day, cal.month, cal.year);
			oldChinese = new ChineseDate(chinaCal.year, chinaCal.month + 1, chinaCal.day);
		}
		// computeLunarDate and adjustLeapMonth run in this order before the snapshot below, since
		// SimpleChineseDate copies the values once at construction.
		oldChinese.computeLunarDate();
		oldChinese.adjustLeapMonth();

        // Rebuilds the input calendar only for the log line; it has no effect on the returned
        // date.
        if (AppBuildConfig.debugEnabled) {
            CalendarTime cal = new CalendarTime();
            cal.setTimezone(timezoneId);
            cal.setDate(day, month - 1, year);

            Log.d(TAG, String.format("toSimpleChineseCalendar : new=%s(%d, tz=%s) -> old=%04d-%02d-%02d %s",
                    cal.formatDate(true), cal.getMillisResolved(false), cal.timezoneId, oldChinese.getYear(), oldChinese.getMonth(), oldChinese.getDay(), (oldChinese.isLeapMonth() ? "[閏]" : "")));
        }

		return new SimpleChineseDate(oldChinese);
	}

	/**
	 * 旧暦日付を作成します。
	 * <ul>
	 * <li>渡されたCalendarTimeの日付情報をもとに生成されます。</li>
	 * </ul>
	 * @param calendarTime CalendarTime
	 * @return SimpleChineseDate
	 */
	public static SimpleChineseDate fromCalendar(CalendarTime calendarTime) {
		return CalendarConverter.toSimpleChineseCalendar(calendarTime.year, calendarTime.month + 1, calendarTime.day, calendarTime.timezoneId);
	}

	/**
	 * 旧暦日付を作成します。
	 * <ul>
	 * <li>渡されたユリウス日を渡されたタイムゾーン(timeZoneId)の日付として換算し、年月日情報をもとに生成されます。</li>
	 * </ul>
	 * @param julianDay ユリウス日
	 * @param timeZoneId タイムゾーンID
	 * @return SimpleChineseDate
	 */
	public static SimpleChineseDate fromJulianDay(int julianDay, String timeZoneId) {
		CalendarTime calendarTime = new CalendarTime();
		calendarTime.setTimezone(timeZoneId);
		calendarTime.setJulianDay(julianDay);
		return CalendarConverter.fromCalendar(calendarTime);
	}

	/**
	 * 旧暦日付を作成します。
	 * <ul>
	 * <li>渡されたユリウス日をOS設定依存のデフォルトのタイムゾーンの日付として換算し、年月日情報をもとに生成されます。</li>
	 * </ul>
	 * @param julianDay ユリウス日
	 * @return SimpleChineseDate
	 */
	public static SimpleChineseDate fromJulianDay(int julianDay) {
		return CalendarConverter.fromJulianDay(julianDay, TimeZone.getDefault().getID());
	}

}
