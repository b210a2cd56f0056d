/*
 * Builds the dialog labels for deleting or changing a repeating schedule, maps the chosen list
 * position to a RepeatScope, and applies that scope to either local events or Google Calendar
 * provider events. Each label array and its matching toXxxRepeatScope method must keep the same
 * order: in the three-entry layout, positions 0, 1 and 2 are SELECTED, ALL and FOLLOWING, and in
 * the two-entry Alt layout, positions 0 and 1 are ALL and FOLLOWING. Local changes go through
 * EventRepository or a QuatefenContract batch, and Google changes go through GcalEventOps and
 * GcalEventDao using CalendarContract.Events columns. Each method handles a null scope in its own
 * way.
 */
package com.quatefen.open.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.RRule;
import com.quatefen.open.calendarset.EventRepository;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.open.google.calendar.dao.GcalReminderDao;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.google.calendar.provider.GcalEventOps;
import com.quatefen.open.google.calendar.provider.GcalReminderOps;
import com.quatefen.sdk_common.JTime;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_common.recurrence.RecurrenceSet;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.BatchResult;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

public class RepeatScheduleHelper {

	/**
	 * With instance false only the select and all entries are returned; with true, following is
	 * appended, so the order matches the selectable mapping of toDeleteRepeatScope.
	 */
	public static String[] getDeleteRepeatLabels(Context context, boolean instance) {
		if (!instance) {
			return new String[]{
					context.getString(R.string.events__delete_repeat_schedule_select),
					context.getString(R.string.events__delete_repeat_schedule_all)
			};
		}
		return new String[]{
				context.getString(R.string.events__delete_repeat_schedule_select),
				context.getString(R.string.events__delete_repeat_schedule_all),
				context.getString(R.string.events__delete_repeat_schedule_following)
		};
	}
	public static String[] getDefaultDeleteRepeatLabels(Context context) {
		return getDeleteRepeatLabels(context, false);
	}
	public static String[] getModifyRepeatLabels(Context context, boolean instance) {
		if (!instance) {
			return new String[]{
					context.getString(R.string.events__modify_repeat_schedule_select),
					context.getString(R.string.events__modify_repeat_schedule_all)
			};
		}
		return new String[]{
				context.getString(R.string.events__modify_repeat_schedule_select),
				context.getString(R.string.events__modify_repeat_schedule_all),
				context.getString(R.string.events__modify_repeat_schedule_following)
		};
	}
	public static String[] getDefaultModifyRepeatLabels(Context context) {
		return getModifyRepeatLabels(context, false);
	}


	/**
	 * Without selectable, the select entry is dropped and every remaining label moves up one
	 * position, so callers must pass the same flag to toDeleteRepeatScope.
	 */
	public static String[] getDeleteRepeatLabelsAlt(Context context, boolean selectable) {
		if (selectable) {
			return new String[]{
					context.getString(R.string.events__delete_repeat_schedule_select),
					context.getString(R.string.events__delete_repeat_schedule_all),
					context.getString(R.string.events__delete_repeat_schedule_following)
			};
		} else {
			return new String[]{
					context.getString(R.string.events__delete_repeat_schedule_all),
					context.getString(R.string.events__delete_repeat_schedule_following)
			};
		}
	}
	/**
	 * Example: position 1 gives ALL when selectable and FOLLOWING when not; any position outside
	 * the array gives null, which deleteLocalRepeat treats as no chosen scope.
	 */
	public static RepeatScope toDeleteRepeatScope(int position, boolean selectable) {
		if (selectable) {
			switch (position) {
				case 0: return RepeatScope.SELECTED;
				case 1: return RepeatScope.ALL;
				case 2: return RepeatScope.FOLLOWING;
				default: return null;
			}
		} else {
			switch (position) {
				case 0: return RepeatScope.ALL;
				case 1: return RepeatScope.FOLLOWING;
				default: return null;
			}
		}
	}
	public static String[] getModifyRepeatLabelsAlt(Context context, boolean selectable) {
		if (selectable) {
			return new String[]{
					context.getString(R.string.events__modify_repeat_schedule_select),
					context.getString(R.string.events__modify_repeat_schedule_all),
					context.getString(R.string.events__modify_repeat_schedule_following)
			};
		} else {
			return new String[]{
					context.getString(R.string.events__modify_repeat_schedule_all),
					context.getString(R.string.events__modify_repeat_schedule_following)
			};
		}
	}
	/**
	 * Uses the same position mapping as toDeleteRepeatScope and must stay in step with
	 * getModifyRepeatLabelsAlt.
	 */
	public static RepeatScope toModifyRepeatScope(int position, boolean selectable) {
		if (selectable) {
			switch (position) {
				case 0: return RepeatScope.SELECTED;
				case 1: return RepeatScope.ALL;
				case 2: return RepeatScope.FOLLOWING;
				default: return null;
			}
		} else {
			switch (position) {
				case 0: return RepeatScope.ALL;
				case 1: return RepeatScope.FOLLOWING;
				default: return null;
			}
		}
	}


