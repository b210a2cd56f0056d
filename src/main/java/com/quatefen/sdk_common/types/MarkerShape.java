/*
 * Maps marker shapes to strings; valueOfSelf ignores case and falls back to NONE, so it never
 * returns null.
 */
package com.quatefen.sdk_common.types;

/**
 * データマーカーの形状.
 * 
 */
public enum MarkerShape {
	NONE("none"),
	CIRCLE("circle"),
	ROUND_BOX("roundbox"),
	BOX("box"),
	TRIANGLE("triangle"),
	DOWN_TRIANGLE("downtriangle"),
	;
	private final String s;
	private MarkerShape(String s) {
		this.s = s;
	}
	public static MarkerShape valueOfSelf(String s) {
		for (MarkerShape entry : values()) {
			if(entry.s.equalsIgnoreCase(s)) {
				return entry;
			}
		}
		return NONE;
	}
	public String value() {
		return s;
	}
}
