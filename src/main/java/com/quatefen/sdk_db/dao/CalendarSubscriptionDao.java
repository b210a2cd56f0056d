/*
 * Converts calendar subscription entities to and from ContentValues and cursor rows for
 * calendar_subscriptions, and supplies the content URIs for that table. fillValues, optionally
 * limited to a set of column names, produces the values to store, and applyValues copies back the
 * keys it finds. The nested handler fills an entity from a cursor by position. The projection
 * array is shared by all of them: its names serve as keys and its order gives the cursor indexes
 * readRow expects.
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
 * Maps QuatefenContract.CalendarSubscription to calendar_subscriptions. Field-to-column pairs:
 * syncCalendarId to sync_calendar_id, productId to product_id, status to status, syncAccount to
 * _sync_account. There is no boolean column here, so no null is turned into 0.
 */
public class CalendarSubscriptionDao extends TableDao<QuatefenContract.CalendarSubscription> {
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarsubscription");
    /**
     * readRow reads these six columns in this order: _id 0, calendar_id 1, sync_calendar_id 2,
     * product_id 3, status 4 and _sync_account 5.
     */
    public static final String[] projection = new String[] {
        "_id",
        "calendar_id",
        "sync_calendar_id",
        "product_id",
        "status",
        "_sync_account"
    };
    /**
     * The handler holds no state, so a single static instance is shared by all callers.
     */
    public static final CalendarSubscriptionRowHandler rowHandler = new CalendarSubscriptionRowHandler();

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long id) {
        // Appends id to contentUri as its last path segment, so id 5 gives
        // .../calendarsubscription/5.
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public String getTableName() {
        return "calendar_subscriptions";
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarSubscription obj, ContentValues values, boolean nonNull) {
        // _id is included only when rowId is set, even when nonNull is false.
        if (obj.rowId != null) {
            values.put("_id", obj.rowId);
        }
        // With nonNull false, every remaining column gets a key and null fields are stored as
        // NULL. With nonNull true, null fields are left out, so an update built from these values
        // keeps the stored values for those columns.
        if (!nonNull || obj.calendarId != null) {
            values.put("calendar_id", obj.calendarId);
        }
        if (!nonNull || obj.syncCalendarId != null) {
            values.put("sync_calendar_id", obj.syncCalendarId);
        }
        if (!nonNull || obj.productId != null) {
            values.put("product_id", obj.productId);
        }
        if (!nonNull || obj.status != null) {
            values.put("status", obj.status);
        }
        if (!nonNull || obj.syncAccount != null) {
            values.put("_sync_account", obj.syncAccount);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarSubscription obj, ContentValues values, boolean nonNull, Set<String> columns) {
        // columns narrows the output further: null means no filter, and an empty set gives empty
        // values. For example, nonNull false, columns {status} and status null give status=NULL
        // and nothing else.
        if (obj.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", obj.rowId);
        }
        if ((!nonNull || obj.calendarId != null) && (columns == null || columns.contains("calendar_id"))) {
            values.put("calendar_id", obj.calendarId);
        }
        if ((!nonNull || obj.syncCalendarId != null) && (columns == null || columns.contains("sync_calendar_id"))) {
            values.put("sync_calendar_id", obj.syncCalendarId);
        }
        if ((!nonNull || obj.productId != null) && (columns == null || columns.contains("product_id"))) {
            values.put("product_id", obj.productId);
        }
        if ((!nonNull || obj.status != null) && (columns == null || columns.contains("status"))) {
            values.put("status", obj.status);
        }
        if ((!nonNull || obj.syncAccount != null) && (columns == null || columns.contains("_sync_account"))) {
            values.put("_sync_account", obj.syncAccount);
        }
        return values;
    }

    @Override
    public QuatefenContract.CalendarSubscription applyValues(QuatefenContract.CalendarSubscription obj, ContentValues values) {
        // Only keys present in values are copied. A key present with a null value sets its field
        // to null, because nothing here substitutes a default.
        if (values.containsKey("_id")) {
            obj.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("calendar_id")) {
            obj.calendarId = values.getAsLong("calendar_id");
        }
        if (values.containsKey("sync_calendar_id")) {
            obj.syncCalendarId = values.getAsString("sync_calendar_id");
        }
        if (values.containsKey("product_id")) {
            obj.productId = values.getAsString("product_id");
        }
        if (values.containsKey("status")) {
            obj.status = values.getAsString("status");
        }
        if (values.containsKey("_sync_account")) {
            obj.syncAccount = values.getAsString("_sync_account");
        }
        return obj;
    }

    @Override
    public String[] getColumns() {
        return projection;
    }

    @Override
    public EntityHandler<QuatefenContract.CalendarSubscription> getHandler() {
        return rowHandler;
    }


    /**
     * Creates blank subscription entities and fills them from cursor rows; createEntity and
     * readFromCursor delegate to createRow and readRow for the EntityHandler interface.
     */
    public static class CalendarSubscriptionRowHandler implements EntityHandler<QuatefenContract.CalendarSubscription> {
        public QuatefenContract.CalendarSubscription createRow() {
            return new QuatefenContract.CalendarSubscription();
        }

        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.CalendarSubscription row) {
            readRow(cursor, row);
        }

        // Columns are read in projection order.
        public void readRow(Cursor cursor, QuatefenContract.CalendarSubscription row) {
            // i moves on after each column, whether that column was read or skipped, which keeps
            // it in step with the projection.
            int i = 0;
            // rowId, calendarId, productId and syncAccount are set to null on a NULL column.
            // syncCalendarId and status are skipped instead and keep the row's previous values.
            row.rowId = cursor.isNull(i) ? null : cursor.getLong(i);
            i++;
            row.calendarId = cursor.isNull(i) ? null : cursor.getLong(i);
            i++;
            if (!cursor.isNull(i)) {
                row.syncCalendarId = cursor.getString(i);
            }
            i++;
            row.productId = cursor.isNull(i) ? null : cursor.getString(i);
            i++;
            if (!cursor.isNull(i)) {
                row.status = cursor.getString(i);
            }
            i++;
            row.syncAccount = cursor.isNull(i) ? null : cursor.getString(i);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public QuatefenContract.CalendarSubscription createEntity() {
            return createRow();
        }
    }
}
