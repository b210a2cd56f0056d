/*
 * Connects Calendar objects to the calendar provider's Calendars content URI. The shared
 * CalendarRowHandler reads cursor rows by column position in projection. fillValues turns an
 * object into ContentValues keyed by provider columns, and applyValues copies such values back
 * onto an object. The three use the same pairing of fields to columns, so a change to one must be
 * made in the other two. A single row is addressed by appending its id to the content URI.
 */
package com.quatefen.open.google.calendar.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;

import com.quatefen.open.google.calendar.GcalContract.Calendar;
import com.quatefen.sdk_db.dao.base.EntityHandler;

import java.util.Set;

/**
 * Maps rows of the system calendar provider's Calendars table to Calendar objects. The fields
 * are filled the way the app reads them: ownerAccount/name are the account name/type,
 * accountType the display name, accountName the owner account, displayName the sync id, deleted
 * the access level and etag the time zone.
 */
public class GcalCalendarDao extends SyncAdapterDao<Calendar> {
    public static final Uri contentUri = Calendars.CONTENT_URI;
    /** Read by position in {@link CalendarRowHandler#readFromCursor}. */
    public static final String[] projection = {
        Calendars._ID,
        Calendars.ACCOUNT_NAME,
        Calendars.ACCOUNT_TYPE,
        Calendars.VISIBLE,
        Calendars.SYNC_EVENTS,
        Calendars.OWNER_ACCOUNT,
        Calendars.CALENDAR_COLOR,
        Calendars.CALENDAR_DISPLAY_NAME,
        Calendars.CALENDAR_ACCESS_LEVEL,
        Calendars.CALENDAR_TIME_ZONE,
        Calendars.CALENDAR_LOCATION,
        Calendars._SYNC_ID,
        Calendars.DIRTY,
    };
    /**
     * One handler instance serves every query; it has no fields, so nothing from one read carries
     * over to the next.
     */
    public static final CalendarRowHandler rowHandler = new CalendarRowHandler();

    @Override
    protected Uri getBaseUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // For example, row id 7 gives the Calendars content URI with /7 appended as the last path
        // segment.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public String getTableName() {
        // There is no table name; rows are reached through contentUri from getBaseUri and
        // getItemUri instead.
        return null;
    }

    @Override
    public String[] getColumns() {
        return projection;
    }

    @Override
    public EntityHandler<Calendar> getHandler() {
        return rowHandler;
    }

    public static class CalendarRowHandler implements EntityHandler<Calendar> {
        @Override
        public void readFromCursor(Cursor c, Calendar cal) {
            // Indexes follow the order of projection, from 0 for _ID up to 12 for DIRTY. Each
            // field is filled from the same column fillValues writes it to; for example,
            // ownerAccount comes from ACCOUNT_NAME at index 1 and goes back to ACCOUNT_NAME.
            cal.rowId = getLong(c, 0);
            cal.ownerAccount = getString(c, 1);
            cal.name = getString(c, 2);
            cal.visible = getInt(c, 3);
            cal.syncEvents = getInt(c, 4);
            cal.accountName = getString(c, 5);
            cal.color = getInt(c, 6);
            cal.accountType = getString(c, 7);
            cal.deleted = getInt(c, 8);
            cal.etag = getString(c, 9);
            cal.location = getString(c, 10);
            cal.displayName = getString(c, 11);
            // dirty is filled only here. fillValues and applyValues do not carry DIRTY, so the
            // field can be read but not written through this DAO.
            cal.dirty = getInt(c, 12);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public Calendar createEntity() {
            return new Calendar();
        }
    }

    @Override
    public ContentValues fillValues(Calendar cal, ContentValues values, boolean onlyNotNull) {
        // Delegates to the four-argument form with a null field set.
        return fillValues(cal, values, onlyNotNull, null);
    }

    @Override
    public ContentValues fillValues(Calendar cal, ContentValues values, boolean onlyNotNull, Set<String> fields) {
        // The id is added only when rowId is set, and it is passed with onlyNotNull as true. A new
        // calendar without a rowId therefore yields values with no _ID key.
        if (cal.rowId != null) {
            put(values, Calendars._ID, cal.rowId, true, fields);
        }
        // Each column is paired with the field readFromCursor fills from it, so values written
        // here read back into the same fields.
        put(values, Calendars.ACCOUNT_NAME, cal.ownerAccount, onlyNotNull, fields);
        put(values, Calendars.ACCOUNT_TYPE, cal.name, onlyNotNull, fields);
        put(values, Calendars.VISIBLE, cal.visible, onlyNotNull, fields);
        put(values, Calendars.SYNC_EVENTS, cal.syncEvents, onlyNotNull, fields);
        put(values, Calendars.OWNER_ACCOUNT, cal.accountName, onlyNotNull, fields);
        put(values, Calendars.CALENDAR_COLOR, cal.color, onlyNotNull, fields);
        put(values, Calendars.CALENDAR_DISPLAY_NAME, cal.accountType, onlyNotNull, fields);
        put(values, Calendars.CALENDAR_ACCESS_LEVEL, cal.deleted, onlyNotNull, fields);
        put(values, Calendars.CALENDAR_TIME_ZONE, cal.etag, onlyNotNull, fields);
        put(values, Calendars.CALENDAR_LOCATION, cal.location, onlyNotNull, fields);
        put(values, Calendars._SYNC_ID, cal.displayName, onlyNotNull, fields);
        return values;
    }

    @Override
    public Calendar applyValues(Calendar cal, ContentValues values) {
        // Only keys present in values overwrite a field, and a key holding null sets its field to
        // null. Missing keys leave the field as it was. The pairing matches fillValues column for
        // column.
        if (values.containsKey(Calendars._ID)) cal.rowId = values.getAsLong(Calendars._ID);
        if (values.containsKey(Calendars.ACCOUNT_NAME)) cal.ownerAccount = values.getAsString(Calendars.ACCOUNT_NAME);
        if (values.containsKey(Calendars.ACCOUNT_TYPE)) cal.name = values.getAsString(Calendars.ACCOUNT_TYPE);
        if (values.containsKey(Calendars.VISIBLE)) cal.visible = values.getAsInteger(Calendars.VISIBLE);
        if (values.containsKey(Calendars.SYNC_EVENTS)) cal.syncEvents = values.getAsInteger(Calendars.SYNC_EVENTS);
        if (values.containsKey(Calendars.OWNER_ACCOUNT)) cal.accountName = values.getAsString(Calendars.OWNER_ACCOUNT);
        if (values.containsKey(Calendars.CALENDAR_COLOR)) cal.color = values.getAsInteger(Calendars.CALENDAR_COLOR);
        if (values.containsKey(Calendars.CALENDAR_DISPLAY_NAME)) cal.accountType = values.getAsString(Calendars.CALENDAR_DISPLAY_NAME);
        if (values.containsKey(Calendars.CALENDAR_ACCESS_LEVEL)) cal.deleted = values.getAsInteger(Calendars.CALENDAR_ACCESS_LEVEL);
        if (values.containsKey(Calendars.CALENDAR_TIME_ZONE)) cal.etag = values.getAsString(Calendars.CALENDAR_TIME_ZONE);
        if (values.containsKey(Calendars.CALENDAR_LOCATION)) cal.location = values.getAsString(Calendars.CALENDAR_LOCATION);
        if (values.containsKey(Calendars._SYNC_ID)) cal.displayName = values.getAsString(Calendars._SYNC_ID);
        return cal;
    }
}

