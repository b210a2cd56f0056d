/*
 * Converts calendar set entities to and from ContentValues and cursor rows for the calendar_sets
 * table, and supplies the content URIs used to address that table. fillValues builds the values to
 * write and can be limited to a set of columns. applyValues copies values back onto an existing
 * entity, and the nested handler reads a cursor row by position. All of them depend on the
 * projection array: its names are the keys the writers and applyValues use, and its order fixes
 * the cursor indexes that readRow walks.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.Set;

/**
 * Maps QuatefenContract.CalendarSet to the calendar_sets table. Each field is stored in the column
 * of the same name: serviceId in service_id.
 */
public class CalendarSetDao extends TableDao<QuatefenContract.CalendarSet> {
    /**
     * Collection URI for the table; getItemUri appends a row id to it, so id 42 gives
     * .../calendarset/42.
     */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarset");
    /**
     * This order is the index order readRow reads in, and getColumns on both the DAO and the
     * handler return this same array instance. Reordering or adding a column therefore means
     * changing readRow to match.
     */
    public static final String[] projection = new String[] {
        "_id",
        "visible",
        "service_id",
        "calendar_id"
    };
    /**
     * One shared handler instance; it holds no fields, so every DAO and caller can use it.
     */
    public static final CalendarSetRowHandler rowHandler = new CalendarSetRowHandler();

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public String getTableName() {
        return "calendar_sets";
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarSet obj, ContentValues values, boolean nonNull) {
        // _id is written whenever rowId is set, whatever nonNull says, and it is never written as
        // NULL.
        if (obj.rowId != null) {
            values.put("_id", obj.rowId);
        }
        // When nonNull is false, a null visible is written as 0, so applyValues on those values
        // gives false rather than null; true is written as 1.
        if (!nonNull || obj.visible != null) {
            values.put("visible", obj.visible != null && obj.visible ? 1 : 0);
        }
        if (!nonNull || obj.serviceId != null) {
            values.put("service_id", obj.serviceId);
        }
        if (!nonNull || obj.calendarId != null) {
            values.put("calendar_id", obj.calendarId);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarSet obj, ContentValues values, boolean nonNull, Set<String> columns) {
        // A null columns set disables filtering, and an empty set writes nothing. A column must
        // pass both its null check and the filter: with nonNull true, columns {visible} and
        // visible null, no key is added.
        if (obj.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", obj.rowId);
        }
        if ((!nonNull || obj.visible != null) && (columns == null || columns.contains("visible"))) {
            values.put("visible", obj.visible != null && obj.visible ? 1 : 0);
        }
        if ((!nonNull || obj.serviceId != null) && (columns == null || columns.contains("service_id"))) {
            values.put("service_id", obj.serviceId);
        }
        if ((!nonNull || obj.calendarId != null) && (columns == null || columns.contains("calendar_id"))) {
            values.put("calendar_id", obj.calendarId);
        }
        return values;
    }

    @Override
    public QuatefenContract.CalendarSet applyValues(QuatefenContract.CalendarSet obj, ContentValues values) {
        if (values.containsKey("_id")) {
            obj.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("visible")) {
            // A null stored value and 0 both give false; any other integer gives true.
            obj.visible = values.getAsInteger("visible") != null && values.getAsInteger("visible") != 0;
        }
        if (values.containsKey("service_id")) {
            obj.serviceId = values.getAsString("service_id");
        }
        if (values.containsKey("calendar_id")) {
            obj.calendarId = values.getAsLong("calendar_id");
        }
        return obj;
    }

    @Override
    public String[] getColumns() {
        return projection;
    }

    @Override
    public EntityHandler<QuatefenContract.CalendarSet> getHandler() {
        return rowHandler;
    }


    public static class CalendarSetRowHandler implements EntityHandler<QuatefenContract.CalendarSet> {
        public QuatefenContract.CalendarSet createRow() {
            return new QuatefenContract.CalendarSet();
        }

        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.CalendarSet row) {
            readRow(cursor, row);
        }

        // Columns are read in projection order.
        public void readRow(Cursor cursor, QuatefenContract.CalendarSet row) {
            int i = 0;
            // rowId, visible and calendarId are reset to null on a NULL column. A NULL service_id
            // is skipped instead, so a reused row keeps its previous serviceId.
            row.rowId = cursor.isNull(i) ? null : cursor.getLong(i);
            i++;
            row.visible = cursor.isNull(i) ? null : SqlUtils.intToBoolean(cursor.getInt(i));
            i++;
            if (!cursor.isNull(i)) {
                row.serviceId = cursor.getString(i);
            }
            i++;
            row.calendarId = cursor.isNull(i) ? null : cursor.getLong(i);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public QuatefenContract.CalendarSet createEntity() {
            return createRow();
        }
    }
}
