/*
 * Maps alert schedule states to their stored strings; valueOfSelf matches case-sensitively and
 * returns null for an unknown or null string.
 */
package com.quatefen.sdk_common.types;

/**
 * アラートスケジュールのステータス.
 * 
 */
public enum AlertState {
	/** 通知しない */
	NONE("none"),
	/** 通知予定 */
	SCHEDULED("scheduled"),
	/** 通知済 */
	FIRED("fired"),
	/** 通知済(スケジュールしない) */
	DISMISSED("dismissed"),
	;
	private final String s;
	private AlertState(String s) {
		this.s = s;
	}
	public static AlertState valueOfSelf(String s) {
		for (AlertState entry : values()) {
			if(entry.s.equals(s)) {
				return entry;
			}
		}
		return null;
	}
	public String value() {
		return s;
	}
}
