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
 * Maps InternalContract.QuatefenStorageResource to quatefen_storage_resources. storageId is stored in
 * event_id, size in event_content_id, path in url and name in account.
 */
public class QuatefenStorageResourceDao extends TableDao<InternalContract.QuatefenStorageResource> {
    /**
     * The order must match populate: _id 0, event_id 1, event_content_id 2, url 3, account 4.
     */
    public static final String[] projection = {
            "_id",
            "event_id",
            "event_content_id",
            "url",
            "account"
    };

    public static final QuatefenStorageResourceRowHandler rowHandler = new QuatefenStorageResourceRowHandler();

    public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/jortestorageresource");

    @Override
    public String getTableName() {
        return "quatefen_storage_resources";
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
        // For example, id 12 gives .../jortestorageresource/12.
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public EntityHandler<InternalContract.QuatefenStorageResource> getHandler() {
        return rowHandler;
    }

    @Override
    public ContentValues fillValues(InternalContract.QuatefenStorageResource entity, ContentValues values, boolean insert) {
        // rowId is written whenever it is set, on insert and update alike.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        // Insert omits null fields. Update writes every field, so a null clears the column.
        if (!insert || entity.storageId != null) {
            values.put("event_id", entity.storageId);
        }
        if (!insert || entity.size != null) {
            values.put("event_content_id", entity.size);
        }
        if (!insert || entity.path != null) {
            values.put("url", entity.path);
        }
        if (!insert || entity.name != null) {
            values.put("account", entity.name);
        }
        return values;
    }

    // Only columns contained in the set are written; a null set writes all of them.
    @Override
    public ContentValues fillValues(InternalContract.QuatefenStorageResource entity, ContentValues values, boolean insert, Set<String> columns) {
        // These follow the same rules as the overload above, and each column is also filtered by
        // the set.
        if (entity.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!insert || entity.storageId != null) && (columns == null || columns.contains("event_id"))) {
            values.put("event_id", entity.storageId);
        }
        if ((!insert || entity.size != null) && (columns == null || columns.contains("event_content_id"))) {
            values.put("event_content_id", entity.size);
        }
        if ((!insert || entity.path != null) && (columns == null || columns.contains("url"))) {
            values.put("url", entity.path);
        }
        if ((!insert || entity.name != null) && (columns == null || columns.contains("account"))) {
            values.put("account", entity.name);
        }
        return values;
    }

    @Override
    public InternalContract.QuatefenStorageResource applyValues(InternalContract.QuatefenStorageResource entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("event_id")) {
            // storageId and size are read as Long. A null or unconvertible value yields null.
            entity.storageId = values.getAsLong("event_id");
        }
        if (values.containsKey("event_content_id")) {
            entity.size = values.getAsLong("event_content_id");
        }
        if (values.containsKey("url")) {
            entity.path = values.getAsString("url");
        }
        if (values.containsKey("account")) {
            entity.name = values.getAsString("account");
        }
        return entity;
    }

    public static class QuatefenStorageResourceRowHandler implements EntityHandler<InternalContract.QuatefenStorageResource> {
        @Override
        public InternalContract.QuatefenStorageResource createEntity() {
            return new InternalContract.QuatefenStorageResource();
        }

        @Override
        public void readFromCursor(Cursor c, InternalContract.QuatefenStorageResource entity) {
            // Only _id is set to null on NULL. The other fields are assigned only for non-NULL
            // columns and otherwise keep what the entity already held.
            entity.rowId = c.isNull(0) ? null : c.getLong(0);
            if (!c.isNull(1)) {
                entity.storageId = c.getLong(1);
            }
            if (!c.isNull(2)) {
                entity.size = c.getLong(2);
            }
            if (!c.isNull(3)) {
                entity.path = c.getString(3);
            }
            if (!c.isNull(4)) {
                entity.name = c.getString(4);
            }
        }

        @Override
        public String[] getColumns() {
            // This is the same projection as the DAO's, so column positions match populate.
            return projection;
        }
    }

}
