/*
 * Translates between the event_contents table and QuatefenContract.EventContent, with PROJECTION
 * as the single column list for both directions. The shared row handler fills an entity from a
 * cursor by column position and turns integer flag columns into Boolean fields through
 * SqlUtils.intToBoolean. fillValues goes the other way, building ContentValues for a full write or
 * a partial one and optionally keeping only listed columns, and writes the four Boolean fields as
 * 1 or 0. applyValues copies a ContentValues back onto an entity, reading those four flags as
 * nonzero for true, so the same values used for a database write can update an entity in memory.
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
 * Table access object for event contents. It maps rows of event_contents to
 * QuatefenContract.EventContent and back, storing four Boolean fields as integer columns.
 */
public class EventContentDao extends TableDao<QuatefenContract.EventContent> {

    /**
     * Collection URI under the contract's authority; getItemUri appends a row id to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/eventcontent");

    /**
     * readRow depends on this order: index 0 is _id, 7 real_upload, 8 jphoto_thumb, 11
     * local_dirty, 13 external_resource_save and 15 to 18 the four _sync_ columns. Inserting or
     * reordering an entry without changing readRow makes it read the wrong columns or convert text
     * as an int.
     */
    public static final String[] PROJECTION = {
            "_id",
            "event_id",
            "content_id",
            "sequence",
            "type",
            "value",
            "local_value",
            "real_upload",
            "jphoto_thumb",
            "verifier",
            "local_verifier",
            "local_dirty",
            "search_text",
            "external_resource_save",
            "batch_id",
            "_sync_account",
            "_sync_failure",
            "_sync_last_status",
            "_sync_event_id",
    };

    /**
     * One handler with no fields, shared by every DAO instance and returned by getHandler.
     */
    public static final EventContentRowHandler ROW_HANDLER;

    static {
        ROW_HANDLER = new EventContentRowHandler();
    }

    public static class EventContentRowHandler implements EntityHandler<QuatefenContract.EventContent> {

        @Override
        public String[] getColumns() {
            return PROJECTION;
        }

        @Override
        public QuatefenContract.EventContent createEntity() {
            return createInstance();
        }

        public QuatefenContract.EventContent createInstance() {
            return new QuatefenContract.EventContent();
        }

        @Override
        public void readFromCursor(Cursor c, QuatefenContract.EventContent instance) {
            readRow(c, instance);
        }

        /**
         * The cursor must be on a row and projected with PROJECTION. event_id, content_id,
         * sequence, type, value and _sync_failure are assigned only when the column is not NULL,
         * so an instance reused across rows keeps the earlier row's value for them; every other
         * field is set to null on NULL.
         */
        public void readRow(Cursor c, QuatefenContract.EventContent instance) {
            instance.rowId = c.isNull(0) ? null : c.getLong(0);
            if (!c.isNull(1)) {
                instance.eventId = c.getLong(1);
            }
            if (!c.isNull(2)) {
                instance.contentId = c.getString(2);
            }
            if (!c.isNull(3)) {
                instance.sequence = c.getInt(3);
            }
            if (!c.isNull(4)) {
                instance.type = c.getString(4);
            }
            if (!c.isNull(5)) {
                instance.value = c.getString(5);
            }
            instance.localValue = c.isNull(6) ? null : c.getString(6);
            // A NULL flag column stays null here instead of becoming false; a value goes through
            // SqlUtils.intToBoolean, so its mapping of integers decides the result.
            instance.realUpload = c.isNull(7) ? null : SqlUtils.intToBoolean(c.getInt(7));
            instance.jphotoThumb = c.isNull(8) ? null : SqlUtils.intToBoolean(c.getInt(8));
            instance.verifier = c.isNull(9) ? null : c.getString(9);
            instance.localVerifier = c.isNull(10) ? null : c.getString(10);
            instance.localDirty = c.isNull(11) ? null : SqlUtils.intToBoolean(c.getInt(11));
            instance.searchText = c.isNull(12) ? null : c.getString(12);
            instance.externalResourceSave = c.isNull(13) ? null : SqlUtils.intToBoolean(c.getInt(13));
            instance.batchId = c.isNull(14) ? null : c.getString(14);
            instance.syncAccount = c.isNull(15) ? null : c.getString(15);
            // _sync_failure is an int count column and, unlike the other _sync_ columns, keeps any
            // earlier value when NULL.
            if (!c.isNull(16)) {
                instance.syncFailure = c.getInt(16);
            }
            instance.syncLastStatus = c.isNull(17) ? null : c.getString(17);
            instance.syncEventId = c.isNull(18) ? null : c.getString(18);
        }
    }

