/*
 * Converts stored month-range codes 0 to 2 to constants and back; unknown codes and unparsable
 * text, null included, resolve to PRESENT_MONTH.
 */
package com.quatefen.open.appwidget.setting;

/**
 * 表示月範囲
 */
public enum MonthRange {
	PRESENT_MONTH(0),
	ONE_MONTHS_LATER(1),
	TWO_MONTHS_LATER(2);

	private final Integer code;

	private MonthRange(Integer code) {
		this.code = code;
	}

	public static MonthRange valueOfSelf(Integer value) {
		// A linear scan by code, so parsed "2" gives TWO_MONTHS_LATER.
		for(MonthRange p : values()) {
			if(p.code.equals(value)) {
				return p;
			}
		}
		return PRESENT_MONTH;
	}

	public static MonthRange valueOfSelf(String value) {
		try {
			return valueOfSelf(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			return PRESENT_MONTH;
		}
	}

	public Integer value() {
		return this.code;
	}
}
