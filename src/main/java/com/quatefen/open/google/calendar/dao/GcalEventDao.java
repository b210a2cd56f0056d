/*
 * Maps rows of the Android calendar provider's Events table to Event objects and back, on top of
 * the SyncAdapterDao base. EventRowHandler fills an Event from a cursor by column position, so it
 * depends on the exact order of the shared projection array. The two fillValues methods turn an
 * Event into ContentValues, with an option to skip null fields and an optional whitelist of column
 * names, and applyValues copies keys back onto an Event. Every update and insert override sets the
 * dirty flag on the entity or values it is given, then hands the call to the base class.
 */
package com.quatefen.open.google.calendar.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract.Events;

import com.quatefen.open.google.calendar.GcalContract.Event;
import com.quatefen.sdk_db.ContentOperations;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.Set;

/**
 * DAO for calendar events that reaches data through the Events content URI rather than a named
 * table. The base class drives queries and writes. This class supplies the column list, the cursor
 * reader, the conversions between Event and ContentValues, and the dirty-flag stamping.
 */
public class GcalEventDao extends SyncAdapterDao<Event> {
    /**
     * Base URI for every event row. getBaseUri returns it, and getItemUri appends a row id to it.
     */
    public static final Uri contentUri = Events.CONTENT_URI;
    /**
     * Column order is part of the contract. readEvent reads by position, 0 for _ID through 41 for
     * HAS_EXTENDED_PROPERTIES, so inserting, removing or reordering an entry here shifts every
     * later index there and silently reads the wrong columns. Both getColumns methods return this
     * same array.
     */
    public static final String[] projection = {
        Events._ID,
        Events.CALENDAR_ID,
        Events.ORGANIZER,
        Events.TITLE,
        Events.EVENT_LOCATION,
        Events.DESCRIPTION,
        Events.EVENT_COLOR,
        Events.DTSTART,
        Events.DTEND,
        Events.EVENT_TIMEZONE,
        Events.EVENT_END_TIMEZONE,
        Events.DURATION,
        Events.ALL_DAY,
        Events.RRULE,
        Events.RDATE,
        Events.EXRULE,
        Events.EXDATE,
        Events.ORIGINAL_ID,
        Events.STATUS,
        Events.ORIGINAL_SYNC_ID,
        Events.ORIGINAL_INSTANCE_TIME,
        Events.ORIGINAL_ALL_DAY,
        Events.ACCESS_LEVEL,
        Events.AVAILABILITY,
        Events.GUESTS_CAN_MODIFY,
        Events.GUESTS_CAN_INVITE_OTHERS,
        Events.GUESTS_CAN_SEE_GUESTS,
        Events.DIRTY,
        Events._SYNC_ID,
        Events.SYNC_DATA1,
        Events.SYNC_DATA2,
        Events.SYNC_DATA3,
        Events.SYNC_DATA4,
        Events.SYNC_DATA5,
        Events.SYNC_DATA6,
        Events.SYNC_DATA7,
        Events.SYNC_DATA8,
        Events.SYNC_DATA9,
        Events.SYNC_DATA10,
        Events.HAS_ALARM,
        Events.HAS_ATTENDEE_DATA,
        Events.HAS_EXTENDED_PROPERTIES,
    };
    /**
     * One shared handler instance is enough because EventRowHandler has no fields. getHandler
     * hands out this instance to every caller.
     */
    public static final EventRowHandler rowHandler = new EventRowHandler();

    /**
     * Tells the base class which provider URI to use for queries and writes on this entity.
     */
    @Override
    protected Uri getBaseUri() {
        return contentUri;
    }

    /**
     * Returns null rather than a table name. This DAO is tied to the calendar provider through
     * contentUri instead.
     */
    @Override
    public String getTableName() {
        return null;
    }

    /**
     * Adapter the base class uses to build Event objects from query results. createEntity supplies
     * an empty Event, getColumns supplies the projection to query with, and readFromCursor fills
     * the Event from the current cursor row.
     */
    public static class EventRowHandler implements EntityHandler<Event> {

        /**
         * Plain factory used by createEntity. Each call returns a new Event, so rows never share
         * an instance.
         */
        public Event newEvent() {
            return new Event();
        }

