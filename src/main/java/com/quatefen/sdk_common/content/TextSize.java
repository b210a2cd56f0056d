/*
 * Labels for the three text sizes; valueOfSelf matches them case-insensitively, so "Large" gives
 * LARGE, and returns null otherwise.
 */
package com.quatefen.sdk_common.content;

public enum TextSize {
	LARGE	("large"),
	MEDIUM	("medium"),
	SMALL	("small");

	private final String label;

	private TextSize(final String label) {
		this.label = label;
	}

	public static TextSize valueOfSelf(String label) {
		for (TextSize v : values()) {
			if (v.label.equalsIgnoreCase(label)) {
				return v;
			}
		}
		return null;
	}

	public String value() {
		return this.label;
	}
}
