/*
 * Maps calendar kinds to their type strings and back. DISPLAYABLE lists every kind except UNKNOWN
 * and PEC.
 */
package com.quatefen.sdk_common.types;

/**
 * カレンダーの種別.
 * 
 */
public enum CalendarSource {
	/** 未知 */
	UNKNOWN("@@@unknown@@@"),
	EVENTS("events"),
	QUATEFEN_EVENTS("quatefen/events"),
	/** 祝日 */
	QUATEFEN_HOLIDAY("quatefen/holiday"),
	/** 国民の祝日 */
	NATIONAL_HOLIDAY("quatefen/nationalholiday"),
	/** 天気マーク */
	QUATEFEN_WEATHER("quatefen/weather"),
	/** 勤怠カレンダー */
	WORK_TIME("pasona/worktime"),
	/** 行事カレンダー */
	PEC("pasona/event_calendar"),
	;
	/**
	 * 表示可能なカレンダータイプ
	 */
	public static final CalendarSource[] DISPLAYABLE = new CalendarSource[] {
			EVENTS, QUATEFEN_EVENTS, QUATEFEN_HOLIDAY, NATIONAL_HOLIDAY, QUATEFEN_WEATHER, WORK_TIME
	};
	/**
	 * The static block below fills this with each DISPLAYABLE value in the same order. It must
	 * stay after DISPLAYABLE, because static fields initialize in textual order.
	 */
	public static final String[] DISPLAYABLE_TYPE_STR = new String[DISPLAYABLE.length];
	static {
		for(int i=0; i<DISPLAYABLE.length; i++) {
			DISPLAYABLE_TYPE_STR[i] = DISPLAYABLE[i].value();
		}
	}

	/** 文字列 */
	private final String s;
	private CalendarSource(String s) {
		this.s = s;
	}
	/**
	 * Matches case-insensitively; an unknown or null string yields EVENTS, not UNKNOWN.
	 */
	public static CalendarSource valueOfSelf(String s) {
		for (CalendarSource entry : values()) {
			if(entry.s.equalsIgnoreCase(s)) {
				return entry;
			}
		}
		return EVENTS;
	}
	@Override
	public String toString() {
		return s;
	}
	public String value() {
		return s;
	}
}
