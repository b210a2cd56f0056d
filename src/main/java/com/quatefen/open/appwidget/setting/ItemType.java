/*
 * Maps stored item-type codes 0 to 6 to constants and reports which kinds of item each combination
 * covers; unknown or unparsable codes fall back to EVENT. The four predicates compare codes, so a
 * combined constant answers true for every kind it includes.
 */
package com.quatefen.open.appwidget.setting;

/**
 * 表示アイテムタイプ
 */
public enum ItemType {
	/** 予定 */
	EVENT(0),

	/** TODO */
	TASK(1),

	/** 重要マーク */
	IMPORTANT(2),

	/** スケジュール + 重要マーク */
	EVENT_IMPORTANT(3),

	/** 予定 + TODO */
	EVENT_TASK(4),

	/** 重要マーク + TODO */
	IMPORTANT_TASK(5),

	/** スケジュール + 重要マーク + ToDo */
	EVENT_IMPORTANT_TASK(6),
	;

	private final Integer code;

	private ItemType(Integer code) {
		this.code = code;
	}

	public static ItemType valueOfSelf(Integer value) {
		for(ItemType p : values()) {
			if(p.code.equals(value)) {
				return p;
			}
		}
		// A null or unlisted code such as 7 ends here, because equals never matches it.
		return EVENT;
	}

	public static ItemType valueOfSelf(String value) {
		try {
			return valueOfSelf(Integer.valueOf(value));
		} catch (NumberFormatException e) {
			return EVENT;
		}
	}

	public Integer value() {
		return this.code;
	}

	/**
	 * True only for the three single-kind codes 0, 1 and 2.
	 */
	public boolean isAlone() {
		if(value().equals(ItemType.EVENT.value())
				|| value().equals(ItemType.TASK.value())
				|| value().equals(ItemType.IMPORTANT.value())) {
			return true;
		}
		return false;
	}

	public boolean isEvent() {
		if(value().equals(ItemType.EVENT.value())
				|| value().equals(ItemType.EVENT_TASK.value())
				|| value().equals(ItemType.EVENT_IMPORTANT.value())
				|| value().equals(ItemType.EVENT_IMPORTANT_TASK.value())) {
			return true;
		}
		return false;
	}

	public boolean isImportantList() {
		if(value().equals(ItemType.IMPORTANT.value())
				|| value().equals(ItemType.IMPORTANT_TASK.value())
				|| value().equals(ItemType.EVENT_IMPORTANT.value())
				|| value().equals(ItemType.EVENT_IMPORTANT_TASK.value())) {
			return true;
		}
		return false;
	}

	/**
	 * For example, EVENT_IMPORTANT_TASK (6) is true here, in isEvent and in isImportantList, but
	 * false in isAlone.
	 */
	public boolean isTask() {
		if(value().equals(ItemType.TASK.value())
				|| value().equals(ItemType.EVENT_TASK.value())
				|| value().equals(ItemType.IMPORTANT_TASK.value())
				|| value().equals(ItemType.EVENT_IMPORTANT_TASK.value())) {
			return true;
		}
		return false;
	}

}
