/*
 * Converts InternalContract.DesignSetting objects to and from rows of the design_settings table
 * for the shared TableDao base. On the write side, fillValues turns an entity into ContentValues,
 * either for every column or for a chosen subset. On the read side, the static
 * DesignSettingRowHandler fills an entity from a cursor that was queried with projection.
 * applyValues copies ContentValues back onto an entity and touches only the keys that are present.
 * The DAO and its handler share projection, so its order fixes the cursor positions that
 * readFromCursor relies on.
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
 * Maps InternalContract.DesignSetting to the design_settings table. Each entity field is stored
 * under the column it is named after: mainId in main_id, secondaryId in secondary_id, extraId in
 * extra_id, type in type, key in key and value in value.
 */
public class DesignSettingDao extends TableDao<InternalContract.DesignSetting> {
    /**
     * Order matters here because readFromCursor reads by position: _id is index 0 and value is
     * index 6. Adding or reordering a column means changing the matching index in the handler as
     * well.
     */
    public static final String[] projection = {
            "_id",
            "main_id",
            "secondary_id",
            "extra_id",
            "type",
            "key",
            "value"
    };

    /**
     * The handler has no fields, so this single static instance is returned by every getHandler
     * call.
     */
    public static final DesignSettingRowHandler rowHandler = new DesignSettingRowHandler();

    /**
     * Base URI for the whole table; getItemUri appends a row id to it, so id 42 gives this URI
     * followed by /42.
     */
    public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/designsetting");

    @Override
    public String getTableName() {
        return "design_settings";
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
    public EntityHandler<InternalContract.DesignSetting> getHandler() {
        return rowHandler;
    }

    /**
     * On insert, a null field is left out, so the table decides that column's value; on update,
     * every data column is written and a null field clears it. _id is put whenever rowId is
     * non-null, in both modes. Example: an entity with only key set yields just key on insert, but
     * on update it yields all six data columns, five of them null.
     */
    @Override
    public ContentValues fillValues(InternalContract.DesignSetting entity, ContentValues values, boolean insert) {
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!insert || entity.mainId != null) {
            values.put("main_id", entity.mainId);
        }
        if (!insert || entity.secondaryId != null) {
            values.put("secondary_id", entity.secondaryId);
        }
        if (!insert || entity.extraId != null) {
            values.put("extra_id", entity.extraId);
        }
        if (!insert || entity.type != null) {
            values.put("type", entity.type);
        }
        if (!insert || entity.key != null) {
            values.put("key", entity.key);
        }
        if (!insert || entity.value != null) {
            values.put("value", entity.value);
        }
        return values;
    }

    // Only columns contained in the set are written; a null set writes all of them.
    @Override
    public ContentValues fillValues(InternalContract.DesignSetting entity, ContentValues values, boolean insert, Set<String> columns) {
        // The same insert and update rules apply, narrowed further by the set. Example: an update
        // with columns {"key"} writes only key, even when key is null; an insert with that set
        // writes nothing if key is null.
        if (entity.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!insert || entity.mainId != null) && (columns == null || columns.contains("main_id"))) {
            values.put("main_id", entity.mainId);
        }
        if ((!insert || entity.secondaryId != null) && (columns == null || columns.contains("secondary_id"))) {
            values.put("secondary_id", entity.secondaryId);
        }
        if ((!insert || entity.extraId != null) && (columns == null || columns.contains("extra_id"))) {
            values.put("extra_id", entity.extraId);
        }
        if ((!insert || entity.type != null) && (columns == null || columns.contains("type"))) {
            values.put("type", entity.type);
        }
        if ((!insert || entity.key != null) && (columns == null || columns.contains("key"))) {
            values.put("key", entity.key);
        }
        if ((!insert || entity.value != null) && (columns == null || columns.contains("value"))) {
            values.put("value", entity.value);
        }
        return values;
    }

    /**
     * Only keys present in values are assigned, so absent keys keep the entity's current fields,
     * while a key mapped to null sets its field to null. ContentValues does the conversion, so a
     * String "5" stored under _id is read back as 5L.
     */
    @Override
    public InternalContract.DesignSetting applyValues(InternalContract.DesignSetting entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("main_id")) {
            entity.mainId = values.getAsString("main_id");
        }
        if (values.containsKey("secondary_id")) {
            entity.secondaryId = values.getAsString("secondary_id");
        }
        if (values.containsKey("extra_id")) {
            entity.extraId = values.getAsString("extra_id");
        }
        if (values.containsKey("type")) {
            // type is read back as an Integer.
            entity.type = values.getAsInteger("type");
        }
        if (values.containsKey("key")) {
            entity.key = values.getAsString("key");
        }
        if (values.containsKey("value")) {
            entity.value = values.getAsString("value");
        }
        return entity;
    }

    public static class DesignSettingRowHandler implements EntityHandler<InternalContract.DesignSetting> {
        @Override
        public InternalContract.DesignSetting createEntity() {
            return new InternalContract.DesignSetting();
        }

        @Override
        public void readFromCursor(Cursor c, InternalContract.DesignSetting entity) {
            // rowId, extraId and value are reset to null when their column is NULL. mainId,
            // secondaryId, type and key are assigned only when non-NULL, so on a reused entity
            // they keep their earlier values.
            entity.rowId = c.isNull(0) ? null : c.getLong(0);
            if (!c.isNull(1)) {
                entity.mainId = c.getString(1);
            }
            if (!c.isNull(2)) {
                entity.secondaryId = c.getString(2);
            }
            entity.extraId = c.isNull(3) ? null : c.getString(3);
            if (!c.isNull(4)) {
                entity.type = c.getInt(4);
            }
            if (!c.isNull(5)) {
                entity.key = c.getString(5);
            }
            entity.value = c.isNull(6) ? null : c.getString(6);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }
    }

}
