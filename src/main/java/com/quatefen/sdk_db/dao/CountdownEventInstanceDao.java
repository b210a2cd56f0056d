/*
 * Keeps the countdown_event_instances table and QuatefenContract.CountdownEventInstance objects in
 * step, for use through a content URI. Reading goes through the shared row handler, which takes
 * each column by its position in PROJECTION, so a query must request that array unchanged. Writing
 * goes through fillValues, which builds ContentValues for an insert or update and can skip null
 * fields or columns outside a given set. applyValues does the reverse, copying the keys of a
 * ContentValues back onto an entity.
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
 * カウントダウンイベントのインスタンステーブルテーブルアクセスオブジェクト。
 *
 */
public class CountdownEventInstanceDao extends TableDao<QuatefenContract.CountdownEventInstance> {

    /**
     * Collection URI under the contract's authority; getItemUri appends a row id to it to address
     * one row.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/countdowneventinstance");

    /**
     * The order of this array is a contract with readRow, which reads index 0 as _id through index
     * 8 as visible_begin. Adding, removing or reordering an entry here needs the same change in
     * readRow, or fields are filled from the wrong columns.
     */
    public static final String[] PROJECTION = {
            "_id",
            "event_id",
            "expand_begin",
            "expand_begin_day",
            "expand_begin_minute",
            "expand_end",
            "expand_end_day",
            "expand_end_minute",
            "visible_begin",
    };

    /**
     * A single handler is shared by all DAO instances and returned by getHandler; it has no
     * fields, so it holds no per-query state.
     */
    public static final CountdownEventInstanceRowHandler ROW_HANDLER;

    static {
        ROW_HANDLER = new CountdownEventInstanceRowHandler();
    }

    public static class CountdownEventInstanceRowHandler implements EntityHandler<QuatefenContract.CountdownEventInstance> {

        @Override
        public String[] getColumns() {
            return PROJECTION;
        }

        @Override
        public QuatefenContract.CountdownEventInstance createEntity() {
            return createInstance();
        }

        public QuatefenContract.CountdownEventInstance createInstance() {
            return new QuatefenContract.CountdownEventInstance();
        }

        @Override
        public void readFromCursor(Cursor c, QuatefenContract.CountdownEventInstance instance) {
            readRow(c, instance);
        }

        /**
         * Expects a cursor positioned on a row and projected with PROJECTION. NULL is handled two
         * ways: _id, expand_begin_minute, expand_end_minute and visible_begin are set to null,
         * while event_id, expand_begin, expand_begin_day, expand_end and expand_end_day are left
         * untouched, so an instance reused across rows keeps the earlier row's value for those
         * five.
         */
        public void readRow(Cursor c, QuatefenContract.CountdownEventInstance instance) {
            instance.rowId = c.isNull(0) ? null : c.getLong(0);
            if (!c.isNull(1)) {
                instance.eventId = c.getLong(1);
            }
            if (!c.isNull(2)) {
                instance.expandBegin = c.getLong(2);
            }
            if (!c.isNull(3)) {
                instance.expandBeginDay = c.getInt(3);
            }
            instance.expandBeginMinute = c.isNull(4) ? null : c.getInt(4);
            if (!c.isNull(5)) {
                instance.expandEnd = c.getLong(5);
            }
            if (!c.isNull(6)) {
                instance.expandEndDay = c.getInt(6);
            }
            instance.expandEndMinute = c.isNull(7) ? null : c.getInt(7);
            instance.visibleBegin = !c.isNull(8) ? c.getLong(8) : null;
        }
    }

