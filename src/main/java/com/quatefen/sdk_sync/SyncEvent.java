/*
 * Converts between a locally stored cancelled-event row and the EventOverride model sent to and
 * received from the server. readFrom fills the row from a downloaded override, splitting its begin
 * time into zone, epoch millis, Julian day, minute of day and zone offset, and copying creator and
 * last-modifier details. fillEventData goes the other way, rebuilding begin from the stored zone,
 * day and minute. copy backs both copyFields and clone.
 */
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
	/**
	 * Returns a SyncEvent built by copy, so callers get the subclass rather than a plain
	 * CancelledEvent.
	 */
	@Override
	public QuatefenContract.CancelledEvent copyFields() {
		return copy();
	}

	/**
	 * Uses copy instead of Object.clone, so this override never throws CloneNotSupportedException.
	 */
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
		event.id = this.syncId;
		event.recurringEventId = this.syncEventId;
		// Start date/time
		event.begin = createBeginTime();
		// Last Modified
		event.created = null;
		// These four are cleared, so the outgoing override carries only the IDs and the begin
		// time.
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
		// A null stored minute makes buildTime emit a date-only value; otherwise it emits a
		// date-time.
		return buildTime(this.recurringTimezone, this.recurringBeginDay, this.recurringBeginMinute, begin);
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
		this.syncId = event.id;
		this.syncEventId = event.recurringEventId;
		// Start date/time
		readBeginTime(event.begin);
		// Created
		this.syncCreated = event.created;
		// Creator
		readCreator(event.creator);
		// Last modified
		this.syncLastModified = event.lastModified;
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
		// A missing begin clears all five begin fields, so values from an earlier read cannot
		// linger.
		if(begin==null) {
			// begin time
			this.recurringTimezone = null;
			this.recurringBeginOffset = null;
			this.recurringBegin = null;
			this.recurringBeginDay = null;
			this.recurringBeginMinute = null;
		} else {
			this.recurringTimezone = begin.timezone;
			// Date-time is tested before date. Minute of day is hour*60+minute; for example, 14:30
			// gives 870.
			if(!TextUtils.isEmpty(begin.datetime)) {
				CalendarTime ct = parseTime(begin);
				long millis = ct.getMillisResolved(false);
				this.recurringBeginDay = CalendarTime.julianDayWithOffset(millis, ct.gmtOffset);
				this.recurringBegin = millis;
				this.recurringBeginMinute = ct.hour*60+ct.minute;
			}else if(!TextUtils.isEmpty(begin.date)) {
				CalendarTime ct = parseTime(begin);
				long millis = ct.getMillisResolved(false);
				this.recurringBeginDay = CalendarTime.julianDayWithOffset(millis, ct.gmtOffset);
				this.recurringBegin = millis;
				// Date-only begins store a null minute, which createBeginTime later reads back as
				// a date-only value.
				this.recurringBeginMinute = null;
			}
			// The offset is in milliseconds and is taken at the begin instant, so it reflects
			// daylight saving on that day.
			this.recurringBeginOffset = TimeZone.getTimeZone(begin.timezone).getOffset(this.recurringBegin);
		}
	}

	/**
	 * Read creator info.
	 * @param creator
	 */
	private void readCreator(Person creator) {
		if(creator==null) {
			// Creator
			this.syncCreatorAccount = null;
			this.syncCreatorName = null;
			this.syncCreatorAvatar = null;
		} else {
			// Creator
			this.syncCreatorAccount = creator.account;
			this.syncCreatorName = creator.name;
			this.syncCreatorAvatar = creator.avatar;
			// Each field is copied as given, so nulls inside a non-null Person are stored as
			// nulls.
			this.syncCreatorAuthnId = creator.authnId;
		}
	}

	/**
	 * Read last modifier info.
	 * @param modifier
	 */
	private void readLastModifier(Person modifier) {
		if(modifier==null) {
			// Last modifier
			this.syncLastModifierAccount = null;
			this.syncLastModifierName = null;
			this.syncLastModifierAvatar = null;
		} else {
			// Last modifier
			this.syncLastModifierAccount = modifier.account;
			this.syncLastModifierName = modifier.name;
			this.syncLastModifierAvatar = modifier.avatar;
			this.syncLastModifierAuthnId = modifier.authnId;
		}
	}

	/**
	 * parse the datetime.
	 * @param dt datetime
	 * @return time
	 * @throws ParseException
	 */
	public static CalendarTime parseTime(DateTime dt) throws ParseException {
		// A null DateTime gives null rather than an exception.
		if(dt==null) {
			return null;
		}
		// TimeZone.getTimeZone falls back to GMT for an unknown zone ID, and the CalendarTime uses
		// the resolved ID.
		TimeZone zone = TimeZone.getTimeZone(dt.timezone);
		CalendarTime time = new CalendarTime(zone.getID());
		long millis;
		// Here date is checked before datetime, so when both are set the date-only parse is used.
		if(!TextUtils.isEmpty(dt.date)) {
			millis = TimeUtils2.parseDate(dt.date, false, false, zone);
		} else if(!TextUtils.isEmpty(dt.datetime)) {
			millis = TimeUtils2.parseDate(dt.datetime, true, false, zone);
		} else {
			// A DateTime with neither date nor datetime set is rejected.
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
		// The same formatter is called in both branches, and the minutes argument selects the
		// output. Null minutes fill only date, and any other value fills only datetime.
		if(minutes==null) {
			time.datetime = null;
			time.date = TimeUtils2.formatWithOffset(julianDay, minutes, false, TimeZone.getTimeZone(zone), ct);
		} else {
			time.datetime = TimeUtils2.formatWithOffset(julianDay, minutes, false, TimeZone.getTimeZone(zone), ct);
			time.date = null;
		}
		return time;
	}

	/**
	 * Copies each listed field into a new SyncEvent. Object-typed fields share their references
	 * with this instance.
	 */
	public SyncEvent copy() {
		SyncEvent instance = new SyncEvent();
		instance.eventId = this.eventId;
		instance.calendarId = this.calendarId;
		instance.recurringTimezone = this.recurringTimezone;
		instance.recurringBeginOffset = this.recurringBeginOffset;
		instance.recurringBegin = this.recurringBegin;
		instance.recurringBeginDay = this.recurringBeginDay;
		instance.recurringBeginMinute = this.recurringBeginMinute;
		instance.syncAccount = this.syncAccount;
		instance.syncId = this.syncId;
		instance.syncCreated = this.syncCreated;
		instance.syncCreatorAccount = this.syncCreatorAccount;
		instance.syncCreatorName = this.syncCreatorName;
		instance.syncCreatorAvatar = this.syncCreatorAvatar;
		instance.syncCreatorAuthnId = this.syncCreatorAuthnId;
		instance.syncLastModified = this.syncLastModified;
		instance.syncLastModifierAccount = this.syncLastModifierAccount;
		instance.syncLastModifierName = this.syncLastModifierName;
		instance.syncLastModifierAvatar = this.syncLastModifierAvatar;
		instance.syncLastModifierAuthnId = this.syncLastModifierAuthnId;
		instance.syncDirty = this.syncDirty;
		instance.syncFailure = this.syncFailure;
		instance.syncLastStatus = this.syncLastStatus;
		instance.syncEventId = this.syncEventId;
		instance.syncCalendarId = this.syncCalendarId;
		return instance;
	}
}
