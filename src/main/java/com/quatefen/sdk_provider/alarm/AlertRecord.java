/*
 * Holds one alert row's event details and reminder settings as public fields. The DaoBinding
 * annotation ties it to AlertRecordDao, and BaseEntity is typed with this class. Every field uses
 * a boxed type, so each one can hold null.
 */
package com.quatefen.sdk_provider.alarm;

import com.quatefen.sdk_db.dao.annotation.DaoBinding;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_provider.AlertRecordDao;

/**
 * アラーム情報
 */
@DaoBinding(entityClass = AlertRecordDao.class)
public class AlertRecord extends BaseEntity<AlertRecord> {

	public Boolean enabled;
	/** イベントタイトル */
	public String title;
	/** イベントID */
	public Long eventId;
	/** イベント：開始 */
	public Long startTime;
	/** アラームダイアログで通知されたか */
	public Boolean dismissed;
	/** イベント場所名 */
	public String location;
	/** イベント：終了 */
	public Long endTime;
	public Integer alarmTime;
	/** イベント：期間 */
	public Long duration;
	/** イベント：終日イベントか */
	public Boolean allDay;
	/** イベント詳細 */
	public String description;
	/** アラーム設定：時刻より既定の通知時刻（分） */
	public Integer reminderMinutes;
}
