/*
 * Maps InternalContract.ReceiveLegacyStatus objects to and from rows of receive_legacy_statuses.
 * fillValues turns an object into ContentValues, optionally leaving out null fields or columns
 * outside a projection set. applyValues copies ContentValues back onto an object, and the shared
 * static rowHandler fills an object from a Cursor row. readFromCursor reads columns by position in
 * the order of projection, so the two must change together. The three flags become 1 or 0 on write
 * and booleans on read, while status and func pass through as integers.
 */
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
 * DAO for the receive_legacy_statuses table. Each field is stored in the column it is named after:
 * requestSchedules in request_schedules, requestTasks in request_tasks, requestDiaries in
 * request_diaries and func in func.
 */
public class ReceiveLegacyStatusDao extends TableDao<InternalContract.ReceiveLegacyStatus> {

    /**
     * Rows of this table are addressed under this URI, and getItemUri appends a row id to it, so
     * row id 42 gives .../receivelegacystatus/42.
     */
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
     * Returns the same values object it was given. With ignoreNullFields true, null fields are
     * left out; with it false, a null status or func is put as null. The status column is written
     * from obj.status, which the class comment does not list.
     */
    @Override
    public ContentValues fillValues(InternalContract.ReceiveLegacyStatus obj, ContentValues values,
                                         boolean ignoreNullFields) {
        // rowId is never put as null, even when ignoreNullFields is false, so an object without an
        // id yields no _id entry.
        if (obj.rowId != null) {
            values.put("_id", obj.rowId);
        }
        if (!ignoreNullFields || (obj.status != null)) {
            values.put("status", obj.status);
        }
        if (!ignoreNullFields || (obj.requestSchedules != null)) {
            // Flags are stored as 1 or 0, and a null flag is written as 0. Once stored, null and
            // false look the same: requestSchedules null gives request_schedules 0.
            values.put("request_schedules", obj.requestSchedules != null && obj.requestSchedules?1:0);
        }
        if (!ignoreNullFields || (obj.requestTasks != null)) {
            values.put("request_tasks", obj.requestTasks != null && obj.requestTasks?1:0);
        }
        if (!ignoreNullFields || (obj.requestDiaries != null)) {
            values.put("request_diaries", obj.requestDiaries != null && obj.requestDiaries?1:0);
        }
        if (!ignoreNullFields || (obj.func != null)) {
            values.put("func", obj.func);
        }
        return values;
    }

    /**
     * Works like the three-argument fillValues, but a column is written only if projectionMap is
     * null or contains its name. Example: projectionMap {"status"}, ignoreNullFields true, status
     * 3 and rowId 7 give only status=3, and _id is skipped even though rowId is set.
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
        if ((!ignoreNullFields || (obj.requestSchedules != null))
                && (projectionMap == null
                || projectionMap.contains("request_schedules"))) {
            values.put("request_schedules", obj.requestSchedules != null && obj.requestSchedules?1:0);
        }
        if ((!ignoreNullFields || (obj.requestTasks != null))
                && (projectionMap == null
                || projectionMap.contains("request_tasks"))) {
            values.put("request_tasks", obj.requestTasks != null && obj.requestTasks?1:0);
        }
        if ((!ignoreNullFields || (obj.requestDiaries != null))
                && (projectionMap == null
                || projectionMap.contains("request_diaries"))) {
            values.put("request_diaries", obj.requestDiaries != null && obj.requestDiaries?1:0);
        }
        if ((!ignoreNullFields || (obj.func != null))
                && (projectionMap == null
                || projectionMap.contains("func"))) {
            values.put("func", obj.func);
        }
        return values;
    }

    /**
     * Copies into obj only the columns present as keys in values, so absent keys leave their
     * fields untouched. A key holding null sets rowId, status or func to null. Returns the same
     * obj it was given.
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
        // A flag key holding null or 0 sets the field to false and any other number sets it to
        // true. Here a flag never comes back as null, unlike in readFromCursor.
        if (values.containsKey("request_schedules")) {
            obj.requestSchedules = values.getAsInteger("request_schedules") != null && values.getAsInteger("request_schedules") != 0;
        }
        if (values.containsKey("request_tasks")) {
            obj.requestTasks = values.getAsInteger("request_tasks") != null && values.getAsInteger("request_tasks") != 0;
        }
        if (values.containsKey("request_diaries")) {
            obj.requestDiaries = values.getAsInteger("request_diaries") != null && values.getAsInteger("request_diaries") != 0;
        }
        if (values.containsKey("func")) {
            obj.func = values.getAsInteger("func");
        }
        return obj;
    }
    /**
     * Creates entities and fills them from query rows. It keeps no fields, so the one shared
     * instance in rowHandler serves every caller.
     */
    public static class ReceiveLegacyStatusRowHandler implements EntityHandler<InternalContract.ReceiveLegacyStatus> {

        @Override
        public InternalContract.ReceiveLegacyStatus createEntity() {
            return createReceiveLegacyStatus();
        }
        public InternalContract.ReceiveLegacyStatus createReceiveLegacyStatus() {
            return new InternalContract.ReceiveLegacyStatus();
        }

        @Override
        public void readFromCursor(final Cursor cursor, InternalContract.ReceiveLegacyStatus obj) {
            // no walks the columns by position, from 0 for _id up to 5 for func, matching the
            // order of projection. The cursor must carry those columns in that order.
            int no = 0;
            // _id is always overwritten, and becomes null when the column is NULL.
            obj.rowId = (cursor.isNull(no) ? null : cursor.getLong(no)); no++;
            // A NULL status leaves obj.status as it was, and the same holds for func. The three
            // flags are set to null instead, so a reused obj can keep a stale status or func.
            if (!cursor.isNull(no)) { obj.status = cursor.getInt(no); } no++;
            obj.requestSchedules = (cursor.isNull(no) ? null : SqlUtils.intToBoolean(cursor.getInt(no))); no++;
            obj.requestTasks = (cursor.isNull(no) ? null : SqlUtils.intToBoolean(cursor.getInt(no))); no++;
            obj.requestDiaries = (cursor.isNull(no) ? null : SqlUtils.intToBoolean(cursor.getInt(no))); no++;
            if (!cursor.isNull(no)) { obj.func = cursor.getInt(no); } no++;
        }

        @Override
        public String[] getColumns() {
            // Returns the same array as the DAO's getColumns, so the handler and the DAO agree on
            // column order.
            return ReceiveLegacyStatusDao.projection;
        }

    }
    /**
     * readFromCursor reads columns by index in this order. Adding or moving a column here means
     * changing readFromCursor the same way, or fields get values from the wrong column.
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
