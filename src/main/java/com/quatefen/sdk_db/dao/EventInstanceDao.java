/*
 * Converts between EventInstance entities and event_instances rows, which hold an event id, two
 * long values (expand_begin, expand_end) and a pair of integer day and minute values for each.
 * fillValues turns an entity into ContentValues, with optional null skipping and a column mask.
 * applyValues copies present keys back onto an entity. The static rowHandler fills entities from
 * cursor rows by position 0 to 7. Every step indexes the shared static columns array, so the order
 * of its eight entries fixes which field lands in which column.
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
 * Maps QuatefenContract.EventInstance to event_instances. All eight fields are bound to columns by
 * index, so the array order defines which field each column holds in every method here.
 */
public class EventInstanceDao extends TableDao<QuatefenContract.EventInstance> {
    /** テーブルの参照先URI */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.AUTHORITY + "/eventinstance");

    /** デフォルトカラム */
    public static final String[] columns = new String[] {
            "_id"
            , "event_id"
            , "expand_begin"
            , "expand_begin_day"
            , "expand_begin_minute"
            , "expand_end"
            , "expand_end_day"
            , "expand_end_minute"
    };

    public EventInstanceDao() {
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // Appends rowId to contentUri, so rowId 15 gives contentUri followed by /15.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * _id is put only for a non-null rowId. The seven other fields are all put when
     * onlyDirtyColumns is false, and null ones become NULL. When it is true, only the non-null
     * fields are put, so setting just expandEnd and expandEndDay on an entity with no other fields
     * set writes those two columns alone.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventInstance value, ContentValues contentValues, boolean onlyDirtyColumns) {
        if(value.rowId != null) {
            contentValues.put(EventInstanceDao.columns[0], value.rowId);
        }
        if(!onlyDirtyColumns || value.eventId != null) {
            contentValues.put(EventInstanceDao.columns[1], value.eventId);
        }
        if(!onlyDirtyColumns || value.expandBegin != null) {
            contentValues.put(EventInstanceDao.columns[2], value.expandBegin);
        }
        if(!onlyDirtyColumns || value.expandBeginDay != null) {
            contentValues.put(EventInstanceDao.columns[3], value.expandBeginDay);
        }
        if(!onlyDirtyColumns || value.expandBeginMinute != null) {
            contentValues.put(EventInstanceDao.columns[4], value.expandBeginMinute);
        }
        if(!onlyDirtyColumns || value.expandEnd != null) {
            contentValues.put(EventInstanceDao.columns[5], value.expandEnd);
        }
        if(!onlyDirtyColumns || value.expandEndDay != null) {
            contentValues.put(EventInstanceDao.columns[6], value.expandEndDay);
        }
        if(!onlyDirtyColumns || value.expandEndMinute != null) {
            contentValues.put(EventInstanceDao.columns[7], value.expandEndMinute);
        }
        return contentValues;
    }

    /**
     * Each column is put only if it passes the dirty test and is in columnMask, with a null mask
     * allowing all. Example: onlyDirtyColumns false, rowId 3, mask {expand_begin, expand_end}. The
     * result holds expand_begin and expand_end, even if they are null, and no _id, because the
     * mask excludes it.
     */
    @Override
    public ContentValues fillValues(QuatefenContract.EventInstance value, ContentValues contentValues, boolean onlyDirtyColumns, Set<String> columnMask) {
        if(value.rowId != null &&  (columnMask == null || columnMask.contains(EventInstanceDao.columns[0]))) {
            contentValues.put(EventInstanceDao.columns[0], value.rowId);
        }
        if((!onlyDirtyColumns || value.eventId != null) && (columnMask == null || columnMask.contains(EventInstanceDao.columns[1]))) {
            contentValues.put(EventInstanceDao.columns[1], value.eventId);
        }
        if((!onlyDirtyColumns || value.expandBegin != null) && (columnMask == null || columnMask.contains(EventInstanceDao.columns[2]))) {
            contentValues.put(EventInstanceDao.columns[2], value.expandBegin);
        }
        if((!onlyDirtyColumns || value.expandBeginDay != null) && (columnMask == null || columnMask.contains(EventInstanceDao.columns[3]))) {
            contentValues.put(EventInstanceDao.columns[3], value.expandBeginDay);
        }
        if((!onlyDirtyColumns || value.expandBeginMinute != null) && (columnMask == null || columnMask.contains(EventInstanceDao.columns[4]))) {
            contentValues.put(EventInstanceDao.columns[4], value.expandBeginMinute);
        }
        if((!onlyDirtyColumns || value.expandEnd != null) && (columnMask == null || columnMask.contains(EventInstanceDao.columns[5]))) {
            contentValues.put(EventInstanceDao.columns[5], value.expandEnd);
        }
        if((!onlyDirtyColumns || value.expandEndDay != null) && (columnMask == null || columnMask.contains(EventInstanceDao.columns[6]))) {
            contentValues.put(EventInstanceDao.columns[6], value.expandEndDay);
        }
        if((!onlyDirtyColumns || value.expandEndMinute != null) && (columnMask == null || columnMask.contains(EventInstanceDao.columns[7]))) {
            contentValues.put(EventInstanceDao.columns[7], value.expandEndMinute);
        }
        return contentValues;
    }

    /**
     * eventId, expandBegin and expandEnd are read with getAsLong. The four day and minute fields
     * are read with getAsInteger. Absent keys leave fields unchanged, and a present null sets the
     * field to null.
     */
    @Override
    public QuatefenContract.EventInstance applyValues(QuatefenContract.EventInstance value, ContentValues contentValues) {
        if(contentValues.containsKey(EventInstanceDao.columns[0])) {
            value.rowId = contentValues.getAsLong(EventInstanceDao.columns[0]);
        }
        if(contentValues.containsKey(EventInstanceDao.columns[1])) {
            value.eventId = contentValues.getAsLong(EventInstanceDao.columns[1]);
        }
        if(contentValues.containsKey(EventInstanceDao.columns[2])) {
            value.expandBegin = contentValues.getAsLong(EventInstanceDao.columns[2]);
        }
        if(contentValues.containsKey(EventInstanceDao.columns[3])) {
            value.expandBeginDay = contentValues.getAsInteger(EventInstanceDao.columns[3]);
        }
        if(contentValues.containsKey(EventInstanceDao.columns[4])) {
            value.expandBeginMinute = contentValues.getAsInteger(EventInstanceDao.columns[4]);
        }
        if(contentValues.containsKey(EventInstanceDao.columns[5])) {
            value.expandEnd = contentValues.getAsLong(EventInstanceDao.columns[5]);
        }
        if(contentValues.containsKey(EventInstanceDao.columns[6])) {
            value.expandEndDay = contentValues.getAsInteger(EventInstanceDao.columns[6]);
        }
        if(contentValues.containsKey(EventInstanceDao.columns[7])) {
            value.expandEndMinute = contentValues.getAsInteger(EventInstanceDao.columns[7]);
        }
        return value;
    }

    @Override
    public String[] getColumns() {
        // Returns the shared static array itself, not a copy.
        return columns;
    }

    @Override
    public EntityHandler<QuatefenContract.EventInstance> getHandler() {
        // All instances hand out the same static handler.
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "event_instances";
    }

    /** Entityとカラムのマッパー */
    public static final EventInstanceRowHandler rowHandler = new EventInstanceRowHandler();

    /** Entityとカラムのマッパー */
    public static class EventInstanceRowHandler implements EntityHandler<QuatefenContract.EventInstance> {
        @Override
        public QuatefenContract.EventInstance createEntity() {
            // Returns a new entity on each call, ready for readFromCursor.
            return new QuatefenContract.EventInstance();
        }

        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.EventInstance target) {
            // Positions 0 to 7 must follow the order of columns. rowId, expandBeginMinute and
            // expandEndMinute are set to null on NULL. eventId, expandBegin, expandBeginDay,
            // expandEnd and expandEndDay are assigned only when non-NULL and otherwise keep what
            // target held.
            target.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            if(!cursor.isNull(1)) { target.eventId = cursor.getLong(1); }
            if(!cursor.isNull(2)) { target.expandBegin = cursor.getLong(2); }
            if(!cursor.isNull(3)) { target.expandBeginDay = cursor.getInt(3); }
            target.expandBeginMinute = cursor.isNull(4) ? null : cursor.getInt(4);
            if(!cursor.isNull(5)) { target.expandEnd = cursor.getLong(5); }
            if(!cursor.isNull(6)) { target.expandEndDay = cursor.getInt(6); }
            target.expandEndMinute = cursor.isNull(7) ? null : cursor.getInt(7);
        }

        @Override
        public String[] getColumns() {
            // Uses the same array as the DAO, so a projection taken from the handler matches the
            // eight positions read above.
            return columns;
        }
    }

}
