/*
 * Maps entry kinds to their type strings and back; only SCHEDULE, TASK and DIARY are listed as
 * editable.
 */
package com.quatefen.sdk_common.types;

/**
 * 予定の種別.
 * 
 */
public enum EntryKind {
	/** スケジュール */
	SCHEDULE("schedule"),
	/** タスク */
	TASK("task"),
	/** ダイアリー */
	DIARY("diary"),
	/** トピック */
	TOPIC("topic"),

	/** イベント */
	EVENT("event"),

	/** 勤怠 */
	WORK_TIME("worktime"),

	/** 行事表 */
	PEC("pec"),
	;
	/**
	 * 編集可能な予定の種類.
	 * 
	 */
	public static final EntryKind[] EDITABLE_KINDS = new EntryKind[] { EntryKind.SCHEDULE, EntryKind.TASK, EntryKind.DIARY};
	/** 文字列 */
	private final String s;
	private EntryKind(String s) {
		this.s = s;
	}
	/**
	 * Case-insensitive; an unknown or null string falls back to EVENT, so this never returns null.
	 */
	public static EntryKind valueOfSelf(String s) {
		for (EntryKind entry : values()) {
			if(entry.s.equalsIgnoreCase(s)) {
				return entry;
			}
		}
		return EVENT;
	}
	@Override
	public String toString() {
		return s;
	}
	public String value() {
		return s;
	}
}
