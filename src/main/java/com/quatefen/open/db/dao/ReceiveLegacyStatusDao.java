package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.Set;

/**
 * DAO for the receive_legacy_statuses table. Field names differ from column names: received is
 * stored in request_schedules, migrated in request_tasks, notified in request_diaries and version
 * in func.
 */
public class ReceiveLegacyStatusDao extends TableDao<InternalContract.ReceiveLegacyStatus> {

    public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/receivelegacystatus");

    @Override
    public Uri getContentUri() {
        return ReceiveLegacyStatusDao.contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        return ContentUris.withAppendedId(ReceiveLegacyStatusDao.contentUri, rowId);
    }

    /**
     * When ignoreNullFields is false, every column is written, so a partly filled object
     * overwrites stored values with NULL or 0. _id is written only when rowId is set, regardless
     * of the flag.
     */
    @Override
    public ContentValues fillValues(InternalContract.ReceiveLegacyStatus obj, ContentValues values,
                                         boolean ignoreNullFields) {
        if (obj.rowId != null) {
            values.put("_id", obj.rowId);
        }
        if (!ignoreNullFields || (obj.status != null)) {
            values.put("status", obj.status);
        }
        if (!ignoreNullFields || (obj.received != null)) {
            // Flags are stored as 1 or 0, and a null flag is written as 0. Once stored, null and
            // false look the same: received null gives request_schedules 0.
            values.put("request_schedules", obj.received != null && obj.received?1:0);
        }
        if (!ignoreNullFields || (obj.migrated != null)) {
            values.put("request_tasks", obj.migrated != null && obj.migrated?1:0);
        }
        if (!ignoreNullFields || (obj.notified != null)) {
            values.put("request_diaries", obj.notified != null && obj.notified?1:0);
        }
        if (!ignoreNullFields || (obj.version != null)) {
            values.put("func", obj.version);
        }
        return values;
    }

    /**
     * Follows the same null rules as toContentValues. A column is also written only when
     * projectionMap is null, which means all columns, or when the map contains that column's name.
     */
    @Override
    public ContentValues fillValues(InternalContract.ReceiveLegacyStatus obj, ContentValues values,
                                         boolean ignoreNullFields, Set<String> projectionMap) {
        if (obj.rowId != null && (projectionMap == null || projectionMap.contains("_id"))) {
            values.put("_id", obj.rowId);
        }
        if ((!ignoreNullFields || (obj.status != null))
                && (projectionMap == null
                || projectionMap.contains("status"))) {
            values.put("status", obj.status);
        }
        if ((!ignoreNullFields || (obj.received != null))
                && (projectionMap == null
                || projectionMap.contains("request_schedules"))) {
            values.put("request_schedules", obj.received != null && obj.received?1:0);
        }
        if ((!ignoreNullFields || (obj.migrated != null))
                && (projectionMap == null
                || projectionMap.contains("request_tasks"))) {
            values.put("request_tasks", obj.migrated != null && obj.migrated?1:0);
        }
        if ((!ignoreNullFields || (obj.notified != null))
                && (projectionMap == null
                || projectionMap.contains("request_diaries"))) {
            values.put("request_diaries", obj.notified != null && obj.notified?1:0);
        }
        if ((!ignoreNullFields || (obj.version != null))
                && (projectionMap == null
                || projectionMap.contains("func"))) {
            values.put("func", obj.version);
        }
        return values;
    }

    /**
     * Only keys present in values are copied. Fields for absent keys keep their current values.
     */
    @Override
    public InternalContract.ReceiveLegacyStatus applyValues(final InternalContract.ReceiveLegacyStatus obj,
                                             final ContentValues values) {
        if (values.containsKey("_id")) {
            obj.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("status")) {
            obj.status = values.getAsInteger("status");
        }
        if (values.containsKey("request_schedules")) {
            // A present key holding null reads as false, not null, so a round trip through
            // ContentValues never yields a null flag.
            obj.received = values.getAsInteger("request_schedules") != null && values.getAsInteger("request_schedules") != 0;
        }
        if (values.containsKey("request_tasks")) {
            obj.migrated = values.getAsInteger("request_tasks") != null && values.getAsInteger("request_tasks") != 0;
        }
        if (values.containsKey("request_diaries")) {
            obj.notified = values.getAsInteger("request_diaries") != null && values.getAsInteger("request_diaries") != 0;
        }
        if (values.containsKey("func")) {
            obj.version = values.getAsInteger("func");
        }
        return obj;
    }
    public static class ReceiveLegacyStatusRowHandler implements EntityHandler<InternalContract.ReceiveLegacyStatus> {

        @Override
        public InternalContract.ReceiveLegacyStatus createEntity() {
            return createReceiveLegacyStatus();
        }
        public InternalContract.ReceiveLegacyStatus createReceiveLegacyStatus() {
            return new InternalContract.ReceiveLegacyStatus();
        }

        /**
         * Reads by position, so the cursor's columns must follow the order of projection.
         * Reordering projection without changing this method shifts every field.
         */
        @Override
        public void readFromCursor(final Cursor cursor, InternalContract.ReceiveLegacyStatus obj) {
            int no = 0;
            obj.rowId = (cursor.isNull(no) ? null : cursor.getLong(no)); no++;
            // A NULL status leaves obj.status as it was, and the same holds for version. The three
            // flags are set to null instead, so a reused obj can keep a stale status or version.
            if (!cursor.isNull(no)) { obj.status = cursor.getInt(no); } no++;
            obj.received = (cursor.isNull(no) ? null : SqlUtils.intToBoolean(cursor.getInt(no))); no++;
            obj.migrated = (cursor.isNull(no) ? null : SqlUtils.intToBoolean(cursor.getInt(no))); no++;
            obj.notified = (cursor.isNull(no) ? null : SqlUtils.intToBoolean(cursor.getInt(no))); no++;
            if (!cursor.isNull(no)) { obj.version = cursor.getInt(no); } no++;
        }

        @Override
        public String[] getColumns() {
            return ReceiveLegacyStatusDao.projection;
        }

    }
    /**
     * readFromCursor reads columns in this order. getColumns and getProjection both return this
     * array.
     */
    public static final String[] projection = new String[] {
        "_id",
        "status",
        "request_schedules",
        "request_tasks",
        "request_diaries",
        "func"
    };
    public static final ReceiveLegacyStatusRowHandler rowHandler = new ReceiveLegacyStatusRowHandler();

    @Override
    public String getTableName() {
        return "receive_legacy_statuses";
    }

    @Override
    public String[] getColumns() {
        return ReceiveLegacyStatusDao.projection;
    }

    @Override
    public EntityHandler<InternalContract.ReceiveLegacyStatus> getHandler() {
        return ReceiveLegacyStatusDao.rowHandler;
    }
}