    @Override
    public String getTableName() {
        return "countdown_event_instances";
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // Example: row id 42 gives the collection URI with /42 as its last path segment.
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CountdownEventInstance entity, ContentValues values, boolean partial) {
        // _id is put only when known, in both modes, so an entity without a row id never adds an
        // _id key.
        if(entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if(!(partial == true && entity.eventId == null)) {
            values.put("event_id", entity.eventId);
        }
        if(!(partial == true && entity.expandBegin == null)) {
            values.put("expand_begin", entity.expandBegin);
        }
        if(!(partial == true && entity.expandBeginDay == null)) {
            values.put("expand_begin_day", entity.expandBeginDay);
        }
        if(!(partial == true && entity.expandBeginMinute == null)) {
            values.put("expand_begin_minute", entity.expandBeginMinute);
        }
        if(!(partial == true && entity.expandEnd == null)) {
            values.put("expand_end", entity.expandEnd);
        }
        if(!(partial == true && entity.expandEndDay == null)) {
            values.put("expand_end_day", entity.expandEndDay);
        }
        if(!(partial == true && entity.expandEndMinute == null)) {
            values.put("expand_end_minute", entity.expandEndMinute);
        }
        if(!(partial == true && entity.visibleBegin == null)) {
            values.put("visible_begin", entity.visibleBegin);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CountdownEventInstance entity, ContentValues values, boolean partial, Set<String> columns) {
        if(entity.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if(!(partial == true && entity.eventId == null) && (columns == null || columns.contains("event_id"))) {
            values.put("event_id", entity.eventId);
        }
        if(!(partial == true && entity.expandBegin == null) && (columns == null || columns.contains("expand_begin"))) {
            values.put("expand_begin", entity.expandBegin);
        }
        if(!(partial == true && entity.expandBeginDay == null) && (columns == null || columns.contains("expand_begin_day"))) {
            values.put("expand_begin_day", entity.expandBeginDay);
        }
        if(!(partial == true && entity.expandBeginMinute == null) && (columns == null || columns.contains("expand_begin_minute"))) {
            values.put("expand_begin_minute", entity.expandBeginMinute);
        }
        if(!(partial == true && entity.expandEnd == null) && (columns == null || columns.contains("expand_end"))) {
            values.put("expand_end", entity.expandEnd);
        }
        if(!(partial == true && entity.expandEndDay == null) && (columns == null || columns.contains("expand_end_day"))) {
            values.put("expand_end_day", entity.expandEndDay);
        }
        if(!(partial == true && entity.expandEndMinute == null) && (columns == null || columns.contains("expand_end_minute"))) {
            values.put("expand_end_minute", entity.expandEndMinute);
        }
        if(!(partial == true && entity.visibleBegin == null) && (columns == null || columns.contains("visible_begin"))) {
            values.put("visible_begin", entity.visibleBegin);
        }
        return values;
    }

    @Override
    public QuatefenContract.CountdownEventInstance applyValues(QuatefenContract.CountdownEventInstance entity, ContentValues values) {
        if(values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if(values.containsKey("event_id")) {
            entity.eventId = values.getAsLong("event_id");
        }
        if(values.containsKey("expand_begin")) {
            entity.expandBegin = values.getAsLong("expand_begin");
        }
        if(values.containsKey("expand_begin_day")) {
            entity.expandBeginDay = values.getAsInteger("expand_begin_day");
        }
        if(values.containsKey("expand_begin_minute")) {
            entity.expandBeginMinute = values.getAsInteger("expand_begin_minute");
        }
        if(values.containsKey("expand_end")) {
            entity.expandEnd = values.getAsLong("expand_end");
        }
        if(values.containsKey("expand_end_day")) {
            entity.expandEndDay = values.getAsInteger("expand_end_day");
        }
        if(values.containsKey("expand_end_minute")) {
            entity.expandEndMinute = values.getAsInteger("expand_end_minute");
        }
        if(values.containsKey("visible_begin")) {
            entity.visibleBegin = values.getAsLong("visible_begin");
        }
        return entity;
    }

    @Override
    public String[] getColumns() {
        return PROJECTION;
    }

    @Override
    public EntityHandler<QuatefenContract.CountdownEventInstance> getHandler() {
        return ROW_HANDLER;
    }

}
