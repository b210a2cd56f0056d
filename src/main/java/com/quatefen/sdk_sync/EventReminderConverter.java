/*
 * Copies reminder fields between the DAO-bound event reminder entity and the HTTP Reminder model,
 * moving only method and minutes in either direction. Both methods return their target so calls
 * can be chained, and copyTo writes into the caller's object instead of allocating one.
 */
package com.quatefen.sdk_sync;

import com.quatefen.sdk_common.http.data.model.Reminder;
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
	public Reminder copyTo(Reminder reminder) {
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
	public EventReminderConverter copyFrom(Reminder reminder) {
		this.method = reminder.method;
		this.minutes = reminder.minutes;
		return this;
	}
}
