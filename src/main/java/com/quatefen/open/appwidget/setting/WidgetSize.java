/*
 * Converts stored widget-size codes 0 to 2 to constants, defaulting to MEDIUM, and turns a code
 * into a scale factor.
 */
package com.quatefen.open.appwidget.setting;

/**
 * ウィジットサイズ
 */
public enum WidgetSize {
	/** 小 */
	SMALL(0),
	/** 中 */
	MEDIUM(1),
	/** 大 */
	LARGE(2);

	private final Integer code;

	WidgetSize(final Integer code) {
		this.code = code;
	}

	public static WidgetSize valueOfSelf(Integer value) {
		for(WidgetSize p : values()) {
			if(p.code.equals(value)) {
				return p;
			}
		}
		return MEDIUM;
	}

	public static WidgetSize valueOfSelf(String value) {
		try {
			return valueOfSelf(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			return MEDIUM;
		}
	}

	public static float getScale(int value) {
		// The int is boxed and resolved first, so 2 gives 1.3f while an unknown 9 becomes MEDIUM
		// and gives 1.0f.
		switch(valueOfSelf(value)) {
			case SMALL:
				return 0.8f;
			case MEDIUM:
				return 1.0f;
			case LARGE:
				return 1.3f;
		}
		return 1.0f;
	}

	public Integer value() {
		return this.code;
	}
}
