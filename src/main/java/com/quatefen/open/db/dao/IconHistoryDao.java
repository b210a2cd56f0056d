/*
 * Converts InternalContract.IconHistory objects to and from rows of icon_histories for the
 * TableDao base. fillValues builds ContentValues for inserts or updates, optionally limited to a
 * set of columns. applyValues writes ContentValues back onto an entity. The static
 * IconHistoryRowHandler creates entities and fills them from a cursor whose columns follow
 * projection. That shared array ties the column list the DAO reports to the positions the handler
 * reads.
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
 * Maps InternalContract.IconHistory to icon_histories. iconType is stored in icon_type, packId in
 * pack_id, iconId in icon_id and referenceTime in reference_time.
 */
public class IconHistoryDao extends TableDao<InternalContract.IconHistory> {
    /**
     * Positions are fixed: 0 _id, 1 icon_type, 2 pack_id, 3 icon_id, 4 reference_time.
     * readFromCursor depends on this order.
     */
    public static final String[] projection = {
            "_id",
            "icon_type",
            "pack_id",
            "icon_id",
            "reference_time"
    };

    /**
     * The handler is stateless, so one shared static instance serves every caller.
     */
    public static final IconHistoryRowHandler rowHandler = new IconHistoryRowHandler();

    /**
     * getItemUri appends a row id to this base, so id 7 gives the base followed by /7.
     */
    public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/iconhistory");

    @Override
    public String getTableName() {
        return "icon_histories";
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
    public EntityHandler<InternalContract.IconHistory> getHandler() {
        return rowHandler;
    }

    /**
     * On insert, null fields are omitted; on update, all four data columns are written, and nulls
     * clear them. Example: an entity with only packId "p" yields pack_id alone on insert, but on
     * update it yields pack_id plus icon_type, icon_id and reference_time as null.
     */
    @Override
    public ContentValues fillValues(InternalContract.IconHistory entity, ContentValues values, boolean insert) {
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!insert || entity.iconType != null) {
            values.put("icon_type", entity.iconType);
        }
        if (!insert || entity.packId != null) {
            values.put("pack_id", entity.packId);
        }
        if (!insert || entity.iconId != null) {
            values.put("icon_id", entity.iconId);
        }
        if (!insert || entity.referenceTime != null) {
            values.put("reference_time", entity.referenceTime);
        }
        return values;
    }

    // Only columns contained in the set are written; a null set writes all of them.
    @Override
    public ContentValues fillValues(InternalContract.IconHistory entity, ContentValues values, boolean insert, Set<String> columns) {
        // The set limits which columns may be written, on top of the null rules. An update with
        // {"reference_time"} writes only that column, even when referenceTime is null.
        if (entity.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!insert || entity.iconType != null) && (columns == null || columns.contains("icon_type"))) {
            values.put("icon_type", entity.iconType);
        }
        if ((!insert || entity.packId != null) && (columns == null || columns.contains("pack_id"))) {
            values.put("pack_id", entity.packId);
        }
        if ((!insert || entity.iconId != null) && (columns == null || columns.contains("icon_id"))) {
            values.put("icon_id", entity.iconId);
        }
        if ((!insert || entity.referenceTime != null) && (columns == null || columns.contains("reference_time"))) {
            values.put("reference_time", entity.referenceTime);
        }
        return values;
    }

    /**
     * Fields change only for keys that are present, and a present null key sets its field to null.
     * referenceTime goes through getAsLong, so a String "1000" becomes 1000L, while an unparsable
     * string yields null.
     */
    @Override
    public InternalContract.IconHistory applyValues(InternalContract.IconHistory entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("icon_type")) {
            entity.iconType = values.getAsString("icon_type");
        }
        if (values.containsKey("pack_id")) {
            entity.packId = values.getAsString("pack_id");
        }
        if (values.containsKey("icon_id")) {
            entity.iconId = values.getAsString("icon_id");
        }
        if (values.containsKey("reference_time")) {
            entity.referenceTime = values.getAsLong("reference_time");
        }
        return entity;
    }

    public static class IconHistoryRowHandler implements EntityHandler<InternalContract.IconHistory> {
        @Override
        public InternalContract.IconHistory createEntity() {
            return new InternalContract.IconHistory();
        }

        @Override
        public void readFromCursor(Cursor c, InternalContract.IconHistory entity) {
            // rowId and packId are reset to null on a NULL column. iconType, iconId and
            // referenceTime are set only when non-NULL and otherwise keep whatever the entity
            // already held.
            entity.rowId = c.isNull(0) ? null : c.getLong(0);
            if (!c.isNull(1)) {
                entity.iconType = c.getString(1);
            }
            entity.packId = c.isNull(2) ? null : c.getString(2);
            if (!c.isNull(3)) {
                entity.iconId = c.getString(3);
            }
            if (!c.isNull(4)) {
                entity.referenceTime = c.getLong(4);
            }
        }

        @Override
        public String[] getColumns() {
            return projection;
        }
    }

}
