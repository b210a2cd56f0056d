/*
 * Connects Reminder objects to the provider's Reminders content URI. Each reminder row links to an
 * event through EVENT_ID and carries its MINUTES and METHOD. The shared ReminderRowHandler reads
 * rows by position in projection. fillValues and applyValues convert to and from ContentValues
 * over the same four columns.
 */
package com.quatefen.open.google.calendar.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Reminders;

import com.quatefen.open.google.calendar.GcalContract.Reminder;
import com.quatefen.sdk_db.dao.base.EntityHandler;

import java.util.Set;

/**
 * Maps rows of the system calendar provider's Reminders table to Reminder objects.
 */
public class GcalReminderDao extends SyncAdapterDao<Reminder> {
    public static final Uri contentUri = Reminders.CONTENT_URI;
    public static final String[] projection = {
        Reminders._ID,
        Reminders.EVENT_ID,
        Reminders.MINUTES,
        Reminders.METHOD,
    };
    /**
     * One shared handler with no fields serves every query.
     */
    public static final ReminderRowHandler rowHandler = new ReminderRowHandler();

    @Override
    protected Uri getBaseUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // The row URI is contentUri with the row id appended, for example /3 for row 3.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public String[] getColumns() {
        return projection;
    }

    @Override
    public EntityHandler<Reminder> getHandler() {
        return rowHandler;
    }

    public static class ReminderRowHandler implements EntityHandler<Reminder> {
        @Override
        public void readFromCursor(Cursor c, Reminder reminder) {
            // Indexes 0 to 3 follow projection: _ID, EVENT_ID, MINUTES, METHOD.
            reminder.rowId = getLong(c, 0);
            reminder.eventId = getLong(c, 1);
            reminder.minutes = getInt(c, 2);
            reminder.method = getInt(c, 3);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public Reminder createEntity() {
            return new Reminder();
        }
    }

    @Override
    public ContentValues fillValues(Reminder reminder, ContentValues values, boolean onlyNotNull) {
        return fillValues(reminder, values, onlyNotNull, null);
    }

    @Override
    public ContentValues fillValues(Reminder reminder, ContentValues values, boolean onlyNotNull, Set<String> fields) {
        // _ID is added only when rowId is set, so a new reminder yields values without an id.
        if (reminder.rowId != null) {
            put(values, Reminders._ID, reminder.rowId, true, fields);
        }
        put(values, Reminders.EVENT_ID, reminder.eventId, onlyNotNull, fields);
        put(values, Reminders.MINUTES, reminder.minutes, onlyNotNull, fields);
        put(values, Reminders.METHOD, reminder.method, onlyNotNull, fields);
        return values;
    }

    @Override
    public Reminder applyValues(Reminder reminder, ContentValues values) {
        // A key absent from values leaves its field unchanged; a present key replaces the field,
        // even with null.
        if (values.containsKey(Reminders._ID)) reminder.rowId = values.getAsLong(Reminders._ID);
        if (values.containsKey(Reminders.EVENT_ID)) reminder.eventId = values.getAsLong(Reminders.EVENT_ID);
        if (values.containsKey(Reminders.MINUTES)) reminder.minutes = values.getAsInteger(Reminders.MINUTES);
        if (values.containsKey(Reminders.METHOD)) reminder.method = values.getAsInteger(Reminders.METHOD);
        return reminder;
    }
}
