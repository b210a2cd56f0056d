/*
 * Converts calendar sub-set entities to and from ContentValues and cursor rows for
 * calendar_sub_sets, and supplies the content URIs for that table. The two fillValues variants
 * build values for writing, and the second is narrowed to a set of column names. applyValues
 * copies the keys it finds onto an existing entity, and the nested handler fills an entity from a
 * cursor queried with the projection. The projection array is the contract they share: its names
 * are the ContentValues keys and its order gives the cursor indexes.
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
 * Maps QuatefenContract.CalendarSubSet to calendar_sub_sets. The field-to-column pairs are
 * calendarSetId to calendar_set_id, serviceId to service_id and color to color, and every writer
 * and reader below uses the same pairs.
 */
public class CalendarSubSetDao extends TableDao<QuatefenContract.CalendarSubSet> {
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarsubset");
    /**
     * readRow reads by index, so its sequence must match this order: calendar_set_id at index 2,
     * service_id at 3 and color at 5.
     */
    public static final String[] projection = new String[] {
        "_id",
        "visible",
        "calendar_set_id",
        "service_id",
        "calendar_id",
        "color"
    };
    public static final CalendarSubSetRowHandler rowHandler = new CalendarSubSetRowHandler();

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long id) {
        // Appends id to contentUri as a final path segment, so id 7 gives .../calendarsubset/7.
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public String getTableName() {
        return "calendar_sub_sets";
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarSubSet obj, ContentValues values, boolean nonNull) {
        // rowId is added only when it is set, even with nonNull false, so values built for an
        // entity with no id carry no _id key.
        if (obj.rowId != null) {
            values.put("_id", obj.rowId);
        }
        // With nonNull false, all six columns get a key: visible falls back to 0 when null, and
        // the other null fields are stored as NULL. With nonNull true, only non-null fields are
        // written, so an update built from these values leaves the columns of null fields
        // untouched.
        if (!nonNull || obj.visible != null) {
            values.put("visible", obj.visible != null && obj.visible ? 1 : 0);
        }
        if (!nonNull || obj.calendarSetId != null) {
            values.put("calendar_set_id", obj.calendarSetId);
        }
        if (!nonNull || obj.serviceId != null) {
            values.put("service_id", obj.serviceId);
        }
        if (!nonNull || obj.calendarId != null) {
            values.put("calendar_id", obj.calendarId);
        }
        if (!nonNull || obj.color != null) {
            values.put("color", obj.color);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarSubSet obj, ContentValues values, boolean nonNull, Set<String> columns) {
        // The same rules as the three-argument fillValues apply, and each column must also be
        // named in columns; a null set means every column qualifies. For example, columns {color,
        // _id} with rowId 3, color null and nonNull true yield only _id=3.
        if (obj.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", obj.rowId);
        }
        if ((!nonNull || obj.visible != null) && (columns == null || columns.contains("visible"))) {
            values.put("visible", obj.visible != null && obj.visible ? 1 : 0);
        }
        if ((!nonNull || obj.calendarSetId != null) && (columns == null || columns.contains("calendar_set_id"))) {
            values.put("calendar_set_id", obj.calendarSetId);
        }
        if ((!nonNull || obj.serviceId != null) && (columns == null || columns.contains("service_id"))) {
            values.put("service_id", obj.serviceId);
        }
        if ((!nonNull || obj.calendarId != null) && (columns == null || columns.contains("calendar_id"))) {
            values.put("calendar_id", obj.calendarId);
        }
        if ((!nonNull || obj.color != null) && (columns == null || columns.contains("color"))) {
            values.put("color", obj.color);
        }
        return values;
    }

    @Override
    public QuatefenContract.CalendarSubSet applyValues(QuatefenContract.CalendarSubSet obj, ContentValues values) {
        // Each field is overwritten only when its key is present, so keys missing from values
        // leave the entity as it was. Apart from visible, a key present with a null value sets its
        // field to null.
        if (values.containsKey("_id")) {
            obj.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("visible")) {
            // getAsInteger is read twice: null or 0 gives false and anything else gives true, so
            // visible never becomes null on this path.
            obj.visible = values.getAsInteger("visible") != null && values.getAsInteger("visible") != 0;
        }
        if (values.containsKey("calendar_set_id")) {
            obj.calendarSetId = values.getAsLong("calendar_set_id");
        }
        if (values.containsKey("service_id")) {
            obj.serviceId = values.getAsString("service_id");
        }
        if (values.containsKey("calendar_id")) {
            obj.calendarId = values.getAsLong("calendar_id");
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
    public EntityHandler<QuatefenContract.CalendarSubSet> getHandler() {
        return rowHandler;
    }


    /**
     * Builds fresh entities and fills them from cursor rows; readFromCursor and createEntity are
     * the EntityHandler entry points and simply delegate to readRow and createRow.
     */
    public static class CalendarSubSetRowHandler implements EntityHandler<QuatefenContract.CalendarSubSet> {
        public QuatefenContract.CalendarSubSet createRow() {
            return new QuatefenContract.CalendarSubSet();
        }

        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.CalendarSubSet row) {
            readRow(cursor, row);
        }

        // Columns are read in projection order.
        public void readRow(Cursor cursor, QuatefenContract.CalendarSubSet row) {
            int i = 0;
            // rowId, visible and calendarId become null on a NULL column. calendarSetId, serviceId
            // and color are skipped instead and keep whatever the row already held.
            row.rowId = cursor.isNull(i) ? null : cursor.getLong(i);
            i++;
            row.visible = cursor.isNull(i) ? null : SqlUtils.intToBoolean(cursor.getInt(i));
            i++;
            if (!cursor.isNull(i)) {
                row.calendarSetId = cursor.getLong(i);
            }
            i++;
            if (!cursor.isNull(i)) {
                row.serviceId = cursor.getString(i);
            }
            i++;
            row.calendarId = cursor.isNull(i) ? null : cursor.getLong(i);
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
        public QuatefenContract.CalendarSubSet createEntity() {
            return createRow();
        }
    }
}
