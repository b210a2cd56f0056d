/*
 * Fills a Notification entity from a downloaded NotificationValue: the whole value is kept as
 * JSON, release and end times become instant, zone ID and offset, and sync id, calendar and
 * version are copied across. fromValue is the entry point, calls both time setters and returns
 * this.
 */
package com.quatefen.sdk_sync;

import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;
import com.quatefen.sdk_db.QuatefenContract;

import java.io.IOException;
import java.text.ParseException;
import java.util.TimeZone;

/**
 * 同期用のお知らせビルダクラス
 */
class NotificationBuilder extends QuatefenContract.Notification {

	public NotificationBuilder fromValue(NotificationValue value, com.fasterxml.jackson.databind.ObjectMapper objectMapper) throws IOException, ParseException {
		// データベースIDはnull
		this.rowId = null;
		this.value = objectMapper.writeValueAsString(value);

		// release_time
		this.setReleaseTime(value.releaseDate);
		// end_time
		this.setEndTime(value.endDate);
		// syncId=notification_id
		this.syncId = value.notificationId;
		// syncCalendarId=calendar_id
		this.syncCalendarId = value.calendarId;
		// syncVersion=version
		this.syncVersion = value.version;

		return this;
	}

	/**
	 * A null end time clears all three end fields, so a reused builder keeps no stale values.
	 */
	private void setEndTime(NotificationValue.Time time) throws ParseException {
		if (time != null) {
			// The stored offset is the zone's offset at the parsed instant, so it reflects
			// daylight saving on that date.
			TimeZone tz = TimeZoneManager.getInstance().createTimeZone(time.timezone, time.timezoneOffset);
			this.endDateTimezone = tz.getID();
			this.endDate = TimeUtils2.parseDate(time.isoDate, true, false, tz);
			this.endDateOffset = tz.getOffset(this.endDate);
		} else {
			this.endDateTimezone = null;
			this.endDate = null;
			this.endDateOffset = null;
		}
	}

	/**
	 * Has no null branch, so value.releaseDate must be present when fromValue runs.
	 */
	private void setReleaseTime(NotificationValue.Time time) throws ParseException {
		TimeZone tz = TimeZoneManager.getInstance().createTimeZone(time.timezone, time.timezoneOffset);
		this.releaseDateTimezone = tz.getID();
		this.releaseDate = TimeUtils2.parseDate(time.isoDate, true, false, tz);
		this.releaseDateOffset = tz.getOffset(this.releaseDate);
	}
}
