/*
 * Maps graph styles to strings; valueOfSelf ignores case and returns null for an unknown or null
 * string.
 */
package com.quatefen.sdk_common.types;

/**
 * グラフ形式.
 * 
 */
public enum GraphType {
	LINE("line"),
	BAR("bar"),
	FILLED_BAR("filledbar"),
	;
	private final String s;
	private GraphType(String s) {
		this.s = s;
	}
	public static GraphType valueOfSelf(String s) {
		for (GraphType entry : values()) {
			if(entry.s.equalsIgnoreCase(s)) {
				return entry;
			}
		}
		return null;
	}
	public String value() {
		return s;
	}
}
