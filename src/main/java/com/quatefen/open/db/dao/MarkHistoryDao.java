/*
 * Converts InternalContract.MarkHistory objects to and from rows of mark_histories for the
 * TableDao base. Most fields are copied as they are, but colorFill is a Boolean held in an integer
 * column, so each direction converts it. fillValues encodes it as 0 or 1, applyValues decodes any
 * non-zero integer as true, and the cursor path keeps a NULL column as null. The static
 * MarkHistoryRowHandler reads rows by position, following projection. The insert and update rules
 * are the same as in the other DAOs: nulls are omitted on insert and written on update.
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
 * Maps InternalContract.MarkHistory to mark_histories. Each field sits in the column it is named
 * after: text in text, shape in shape, colorId in color_id and colorFill in color_fill.
 * colorArgbFrame, colorArgbBackground and colorArgbForeground go to the frame, background and
 * foreground color_argb columns.
 */
public class MarkHistoryDao extends TableDao<InternalContract.MarkHistory> {
    /**
     * There are nine columns, at indices 0 to 8. readFromCursor reads colorFill from index 4 and
     * referenceTime from index 8, so any reorder here must be matched there.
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

    /**
     * The handler holds no state, so one static instance is shared.
     */
    public static final MarkHistoryRowHandler rowHandler = new MarkHistoryRowHandler();

    /**
     * getItemUri appends a row id, so id 5 gives this base followed by /5.
     */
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
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public EntityHandler<InternalContract.MarkHistory> getHandler() {
        return rowHandler;
    }

    /**
     * Insert omits null fields and update writes all eight data columns, clearing nulls except
     * color_fill. Example: text "a" with colorFill true gives text="a" and color_fill=1 on insert.
     * On update, it gives those two plus six null columns.
     */
    @Override
    public ContentValues fillValues(InternalContract.MarkHistory entity, ContentValues values, boolean insert) {
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        // Each field is handled by the same pattern: on insert it is written only when non-null,
        // on update it is always written.
        if (!insert || entity.text != null) {
            values.put("text", entity.text);
        }
        if (!insert || entity.shape != null) {
            values.put("shape", entity.shape);
        }
        if (!insert || entity.colorId != null) {
            values.put("color_id", entity.colorId);
        }
        // colorFill is stored as 0 or 1. The null check matters only on update, where a null
        // colorFill is written as 0 rather than NULL. So this path never clears color_fill.
        if (!insert || entity.colorFill != null) {
            values.put("color_fill", entity.colorFill == null || !entity.colorFill ? 0 : 1);
        }
        if (!insert || entity.colorArgbFrame != null) {
            values.put("color_argb_frame", entity.colorArgbFrame);
        }
        if (!insert || entity.colorArgbBackground != null) {
            values.put("color_argb_background", entity.colorArgbBackground);
        }
        if (!insert || entity.colorArgbForeground != null) {
            values.put("color_argb_foreground", entity.colorArgbForeground);
        }
        if (!insert || entity.referenceTime != null) {
            values.put("reference_time", entity.referenceTime);
        }
        return values;
    }

