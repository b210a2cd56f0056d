/*
 * Maps each content item kind to its string label, with lookup from a label and groupings of the
 * kinds that carry text or a photo file.
 */
package com.quatefen.sdk_common.content;

public enum ContentType {
	TEXT			("text"),
	WEBLINK			("weblink"),
	BREAK			("break"),
	PHOTO			("photo"),
	QUATEFEN_PHOTO		("quatefen/photo");

	private final String label;

	private ContentType(final String label) {
		this.label = label;
	}

	/**
	 * Matches case-insensitively, so "TEXT" gives TEXT; an unknown or null label gives null.
	 */
	public static ContentType valueOfSelf(String label) {
		for (ContentType v : values()) {
			if (v.label.equalsIgnoreCase(label)) {
				return v;
			}
		}
		return null;
	}

	public String value() {
		return this.label;
	}

	public boolean hasText() {
		return TEXT.equals(this) || WEBLINK.equals(this);
	}

	public boolean hasPhoto() {
		return PHOTO.equals(this) || QUATEFEN_PHOTO.equals(this);
	}

	public boolean hasFile() {
		return PHOTO.equals(this) || QUATEFEN_PHOTO.equals(this);
	}
}
