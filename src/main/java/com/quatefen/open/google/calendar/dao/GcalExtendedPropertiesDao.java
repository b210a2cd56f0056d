/*
 * Connects ExtendedProperties objects to the provider's ExtendedProperties content URI; each row
 * holds an event id, a name and a value. A shared PropertyRowHandler reads rows in projection
 * order. fillValues builds ContentValues for an insert or an update, and applyValues copies values
 * back onto an object. All three use the same four columns.
 */
package com.quatefen.open.google.calendar.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.ExtendedProperties;

import com.quatefen.sdk_db.dao.base.EntityHandler;

import java.util.Set;

/**
 * Maps rows of the system calendar provider's ExtendedProperties table. The provider lets only a
 * sync adapter write them, so writers set the calendar's account first.
 */
public class GcalExtendedPropertiesDao extends SyncAdapterDao<com.quatefen.open.google.calendar.GcalContract.ExtendedProperties> {
    public static final Uri contentUri = ExtendedProperties.CONTENT_URI;
    public static final String[] projection = {
        ExtendedProperties._ID,
        ExtendedProperties.EVENT_ID,
        ExtendedProperties.NAME,
        ExtendedProperties.VALUE,
    };
    /**
     * One shared handler with no fields serves every query.
     */
    public static final PropertyRowHandler rowHandler = new PropertyRowHandler();

    @Override
    protected Uri getBaseUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // The row URI is contentUri with the row id appended, for example /12 for row 12.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public String getTableName() {
        // There is no table name; access goes through contentUri.
        return null;
    }

    @Override
    public String[] getColumns() {
        return projection;
    }

    @Override
    public EntityHandler<com.quatefen.open.google.calendar.GcalContract.ExtendedProperties> getHandler() {
        return rowHandler;
    }

    public static class PropertyRowHandler implements EntityHandler<com.quatefen.open.google.calendar.GcalContract.ExtendedProperties> {
        @Override
        public void readFromCursor(Cursor c, com.quatefen.open.google.calendar.GcalContract.ExtendedProperties p) {
            // Indexes 0 to 3 follow projection: _ID, EVENT_ID, NAME, VALUE. Reordering projection
            // would shift these fields.
            p.rowId = getLong(c, 0);
            p.eventId = getLong(c, 1);
            p.name = getString(c, 2);
            p.value = getString(c, 3);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public com.quatefen.open.google.calendar.GcalContract.ExtendedProperties createEntity() {
            return new com.quatefen.open.google.calendar.GcalContract.ExtendedProperties();
        }
    }

    @Override
    public ContentValues fillValues(com.quatefen.open.google.calendar.GcalContract.ExtendedProperties p, ContentValues values, boolean onlyNotNull) {
        // Delegates to the four-argument form with a null field set.
        return fillValues(p, values, onlyNotNull, null);
    }

    @Override
    public ContentValues fillValues(com.quatefen.open.google.calendar.GcalContract.ExtendedProperties p, ContentValues values, boolean onlyNotNull, Set<String> fields) {
        // _ID is added only when rowId is set. An object from createEntity that has not been given
        // a row id yields values without _ID, as an insert needs.
        if (p.rowId != null) {
            put(values, ExtendedProperties._ID, p.rowId, true, fields);
        }
        put(values, ExtendedProperties.EVENT_ID, p.eventId, onlyNotNull, fields);
        put(values, ExtendedProperties.NAME, p.name, onlyNotNull, fields);
        put(values, ExtendedProperties.VALUE, p.value, onlyNotNull, fields);
        return values;
    }

    @Override
    public com.quatefen.open.google.calendar.GcalContract.ExtendedProperties applyValues(com.quatefen.open.google.calendar.GcalContract.ExtendedProperties p, ContentValues values) {
        // A key absent from values leaves its field unchanged. A present key replaces the field,
        // even when its value is null.
        if (values.containsKey(ExtendedProperties._ID)) p.rowId = values.getAsLong(ExtendedProperties._ID);
        if (values.containsKey(ExtendedProperties.EVENT_ID)) p.eventId = values.getAsLong(ExtendedProperties.EVENT_ID);
        if (values.containsKey(ExtendedProperties.NAME)) p.name = values.getAsString(ExtendedProperties.NAME);
        if (values.containsKey(ExtendedProperties.VALUE)) p.value = values.getAsString(ExtendedProperties.VALUE);
        return p;
    }
}
