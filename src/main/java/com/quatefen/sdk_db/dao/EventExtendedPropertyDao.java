/*
 * Converts between EventExtendedProperty entities and event_extended_properties rows, which hold
 * an event id and a key/value text pair. fillValues goes from entity to ContentValues, with
 * optional null skipping and a column mask. applyValues goes from ContentValues back to the
 * entity. The static rowHandler fills entities from cursor rows by column position. All of these
 * use the shared static columns array and contentUri.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.Set;

/**
 * Maps QuatefenContract.EventExtendedProperty to event_extended_properties. Every method addresses
 * columns by index, so the four entries must stay in this order or fields land in other columns.
 */
public class EventExtendedPropertyDao extends TableDao<QuatefenContract.EventExtendedProperty> {
    /** テーブルの参照先URI */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.AUTHORITY + "/eventextendedproperty");

    /** デフォルトカラム */
    public static final String[] columns = new String[] {
            "_id"
            , "event_id"
            , "key"
            , "value"
    };

    public EventExtendedPropertyDao() {
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // Appends rowId to contentUri, so rowId 3 gives contentUri followed by /3.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * A null rowId always leaves _id out. With onlyDirtyColumns false, event_id, key and value are
     * always present, and a null field is stored as NULL. With true, only non-null fields are
     * present, so an update touches just the columns the entity has set.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventExtendedProperty value, ContentValues contentValues, boolean onlyDirtyColumns) {
        if(value.rowId != null) {
            contentValues.put(EventExtendedPropertyDao.columns[0], value.rowId);
        }
        if(!onlyDirtyColumns || value.eventId != null) {
            contentValues.put(EventExtendedPropertyDao.columns[1], value.eventId);
        }
        if(!onlyDirtyColumns || value.key != null) {
            contentValues.put(EventExtendedPropertyDao.columns[2], value.key);
        }
        if(!onlyDirtyColumns || value.value != null) {
            contentValues.put(EventExtendedPropertyDao.columns[3], value.value);
        }
        return contentValues;
    }

    /**
     * Each column must pass both the dirty test and the mask test, and a null columnMask passes
     * every column. Example: onlyDirtyColumns true, key "a", value "b", mask {key}. The result is
     * just key="a".
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventExtendedProperty value, ContentValues contentValues, boolean onlyDirtyColumns, Set<String> columnMask) {
        if(value.rowId != null &&  (columnMask == null || columnMask.contains(EventExtendedPropertyDao.columns[0]))) {
            contentValues.put(EventExtendedPropertyDao.columns[0], value.rowId);
        }
        if((!onlyDirtyColumns || value.eventId != null) && (columnMask == null || columnMask.contains(EventExtendedPropertyDao.columns[1]))) {
            contentValues.put(EventExtendedPropertyDao.columns[1], value.eventId);
        }
        if((!onlyDirtyColumns || value.key != null) && (columnMask == null || columnMask.contains(EventExtendedPropertyDao.columns[2]))) {
            contentValues.put(EventExtendedPropertyDao.columns[2], value.key);
        }
        if((!onlyDirtyColumns || value.value != null) && (columnMask == null || columnMask.contains(EventExtendedPropertyDao.columns[3]))) {
            contentValues.put(EventExtendedPropertyDao.columns[3], value.value);
        }
        return contentValues;
    }

    /**
     * Keys missing from contentValues leave their fields unchanged. eventId uses getAsLong and key
     * and value use getAsString, so a present null sets the field to null.
     */
    @Override
    public QuatefenContract.EventExtendedProperty applyValues(QuatefenContract.EventExtendedProperty value, ContentValues contentValues) {
        if(contentValues.containsKey(EventExtendedPropertyDao.columns[0])) {
            value.rowId = contentValues.getAsLong(EventExtendedPropertyDao.columns[0]);
        }
        if(contentValues.containsKey(EventExtendedPropertyDao.columns[1])) {
            value.eventId = contentValues.getAsLong(EventExtendedPropertyDao.columns[1]);
        }
        if(contentValues.containsKey(EventExtendedPropertyDao.columns[2])) {
            value.key = contentValues.getAsString(EventExtendedPropertyDao.columns[2]);
        }
        if(contentValues.containsKey(EventExtendedPropertyDao.columns[3])) {
            value.value = contentValues.getAsString(EventExtendedPropertyDao.columns[3]);
        }
        return value;
    }

    @Override
    public String[] getColumns() {
        // The returned array is the static one itself, not a copy.
        return columns;
    }

    @Override
    public EntityHandler<QuatefenContract.EventExtendedProperty> getHandler() {
        // Returns the static handler that every instance shares.
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "event_extended_properties";
    }

    /** Entityとカラムのマッパー */
    public static final EventExtendedPropertyRowHandler rowHandler = new EventExtendedPropertyRowHandler();

    /** Entityとカラムのマッパー */
    public static class EventExtendedPropertyRowHandler implements EntityHandler<QuatefenContract.EventExtendedProperty> {
        @Override
        public QuatefenContract.EventExtendedProperty createEntity() {
            // Each call creates a new entity for readFromCursor to populate.
            return new QuatefenContract.EventExtendedProperty();
        }

        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.EventExtendedProperty target) {
            // Cursor columns are read by position 0 to 3 and must follow columns. Only rowId is
            // cleared on NULL. eventId, key and value stay as target had them.
            target.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            if(!cursor.isNull(1)) { target.eventId = cursor.getLong(1); }
            if(!cursor.isNull(2)) { target.key = cursor.getString(2); }
            if(!cursor.isNull(3)) { target.value = cursor.getString(3); }
        }

        @Override
        public String[] getColumns() {
            // Matches the DAO's columns, so a projection taken from the handler lines up with
            // positions 0 to 3 read above.
            return columns;
        }
    }

}
