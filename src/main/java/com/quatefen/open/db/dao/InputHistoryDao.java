/*
 * Converts InternalContract.InputHistory objects to and from rows of input_histories for the
 * TableDao base. Writes pass through fillValues, which builds ContentValues for an insert or an
 * update, optionally for a subset of columns. applyValues copies ContentValues onto an entity.
 * Reads go through the static InputHistoryRowHandler, which fills entities by cursor position,
 * following projection.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.Set;

/**
 * Maps InternalContract.InputHistory to input_histories. referenceTime is stored in reference_time,
 * and the other fields use columns of their own name.
 */
public class InputHistoryDao extends TableDao<InternalContract.InputHistory> {
    /**
     * Cursor positions follow this order: 0 _id, 1 type, 2 text, 3 reference_time.
     */
    public static final String[] projection = {
            "_id",
            "type",
            "text",
            "reference_time"
    };

    /**
     * There is one stateless handler, shared by every getHandler call.
     */
    public static final InputHistoryRowHandler rowHandler = new InputHistoryRowHandler();

    public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/inputhistory");

    @Override
    public String getTableName() {
        return "input_histories";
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
    public EntityHandler<InternalContract.InputHistory> getHandler() {
        return rowHandler;
    }

    /**
     * On insert, null fields are skipped; on update, all three data columns are put, and nulls
     * clear them. Example: type 3 with null text and referenceTime gives only type=3 on insert,
     * but on update it gives type=3, text=null and reference_time=null.
     */
    @Override
    public ContentValues fillValues(InternalContract.InputHistory entity, ContentValues values, boolean insert) {
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!insert || entity.type != null) {
            values.put("type", entity.type);
        }
        if (!insert || entity.text != null) {
            values.put("text", entity.text);
        }
        if (!insert || entity.referenceTime != null) {
            values.put("reference_time", entity.referenceTime);
        }
        return values;
    }

    // Only columns contained in the set are written; a null set writes all of them.
    @Override
    public ContentValues fillValues(InternalContract.InputHistory entity, ContentValues values, boolean insert, Set<String> columns) {
        // The set narrows the columns further. An update with {"text"} writes text alone, null or
        // not, and leaves type and reference_time untouched.
        if (entity.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!insert || entity.type != null) && (columns == null || columns.contains("type"))) {
            values.put("type", entity.type);
        }
        if ((!insert || entity.text != null) && (columns == null || columns.contains("text"))) {
            values.put("text", entity.text);
        }
        if ((!insert || entity.referenceTime != null) && (columns == null || columns.contains("reference_time"))) {
            values.put("reference_time", entity.referenceTime);
        }
        return values;
    }

    /**
     * Fields are assigned only for keys present in values. type goes through getAsInteger, so a
     * String "7" becomes 7. A key holding null sets its field to null.
     */
    @Override
    public InternalContract.InputHistory applyValues(InternalContract.InputHistory entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("type")) {
            entity.type = values.getAsInteger("type");
        }
        if (values.containsKey("text")) {
            entity.text = values.getAsString("text");
        }
        if (values.containsKey("reference_time")) {
            entity.referenceTime = values.getAsLong("reference_time");
        }
        return entity;
    }

    public static class InputHistoryRowHandler implements EntityHandler<InternalContract.InputHistory> {
        @Override
        public InternalContract.InputHistory createEntity() {
            return new InternalContract.InputHistory();
        }

        @Override
        public void readFromCursor(Cursor c, InternalContract.InputHistory entity) {
            // Only _id is reset to null on a NULL column. type, text and referenceTime are left
            // unchanged when their column is NULL.
            entity.rowId = c.isNull(0) ? null : c.getLong(0);
            // Indices 1 to 3 correspond to type, text and reference_time, in projection order.
            if (!c.isNull(1)) {
                entity.type = c.getInt(1);
            }
            if (!c.isNull(2)) {
                entity.text = c.getString(2);
            }
            if (!c.isNull(3)) {
                entity.referenceTime = c.getLong(3);
            }
        }

        @Override
        public String[] getColumns() {
            return projection;
        }
    }

}