	/**
	 * Returns true once a repository delete or cancel call has been made, and false when nothing
	 * was done: FOLLOWING is not handled for local events, and a null scope with a syncId but no
	 * exceptionId is also rejected.
	 */
	public static boolean deleteLocalRepeat(Context context, Long eventId, String syncId, Long exceptionId, Long instanceId, RepeatScope scope) throws RemoteException, IOException {
		if (scope == null) {
			// The first test requires both an empty syncId and no exceptionId, so an event with an
			// exceptionId always reaches the cancel branch, whatever its syncId.
			if (TextUtils.isEmpty(syncId) && exceptionId == null) {
				// 繰り返さない予定を削除
				EventRepository.delete(context, eventId);
			} else if (exceptionId != null) {
				// 全繰り返し予定を削除
				EventRepository.cancelRecurringInstance(context, eventId);
			} else {
				return false;
			}
		} else {
			switch (scope) {
				case SELECTED:
					// 選択予定を削除
					EventRepository.cancelEventInstance(context, eventId, instanceId);
					break;
				case ALL:
					// 予定を削除
					EventRepository.delete(context, eventId);
					break;
				case FOLLOWING:
					// Returns without touching any data, so callers must handle "this and
					// following" for local events some other way.
					return false;
			}
		}
		return true;
	}

	/**
	 * Loads the event row, then either saves a single-occurrence exception copy (SELECTED) or
	 * rewrites the row by id (ALL or null scope). It returns the new exception id, the original
	 * event id, or null when the event is missing, the scope is FOLLOWING, or the batch gives no
	 * usable result.
	 */
	public static Long createLocalException(Context context, EventData eventData, boolean tentative, RepeatScope scope) {
		QuatefenContract.Event event = DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventData.eventId);
		if (event == null) {
			return null;
		}
		// The complete flag is set before branching, so both the exception copy and the rewritten
		// whole event carry the new state.
		event.complete = tentative;

