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
 * Maps InternalContract.MarkHistory to mark_histories. Fields sit in columns with other names:
 * markId in text, title in shape, category in color_id and marked in color_fill. color, source and
 * path go to the frame, background and foreground color_argb columns.
 */
public class MarkHistoryDao extends TableDao<InternalContract.MarkHistory> {
    /**
     * populate reads by index in this order, _id at 0 through reference_time at 8. Adding or
     * moving a column shifts every index after it.
     */
    public static final String[] projection = {
            "_id",
            "text",
            "shape",
            "color_id",
            "color_fill",
            "color_argb_frame",
            "color_argb_background",
            "color_argb_foreground",
            "reference_time"
    };

    public static final MarkHistoryRowHandler rowHandler = new MarkHistoryRowHandler();

    public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/markhistory");

    @Override
    public String getTableName() {
        return "mark_histories";
    }

    @Override
    public String[] getColumns() {
        return projection;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Uri getItemUri(long id) {
        // For example, id 5 gives .../markhistory/5.
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public EntityHandler<InternalContract.MarkHistory> getHandler() {
        return rowHandler;
    }

    @Override
    public ContentValues fillValues(InternalContract.MarkHistory entity, ContentValues values, boolean insert) {
        // rowId is written whenever it is set, on insert and update alike.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        // Insert omits null fields. Update writes them all, so a null clears the column.
        if (!insert || entity.markId != null) {
            values.put("text", entity.markId);
        }
        if (!insert || entity.title != null) {
            values.put("shape", entity.title);
        }
        if (!insert || entity.category != null) {
            values.put("color_id", entity.category);
        }
        // marked is stored as 0 or 1. The null check matters only on update, where a null marked
        // is written as 0 rather than NULL. So this path never clears color_fill.
        if (!insert || entity.marked != null) {
            values.put("color_fill", entity.marked == null || !entity.marked ? 0 : 1);
        }
        if (!insert || entity.color != null) {
            values.put("color_argb_frame", entity.color);
        }
        if (!insert || entity.source != null) {
            values.put("color_argb_background", entity.source);
        }
        if (!insert || entity.path != null) {
            values.put("color_argb_foreground", entity.path);
        }
        if (!insert || entity.time != null) {
            values.put("reference_time", entity.time);
        }
        return values;
    }

    // Only columns contained in the set are written; a null set writes all of them.
    @Override
    public ContentValues fillValues(InternalContract.MarkHistory entity, ContentValues values, boolean insert, Set<String> columns) {
        // These follow the same rules as the overload above, and each column must also be in the
        // set.
        if (entity.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!insert || entity.markId != null) && (columns == null || columns.contains("text"))) {
            values.put("text", entity.markId);
        }
        if ((!insert || entity.title != null) && (columns == null || columns.contains("shape"))) {
            values.put("shape", entity.title);
        }
        if ((!insert || entity.category != null) && (columns == null || columns.contains("color_id"))) {
            values.put("color_id", entity.category);
        }
        if ((!insert || entity.marked != null) && (columns == null || columns.contains("color_fill"))) {
            // This uses the same 0/1 encoding as above, so on update a null marked becomes 0
            // rather than NULL.
            values.put("color_fill", entity.marked == null || !entity.marked ? 0 : 1);
        }
        if ((!insert || entity.color != null) && (columns == null || columns.contains("color_argb_frame"))) {
            values.put("color_argb_frame", entity.color);
        }
        if ((!insert || entity.source != null) && (columns == null || columns.contains("color_argb_background"))) {
            values.put("color_argb_background", entity.source);
        }
        if ((!insert || entity.path != null) && (columns == null || columns.contains("color_argb_foreground"))) {
            values.put("color_argb_foreground", entity.path);
        }
        if ((!insert || entity.time != null) && (columns == null || columns.contains("reference_time"))) {
            values.put("reference_time", entity.time);
        }
        return values;
    }

    @Override
    public InternalContract.MarkHistory applyValues(InternalContract.MarkHistory entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("text")) {
            entity.markId = values.getAsString("text");
        }
        if (values.containsKey("shape")) {
            entity.title = values.getAsString("shape");
        }
        if (values.containsKey("color_id")) {
            entity.category = values.getAsString("color_id");
        }
        if (values.containsKey("color_fill")) {
            // Once the key is present the result is never null. A null or unconvertible value
            // reads as false and any non-zero integer as true, e.g. 0 gives false and 1 or 2 gives
            // true.
            entity.marked = values.getAsInteger("color_fill") != null && values.getAsInteger("color_fill") != 0;
        }
        if (values.containsKey("color_argb_frame")) {
            entity.color = values.getAsString("color_argb_frame");
        }
        if (values.containsKey("color_argb_background")) {
            entity.source = values.getAsString("color_argb_background");
        }
        if (values.containsKey("color_argb_foreground")) {
            entity.path = values.getAsString("color_argb_foreground");
        }
        if (values.containsKey("reference_time")) {
            entity.time = values.getAsLong("reference_time");
        }
        return entity;
    }

    public static class MarkHistoryRowHandler implements EntityHandler<InternalContract.MarkHistory> {
        @Override
        public InternalContract.MarkHistory createEntity() {
            return new InternalContract.MarkHistory();
        }

        @Override
        public void readFromCursor(Cursor c, InternalContract.MarkHistory entity) {
            // Every column except reference_time is reset to null when NULL. time is assigned only
            // when non-NULL and otherwise keeps its previous value.
            entity.rowId = c.isNull(0) ? null : c.getLong(0);
            entity.markId = c.isNull(1) ? null : c.getString(1);
            entity.title = c.isNull(2) ? null : c.getString(2);
            entity.category = c.isNull(3) ? null : c.getString(3);
            // Unlike fromContentValues, a NULL color_fill here leaves marked null rather than
            // false.
            entity.marked = c.isNull(4) ? null : Boolean.valueOf(SqlUtils.intToBoolean(c.getInt(4)));
            entity.color = c.isNull(5) ? null : c.getString(5);
            entity.source = c.isNull(6) ? null : c.getString(6);
            entity.path = c.isNull(7) ? null : c.getString(7);
            if (!c.isNull(8)) {
                entity.time = c.getLong(8);
            }
        }

        @Override
        public String[] getColumns() {
            // This is the same array as projection, which keeps the query's column order aligned
            // with populate.
            return projection;
        }
    }

}
