/*
 * Converts stored start-weekday codes to constants and back; the codes run from 1 to 7 rather than
 * from 0.
 */
package com.quatefen.open.appwidget.setting;

/**
 * 表示開始曜日
 */
public enum WeekDay {
	ONE(1),
	TWO(2),
	THREE(3),
	FOUR(4),
	FIVE(5),
	SIX(6),
	SEVEN(7);

	private final Integer code;

	private WeekDay(final Integer code) {
		this.code = code;
	}

	public static WeekDay valueOfSelf(Integer value) {
		for(WeekDay p : values()) {
			if(p.code.equals(value)) {
				return p;
			}
		}
		// Out-of-range values such as 0 or 8, and null, resolve to ONE.
		return ONE;
	}

	public static WeekDay valueOfSelf(String value) {
		try {
			return valueOfSelf(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			return ONE;
		}
	}

	public Integer value() {
		return this.code;
	}
}
