/*
 * Lists theme scopes, ALL alongside individual parts such as wallpaper, colorSet and font, each
 * keyed by a label; valueOfSelf resolves a label ignoring case, so "COLORSET" yields COLOR_SET,
 * and returns null otherwise.
 */
package com.quatefen.sdk_common.market.content.kind;

/**
 *<p>テーマの適用範囲の種別。</p>
 */
public enum ThemeScope {
	ALL("all")
	,
	/**
	 *<p>背景や画像。</p>
	 */
	WALLPAPER("wallpaper")
	,
	/**
	 *<p>色セット。</p>
	 */
	COLOR_SET("colorSet")
	,
	/**
	 *<p>画面方向。</p>
	 */
	ORIENTATION("orientation")
	,
	REFILL("refill")
	,
	FONT("font")
	;

	private ThemeScope(String label) {
		this.label = label;
	}

	/**
	 *<p>値の文字列（大文字小文字を区別しない）に一致する定数を返す。一致しなければnull。</p>
	 */
	public static ThemeScope valueOfSelf(String str) {
		ThemeScope[] list = ThemeScope.values();
		for(ThemeScope val : list) {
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
