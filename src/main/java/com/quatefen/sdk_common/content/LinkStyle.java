/*
 * Labels for how a link is shown; valueOfSelf matches them case-insensitively and returns null
 * when nothing matches.
 */
package com.quatefen.sdk_common.content;

public enum LinkStyle {
	LINKTEXT	("linktext"),
	BUTTON		("button");

	private final String label;

	private LinkStyle(final String label) {
		this.label = label;
	}

	public static LinkStyle valueOfSelf(String label) {
		for (LinkStyle v : values()) {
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
