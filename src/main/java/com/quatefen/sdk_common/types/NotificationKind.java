/*
 * Holds the single notification kind; valueOfSelf accepts "notification" in any letter case and
 * returns null otherwise.
 */
package com.quatefen.sdk_common.types;

/**
 * 通知種別.
 * 
 */
public enum NotificationKind {
	/** 通知 */
	NOTIFICATION("notification"),
	;
	private final String s;
	private NotificationKind(String s) {
		this.s = s;
	}
	public static NotificationKind valueOfSelf(String s) {
		for (NotificationKind entry : values()) {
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
