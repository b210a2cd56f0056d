/*
 * Maps event kinds to integer codes; valueOfSelf matches whole codes only, so 6 gives
 * SCHEDULE_AND_DIARY while an unlisted 3 or a null gives null.
 */
package com.quatefen.open.define;

/**
 * 設定項目定義：イベント種別
 * event_type
 */

public enum EventType {

	/** タスク */
	TASK(1),
	/** 日記 */
	DIARY(2),
	/** 予定 */
	SCHEDULE(4),
	/** 予定・日記 */
	SCHEDULE_AND_DIARY(6),
	/** 重要 */
	IMPORTANT(8),
	/** 勤務時間 */
	WORK_TIME(10),
	/** 仕込み */
	PEC(12);
	
	private final Integer code;
	
	private EventType(Integer type){
		this.code = type;
	}
	
	public static EventType valueOfSelf(Integer type) {
		for (EventType val : values()) {
			if (val.code.equals(type)) {
				return val;
			}
		}
		return null;
	}
	
	public Integer value() {
		return code;
	}
}
