/*
 * Converts between EventReminder entities and event_reminders rows, which hold an event id, a
 * method string and an integer minutes value. fillValues builds ContentValues for writing, with
 * optional null skipping and a column mask. applyValues copies present keys back onto an entity.
 * The static rowHandler fills entities from cursor rows by position. All of these index the one
 * static columns array.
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
 * Maps QuatefenContract.EventReminder to event_reminders. Fields are matched to columns purely by
 * index, so the array order must stay as is for fillValues, applyValues and readRow to agree.
 */
public class EventReminderDao extends TableDao<QuatefenContract.EventReminder> {
    /** テーブルの参照先URI */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.AUTHORITY + "/eventreminder");

    /** デフォルトカラム */
    public static final String[] columns = new String[] {
            "_id"
            , "event_id"
            , "method"
            , "minutes"
    };

    public EventReminderDao() {
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // Appends rowId as a path segment: rowId 21 gives contentUri followed by /21.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * A null rowId leaves _id out. With onlyDirtyColumns false, event_id, method and minutes are
     * always put, and a null value clears its column. With true, only non-null fields are put.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventReminder value, ContentValues contentValues, boolean onlyDirtyColumns) {
        if(value.rowId != null) {
            contentValues.put(EventReminderDao.columns[0], value.rowId);
        }
        if(!onlyDirtyColumns || value.eventId != null) {
            contentValues.put(EventReminderDao.columns[1], value.eventId);
        }
        if(!onlyDirtyColumns || value.method != null) {
            contentValues.put(EventReminderDao.columns[2], value.method);
        }
        if(!onlyDirtyColumns || value.minutes != null) {
            contentValues.put(EventReminderDao.columns[3], value.minutes);
        }
        return contentValues;
    }

    /**
     * The mask is applied on top of the dirty test, and a null columnMask allows every column.
     * Example: onlyDirtyColumns true, method "x", minutes 10, mask {minutes}. The result is
     * minutes=10 only.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventReminder value, ContentValues contentValues, boolean onlyDirtyColumns, Set<String> columnMask) {
        if(value.rowId != null &&  (columnMask == null || columnMask.contains(EventReminderDao.columns[0]))) {
            contentValues.put(EventReminderDao.columns[0], value.rowId);
        }
        if((!onlyDirtyColumns || value.eventId != null) && (columnMask == null || columnMask.contains(EventReminderDao.columns[1]))) {
            contentValues.put(EventReminderDao.columns[1], value.eventId);
        }
        if((!onlyDirtyColumns || value.method != null) && (columnMask == null || columnMask.contains(EventReminderDao.columns[2]))) {
            contentValues.put(EventReminderDao.columns[2], value.method);
        }
        if((!onlyDirtyColumns || value.minutes != null) && (columnMask == null || columnMask.contains(EventReminderDao.columns[3]))) {
            contentValues.put(EventReminderDao.columns[3], value.minutes);
        }
        return contentValues;
    }

    /**
     * method is read with getAsString and minutes with getAsInteger. A key that is present but
     * null sets the field to null, while an absent key leaves the field unchanged.
     */
    @Override
    public QuatefenContract.EventReminder applyValues(QuatefenContract.EventReminder value, ContentValues contentValues) {
        if(contentValues.containsKey(EventReminderDao.columns[0])) {
            value.rowId = contentValues.getAsLong(EventReminderDao.columns[0]);
        }
        if(contentValues.containsKey(EventReminderDao.columns[1])) {
            value.eventId = contentValues.getAsLong(EventReminderDao.columns[1]);
        }
        if(contentValues.containsKey(EventReminderDao.columns[2])) {
            value.method = contentValues.getAsString(EventReminderDao.columns[2]);
        }
        if(contentValues.containsKey(EventReminderDao.columns[3])) {
            value.minutes = contentValues.getAsInteger(EventReminderDao.columns[3]);
        }
        return value;
    }

    @Override
    public String[] getColumns() {
        // Returns the static array itself rather than a copy.
        return columns;
    }

    @Override
    public EntityHandler<QuatefenContract.EventReminder> getHandler() {
        // Shares one static handler across all instances.
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "event_reminders";
    }

    /** Entityとカラムのマッパー */
    public static final EventReminderRowHandler rowHandler = new EventReminderRowHandler();

    /** Entityとカラムのマッパー */
    public static class EventReminderRowHandler implements EntityHandler<QuatefenContract.EventReminder> {
        @Override
        public QuatefenContract.EventReminder createEntity() {
            return new QuatefenContract.EventReminder();
        }

        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.EventReminder target) {
            // Reads positions 0 to 3 in the order of columns. Only rowId is cleared on NULL.
            // eventId, method and minutes keep target's earlier values when their column is NULL.
            target.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            if(!cursor.isNull(1)) { target.eventId = cursor.getLong(1); }
            if(!cursor.isNull(2)) { target.method = cursor.getString(2); }
            if(!cursor.isNull(3)) { target.minutes = cursor.getInt(3); }
        }

        @Override
        public String[] getColumns() {
            return columns;
        }
    }

}
