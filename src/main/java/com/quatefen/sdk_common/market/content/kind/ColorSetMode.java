/*
 * Pairs each of two color set modes with its string label; valueOfSelf compares labels ignoring
 * case, so "FOLLOWCOLORSET" yields FOLLOW_COLORSET, and anything else gives null.
 */
package com.quatefen.sdk_common.market.content.kind;

/**
 *<p>色セットのサポートモード。</p>
 */
public enum ColorSetMode {
	TRUTH("truth")
	,
	FOLLOW_COLORSET("followColorSet")
	;

	private ColorSetMode(String label) {
		this.label = label;
	}

	
	/**
	 *<p>値の文字列（大文字小文字を区別しない）に一致する定数を返す。一致しなければnull。</p>
	 */
	public static ColorSetMode valueOfSelf(String str) {
		ColorSetMode[] list = ColorSetMode.values();
		for(ColorSetMode val : list) {
			if(val.label.equalsIgnoreCase(str)) {
				return val;
			}
		}
		return null;
	}

	public String value() {
		return this.label;
	}

	private final String label;

}
