package com.quatefen.sdk_sync;

import android.text.TextUtils;

import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.http.data.model.DateTime;
import com.quatefen.sdk_common.http.data.model.EventOverride;
import com.quatefen.sdk_common.http.data.model.Person;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.annotation.DaoBinding;

import java.io.IOException;
import java.text.ParseException;
import java.util.TimeZone;

/**
 * Supports conversion event entity.
 */
@DaoBinding(entityClass = EventSyncRepository.CancelledEventDao2.class)
class SyncEvent extends QuatefenContract.CancelledEvent {
	@Override
	public QuatefenContract.CancelledEvent copyFields() {
		return copy();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * Fill event data.
	 * @param event to override event
	 * @return event
	 */
	public EventOverride fillEventData(EventOverride event) {
		// ID
		event.id = this.location;
		event.recurringEventId = this.extra2;
		// Start date/time
		event.begin = createBeginTime();
		// Last Modified
		event.created = null;
		event.creator = null;
		event.lastModified = null;
		event.lastModifier = null;
		return event;
	}

	/**
	 * Create begin datetime.
	 * @return datetime
	 */
	private DateTime createBeginTime() {
		CalendarTime begin = new CalendarTime();
		return buildTime(this.syncId, this.allDay, this.flags, begin);
	}

	/**
	 * Read event data from downloaded event.
	 * @param event downloaded event
	 * @return this
	 * @throws IOException
	 * @throws ParseException
	 */
	public SyncEvent readFrom(EventOverride event) throws IOException, ParseException {
		// ID
		this.location = event.id;
		this.extra2 = event.recurringEventId;
		// Start date/time
		readBeginTime(event.begin);
		// Created
		this.endTime = event.created;
		// Creator
		readCreator(event.creator);
		// Last modified
		this.originalTime = event.lastModified;
		// Last modifier
		readLastModifier(event.lastModifier);
		return this;
	}

	/**
	 * Read begin datetime.
	 * @param begin
	 * @throws ParseException
	 */
	private void readBeginTime(DateTime begin) throws ParseException {
		if(begin==null) {
			// begin time
			this.syncId = null;
			this.calendarId = null;
			this.beginTime = null;
			this.allDay = null;
			this.flags = null;
		} else {
			this.syncId = begin.timezone;
			if(!TextUtils.isEmpty(begin.datetime)) {
				CalendarTime ct = parseTime(begin);
				long millis = ct.getMillisResolved(false);
				this.allDay = CalendarTime.julianDayWithOffset(millis, ct.gmtOffset);
				this.beginTime = millis;
				this.flags = ct.hour*60+ct.minute;
			}else if(!TextUtils.isEmpty(begin.date)) {
				CalendarTime ct = parseTime(begin);
				long millis = ct.getMillisResolved(false);
				this.allDay = CalendarTime.julianDayWithOffset(millis, ct.gmtOffset);
				this.beginTime = millis;
				this.flags = null;
			}
			this.calendarId = TimeZone.getTimeZone(begin.timezone).getOffset(this.beginTime);
		}
	}

	/**
	 * Read creator info.
	 * @param creator
	 */
	private void readCreator(Person creator) {
		if(creator==null) {
			// Creator
			this.rrule = null;
			this.rdate = null;
			this.exdate = null;
		} else {
			// Creator
			this.rrule = creator.account;
			this.rdate = creator.name;
			this.exdate = creator.avatar;
			this.original = creator.authnId;
		}
	}

	/**
	 * Read last modifier info.
	 * @param modifier
	 */
	private void readLastModifier(Person modifier) {
		if(modifier==null) {
			// Last modifier
			this.description = null;
			this.organizer = null;
			this.timeZone = null;
		} else {
			// Last modifier
			this.description = modifier.account;
			this.organizer = modifier.name;
			this.timeZone = modifier.avatar;
			this.status = modifier.authnId;
		}
	}

	/**
	 * parse the datetime.
	 * @param dt datetime
	 * @return time
	 * @throws ParseException
	 */
	public static CalendarTime parseTime(DateTime dt) throws ParseException {
		if(dt==null) {
			return null;
		}
		TimeZone zone = TimeZone.getTimeZone(dt.timezone);
		CalendarTime time = new CalendarTime(zone.getID());
		long millis;
		if(!TextUtils.isEmpty(dt.date)) {
			millis = TimeUtils2.parseDate(dt.date, false, false, zone);
		} else if(!TextUtils.isEmpty(dt.datetime)) {
			millis = TimeUtils2.parseDate(dt.datetime, true, false, zone);
		} else {
			throw new IllegalArgumentException("Invalid datetime");
		}
		time.setMillis(millis);
		return time;
	}

	/**
	 * Build the datetime.
	 * @param zone timezone
	 * @param julianDay day
	 * @param minutes time
	 * @param ct datetime
	 * @return datetime
	 */
	private DateTime buildTime(String zone, Integer julianDay, Integer minutes, CalendarTime ct) {
		DateTime time = new DateTime();
		time.timezone = zone;
		if(minutes==null) {
			time.datetime = null;
			time.date = TimeUtils2.formatWithOffset(julianDay, minutes, false, TimeZone.getTimeZone(zone), ct);
		} else {
			time.datetime = TimeUtils2.formatWithOffset(julianDay, minutes, false, TimeZone.getTimeZone(zone), ct);
			time.date = null;
		}
		return time;
	}

	public SyncEvent copy() {
		SyncEvent instance = new SyncEvent();
		instance.rowId8 = this.rowId8;
		instance.eventId = this.eventId;
		instance.syncId = this.syncId;
		instance.calendarId = this.calendarId;
		instance.beginTime = this.beginTime;
		instance.allDay = this.allDay;
		instance.flags = this.flags;
		instance.title = this.title;
		instance.location = this.location;
		instance.endTime = this.endTime;
		instance.rrule = this.rrule;
		instance.rdate = this.rdate;
		instance.exdate = this.exdate;
		instance.original = this.original;
		instance.originalTime = this.originalTime;
		instance.description = this.description;
		instance.organizer = this.organizer;
		instance.timeZone = this.timeZone;
		instance.status = this.status;
		instance.deleted = this.deleted;
		instance.sequence = this.sequence;
		instance.extra1 = this.extra1;
		instance.extra2 = this.extra2;
		instance.extra3 = this.extra3;
		return instance;
	}
}
