package com.quatefen.sdk_sync;

import com.quatefen.sdk_common.http.data.event.ReminderValue;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.annotation.DaoBinding;

/**
 * 同期用の予定リマインダークラス
 */
@DaoBinding(entityClass=SyncEventAccessor.EventReminderDao2.class)
class EventReminderConverter extends QuatefenContract.EventReminder {
	/**
	 * <p>指定のリマインドに内容をコピーして返します</p>
	 * @param reminder
	 * @return
	 */
	public ReminderValue copyTo(ReminderValue reminder) {
		reminder.method = this.method;
		reminder.minutes = this.minutes;
		return reminder;
	}

	/**
	 * 
	 * <p>指定のリマインドから内容をコピーします</p>
	 * @param reminder
	 * @return
	 */
	public EventReminderConverter copyFrom(ReminderValue reminder) {
		this.method = reminder.method;
		this.minutes = reminder.minutes;
		return this;
	}
}
