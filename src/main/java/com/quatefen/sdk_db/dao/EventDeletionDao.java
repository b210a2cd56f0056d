/*
 * Converts between EventDeletion entities and rows of event_deletions, which hold an _id and three
 * text columns. fillValues writes entity fields into ContentValues, with optional null skipping
 * and a column mask. applyValues copies present keys back onto an entity. The static rowHandler
 * reads cursor rows by position. Every method indexes the one static columns array, so the order
 * of that array is the mapping.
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
 * Maps QuatefenContract.EventDeletion to the event_deletions table. Fields are bound to entries of
 * columns by index, so the array order is part of the mapping used by every method below.
 */
public class EventDeletionDao extends TableDao<QuatefenContract.EventDeletion> {
    /** テーブルの参照先URI */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.AUTHORITY + "/eventdeletion");

    /** デフォルトカラム */
    public static final String[] columns = new String[] {
            "_id"
            , "_sync_id"
            , "_sync_account"
            , "_sync_calendar_id"
    };

    public EventDeletionDao() {
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // Appends rowId as a path segment: rowId 12 gives contentUri followed by /12.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * _id is added only for a non-null rowId. The three sync fields are always put when
     * onlyDirtyColumns is false, so a null field clears its column. When onlyDirtyColumns is true,
     * only non-null fields are put.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventDeletion value, ContentValues contentValues, boolean onlyDirtyColumns) {
        if(value.rowId != null) {
            contentValues.put(EventDeletionDao.columns[0], value.rowId);
        }
        if(!onlyDirtyColumns || value.syncId != null) {
            contentValues.put(EventDeletionDao.columns[1], value.syncId);
        }
        if(!onlyDirtyColumns || value.syncAccount != null) {
            contentValues.put(EventDeletionDao.columns[2], value.syncAccount);
        }
        if(!onlyDirtyColumns || value.syncCalendarId != null) {
            contentValues.put(EventDeletionDao.columns[3], value.syncCalendarId);
        }
        return contentValues;
    }

    /**
     * A null columnMask means no mask. Example: onlyDirtyColumns false, mask {_sync_id}, syncId
     * null. The result holds only _sync_id with a null value: the mask drops the other columns,
     * but null is not skipped because onlyDirtyColumns is false.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventDeletion value, ContentValues contentValues, boolean onlyDirtyColumns, Set<String> columnMask) {
        if(value.rowId != null &&  (columnMask == null || columnMask.contains(EventDeletionDao.columns[0]))) {
            contentValues.put(EventDeletionDao.columns[0], value.rowId);
        }
        if((!onlyDirtyColumns || value.syncId != null) && (columnMask == null || columnMask.contains(EventDeletionDao.columns[1]))) {
            contentValues.put(EventDeletionDao.columns[1], value.syncId);
        }
        if((!onlyDirtyColumns || value.syncAccount != null) && (columnMask == null || columnMask.contains(EventDeletionDao.columns[2]))) {
            contentValues.put(EventDeletionDao.columns[2], value.syncAccount);
        }
        if((!onlyDirtyColumns || value.syncCalendarId != null) && (columnMask == null || columnMask.contains(EventDeletionDao.columns[3]))) {
            contentValues.put(EventDeletionDao.columns[3], value.syncCalendarId);
        }
        return contentValues;
    }

    /**
     * All three sync columns are read with getAsString. A key that is present but null sets the
     * field to null; an absent key keeps the field's old value.
     */
    @Override
    public QuatefenContract.EventDeletion applyValues(QuatefenContract.EventDeletion value, ContentValues contentValues) {
        if(contentValues.containsKey(EventDeletionDao.columns[0])) {
            value.rowId = contentValues.getAsLong(EventDeletionDao.columns[0]);
        }
        if(contentValues.containsKey(EventDeletionDao.columns[1])) {
            value.syncId = contentValues.getAsString(EventDeletionDao.columns[1]);
        }
        if(contentValues.containsKey(EventDeletionDao.columns[2])) {
            value.syncAccount = contentValues.getAsString(EventDeletionDao.columns[2]);
        }
        if(contentValues.containsKey(EventDeletionDao.columns[3])) {
            value.syncCalendarId = contentValues.getAsString(EventDeletionDao.columns[3]);
        }
        return value;
    }

    @Override
    public String[] getColumns() {
        // Returns the shared static array itself, not a copy.
        return columns;
    }

    @Override
    public EntityHandler<QuatefenContract.EventDeletion> getHandler() {
        // The DAO and rowHandler share one stateless handler instance.
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "event_deletions";
    }

    /** Entityとカラムのマッパー */
    public static final EventDeletionRowHandler rowHandler = new EventDeletionRowHandler();

    /** Entityとカラムのマッパー */
    public static class EventDeletionRowHandler implements EntityHandler<QuatefenContract.EventDeletion> {
        @Override
        public QuatefenContract.EventDeletion createEntity() {
            return new QuatefenContract.EventDeletion();
        }

        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.EventDeletion target) {
            // Positions 0 to 3 must follow the order of columns. rowId, syncAccount and
            // syncCalendarId become null on NULL, but syncId is assigned only when non-NULL, so a
            // NULL _sync_id leaves target's previous syncId in place.
            target.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            if(!cursor.isNull(1)) { target.syncId = cursor.getString(1); }
            target.syncAccount = cursor.isNull(2) ? null : cursor.getString(2);
            target.syncCalendarId = cursor.isNull(3) ? null : cursor.getString(3);
        }

        @Override
        public String[] getColumns() {
            return columns;
        }
    }

}