    // Only columns contained in the set are written; a null set writes all of them.
    @Override
    public ContentValues fillValues(InternalContract.MarkHistory entity, ContentValues values, boolean insert, Set<String> columns) {
        // This follows the same rules, filtered by the set. An update with {"color_fill"} and a
        // null colorFill writes color_fill=0 and nothing else.
        if (entity.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!insert || entity.text != null) && (columns == null || columns.contains("text"))) {
            values.put("text", entity.text);
        }
        if ((!insert || entity.shape != null) && (columns == null || columns.contains("shape"))) {
            values.put("shape", entity.shape);
        }
        if ((!insert || entity.colorId != null) && (columns == null || columns.contains("color_id"))) {
            values.put("color_id", entity.colorId);
        }
        if ((!insert || entity.colorFill != null) && (columns == null || columns.contains("color_fill"))) {
            // This uses the same 0/1 encoding as above, so on update a null colorFill becomes 0
            // rather than NULL.
            values.put("color_fill", entity.colorFill == null || !entity.colorFill ? 0 : 1);
        }
        if ((!insert || entity.colorArgbFrame != null) && (columns == null || columns.contains("color_argb_frame"))) {
            values.put("color_argb_frame", entity.colorArgbFrame);
        }
        if ((!insert || entity.colorArgbBackground != null) && (columns == null || columns.contains("color_argb_background"))) {
            values.put("color_argb_background", entity.colorArgbBackground);
        }
        if ((!insert || entity.colorArgbForeground != null) && (columns == null || columns.contains("color_argb_foreground"))) {
            values.put("color_argb_foreground", entity.colorArgbForeground);
        }
        if ((!insert || entity.referenceTime != null) && (columns == null || columns.contains("reference_time"))) {
            values.put("reference_time", entity.referenceTime);
        }
        return values;
    }

    /**
     * Only keys that are present are applied, and a present null key sets a String or Long field
     * to null. referenceTime is read through getAsLong, so a String "1000" becomes 1000L.
     */
    @Override
    public InternalContract.MarkHistory applyValues(InternalContract.MarkHistory entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("text")) {
            entity.text = values.getAsString("text");
        }
        if (values.containsKey("shape")) {
            entity.shape = values.getAsString("shape");
        }
        if (values.containsKey("color_id")) {
            entity.colorId = values.getAsString("color_id");
        }
        if (values.containsKey("color_fill")) {
            // Decodes the integer: 5 becomes true, 0 becomes false, and a null or unparsable value
            // becomes false. colorFill changes only when the key exists.
            entity.colorFill = values.getAsInteger("color_fill") != null && values.getAsInteger("color_fill") != 0;
        }
        if (values.containsKey("color_argb_frame")) {
            entity.colorArgbFrame = values.getAsString("color_argb_frame");
        }
        if (values.containsKey("color_argb_background")) {
            entity.colorArgbBackground = values.getAsString("color_argb_background");
        }
        if (values.containsKey("color_argb_foreground")) {
            entity.colorArgbForeground = values.getAsString("color_argb_foreground");
        }
        if (values.containsKey("reference_time")) {
            entity.referenceTime = values.getAsLong("reference_time");
        }
        return entity;
    }

    /**
     * createEntity supplies a fresh MarkHistory, and readFromCursor then fills it from the
     * cursor's current row.
     */
    public static class MarkHistoryRowHandler implements EntityHandler<InternalContract.MarkHistory> {
        @Override
        public InternalContract.MarkHistory createEntity() {
            return new InternalContract.MarkHistory();
        }

        @Override
        public void readFromCursor(Cursor c, InternalContract.MarkHistory entity) {
            // Every column except reference_time is reset to null when NULL. referenceTime is
            // assigned only when non-NULL and otherwise keeps its previous value.
            entity.rowId = c.isNull(0) ? null : c.getLong(0);
            entity.text = c.isNull(1) ? null : c.getString(1);
            entity.shape = c.isNull(2) ? null : c.getString(2);
            entity.colorId = c.isNull(3) ? null : c.getString(3);
            // Unlike fromContentValues, a NULL color_fill here leaves colorFill null rather than
            // false.
            entity.colorFill = c.isNull(4) ? null : Boolean.valueOf(SqlUtils.intToBoolean(c.getInt(4)));
            // Indices 5 to 7 are the frame, background and foreground ARGB columns, in projection
            // order.
            entity.colorArgbFrame = c.isNull(5) ? null : c.getString(5);
            entity.colorArgbBackground = c.isNull(6) ? null : c.getString(6);
            entity.colorArgbForeground = c.isNull(7) ? null : c.getString(7);
            if (!c.isNull(8)) {
                entity.referenceTime = c.getLong(8);
            }
        }

        @Override
        public String[] getColumns() {
            return projection;
        }
    }

}
