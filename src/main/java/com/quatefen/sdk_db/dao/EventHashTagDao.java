/*
 * Converts between EventHashTag entities and event_hash_tags rows, which hold an event id, an
 * integer sequence and a tag string. fillValues builds ContentValues for writing, with optional
 * null skipping and a column mask. applyValues copies present keys back onto an entity. The static
 * rowHandler reads cursor rows by column position. Each step indexes the same static columns
 * array, so column positions and field assignments move together.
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
 * Maps QuatefenContract.EventHashTag to event_hash_tags. Field-to-column binding is by index into
 * columns, so changing that array's order changes the mapping everywhere below.
 */
public class EventHashTagDao extends TableDao<QuatefenContract.EventHashTag> {
    /** テーブルの参照先URI */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.AUTHORITY + "/eventhashtag");

    /** デフォルトカラム */
    public static final String[] columns = new String[] {
            "_id"
            , "event_id"
            , "sequence"
            , "tag"
    };

    public EventHashTagDao() {
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // Appends rowId as a path segment: rowId 9 gives contentUri followed by /9.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * _id appears only when rowId is non-null. With onlyDirtyColumns false, event_id, sequence and
     * tag are always put, and a null field is stored as NULL. With true, null fields are skipped
     * so their columns stay as they are.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventHashTag value, ContentValues contentValues, boolean onlyDirtyColumns) {
        if(value.rowId != null) {
            contentValues.put(EventHashTagDao.columns[0], value.rowId);
        }
        if(!onlyDirtyColumns || value.eventId != null) {
            contentValues.put(EventHashTagDao.columns[1], value.eventId);
        }
        if(!onlyDirtyColumns || value.sequence != null) {
            contentValues.put(EventHashTagDao.columns[2], value.sequence);
        }
        if(!onlyDirtyColumns || value.tag != null) {
            contentValues.put(EventHashTagDao.columns[3], value.tag);
        }
        return contentValues;
    }

    /**
     * Example: onlyDirtyColumns true, eventId 4, sequence 2, tag null, mask {sequence, tag}. The
     * result is sequence=2 only: tag is skipped as null and event_id is excluded by the mask. A
     * null mask allows every column.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventHashTag value, ContentValues contentValues, boolean onlyDirtyColumns, Set<String> columnMask) {
        if(value.rowId != null &&  (columnMask == null || columnMask.contains(EventHashTagDao.columns[0]))) {
            contentValues.put(EventHashTagDao.columns[0], value.rowId);
        }
        if((!onlyDirtyColumns || value.eventId != null) && (columnMask == null || columnMask.contains(EventHashTagDao.columns[1]))) {
            contentValues.put(EventHashTagDao.columns[1], value.eventId);
        }
        if((!onlyDirtyColumns || value.sequence != null) && (columnMask == null || columnMask.contains(EventHashTagDao.columns[2]))) {
            contentValues.put(EventHashTagDao.columns[2], value.sequence);
        }
        if((!onlyDirtyColumns || value.tag != null) && (columnMask == null || columnMask.contains(EventHashTagDao.columns[3]))) {
            contentValues.put(EventHashTagDao.columns[3], value.tag);
        }
        return contentValues;
    }

    @Override
    public QuatefenContract.EventHashTag applyValues(QuatefenContract.EventHashTag value, ContentValues contentValues) {
        // Absent keys leave fields as they are. sequence goes through getAsInteger, which gives
        // null for NULL or an unparsable value.
        if(contentValues.containsKey(EventHashTagDao.columns[0])) {
            value.rowId = contentValues.getAsLong(EventHashTagDao.columns[0]);
        }
        if(contentValues.containsKey(EventHashTagDao.columns[1])) {
            value.eventId = contentValues.getAsLong(EventHashTagDao.columns[1]);
        }
        if(contentValues.containsKey(EventHashTagDao.columns[2])) {
            value.sequence = contentValues.getAsInteger(EventHashTagDao.columns[2]);
        }
        if(contentValues.containsKey(EventHashTagDao.columns[3])) {
            value.tag = contentValues.getAsString(EventHashTagDao.columns[3]);
        }
        return value;
    }

    @Override
    public String[] getColumns() {
        // Returns the static array itself, not a copy.
        return columns;
    }

    @Override
    public EntityHandler<QuatefenContract.EventHashTag> getHandler() {
        // One static handler serves every DAO instance.
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "event_hash_tags";
    }

    /** Entityとカラムのマッパー */
    public static final EventHashTagRowHandler rowHandler = new EventHashTagRowHandler();

    /** Entityとカラムのマッパー */
    public static class EventHashTagRowHandler implements EntityHandler<QuatefenContract.EventHashTag> {
        @Override
        public QuatefenContract.EventHashTag createEntity() {
            return new QuatefenContract.EventHashTag();
        }

        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.EventHashTag target) {
            // Reads positions 0 to 3 in the order of columns. Only rowId is cleared on NULL.
            // eventId, sequence and tag keep target's existing values when their column is NULL.
            target.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            if(!cursor.isNull(1)) { target.eventId = cursor.getLong(1); }
            if(!cursor.isNull(2)) { target.sequence = cursor.getInt(2); }
            if(!cursor.isNull(3)) { target.tag = cursor.getString(3); }
        }

        @Override
        public String[] getColumns() {
            return columns;
        }
    }

}
