/*
 * Names the five control kinds, whose labels match the field names in ControlStyles; valueOfSelf
 * returns the constant whose label equals the input ignoring case, or null, also for null input.
 */
package com.quatefen.sdk_common.market.content.kind;

/**
 *<p>コントロールの種別表現。</p>
 */
public enum ControlType {
	BUTTON("button")
	,
	CHECK("check")
	,
	RADIO("radio")
	,
	TOOLBAR("toolbar")
	,
	SECTION("section")
	;

	private ControlType(String label) {
		this.label = label;
	}

	
	/**
	 *<p>値の文字列（大文字小文字を区別しない）に一致する定数を返す。一致しなければnull。</p>
	 */
	public static ControlType valueOfSelf(String str) {
		ControlType[] list = ControlType.values();
		for(ControlType val : list) {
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
