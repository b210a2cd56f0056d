package com.quatefen.sdk_db.event;

import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_db.dao.base.BaseEntity;

/**
 * The fields an event instance is ordered by in the in-memory event caches: begin, all-day first,
 * display order, end, calendar, title and row id. lowerKey and upperKey build the bounds that
 * enclose every instance beginning in a day range.
 */
public class EventKey extends BaseEntity<EventKey> {
    /** instance _id */
    public Long id;
    /** begin of the event (epoch millis) */
    public Long begin;
    /** end of the event (epoch millis) */
    public Long end;
    /** true when the instance has neither a begin nor an end minute */
    public Boolean allDay = Boolean.FALSE;
    /** position among instances that begin at the same time */
    public Integer displayOrder = 0;
    /** calendars._id */
    public Long calendarId;
    public String title;

    /**
     * The smallest key of the range.
     * @param from julian day when isJulianDay, else epoch millis
     * @param isJulianDay whether from is a julian day
     * @param offset device offset used to turn the julian day into millis
     */
    public static EventKey lowerKey(long from, boolean isJulianDay, long offset) {
        EventKey key = new EventKey();
        key.begin = isJulianDay ? TimeUtils2.julianDayToMillis((int) from, offset) : from;
        key.allDay = Boolean.TRUE;
        key.displayOrder = Integer.MIN_VALUE;
        key.end = Long.MIN_VALUE;
        key.calendarId = Long.MIN_VALUE;
        key.title = "";
        key.id = Long.MIN_VALUE;
        return key;
    }

    /**
     * The largest key of the range: the last millisecond of the day when isJulianDay.
     */
    public static EventKey upperKey(long to, boolean isJulianDay, long offset) {
        EventKey key = new EventKey();
        key.begin = isJulianDay ? TimeUtils2.julianDayToMillis((int) to + 1, offset) - 1L : to;
        key.allDay = Boolean.FALSE;
        key.displayOrder = Integer.MAX_VALUE;
        key.end = Long.MAX_VALUE;
        key.calendarId = Long.MAX_VALUE;
        key.title = "\uffff";
        key.id = Long.MAX_VALUE;
        return key;
    }
}
