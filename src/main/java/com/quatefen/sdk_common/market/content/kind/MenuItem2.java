/*
 * Identifies menu items by string labels that mix camelCase such as myPage with snake_case such as
 * new_event, so callers must use each exact spelling apart from case. valueOfSelf walks values()
 * in declaration order and returns the first case-insensitive label match, or null when none
 * matches, including null input, since equalsIgnoreCase(null) is false.
 */
package com.quatefen.sdk_common.market.content.kind;

/**
 *<p>メニューのアイテム識別子。</p>
 */
public enum MenuItem2 {
	CALENDAR("calendar")
	,
	MY_PAGE("myPage")
	,
	WORK_TIME("workTime")
	,
	HAMBURGER("hamburger")
	,
	SYNC("sync")
	,
	LIST("list")
	,
	MONTHLY("monthly")
	,
	NEW_EVENT("new_event")
	,
	MARKET("market")
	,
	PREFERENCES("preferences")
	,
	/**
	 * The label has no separator, so "myCalendar" or "MyCalendar" both resolve here through the
	 * case-insensitive match.
	 */
	MY_CALENDAR("mycalendar")
	,
	SEARCH("search")
	,
	DOWNLOAD("download")
	,
	BACK("back")
	,
	CHECK("check")
	,
	SHARE("share")
	,
	INFO("info")
	,
	NEW_CALENDAR("new_calendar")
	,
	PREF_LIST("pref_list")
	,
	PREF_CLOUD("pref_cloud")
	,
	PREF_NOTIFICATION("pref_notification")
	,
	PREF_STARTWEEK("pref_startweek")
	,
	PREF_DEFAULT_CALENDAR("pref_default_calendar")
	,
	PREF_PASONA_EVENT_CALENDAR("pref_pasona_event_calendar")
	,
	PREF_THEME_COLOR("pref_theme_color")
	,
	PREF_FONT("pref_font")
	,
	PREF_HOLIDAY("pref_holiday")
	,
	PREF_ABOUT("pref_about")
	,
	PREF_GENDER("pref_gender")
	,
	PREF_WEATHER("pref_weather")
	,
	PREF_DISPLAY("pref_display")
	,
	PREF_ETC("pref_etc")
	,
	PREF_ETC_COLOR("pref_etc_color")
	,
	TODAY("today")
	,
	EVENT("event")
	,
	DIARY("diary")
	,
	TODO("todo")
	,
	NOTIFICATION("notification")
	,
	SWITCH_REFILL("switch_refill")
	,
	TOMORROW("tomorrow")
	,
	PREF_RECOMMEND("pref_recommend")
	,
	PROVISIONAL_MARKET("provisional_market")
	,
	PREF_LOCATION("pref_location")
	,

	/**
	 * 何もない状態。
	 */
	NONE("none")
	;

	private MenuItem2(String label) {
		this.label = label;
	}

	/**
	 *<p>値の文字列（大文字小文字を区別しない）に一致する定数を返す。一致しなければnull。</p>
	 */
	public static MenuItem2 valueOfSelf(String str) {
		// values() returns a fresh array on each call, and the loop scans up to all 44 constants
		// per lookup.
		MenuItem2[] list = MenuItem2.values();
		for(MenuItem2 val : list) {
			if(val.label.equalsIgnoreCase(str)) {
				return val;
			}
		}
		return null;
	}

	public String value() {
		return this.label;
	}

	private final String label;

}
