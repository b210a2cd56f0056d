/*
 * Converts between EventContentExtendedProperty entities and rows of
 * event_content_extended_properties. Outgoing data passes through fillValues, which builds
 * ContentValues from the entity and can skip null fields and columns outside a mask. applyValues
 * copies ContentValues back onto an entity. Rows read from a cursor are mapped by the static
 * rowHandler, which reads each column by its position. The static columns array is the one naming
 * source shared by the DAO, by rowHandler and by every index used below.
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
 * Maps QuatefenContract.EventContentExtendedProperty to the event_content_extended_properties table.
 * Every write and read goes by position in columns, not by field name. Reordering or inserting an
 * entry in that array moves each field onto a different column in fillValues, applyValues and
 * readRow alike.
 */
public class EventContentExtendedPropertyDao extends TableDao<QuatefenContract.EventContentExtendedProperty> {
    /** テーブルの参照先URI */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.AUTHORITY + "/eventcontentextendedproperty");

    /** デフォルトカラム */
    public static final String[] columns = new String[] {
            "_id"
            , "event_id"
            , "content_id"
            , "key"
            , "value"
    };

    public EventContentExtendedPropertyDao() {
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // Appends rowId as the last path segment, so rowId 7 gives contentUri followed by /7.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * rowId is put only when it is non-null, whatever onlyDirtyColumns says, so an entity with no
     * id leaves _id out. With onlyDirtyColumns false, every other field is put even when it is
     * null, which writes NULL to that column. With true, a null field is skipped and its column is
     * left as it is. The caller's contentValues is filled in place and returned: entries under
     * these keys are overwritten and any other keys are kept.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventContentExtendedProperty value, ContentValues contentValues, boolean onlyDirtyColumns) {
        if(value.rowId != null) {
            contentValues.put(EventContentExtendedPropertyDao.columns[0], value.rowId);
        }
        if(!onlyDirtyColumns || value.eventId != null) {
            contentValues.put(EventContentExtendedPropertyDao.columns[1], value.eventId);
        }
        if(!onlyDirtyColumns || value.contentId != null) {
            contentValues.put(EventContentExtendedPropertyDao.columns[2], value.contentId);
        }
        if(!onlyDirtyColumns || value.key != null) {
            contentValues.put(EventContentExtendedPropertyDao.columns[3], value.key);
        }
        if(!onlyDirtyColumns || value.value != null) {
            contentValues.put(EventContentExtendedPropertyDao.columns[4], value.value);
        }
        return contentValues;
    }

    /**
     * Follows the same rules as the three-argument form and adds a mask. A null columnMask allows
     * every column; otherwise only names in the set are put. Example: onlyDirtyColumns true,
     * eventId 5, contentId null, mask {event_id, content_id}. The result is only event_id=5:
     * content_id is skipped as null, and key and value are excluded by the mask even when set.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventContentExtendedProperty value, ContentValues contentValues, boolean onlyDirtyColumns, Set<String> columnMask) {
        if(value.rowId != null &&  (columnMask == null || columnMask.contains(EventContentExtendedPropertyDao.columns[0]))) {
            contentValues.put(EventContentExtendedPropertyDao.columns[0], value.rowId);
        }
        if((!onlyDirtyColumns || value.eventId != null) && (columnMask == null || columnMask.contains(EventContentExtendedPropertyDao.columns[1]))) {
            contentValues.put(EventContentExtendedPropertyDao.columns[1], value.eventId);
        }
        if((!onlyDirtyColumns || value.contentId != null) && (columnMask == null || columnMask.contains(EventContentExtendedPropertyDao.columns[2]))) {
            contentValues.put(EventContentExtendedPropertyDao.columns[2], value.contentId);
        }
        if((!onlyDirtyColumns || value.key != null) && (columnMask == null || columnMask.contains(EventContentExtendedPropertyDao.columns[3]))) {
            contentValues.put(EventContentExtendedPropertyDao.columns[3], value.key);
        }
        if((!onlyDirtyColumns || value.value != null) && (columnMask == null || columnMask.contains(EventContentExtendedPropertyDao.columns[4]))) {
            contentValues.put(EventContentExtendedPropertyDao.columns[4], value.value);
        }
        return contentValues;
    }

    /**
     * Only keys present in contentValues are copied. A present key that holds null sets the field
     * to null, while an absent key leaves the field unchanged. The entity passed in is the one
     * returned.
     */
    @Override
    public QuatefenContract.EventContentExtendedProperty applyValues(QuatefenContract.EventContentExtendedProperty value, ContentValues contentValues) {
        if(contentValues.containsKey(EventContentExtendedPropertyDao.columns[0])) {
            value.rowId = contentValues.getAsLong(EventContentExtendedPropertyDao.columns[0]);
        }
        if(contentValues.containsKey(EventContentExtendedPropertyDao.columns[1])) {
            value.eventId = contentValues.getAsLong(EventContentExtendedPropertyDao.columns[1]);
        }
        if(contentValues.containsKey(EventContentExtendedPropertyDao.columns[2])) {
            value.contentId = contentValues.getAsString(EventContentExtendedPropertyDao.columns[2]);
        }
        if(contentValues.containsKey(EventContentExtendedPropertyDao.columns[3])) {
            value.key = contentValues.getAsString(EventContentExtendedPropertyDao.columns[3]);
        }
        if(contentValues.containsKey(EventContentExtendedPropertyDao.columns[4])) {
            value.value = contentValues.getAsString(EventContentExtendedPropertyDao.columns[4]);
        }
        return value;
    }

    @Override
    public String[] getColumns() {
        // Returns the static array itself, not a copy, so writing into it changes the names every
        // method here relies on.
        return columns;
    }

    @Override
    public EntityHandler<QuatefenContract.EventContentExtendedProperty> getHandler() {
        // Every DAO instance hands out this one handler, which keeps no state of its own.
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "event_content_extended_properties";
    }

    /** Entityとカラムのマッパー */
    public static final EventContentExtendedPropertyRowHandler rowHandler = new EventContentExtendedPropertyRowHandler();

    /** Entityとカラムのマッパー */
    public static class EventContentExtendedPropertyRowHandler implements EntityHandler<QuatefenContract.EventContentExtendedProperty> {
        @Override
        public QuatefenContract.EventContentExtendedProperty createEntity() {
            // Gives a fresh entity on each call, for readFromCursor to fill.
            return new QuatefenContract.EventContentExtendedProperty();
        }

        /**
         * Reads positions 0 to 4, so the cursor must project its columns in the order of columns.
         * rowId becomes null on NULL. The other four fields are assigned only when non-NULL and
         * otherwise keep whatever target held, so reusing one target across rows can carry a
         * previous row's value into a NULL column.
         */
        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.EventContentExtendedProperty target) {
            target.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            if(!cursor.isNull(1)) { target.eventId = cursor.getLong(1); }
            if(!cursor.isNull(2)) { target.contentId = cursor.getString(2); }
            if(!cursor.isNull(3)) { target.key = cursor.getString(3); }
            if(!cursor.isNull(4)) { target.value = cursor.getString(4); }
        }

        @Override
        public String[] getColumns() {
            // Returns the same array as the DAO, which keeps a projection taken from the handler
            // in step with the positions readFromCursor reads.
            return columns;
        }
    }

}
