/*
 * Maps title display styles to strings; valueOfSelf ignores case and returns null for an unknown
 * or null string.
 */
package com.quatefen.sdk_common.types;

/**
 * タイトル表示スタイル.
 * 
 */
public enum TitleStyle {
	/** タイトル表示なし */
	NOTITLE("notitle"),
	/** アイコン&タイトル表示なし */
	NOTITLE_NOICON("notitlenoicon"),
	;
	private final String s;
	private TitleStyle(String s) {
		this.s = s;
	}
	public static TitleStyle valueOfSelf(String s) {
		for (TitleStyle entry : values()) {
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