    @Override
    public String getTableName() {
        return "event_contents";
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // Example: row id 9 gives the collection URI with /9 as its last path segment.
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public ContentValues fillValues(QuatefenContract.EventContent entity, ContentValues values, boolean partial) {
        // _id is put only when known, in both modes, so an entity without a row id adds no _id
        // key.
        if(entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if(!(partial == true && entity.eventId == null)) {
            values.put("event_id", entity.eventId);
        }
        if(!(partial == true && entity.contentId == null)) {
            values.put("content_id", entity.contentId);
        }
        if(!(partial == true && entity.sequence == null)) {
            values.put("sequence", entity.sequence);
        }
        if(!(partial == true && entity.type == null)) {
            values.put("type", entity.type);
        }
        if(!(partial == true && entity.value == null)) {
            values.put("value", entity.value);
        }
        if(!(partial == true && entity.localValue == null)) {
            values.put("local_value", entity.localValue);
        }
        // The flag goes in as 1 or 0, never as null: in full mode a null realUpload is written as
        // 0, while in partial mode it is skipped. The same holds for jphoto_thumb, local_dirty and
        // external_resource_save below.
        if(!(partial == true && entity.realUpload == null)) {
            values.put("real_upload", entity.realUpload != null && entity.realUpload ? 1 : 0);
        }
        if(!(partial == true && entity.jphotoThumb == null)) {
            values.put("jphoto_thumb", entity.jphotoThumb != null && entity.jphotoThumb ? 1 : 0);
        }
        if(!(partial == true && entity.verifier == null)) {
            values.put("verifier", entity.verifier);
        }
        if(!(partial == true && entity.localVerifier == null)) {
            values.put("local_verifier", entity.localVerifier);
        }
        if(!(partial == true && entity.localDirty == null)) {
            values.put("local_dirty", entity.localDirty != null && entity.localDirty ? 1 : 0);
        }
        if(!(partial == true && entity.searchText == null)) {
            values.put("search_text", entity.searchText);
        }
        if(!(partial == true && entity.externalResourceSave == null)) {
            values.put("external_resource_save", entity.externalResourceSave != null && entity.externalResourceSave ? 1 : 0);
        }
        if(!(partial == true && entity.batchId == null)) {
            values.put("batch_id", entity.batchId);
        }
        if(!(partial == true && entity.syncAccount == null)) {
            values.put("_sync_account", entity.syncAccount);
        }
        // _sync_failure goes in as an integer, while the other _sync_ fields go in as text.
        if(!(partial == true && entity.syncFailure == null)) {
            values.put("_sync_failure", entity.syncFailure);
        }
        if(!(partial == true && entity.syncLastStatus == null)) {
            values.put("_sync_last_status", entity.syncLastStatus);
        }
        if(!(partial == true && entity.syncEventId == null)) {
            values.put("_sync_event_id", entity.syncEventId);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(QuatefenContract.EventContent entity, ContentValues values, boolean partial, Set<String> columns) {
        if(entity.rowId != null && (columns == null || columns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if(!(partial == true && entity.eventId == null) && (columns == null || columns.contains("event_id"))) {
            values.put("event_id", entity.eventId);
        }
        if(!(partial == true && entity.contentId == null) && (columns == null || columns.contains("content_id"))) {
            values.put("content_id", entity.contentId);
        }
        if(!(partial == true && entity.sequence == null) && (columns == null || columns.contains("sequence"))) {
            values.put("sequence", entity.sequence);
        }
        if(!(partial == true && entity.type == null) && (columns == null || columns.contains("type"))) {
            values.put("type", entity.type);
        }
        if(!(partial == true && entity.value == null) && (columns == null || columns.contains("value"))) {
            values.put("value", entity.value);
        }
        if(!(partial == true && entity.localValue == null) && (columns == null || columns.contains("local_value"))) {
            values.put("local_value", entity.localValue);
        }
        // The filter is checked after the partial test, so in full mode a null flag still needs
        // its column name in the set before 0 is put.
        if(!(partial == true && entity.realUpload == null) && (columns == null || columns.contains("real_upload"))) {
            values.put("real_upload", entity.realUpload != null && entity.realUpload ? 1 : 0);
        }
        if(!(partial == true && entity.jphotoThumb == null) && (columns == null || columns.contains("jphoto_thumb"))) {
            values.put("jphoto_thumb", entity.jphotoThumb != null && entity.jphotoThumb ? 1 : 0);
        }
        if(!(partial == true && entity.verifier == null) && (columns == null || columns.contains("verifier"))) {
            values.put("verifier", entity.verifier);
        }
        if(!(partial == true && entity.localVerifier == null) && (columns == null || columns.contains("local_verifier"))) {
            values.put("local_verifier", entity.localVerifier);
        }
        if(!(partial == true && entity.localDirty == null) && (columns == null || columns.contains("local_dirty"))) {
            values.put("local_dirty", entity.localDirty != null && entity.localDirty ? 1 : 0);
        }
        if(!(partial == true && entity.searchText == null) && (columns == null || columns.contains("search_text"))) {
            values.put("search_text", entity.searchText);
        }
        if(!(partial == true && entity.externalResourceSave == null) && (columns == null || columns.contains("external_resource_save"))) {
            values.put("external_resource_save", entity.externalResourceSave != null && entity.externalResourceSave ? 1 : 0);
        }
        if(!(partial == true && entity.batchId == null) && (columns == null || columns.contains("batch_id"))) {
            values.put("batch_id", entity.batchId);
        }
        if(!(partial == true && entity.syncAccount == null) && (columns == null || columns.contains("_sync_account"))) {
            values.put("_sync_account", entity.syncAccount);
        }
        if(!(partial == true && entity.syncFailure == null) && (columns == null || columns.contains("_sync_failure"))) {
            values.put("_sync_failure", entity.syncFailure);
        }
        if(!(partial == true && entity.syncLastStatus == null) && (columns == null || columns.contains("_sync_last_status"))) {
            values.put("_sync_last_status", entity.syncLastStatus);
        }
        if(!(partial == true && entity.syncEventId == null) && (columns == null || columns.contains("_sync_event_id"))) {
            values.put("_sync_event_id", entity.syncEventId);
        }
        return values;
    }

    @Override
    public QuatefenContract.EventContent applyValues(QuatefenContract.EventContent entity, ContentValues values) {
        if(values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if(values.containsKey("event_id")) {
            entity.eventId = values.getAsLong("event_id");
        }
        if(values.containsKey("content_id")) {
            entity.contentId = values.getAsString("content_id");
        }
        if(values.containsKey("sequence")) {
            entity.sequence = values.getAsInteger("sequence");
        }
        if(values.containsKey("type")) {
            entity.type = values.getAsString("type");
        }
        if(values.containsKey("value")) {
            entity.value = values.getAsString("value");
        }
        if(values.containsKey("local_value")) {
            entity.localValue = values.getAsString("local_value");
        }
        if(values.containsKey("real_upload")) {
            // A flag key is true only when its value converts to a nonzero integer; a key mapped
            // to null gives false, not null, unlike readRow, which leaves null for a NULL column.
            // Example: real_upload=2 gives true, real_upload=0 or null gives false. The other
            // three flags follow the same rule.
            entity.realUpload = values.getAsInteger("real_upload") != null && values.getAsInteger("real_upload") != 0;
        }
        if(values.containsKey("jphoto_thumb")) {
            entity.jphotoThumb = values.getAsInteger("jphoto_thumb") != null && values.getAsInteger("jphoto_thumb") != 0;
        }
        if(values.containsKey("verifier")) {
            entity.verifier = values.getAsString("verifier");
        }
        if(values.containsKey("local_verifier")) {
            entity.localVerifier = values.getAsString("local_verifier");
        }
        if(values.containsKey("local_dirty")) {
            entity.localDirty = values.getAsInteger("local_dirty") != null && values.getAsInteger("local_dirty") != 0;
        }
        if(values.containsKey("search_text")) {
            entity.searchText = values.getAsString("search_text");
        }
        if(values.containsKey("external_resource_save")) {
            entity.externalResourceSave = values.getAsInteger("external_resource_save") != null && values.getAsInteger("external_resource_save") != 0;
        }
        if(values.containsKey("batch_id")) {
            entity.batchId = values.getAsString("batch_id");
        }
        if(values.containsKey("_sync_account")) {
            entity.syncAccount = values.getAsString("_sync_account");
        }
        if(values.containsKey("_sync_failure")) {
            // _sync_failure is read as an integer, so a key mapped to null clears the field.
            entity.syncFailure = values.getAsInteger("_sync_failure");
        }
        if(values.containsKey("_sync_last_status")) {
            entity.syncLastStatus = values.getAsString("_sync_last_status");
        }
        if(values.containsKey("_sync_event_id")) {
            entity.syncEventId = values.getAsString("_sync_event_id");
        }
        return entity;
    }

    @Override
    public String[] getColumns() {
        return PROJECTION;
    }

    @Override
    public EntityHandler<QuatefenContract.EventContent> getHandler() {
        return ROW_HANDLER;
    }

}