		BatchBuilder builder = DaoManager.newBatch();
		scope = scope == null ? RepeatScope.ALL:scope;
		switch (scope) {
			case SELECTED:
				// 選択された予定のみ
				JTime start = new JTime(eventData.beginTimezone);
				start.set(eventData.begin);
				// If beginMinute is 1440 or more, the existing comment treats the event as all-day
				// and moves the day back by one. Example: Julian day 100 with beginMinute 1440
				// gives startDay 99.
				int startDay  = JTime.getJulianDay(eventData.begin, start.gmtoff);
				if (eventData.beginMinute != null && eventData.beginMinute >= 1440) {
					startDay --; // 終日予定は日数を1減らす
				}

				// The same JTime is reused with the begin timezone, so the end's Julian day is
				// computed with that zone's offset at the end instant, not with endTimezone.
				start.timezone = eventData.beginTimezone;
				start.set(eventData.end);
				int endDay  = JTime.getJulianDay(eventData.end, start.gmtoff);
				if (eventData.endMinute != null && eventData.endMinute >= 1440) {
					endDay --; // 終日予定は日数を1減らす
				}

				// 例外にする
				event.rowId = null;
				event.recurrence = null;
				event.recurrenceEnd = null;
				event.recurringParentId = eventData.eventId;
				event.syncRecurringParentId = eventData.syncId;// 対象予定
				event.recurringParentBeginDay = startDay; // 開始時刻から算出
				event.recurringParentBeginMinute = eventData.beginMinute;// 開始時刻
				event.recurringParentBeginTimezone = eventData.beginTimezone;// 開始時刻タイムゾーン
				event.beginDay = startDay;// 開始時刻
				event.beginMinute = eventData.beginMinute;// 開始分
				event.beginTimezone = eventData.beginTimezone;// TZ
				// The end fields are copied only when the loaded event has an end; otherwise they
				// keep the values loaded from the row.
				if (event.end != null) {
					event.endDay = endDay;// 終了時刻から算出
					event.endMinute = eventData.endMinute;// 終了分
					event.endTimezone = eventData.endTimezone;
				}

				builder.addEntityFlag(event, false);
				break;
			case ALL:
				// 全ての予定
				builder.addById(event, eventData.eventId);
				break;
			case FOLLOWING:
				// この予定以降
				return null;
		}
		// Each branch that reaches this line has added exactly one operation, so the result at
		// index 0 belongs to that operation.
		BatchResult batchResult = builder.applyBatch(context.getContentResolver(), QuatefenContract.authority);
		// For SELECTED, the new row id is parsed from the first result URI; a missing batch or URI
		// becomes -1, so the method falls through to null.
		if (RepeatScope.SELECTED.equals(scope)) {
			Uri resultUri = batchResult == null ? null : batchResult.getResultUri(0);
			Long exceptionId = resultUri == null ? -1L : ContentUris.parseId(resultUri);
			if (exceptionId >= 0) {
				return exceptionId;
			}
		} else {
			// For ALL, any non-null first result counts as success, and the original event id is
			// returned.
			if ((batchResult == null ? null : batchResult.getResult(0)) != null) {
				return eventData.eventId;
			}
		}
		return null;
	}

	/**
	 * Googleカレンダーの予定を指定された範囲で削除します。
	 */
	@SuppressLint("MissingPermission")
	public static boolean deleteGoogleEvent(Context context, Long eventId, Long instanceId, RepeatScope scope) throws ParseException {
		// With no scope, the whole event is deleted without loading it first, so the method
		// returns true even if no such event exists.
		if (scope == null) {
			GcalEventOps.deleteEvent(context, eventId);
		} else {
			GcalEventDao dao = (GcalEventDao) DaoManager.getDao(GcalContract.Event.class);
			GcalContract.Event event = GcalEventOps.getEvent(context, eventId);
			if (event == null) {
				return false;
			}
			switch (scope) {
				// Inserts a cancelled exception row tied to the series by ORIGINAL_SYNC_ID and
				// ORIGINAL_INSTANCE_TIME. In CalendarContract this hides the single occurrence
				// that starts at that time.
				case SELECTED: {
					GcalContract.InstanceEvent instance = GcalEventOps.getInstance(context, eventId, instanceId);
					if (instance == null) {
						return false;
					}
					ContentValues values = new ContentValues();
					Long startTime = instance.instanceBegin;
					Long endTime = instance.instanceEnd;
					String syncId = event.syncId;
					boolean allDay = SqlUtils.toBoolean(event.allDay);
					values.put(CalendarContract.Events.TITLE, event.title);
					values.put(CalendarContract.Events.EVENT_TIMEZONE, event.eventTimezone);
					values.put(CalendarContract.Events.ALL_DAY, SqlUtils.booleanToInt(allDay));
					values.put(CalendarContract.Events.CALENDAR_ID, event.calendarId);
					values.put(CalendarContract.Events.DTSTART, startTime);
					values.put(CalendarContract.Events.DTEND, endTime);
					values.put(CalendarContract.Events.ORIGINAL_SYNC_ID, syncId);
					values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, startTime);
					values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
					dao.insert(context, values);
				} break;
				case ALL: {
					// 終了
					GcalEventOps.deleteEvent(context, event.rowId);
				} break;
				case FOLLOWING: {
					// When instanceId equals the event's dtstart, the whole series is deleted
					// instead of being shortened.
					if (instanceId != null && instanceId.equals(event.dtstart)) {
						// 選択された繰り返しが最初の予定のときは終了
						GcalEventOps.deleteEvent(context, event.rowId);
					} else {
						GcalContract.InstanceEvent instance = GcalEventOps.getInstance(context, eventId, instanceId);
						if (instance == null) {
							return false;
						}
						// 現在の繰り返し予定の情報を取得
						ContentValues values = dao.fillValues(event, new ContentValues(), true);

						// 繰り返し予定は選択された予定の前の予定までとする
						RecurrenceSet rset = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), event.rrule);
						RRule recur = rset.parseRule();// 編集用にRRULEのEventModel化
						JTime instanceEventTime = new JTime(event.eventTimezone);
						instanceEventTime.set(instance.instanceBegin);// 選択された繰り返し予定
						// Setting UNTIL one second before the chosen occurrence ends the series
						// just before it. Example: an occurrence at 09:00:00 local time gives
						// 08:59:59, and normalize carries a negative second into the minute, hour
						// or day. The time is then moved to UTC.
						instanceEventTime.second--;// 選択された予定の1秒前まで有効
						instanceEventTime.normalize(true);
						instanceEventTime.switchTimezone("UTC");// UTCに変換
						// The month is increased by one because DateTimeValueImpl takes months
						// from 1 to 12, while JTime's month field is used here as zero-based.
						recur.setUntil(new DateTimeValueImpl(instanceEventTime.year, instanceEventTime.month + 1, instanceEventTime.monthDay, instanceEventTime.hour, instanceEventTime.minute, instanceEventTime.second));
						// The count is cleared so that the rule is bounded only by UNTIL.
						recur.setCount(0);
						String rrule = recur.toIcal();// RRULE文字
						// toIcal output starts with "RRULE:"; the provider's RRULE column is
						// written with only the rule body.
						rrule = TextUtils.isEmpty(rrule) ? rrule : rrule.startsWith("RRULE:") ? rrule.substring("RRULE:".length()) : rrule;// RRULE:削除
						values.put(CalendarContract.Events.RRULE, rrule);
						// DTEND is cleared because a recurring CalendarContract event takes its
						// length from DURATION rather than DTEND.
						values.put(CalendarContract.Events.DTEND, (Long)null);
						dao.update(context, GcalEventConverter.prepareValues(values), CalendarContract.Events._ID + "=?", SqlUtils.valuesToStringArray(event.rowId));
					}
				} break;
			}
		}
		return true;
	}

	/**
	 * Googleカレンダーの予定タイトルのチェック状態を指定された範囲で更新します。
	 * @return 更新または作成した予定のID
	 */
	@SuppressLint("MissingPermission")
	public static Long updateGoogleEvent(Context context, Long eventId, Long instanceId, boolean checked, RepeatScope scope) throws ParseException {
		Long exceptionId = null;
		GcalContract.Event event = GcalEventOps.getEvent(context, eventId);
		if (event == null) {
			return exceptionId;
		}
		// The current checked state is read from the existing title, so buildTitle can turn the
		// old title into one that reflects the new checked value.
		boolean oldChecked = GcalEventConverter.isCompleted(event.title);
		GcalEventDao eventDao = (GcalEventDao) DaoManager.getDao(GcalContract.Event.class);
		// アカウント設定
		GcalContract.Calendar calendar = CalendarLoader.loadCalendar(context, event.calendarId);
		// The account is set on the DAO before any write, and only when the event's calendar can
		// be loaded.
		if (calendar != null) {
			eventDao.setAccount(calendar.ownerAccount, calendar.name);
		}

		String title = GcalEventConverter.buildTitle(event.title, oldChecked, checked);

		// A null scope is treated as ALL, so only the series title changes.
		scope = scope == null ? RepeatScope.ALL:scope;
		switch (scope) {
			case SELECTED: {
				GcalContract.InstanceEvent instance = GcalEventOps.getInstance(context, eventId, instanceId);
				if (instance == null) {
					return exceptionId;
				}
				ContentValues values = new ContentValues();
				// prepareValues runs on the empty set first, so the puts that follow override any
				// keys it adds.
				GcalEventConverter.prepareValues(values);
				Long startTime = instance.instanceBegin;
				Long endTime = instance.instanceEnd;
				String syncId = event.syncId;
				boolean allDay = SqlUtils.toBoolean(event.allDay);
				values.put(CalendarContract.Events.TITLE, title);
				values.put(CalendarContract.Events.EVENT_TIMEZONE, event.eventTimezone);
				values.put(CalendarContract.Events.ALL_DAY, SqlUtils.booleanToInt(allDay));
				values.put(CalendarContract.Events.CALENDAR_ID, event.calendarId);
				values.put(CalendarContract.Events.DTSTART, startTime);
				values.put(CalendarContract.Events.DTEND, endTime);
				values.put(CalendarContract.Events.ORIGINAL_SYNC_ID, syncId);
				values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, startTime);
				// The new exception id is the last path segment of the inserted row's URI; the
				// parent's reminders are then copied onto the new row.
				exceptionId = Long.parseLong(eventDao.insert(context, values).getLastPathSegment());
				insertGoogleReminders(context, exceptionId, GcalReminderOps.loadReminders(context, eventId));
			} break;
			// Only the TITLE column is updated, on eventId; the returned id is that same event id.
			case ALL: {
				ContentValues values = new ContentValues();
				values.put(CalendarContract.Events.TITLE, title);
				eventDao.update(context, values, CalendarContract.Events._ID + "=?", SqlUtils.valuesToStringArray(eventId));
				exceptionId = eventId;
			} break;
			// Splits the series into two. The original rule is ended one second before the chosen
			// occurrence, and a new series is inserted from that occurrence's start with the new
			// title and copies of the parent's reminders. Here the rule and timezone are read from
			// the instance, not from the event.
			case FOLLOWING: {
				GcalContract.InstanceEvent instance = GcalEventOps.getInstance(context, eventId, instanceId);
				if (instance == null) {
					return exceptionId;
				}
				RRule recur;
				JTime instanceEventTime;

				// 元の繰り返し予定は選択された予定の前の予定までとする
				RecurrenceSet rset = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), instance.rrule);
				recur = rset.parseRule();// 編集用にRRULEのEventModel化
				instanceEventTime = new JTime(instance.eventTimezone);
				instanceEventTime.set(instance.instanceBegin);// 選択された繰り返し予定
				instanceEventTime.second--;// 選択された予定の1秒前まで有効
				instanceEventTime.normalize(true);
				instanceEventTime.switchTimezone("UTC");// UTCに変換
				recur.setUntil(new DateTimeValueImpl(instanceEventTime.year, instanceEventTime.month + 1, instanceEventTime.monthDay, instanceEventTime.hour, instanceEventTime.minute, instanceEventTime.second));
				recur.setCount(0);
				event.rrule = recur.toIcal();// RRULE文字
				event.rrule= TextUtils.isEmpty(event.rrule) ? event.rrule : event.rrule.startsWith("RRULE:") ? event.rrule.substring("RRULE:".length()) : event.rrule;// RRULE:削除
				eventDao.update(context, GcalEventConverter.prepareValues(eventDao.fillValues(event, new ContentValues(), true)), CalendarContract.Events._ID + "=?", SqlUtils.valuesToStringArray(event.rowId));

				ContentValues values = GcalEventConverter.prepareValues(eventDao.fillValues(instance, new ContentValues(), true));
				// _ID is removed so that the insert creates a new row instead of carrying over the
				// instance's id.
				values.remove(CalendarContract.Events._ID);
				values.put(CalendarContract.Events.DTSTART, instance.instanceBegin);
				values.put(CalendarContract.Events.DTEND, (Long)null);
				// event.title is not changed by the update above, so this gives the same value as
				// title.
				values.put(CalendarContract.Events.TITLE, GcalEventConverter.buildTitle(event.title, oldChecked, checked));
				exceptionId = Long.parseLong(eventDao.insert(context, values).getLastPathSegment());
				insertGoogleReminders(context, exceptionId, GcalReminderOps.loadReminders(context, eventId));
			} break;
		}
		return exceptionId;
	}

	/**
	 * A single ContentValues is reused and cleared for each reminder, so no column carries over
	 * from one insert to the next; an empty list inserts nothing.
	 */
	private static void insertGoogleReminders(Context context, Long eventId, List<GcalContract.Reminder> reminders) {
		GcalReminderDao reminderDao = (GcalReminderDao) DaoManager.getDao(GcalContract.Reminder.class);
		ContentValues values = new ContentValues();
		for (GcalContract.Reminder reminder : reminders) {
			values.clear();
			values.put(CalendarContract.Reminders.EVENT_ID, eventId);
			values.put(CalendarContract.Reminders.METHOD, reminder.method);
			values.put(CalendarContract.Reminders.MINUTES, reminder.minutes);
			reminderDao.insert(context, values);
		}
	}

	/**
	 * The codes 0, 1 and 2 match the positions of the three-entry selectable label layout.
	 * valueOfSelf returns null for any other code, including null.
	 */
	public enum RepeatScope {
		SELECTED(0),// 選択された予定
		ALL(1),// 全ての予定
		FOLLOWING(2),// この予定以降
		;

		private final Integer code;
		RepeatScope(Integer code) {
			this.code = code;
		}

		public static RepeatScope valueOfSelf(Integer code) {
			for(RepeatScope val: RepeatScope.values()){
				if(val.code.equals(code)){
					return val;
				}
			}
			return null;
		}

		public Integer value() {
			return this.code;
		}
	}
}