        /**
         * Copies all 42 projection columns from the cursor's current row into the given Event,
         * overwriting every field, including fields that become null. The cursor must have been
         * queried with the projection array in its declared order. The caller positions the
         * cursor; this method never moves it.
         */
        public void readEvent(Cursor c, Event event) {
            // Every column is checked with isNull first because getLong and getInt on a SQL NULL
            // do not yield null. Without the check, an absent value would become a number such as
            // 0 and be indistinguishable from a real one.
            event.rowId = c.isNull(0) ? null : c.getLong(0);
            event.calendarId = c.isNull(1) ? null : c.getLong(1);
            event.organizer = c.isNull(2) ? null : c.getString(2);
            event.title = c.isNull(3) ? null : c.getString(3);
            event.eventLocation = c.isNull(4) ? null : c.getString(4);
            event.description = c.isNull(5) ? null : c.getString(5);
            // Colour is read as an int, so a value stored in the column comes back as a 32-bit
            // integer.
            event.eventColor = c.isNull(6) ? null : c.getInt(6);
            event.dtstart = c.isNull(7) ? null : c.getLong(7);
            event.dtend = c.isNull(8) ? null : c.getLong(8);
            event.eventTimezone = c.isNull(9) ? null : c.getString(9);
            event.eventEndTimezone = c.isNull(10) ? null : c.getString(10);
            event.duration = c.isNull(11) ? null : c.getString(11);
            event.allDay = c.isNull(12) ? null : c.getInt(12);
            event.rrule = c.isNull(13) ? null : c.getString(13);
            event.rdate = c.isNull(14) ? null : c.getString(14);
            event.exrule = c.isNull(15) ? null : c.getString(15);
            event.exdate = c.isNull(16) ? null : c.getString(16);
            // ORIGINAL_ID is read as a string here, while _ID at index 0 is read as a long. Code
            // that compares the two must convert one side.
            event.originalId = c.isNull(17) ? null : c.getString(17);
            // Index 18 is STATUS, which follows ORIGINAL_ID in the projection. fillValues writes
            // them in the opposite order, which is harmless there because it writes by key.
            event.eventStatus = c.isNull(18) ? null : c.getInt(18);
            event.originalSyncId = c.isNull(19) ? null : c.getString(19);
            event.originalInstanceTime = c.isNull(20) ? null : c.getLong(20);
            event.originalAllDay = c.isNull(21) ? null : c.getInt(21);
            event.accessLevel = c.isNull(22) ? null : c.getInt(22);
            event.availability = c.isNull(23) ? null : c.getInt(23);
            event.guestsCanModify = c.isNull(24) ? null : c.getInt(24);
            event.guestsCanInviteOthers = c.isNull(25) ? null : c.getInt(25);
            event.guestsCanSeeGuests = c.isNull(26) ? null : c.getInt(26);
            // The dirty column comes back as an Integer, or as null when the provider holds no
            // value for it.
            event.dirty = c.isNull(27) ? null : c.getInt(27);
            // Indices 28 to 38 are the sync id and the ten sync data slots, all read as strings in
            // projection order.
            event.syncId = c.isNull(28) ? null : c.getString(28);
            event.syncData1 = c.isNull(29) ? null : c.getString(29);
            event.syncData2 = c.isNull(30) ? null : c.getString(30);
            event.syncData3 = c.isNull(31) ? null : c.getString(31);
            event.syncData4 = c.isNull(32) ? null : c.getString(32);
            event.syncData5 = c.isNull(33) ? null : c.getString(33);
            event.syncData6 = c.isNull(34) ? null : c.getString(34);
            event.syncData7 = c.isNull(35) ? null : c.getString(35);
            event.syncData8 = c.isNull(36) ? null : c.getString(36);
            event.syncData9 = c.isNull(37) ? null : c.getString(37);
            event.syncData10 = c.isNull(38) ? null : c.getString(38);
            event.hasAlarm = c.isNull(39) ? null : c.getInt(39);
            event.hasAttendeeData = c.isNull(40) ? null : c.getInt(40);
            event.hasExtendedProperties = c.isNull(41) ? null : c.getInt(41);
        }

        /**
         * Entry point the base class calls for each row. It simply delegates to readEvent, so
         * readEvent is the only place that depends on the column indices.
         */
        @Override
        public void readFromCursor(Cursor c, Event event) {
            readEvent(c, event);
        }

        /**
         * Same array instance as the outer getColumns, so the handler and the DAO always query the
         * same column set.
         */
        @Override
        public String[] getColumns() {
            return projection;
        }

        /**
         * Hands the base class a fresh Event to fill through readFromCursor.
         */
        @Override
        public Event createEntity() {
            return newEvent();
        }
    }

