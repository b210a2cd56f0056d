/*
 * Maps AM and PM to 0 and 1; valueOfSelf returns null for any other value or for null.
 */
package com.quatefen.sdk_common.types;

/**
 * 午前/午後.
 * 
 */
public enum AmPm {
	AM(0),
	PM(1),
	;
	private final Integer i;
	private AmPm (Integer i) {
		this.i = i;
	}
	public static AmPm valueOfSelf(Integer i) {
		for (AmPm e : values()) {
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
