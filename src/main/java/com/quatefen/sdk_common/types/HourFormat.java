/*
 * Maps hour display formats to 0, 1 and 2; valueOfSelf returns null for other values or for null.
 */
package com.quatefen.sdk_common.types;

/**
 * 時間表示形式.
 * 
 */
public enum HourFormat {
	HOUR_24(0),
	HOUR_12(1),
	HOUR_36(2),
	;

	private final Integer i;

	private HourFormat(Integer i) {
		this.i = i;
	}
	public static HourFormat valueOfSelf(Integer i) {
		for (HourFormat e : values()) {
			if(e.i.equals(i)) {
				return e;
			}
		}
		return null;
	}
	public Integer value() {
		return i;
	}
}