    /**
     * Builds the URI of a single event. For example, rowId 42 gives contentUri with "/42" appended
     * as the last path segment.
     */
    @Override
    public Uri getItemUri(long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * Always returns the single static rowHandler.
     */
    @Override
    public EntityHandler<Event> getHandler() {
        return rowHandler;
    }

    /**
     * Writes the event's fields into the supplied ContentValues and returns that same instance.
     * Keys already present and not touched here are kept. When onlyNotNull is false, every column
     * except _ID is written, with nulls stored as explicit null values. When it is true, only
     * non-null fields are written. For an event with only title set and rowId null, true yields
     * just TITLE, while false yields 41 keys, 40 of them null.
     */
    @Override
    public ContentValues fillValues(Event event, ContentValues values, boolean onlyNotNull) {
        // _ID is written only when set, whatever onlyNotNull says, so this method never puts a
        // null row id into the values.
        if (event.rowId != null) {
            values.put(Events._ID, event.rowId);
        }
        // Each remaining column follows the same test: it is skipped only when onlyNotNull is set
        // and the field is null. With onlyNotNull false, a null field still puts a null value,
        // which on update clears that column.
        if (!onlyNotNull || event.calendarId != null) {
            values.put(Events.CALENDAR_ID, event.calendarId);
        }
        if (!onlyNotNull || event.organizer != null) {
            values.put(Events.ORGANIZER, event.organizer);
        }
        if (!onlyNotNull || event.title != null) {
            values.put(Events.TITLE, event.title);
        }
        if (!onlyNotNull || event.eventLocation != null) {
            values.put(Events.EVENT_LOCATION, event.eventLocation);
        }
        if (!onlyNotNull || event.description != null) {
            values.put(Events.DESCRIPTION, event.description);
        }
        if (!onlyNotNull || event.eventColor != null) {
            values.put(Events.EVENT_COLOR, event.eventColor);
        }
        if (!onlyNotNull || event.dtstart != null) {
            values.put(Events.DTSTART, event.dtstart);
        }
        if (!onlyNotNull || event.dtend != null) {
            values.put(Events.DTEND, event.dtend);
        }
        if (!onlyNotNull || event.eventTimezone != null) {
            values.put(Events.EVENT_TIMEZONE, event.eventTimezone);
        }
        if (!onlyNotNull || event.eventEndTimezone != null) {
            values.put(Events.EVENT_END_TIMEZONE, event.eventEndTimezone);
        }
        if (!onlyNotNull || event.duration != null) {
            values.put(Events.DURATION, event.duration);
        }
        if (!onlyNotNull || event.allDay != null) {
            values.put(Events.ALL_DAY, event.allDay);
        }
        if (!onlyNotNull || event.rrule != null) {
            values.put(Events.RRULE, event.rrule);
        }
        if (!onlyNotNull || event.rdate != null) {
            values.put(Events.RDATE, event.rdate);
        }
        if (!onlyNotNull || event.exrule != null) {
            values.put(Events.EXRULE, event.exrule);
        }
        if (!onlyNotNull || event.exdate != null) {
            values.put(Events.EXDATE, event.exdate);
        }
        // STATUS is written from the eventStatus field. The field and column names differ, so
        // searches by name must cover both.
        if (!onlyNotNull || event.eventStatus != null) {
            values.put(Events.STATUS, event.eventStatus);
        }
        if (!onlyNotNull || event.originalId != null) {
            values.put(Events.ORIGINAL_ID, event.originalId);
        }
        if (!onlyNotNull || event.originalSyncId != null) {
            values.put(Events.ORIGINAL_SYNC_ID, event.originalSyncId);
        }
        if (!onlyNotNull || event.originalInstanceTime != null) {
            values.put(Events.ORIGINAL_INSTANCE_TIME, event.originalInstanceTime);
        }
        if (!onlyNotNull || event.originalAllDay != null) {
            values.put(Events.ORIGINAL_ALL_DAY, event.originalAllDay);
        }
        if (!onlyNotNull || event.accessLevel != null) {
            values.put(Events.ACCESS_LEVEL, event.accessLevel);
        }
        if (!onlyNotNull || event.availability != null) {
            values.put(Events.AVAILABILITY, event.availability);
        }
        if (!onlyNotNull || event.guestsCanModify != null) {
            values.put(Events.GUESTS_CAN_MODIFY, event.guestsCanModify);
        }
        if (!onlyNotNull || event.guestsCanInviteOthers != null) {
            values.put(Events.GUESTS_CAN_INVITE_OTHERS, event.guestsCanInviteOthers);
        }
        if (!onlyNotNull || event.guestsCanSeeGuests != null) {
            values.put(Events.GUESTS_CAN_SEE_GUESTS, event.guestsCanSeeGuests);
        }
        if (!onlyNotNull || event.hasAlarm != null) {
            values.put(Events.HAS_ALARM, event.hasAlarm);
        }
        if (!onlyNotNull || event.hasAttendeeData != null) {
            values.put(Events.HAS_ATTENDEE_DATA, event.hasAttendeeData);
        }
        if (!onlyNotNull || event.hasExtendedProperties != null) {
            values.put(Events.HAS_EXTENDED_PROPERTIES, event.hasExtendedProperties);
        }
        // Dirty is copied like any other field. With onlyNotNull false and dirty null, this puts
        // an explicit null for DIRTY.
        if (!onlyNotNull || event.dirty != null) {
            values.put(Events.DIRTY, event.dirty);
        }
        if (!onlyNotNull || event.syncId != null) {
            values.put(Events._SYNC_ID, event.syncId);
        }
        if (!onlyNotNull || event.syncData1 != null) {
            values.put(Events.SYNC_DATA1, event.syncData1);
        }
        if (!onlyNotNull || event.syncData2 != null) {
            values.put(Events.SYNC_DATA2, event.syncData2);
        }
        if (!onlyNotNull || event.syncData3 != null) {
            values.put(Events.SYNC_DATA3, event.syncData3);
        }
        if (!onlyNotNull || event.syncData4 != null) {
            values.put(Events.SYNC_DATA4, event.syncData4);
        }
        if (!onlyNotNull || event.syncData5 != null) {
            values.put(Events.SYNC_DATA5, event.syncData5);
        }
        if (!onlyNotNull || event.syncData6 != null) {
            values.put(Events.SYNC_DATA6, event.syncData6);
        }
        if (!onlyNotNull || event.syncData7 != null) {
            values.put(Events.SYNC_DATA7, event.syncData7);
        }
        if (!onlyNotNull || event.syncData8 != null) {
            values.put(Events.SYNC_DATA8, event.syncData8);
        }
        if (!onlyNotNull || event.syncData9 != null) {
            values.put(Events.SYNC_DATA9, event.syncData9);
        }
        if (!onlyNotNull || event.syncData10 != null) {
            values.put(Events.SYNC_DATA10, event.syncData10);
        }
        // The caller's ContentValues instance is returned, so calls can be chained or used to fill
        // one map from several sources.
        return values;
    }

    /**
     * Same mapping as the three-argument fillValues, with one more filter. A column is written
     * only if it also appears in fields, matched against the Events column-name constants. A null
     * fields means no filter. An empty set writes nothing and returns values unchanged. For
     * example, with fields holding TITLE and DTSTART, onlyNotNull true, title set and dtstart
     * null, only TITLE is put.
     */
    @Override
    public ContentValues fillValues(Event event, ContentValues values, boolean onlyNotNull, Set<String> fields) {
        // _ID still needs a non-null rowId, and in addition must be listed in fields when a set is
        // given.
        if (event.rowId != null && (fields == null || fields.contains(Events._ID))) {
            values.put(Events._ID, event.rowId);
        }
        // Both conditions must pass. The null check honours onlyNotNull, and the fields check
        // limits writes to the requested columns.
        if ((!onlyNotNull || event.calendarId != null) && (fields == null || fields.contains(Events.CALENDAR_ID))) {
            values.put(Events.CALENDAR_ID, event.calendarId);
        }
        if ((!onlyNotNull || event.organizer != null) && (fields == null || fields.contains(Events.ORGANIZER))) {
            values.put(Events.ORGANIZER, event.organizer);
        }
        if ((!onlyNotNull || event.title != null) && (fields == null || fields.contains(Events.TITLE))) {
            values.put(Events.TITLE, event.title);
        }
        if ((!onlyNotNull || event.eventLocation != null) && (fields == null || fields.contains(Events.EVENT_LOCATION))) {
            values.put(Events.EVENT_LOCATION, event.eventLocation);
        }
        if ((!onlyNotNull || event.description != null) && (fields == null || fields.contains(Events.DESCRIPTION))) {
            values.put(Events.DESCRIPTION, event.description);
        }
        if ((!onlyNotNull || event.eventColor != null) && (fields == null || fields.contains(Events.EVENT_COLOR))) {
            values.put(Events.EVENT_COLOR, event.eventColor);
        }
        if ((!onlyNotNull || event.dtstart != null) && (fields == null || fields.contains(Events.DTSTART))) {
            values.put(Events.DTSTART, event.dtstart);
        }
        if ((!onlyNotNull || event.dtend != null) && (fields == null || fields.contains(Events.DTEND))) {
            values.put(Events.DTEND, event.dtend);
        }
        if ((!onlyNotNull || event.eventTimezone != null) && (fields == null || fields.contains(Events.EVENT_TIMEZONE))) {
            values.put(Events.EVENT_TIMEZONE, event.eventTimezone);
        }
        if ((!onlyNotNull || event.eventEndTimezone != null) && (fields == null || fields.contains(Events.EVENT_END_TIMEZONE))) {
            values.put(Events.EVENT_END_TIMEZONE, event.eventEndTimezone);
        }
        if ((!onlyNotNull || event.duration != null) && (fields == null || fields.contains(Events.DURATION))) {
            values.put(Events.DURATION, event.duration);
        }
        if ((!onlyNotNull || event.allDay != null) && (fields == null || fields.contains(Events.ALL_DAY))) {
            values.put(Events.ALL_DAY, event.allDay);
        }
        if ((!onlyNotNull || event.rrule != null) && (fields == null || fields.contains(Events.RRULE))) {
            values.put(Events.RRULE, event.rrule);
        }
        if ((!onlyNotNull || event.rdate != null) && (fields == null || fields.contains(Events.RDATE))) {
            values.put(Events.RDATE, event.rdate);
        }
        if ((!onlyNotNull || event.exrule != null) && (fields == null || fields.contains(Events.EXRULE))) {
            values.put(Events.EXRULE, event.exrule);
        }
        if ((!onlyNotNull || event.exdate != null) && (fields == null || fields.contains(Events.EXDATE))) {
            values.put(Events.EXDATE, event.exdate);
        }
        if ((!onlyNotNull || event.eventStatus != null) && (fields == null || fields.contains(Events.STATUS))) {
            values.put(Events.STATUS, event.eventStatus);
        }
        if ((!onlyNotNull || event.originalId != null) && (fields == null || fields.contains(Events.ORIGINAL_ID))) {
            values.put(Events.ORIGINAL_ID, event.originalId);
        }
        if ((!onlyNotNull || event.originalSyncId != null) && (fields == null || fields.contains(Events.ORIGINAL_SYNC_ID))) {
            values.put(Events.ORIGINAL_SYNC_ID, event.originalSyncId);
        }
        if ((!onlyNotNull || event.originalInstanceTime != null) && (fields == null || fields.contains(Events.ORIGINAL_INSTANCE_TIME))) {
            values.put(Events.ORIGINAL_INSTANCE_TIME, event.originalInstanceTime);
        }
        if ((!onlyNotNull || event.originalAllDay != null) && (fields == null || fields.contains(Events.ORIGINAL_ALL_DAY))) {
            values.put(Events.ORIGINAL_ALL_DAY, event.originalAllDay);
        }
        if ((!onlyNotNull || event.accessLevel != null) && (fields == null || fields.contains(Events.ACCESS_LEVEL))) {
            values.put(Events.ACCESS_LEVEL, event.accessLevel);
        }
        if ((!onlyNotNull || event.availability != null) && (fields == null || fields.contains(Events.AVAILABILITY))) {
            values.put(Events.AVAILABILITY, event.availability);
        }
        if ((!onlyNotNull || event.guestsCanModify != null) && (fields == null || fields.contains(Events.GUESTS_CAN_MODIFY))) {
            values.put(Events.GUESTS_CAN_MODIFY, event.guestsCanModify);
        }
        if ((!onlyNotNull || event.guestsCanInviteOthers != null) && (fields == null || fields.contains(Events.GUESTS_CAN_INVITE_OTHERS))) {
            values.put(Events.GUESTS_CAN_INVITE_OTHERS, event.guestsCanInviteOthers);
        }
        if ((!onlyNotNull || event.guestsCanSeeGuests != null) && (fields == null || fields.contains(Events.GUESTS_CAN_SEE_GUESTS))) {
            values.put(Events.GUESTS_CAN_SEE_GUESTS, event.guestsCanSeeGuests);
        }
        if ((!onlyNotNull || event.hasAlarm != null) && (fields == null || fields.contains(Events.HAS_ALARM))) {
            values.put(Events.HAS_ALARM, event.hasAlarm);
        }
        if ((!onlyNotNull || event.hasAttendeeData != null) && (fields == null || fields.contains(Events.HAS_ATTENDEE_DATA))) {
            values.put(Events.HAS_ATTENDEE_DATA, event.hasAttendeeData);
        }
        if ((!onlyNotNull || event.hasExtendedProperties != null) && (fields == null || fields.contains(Events.HAS_EXTENDED_PROPERTIES))) {
            values.put(Events.HAS_EXTENDED_PROPERTIES, event.hasExtendedProperties);
        }
        // A caller-supplied fields set that leaves out DIRTY also leaves the dirty flag out of the
        // values this method builds.
        if ((!onlyNotNull || event.dirty != null) && (fields == null || fields.contains(Events.DIRTY))) {
            values.put(Events.DIRTY, event.dirty);
        }
        if ((!onlyNotNull || event.syncId != null) && (fields == null || fields.contains(Events._SYNC_ID))) {
            values.put(Events._SYNC_ID, event.syncId);
        }
        if ((!onlyNotNull || event.syncData1 != null) && (fields == null || fields.contains(Events.SYNC_DATA1))) {
            values.put(Events.SYNC_DATA1, event.syncData1);
        }
        if ((!onlyNotNull || event.syncData2 != null) && (fields == null || fields.contains(Events.SYNC_DATA2))) {
            values.put(Events.SYNC_DATA2, event.syncData2);
        }
        if ((!onlyNotNull || event.syncData3 != null) && (fields == null || fields.contains(Events.SYNC_DATA3))) {
            values.put(Events.SYNC_DATA3, event.syncData3);
        }
        if ((!onlyNotNull || event.syncData4 != null) && (fields == null || fields.contains(Events.SYNC_DATA4))) {
            values.put(Events.SYNC_DATA4, event.syncData4);
        }
        if ((!onlyNotNull || event.syncData5 != null) && (fields == null || fields.contains(Events.SYNC_DATA5))) {
            values.put(Events.SYNC_DATA5, event.syncData5);
        }
        if ((!onlyNotNull || event.syncData6 != null) && (fields == null || fields.contains(Events.SYNC_DATA6))) {
            values.put(Events.SYNC_DATA6, event.syncData6);
        }
        if ((!onlyNotNull || event.syncData7 != null) && (fields == null || fields.contains(Events.SYNC_DATA7))) {
            values.put(Events.SYNC_DATA7, event.syncData7);
        }
        if ((!onlyNotNull || event.syncData8 != null) && (fields == null || fields.contains(Events.SYNC_DATA8))) {
            values.put(Events.SYNC_DATA8, event.syncData8);
        }
        if ((!onlyNotNull || event.syncData9 != null) && (fields == null || fields.contains(Events.SYNC_DATA9))) {
            values.put(Events.SYNC_DATA9, event.syncData9);
        }
        if ((!onlyNotNull || event.syncData10 != null) && (fields == null || fields.contains(Events.SYNC_DATA10))) {
            values.put(Events.SYNC_DATA10, event.syncData10);
        }
        // Returns the caller's map, as the other fillValues does.
        return values;
    }

    /**
     * Inverse of fillValues: sets only the fields whose column key is present in values and leaves
     * every other field as it was. A key that is present with a null value sets the field to null.
     * Returns the same Event it was given.
     */
    @Override
    public Event applyValues(Event event, ContentValues values) {
        // containsKey rather than a null check decides each step. This keeps "key absent" meaning
        // no change, separate from "key present with null" meaning clear the field.
        if (values.containsKey(Events._ID)) {
            event.rowId = values.getAsLong(Events._ID);
        }
        if (values.containsKey(Events.CALENDAR_ID)) {
            // Numeric columns are read with getAsLong or getAsInteger, matching the Long or
            // Integer type readEvent gives the same field.
            event.calendarId = values.getAsLong(Events.CALENDAR_ID);
        }
        if (values.containsKey(Events.ORGANIZER)) {
            event.organizer = values.getAsString(Events.ORGANIZER);
        }
        if (values.containsKey(Events.TITLE)) {
            event.title = values.getAsString(Events.TITLE);
        }
        if (values.containsKey(Events.EVENT_LOCATION)) {
            event.eventLocation = values.getAsString(Events.EVENT_LOCATION);
        }
        if (values.containsKey(Events.DESCRIPTION)) {
            event.description = values.getAsString(Events.DESCRIPTION);
        }
        if (values.containsKey(Events.EVENT_COLOR)) {
            event.eventColor = values.getAsInteger(Events.EVENT_COLOR);
        }
        if (values.containsKey(Events.DTSTART)) {
            event.dtstart = values.getAsLong(Events.DTSTART);
        }
        if (values.containsKey(Events.DTEND)) {
            event.dtend = values.getAsLong(Events.DTEND);
        }
        if (values.containsKey(Events.EVENT_TIMEZONE)) {
            event.eventTimezone = values.getAsString(Events.EVENT_TIMEZONE);
        }
        if (values.containsKey(Events.EVENT_END_TIMEZONE)) {
            event.eventEndTimezone = values.getAsString(Events.EVENT_END_TIMEZONE);
        }
        if (values.containsKey(Events.DURATION)) {
            event.duration = values.getAsString(Events.DURATION);
        }
        if (values.containsKey(Events.ALL_DAY)) {
            event.allDay = values.getAsInteger(Events.ALL_DAY);
        }
        if (values.containsKey(Events.RRULE)) {
            event.rrule = values.getAsString(Events.RRULE);
        }
        if (values.containsKey(Events.RDATE)) {
            event.rdate = values.getAsString(Events.RDATE);
        }
        if (values.containsKey(Events.EXRULE)) {
            event.exrule = values.getAsString(Events.EXRULE);
        }
        if (values.containsKey(Events.EXDATE)) {
            event.exdate = values.getAsString(Events.EXDATE);
        }
        // The STATUS key feeds the eventStatus field, matching the mapping in readEvent and
        // fillValues.
        if (values.containsKey(Events.STATUS)) {
            event.eventStatus = values.getAsInteger(Events.STATUS);
        }
        if (values.containsKey(Events.ORIGINAL_ID)) {
            event.originalId = values.getAsString(Events.ORIGINAL_ID);
        }
        if (values.containsKey(Events.ORIGINAL_SYNC_ID)) {
            event.originalSyncId = values.getAsString(Events.ORIGINAL_SYNC_ID);
        }
        if (values.containsKey(Events.ORIGINAL_INSTANCE_TIME)) {
            event.originalInstanceTime = values.getAsLong(Events.ORIGINAL_INSTANCE_TIME);
        }
        if (values.containsKey(Events.ORIGINAL_ALL_DAY)) {
            event.originalAllDay = values.getAsInteger(Events.ORIGINAL_ALL_DAY);
        }
        if (values.containsKey(Events.ACCESS_LEVEL)) {
            event.accessLevel = values.getAsInteger(Events.ACCESS_LEVEL);
        }
        if (values.containsKey(Events.AVAILABILITY)) {
            event.availability = values.getAsInteger(Events.AVAILABILITY);
        }
        if (values.containsKey(Events.GUESTS_CAN_MODIFY)) {
            event.guestsCanModify = values.getAsInteger(Events.GUESTS_CAN_MODIFY);
        }
        if (values.containsKey(Events.GUESTS_CAN_INVITE_OTHERS)) {
            event.guestsCanInviteOthers = values.getAsInteger(Events.GUESTS_CAN_INVITE_OTHERS);
        }
        if (values.containsKey(Events.GUESTS_CAN_SEE_GUESTS)) {
            event.guestsCanSeeGuests = values.getAsInteger(Events.GUESTS_CAN_SEE_GUESTS);
        }
        if (values.containsKey(Events.HAS_ALARM)) {
            event.hasAlarm = values.getAsInteger(Events.HAS_ALARM);
        }
        if (values.containsKey(Events.HAS_ATTENDEE_DATA)) {
            event.hasAttendeeData = values.getAsInteger(Events.HAS_ATTENDEE_DATA);
        }
        if (values.containsKey(Events.HAS_EXTENDED_PROPERTIES)) {
            event.hasExtendedProperties = values.getAsInteger(Events.HAS_EXTENDED_PROPERTIES);
        }
        if (values.containsKey(Events.DIRTY)) {
            event.dirty = values.getAsInteger(Events.DIRTY);
        }
        if (values.containsKey(Events._SYNC_ID)) {
            event.syncId = values.getAsString(Events._SYNC_ID);
        }
        if (values.containsKey(Events.SYNC_DATA1)) {
            event.syncData1 = values.getAsString(Events.SYNC_DATA1);
        }
        if (values.containsKey(Events.SYNC_DATA2)) {
            event.syncData2 = values.getAsString(Events.SYNC_DATA2);
        }
        if (values.containsKey(Events.SYNC_DATA3)) {
            event.syncData3 = values.getAsString(Events.SYNC_DATA3);
        }
        if (values.containsKey(Events.SYNC_DATA4)) {
            event.syncData4 = values.getAsString(Events.SYNC_DATA4);
        }
        if (values.containsKey(Events.SYNC_DATA5)) {
            event.syncData5 = values.getAsString(Events.SYNC_DATA5);
        }
        if (values.containsKey(Events.SYNC_DATA6)) {
            event.syncData6 = values.getAsString(Events.SYNC_DATA6);
        }
        if (values.containsKey(Events.SYNC_DATA7)) {
            event.syncData7 = values.getAsString(Events.SYNC_DATA7);
        }
        if (values.containsKey(Events.SYNC_DATA8)) {
            event.syncData8 = values.getAsString(Events.SYNC_DATA8);
        }
        if (values.containsKey(Events.SYNC_DATA9)) {
            event.syncData9 = values.getAsString(Events.SYNC_DATA9);
        }
        if (values.containsKey(Events.SYNC_DATA10)) {
            event.syncData10 = values.getAsString(Events.SYNC_DATA10);
        }
        // The same Event instance is returned after being modified in place.
        return event;
    }

    /**
     * DAO-level column list, identical to the handler's getColumns.
     */
    @Override
    public String[] getColumns() {
        return projection;
    }

    // Every local update or insert marks the event dirty so it gets synced.
    @Override
    public int update(SQLiteDatabase db, Event entity, String where, String[] args) {
        // Sets the flag on the caller's Event object itself, so the entity stays marked dirty
        // after the call returns.
        entity.dirty = SqlUtils.booleanToInt(true);
        return super.update(db, entity, where, args);
    }

    @Override
    public int update(SQLiteDatabase db, ContentValues entity, String where, String[] args) {
        // Puts DIRTY into the caller's ContentValues, replacing any DIRTY value the caller
        // supplied. The map is changed in place and keeps the key after the call.
        entity.put(Events.DIRTY, SqlUtils.booleanToInt(true));
        return super.update(db, entity, where, args);
    }

    @Override
    public int update(Context context, Event entity, String where, String[] args) {
        // Same stamping as the database overload, for the Context-based path.
        entity.dirty = SqlUtils.booleanToInt(true);
        return super.update(context, entity, where, args);
    }

    @Override
    public int update(Context context, Event entity, Set<String> updateFields, String where, String[] args) {
        // The flag is set on the entity before the field-limited update runs. Whether it reaches
        // the row depends on how updateFields is applied to the dirty column.
        entity.dirty = SqlUtils.booleanToInt(true);
        return super.update(context, entity, updateFields, where, args);
    }

    @Override
    public int update(Context context, ContentValues entity, String where, String[] args) {
        // Modifies the caller's map in place before delegating, as the database overload does.
        entity.put(Events.DIRTY, SqlUtils.booleanToInt(true));
        return super.update(context, entity, where, args);
    }

    @Override
    public int update(ContentOperations contentOperations, Event entity, String where, String[] args) throws RemoteException {
        // Stamps dirty before the update is sent through ContentOperations. A RemoteException from
        // the base call propagates to the caller, with the entity already modified.
        entity.dirty = SqlUtils.booleanToInt(true);
        return super.update(contentOperations, entity, where, args);
    }

    @Override
    public int update(ContentOperations contentOperations, Event entity, Set<String> updateFields, String where, String[] args) throws RemoteException {
        // Same as the field-limited Context overload, routed through ContentOperations.
        // updateFields is passed on unchanged.
        entity.dirty = SqlUtils.booleanToInt(true);
        return super.update(contentOperations, entity, updateFields, where, args);
    }

    @Override
    public int update(ContentOperations contentOperations, ContentValues entity, String where, String[] args) throws RemoteException {
        // The caller's ContentValues gets DIRTY added or replaced even if the remote call then
        // throws.
        entity.put(Events.DIRTY, SqlUtils.booleanToInt(true));
        return super.update(contentOperations, entity, where, args);
    }

    /**
     * New rows written through this database overload are stored dirty. The caller's Event is
     * changed in place before the base insert returns the new row id.
     */
    @Override
    public long insert(SQLiteDatabase db, Event entity) {
        entity.dirty = SqlUtils.booleanToInt(true);
        return super.insert(db, entity);
    }

}
