/*
 * Converts stored schedule-filter codes to constants and back; the codes are the single bits 0x01
 * and 0x02, with 0x00 meaning no filter.
 */
package com.quatefen.open.appwidget.setting;

/**
 * 予定フィルタ
 */
public enum ScheduleFilter {
	/** フィルタ指定なし */
	DEFAULT(0x00),
	/** 予定を含む */
	INCLUDE_SCHEDULE(0x01),
	/** 予定を除く */
	EXCLUDE_SCHEDULE(0x02);

	private final Integer code;

	private ScheduleFilter(Integer code) {
		this.code = code;
	}

	public static ScheduleFilter valueOfSelf(Integer value) {
		for(ScheduleFilter p : values()) {
			if(p.code.equals(value)) {
				return p;
			}
		}
		// Unlisted values, including the combined 0x03 and null, resolve to DEFAULT.
		return DEFAULT;
	}

	public static ScheduleFilter valueOfSelf(String value) {
		try {
			return valueOfSelf(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			return DEFAULT;
		}
	}

	public Integer value() {
		return this.code;
	}

}
