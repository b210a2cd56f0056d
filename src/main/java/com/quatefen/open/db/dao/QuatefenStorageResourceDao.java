/*
 * Converts InternalContract.QuatefenStorageResource objects to and from rows of
 * quatefen_storage_resources for the TableDao base. eventId and eventContentId are Longs, while
 * url and account are Strings. fillValues builds ContentValues for inserts or updates, either full
 * or limited to a column set, and applyValues copies values back. The static
 * QuatefenStorageResourceRowHandler fills entities from a cursor by position, following
 * projection.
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
 * Maps InternalContract.QuatefenStorageResource to quatefen_storage_resources. eventId is stored in
 * event_id, eventContentId in event_content_id, url in url and account in account.
 */
public class QuatefenStorageResourceDao extends TableDao<InternalContract.QuatefenStorageResource> {
    /**
     * Positions are fixed: 0 _id, 1 event_id, 2 event_content_id, 3 url, 4 account. readFromCursor
     * reads these indices.
     */
    public static final String[] projection = {
            "_id",
            "event_id",
            "event_content_id",
            "url",
            "account"
    };

    /**
     * A single stateless handler is shared by every caller of getHandler.
     */
    public static final QuatefenStorageResourceRowHandler rowHandler = new QuatefenStorageResourceRowHandler();

    /**
     * getItemUri appends a row id to this base, so id 9 gives this URI followed by /9.
     */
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
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public EntityHandler<InternalContract.QuatefenStorageResource> getHandler() {
        return rowHandler;
    }

    /**
     * On insert, null fields are left out; on update, all four data columns are written, with
     * nulls clearing them. Example: eventId 12 with the rest null gives only event_id=12 on
     * insert. On update, it also puts event_content_id, url and account as null.
     */
    @Override
    public ContentValues fillValues(InternalContract.QuatefenStorageResource entity, ContentValues values, boolean insert) {
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!insert || entity.eventId != null) {
            values.put("event_id", entity.eventId);
        }
        if (!insert || entity.eventContentId != null) {
            values.put("event_content_id", entity.eventContentId);
        }
        if (!insert || entity.url != null) {
            values.put("url", entity.url);
        }
        if (!insert || entity.account != null) {
            values.put("account", entity.account);
        }
        return values;
    }

    // Only columns contained in the set are written; a null set writes all of them.
    @Override
    public ContentValues fillValues(InternalContract.QuatefenStorageResource entity, ContentValues values, boolean insert, Set<String> columns) {
        // The set restricts the output further. An update with {"url","account"} writes just those
        // two columns, and event_id and event_content_id stay as stored.
        if (entity.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!insert || entity.eventId != null) && (columns == null || columns.contains("event_id"))) {
            values.put("event_id", entity.eventId);
        }
        if ((!insert || entity.eventContentId != null) && (columns == null || columns.contains("event_content_id"))) {
            values.put("event_content_id", entity.eventContentId);
        }
        if ((!insert || entity.url != null) && (columns == null || columns.contains("url"))) {
            values.put("url", entity.url);
        }
        if ((!insert || entity.account != null) && (columns == null || columns.contains("account"))) {
            values.put("account", entity.account);
        }
        return values;
    }

    /**
     * Each field is assigned only when its key is present, so partial ContentValues update only
     * those fields. url and account are read through getAsString.
     */
    @Override
    public InternalContract.QuatefenStorageResource applyValues(InternalContract.QuatefenStorageResource entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("event_id")) {
            // eventId and eventContentId are read as Long. A null or unconvertible value yields null.
            entity.eventId = values.getAsLong("event_id");
        }
        if (values.containsKey("event_content_id")) {
            entity.eventContentId = values.getAsLong("event_content_id");
        }
        if (values.containsKey("url")) {
            entity.url = values.getAsString("url");
        }
        if (values.containsKey("account")) {
            entity.account = values.getAsString("account");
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
            // Only rowId is reset to null on a NULL column. eventId, eventContentId, url and
            // account are assigned only when non-NULL, so a reused entity keeps its earlier values
            // for them.
            entity.rowId = c.isNull(0) ? null : c.getLong(0);
            if (!c.isNull(1)) {
                entity.eventId = c.getLong(1);
            }
            if (!c.isNull(2)) {
                entity.eventContentId = c.getLong(2);
            }
            if (!c.isNull(3)) {
                entity.url = c.getString(3);
            }
            if (!c.isNull(4)) {
                entity.account = c.getString(4);
            }
        }

        @Override
        public String[] getColumns() {
            return projection;
        }
    }

}
