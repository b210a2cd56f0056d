/*
 * Converts stored start-day codes, 0 or 1, to constants and back through value().
 */
package com.quatefen.open.appwidget.setting;

/**
 * 表示開始日
 */
public enum DayPosition {
	TODAY(0),
	TOMORROW(1);

	private final Integer code;

	private DayPosition(Integer code) {
		this.code = code;
	}

	public static DayPosition valueOfSelf(Integer value) {
		for(DayPosition p : values()) {
			if(p.code.equals(value)) {
				return p;
			}
		}
		return TODAY;
	}

	public static DayPosition valueOfSelf(String value) {
		try {
			// Unparsable text, including null, raises NumberFormatException and yields TODAY,
			// while "1" yields TOMORROW.
			return valueOfSelf(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			return TODAY;
		}
	}

	public Integer value() {
		return this.code;
	}
}
