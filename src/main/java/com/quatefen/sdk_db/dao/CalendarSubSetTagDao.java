/*
 * Converts calendar sub-set tag entities to and from ContentValues and cursor rows for
 * calendar_sub_set_tags, and supplies the content URIs used to reach them. Writing goes through
 * fillValues, with or without a column filter, and applyValues copies present keys back onto an
 * entity. The nested handler reads a row by position. The projection array ties these together:
 * the writers and applyValues use its names as keys, and readRow assumes its eight columns arrive
 * in exactly this order.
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
 * Maps QuatefenContract.CalendarSubSetTag to calendar_sub_set_tags. Field-to-column pairs: visible
 * to visible, calendarSetId to calendar_set_id, calendarSubSetId to calendar_sub_set_id, serviceId
 * to service_id, tag to tag, color to color. fillValues, fillValuesFiltered, fromValues and readRow must
 * all keep these pairs identical.
 */
public class CalendarSubSetTagDao extends TableDao<QuatefenContract.CalendarSubSetTag> {
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarsubsettag");
    /**
     * Index i in readRow follows this list, so _id is 0, tag is 6 and color is 7. A query must
     * request these columns in this order for readRow to read the right values.
     */
    public static final String[] projection = new String[] {
        "_id",
        "visible",
        "calendar_set_id",
        "calendar_sub_set_id",
        "service_id",
        "calendar_id",
        "tag",
        "color"
    };
    /**
     * Static and without fields, so one instance serves every DAO.
     */
    public static final CalendarSubSetTagRowHandler rowHandler = new CalendarSubSetTagRowHandler();

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long id) {
        // Builds a single-row URI by appending id to contentUri, so id 12 gives
        // .../calendarsubsettag/12.
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public String getTableName() {
        return "calendar_sub_set_tags";
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarSubSetTag obj, ContentValues values, boolean nonNull) {
        // _id is added only when rowId is set, regardless of nonNull.
        if (obj.rowId != null) {
            values.put("_id", obj.rowId);
        }
        // With nonNull false every column is written: a null visible is stored as 0 in visible,
        // other null fields as NULL. With nonNull true only non-null fields are added.
        if (!nonNull || obj.visible != null) {
            values.put("visible", obj.visible != null && obj.visible ? 1 : 0);
        }
        if (!nonNull || obj.calendarSetId != null) {
            values.put("calendar_set_id", obj.calendarSetId);
        }
        if (!nonNull || obj.calendarSubSetId != null) {
            values.put("calendar_sub_set_id", obj.calendarSubSetId);
        }
        if (!nonNull || obj.serviceId != null) {
            values.put("service_id", obj.serviceId);
        }
        if (!nonNull || obj.calendarId != null) {
            values.put("calendar_id", obj.calendarId);
        }
        if (!nonNull || obj.tag != null) {
            values.put("tag", obj.tag);
        }
        if (!nonNull || obj.color != null) {
            values.put("color", obj.color);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarSubSetTag obj, ContentValues values, boolean nonNull, Set<String> columns) {
        // A null columns set applies no filter, and an empty set produces no keys. Each key needs
        // both its nonNull test and membership in columns; _id needs rowId set and membership. For
        // example, nonNull true, columns {tag, color}, tag "a" and color null give just tag="a".
        if (obj.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", obj.rowId);
        }
        if ((!nonNull || obj.visible != null) && (columns == null || columns.contains("visible"))) {
            // Under nonNull false, a null visible is written as 0, the same value as false.
            values.put("visible", obj.visible != null && obj.visible ? 1 : 0);
        }
        if ((!nonNull || obj.calendarSetId != null) && (columns == null || columns.contains("calendar_set_id"))) {
            values.put("calendar_set_id", obj.calendarSetId);
        }
        if ((!nonNull || obj.calendarSubSetId != null) && (columns == null || columns.contains("calendar_sub_set_id"))) {
            values.put("calendar_sub_set_id", obj.calendarSubSetId);
        }
        if ((!nonNull || obj.serviceId != null) && (columns == null || columns.contains("service_id"))) {
            values.put("service_id", obj.serviceId);
        }
        if ((!nonNull || obj.calendarId != null) && (columns == null || columns.contains("calendar_id"))) {
            values.put("calendar_id", obj.calendarId);
        }
        if ((!nonNull || obj.tag != null) && (columns == null || columns.contains("tag"))) {
            values.put("tag", obj.tag);
        }
        if ((!nonNull || obj.color != null) && (columns == null || columns.contains("color"))) {
            values.put("color", obj.color);
        }
        return values;
    }

    @Override
    public QuatefenContract.CalendarSubSetTag applyValues(QuatefenContract.CalendarSubSetTag obj, ContentValues values) {
        // Only keys present in values are copied. A visible key with a null value gives visible
        // false.
        if (values.containsKey("_id")) {
            obj.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("visible")) {
            // Any nonzero integer gives true and 0 gives false, so the field never ends up null
            // from this path.
            obj.visible = values.getAsInteger("visible") != null && values.getAsInteger("visible") != 0;
        }
        if (values.containsKey("calendar_set_id")) {
            obj.calendarSetId = values.getAsLong("calendar_set_id");
        }
        if (values.containsKey("calendar_sub_set_id")) {
            // Other keys set their field to whatever getAsLong, getAsString or getAsInteger
            // returns, null included, so a key present with a null value clears the field.
            obj.calendarSubSetId = values.getAsLong("calendar_sub_set_id");
        }
        if (values.containsKey("service_id")) {
            obj.serviceId = values.getAsString("service_id");
        }
        if (values.containsKey("calendar_id")) {
            obj.calendarId = values.getAsLong("calendar_id");
        }
        if (values.containsKey("tag")) {
            obj.tag = values.getAsString("tag");
        }
        if (values.containsKey("color")) {
            obj.color = values.getAsInteger("color");
        }
        return obj;
    }

    @Override
    public String[] getColumns() {
        return projection;
    }

    @Override
    public EntityHandler<QuatefenContract.CalendarSubSetTag> getHandler() {
        return rowHandler;
    }


    /**
     * Creates empty tag entities and fills them from cursor rows; createEntity and readFromCursor
     * are the EntityHandler methods and delegate to createRow and readRow.
     */
    public static class CalendarSubSetTagRowHandler implements EntityHandler<QuatefenContract.CalendarSubSetTag> {
        public QuatefenContract.CalendarSubSetTag createRow() {
            return new QuatefenContract.CalendarSubSetTag();
        }

        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.CalendarSubSetTag row) {
            readRow(cursor, row);
        }

        // Columns are read in projection order.
        public void readRow(Cursor cursor, QuatefenContract.CalendarSubSetTag row) {
            // i is advanced after every column, whether it is read or skipped, so it stays aligned
            // with the projection index even when a value is NULL.
            int i = 0;
            // Only rowId and visible are reset to null on a NULL column. Every later column,
            // calendar_id included, is skipped when NULL, so a reused row keeps its earlier values
            // there.
            row.rowId = cursor.isNull(i) ? null : cursor.getLong(i);
            i++;
            // On a NULL column visible becomes null, not false, unlike applyValues, which turns a
            // null value into false.
            row.visible = cursor.isNull(i) ? null : SqlUtils.intToBoolean(cursor.getInt(i));
            i++;
            if (!cursor.isNull(i)) {
                row.calendarSetId = cursor.getLong(i);
            }
            i++;
            if (!cursor.isNull(i)) {
                row.calendarSubSetId = cursor.getLong(i);
            }
            i++;
            if (!cursor.isNull(i)) {
                row.serviceId = cursor.getString(i);
            }
            i++;
            if (!cursor.isNull(i)) {
                row.calendarId = cursor.getLong(i);
            }
            i++;
            if (!cursor.isNull(i)) {
                row.tag = cursor.getString(i);
            }
            i++;
            if (!cursor.isNull(i)) {
                row.color = cursor.getInt(i);
            }
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public QuatefenContract.CalendarSubSetTag createEntity() {
            return createRow();
        }
    }
}
