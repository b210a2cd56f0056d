/*
 * Maps external resource deletion records to and from the external_resource_deletions table at
 * CONTENT_URI; each record holds a remote resource type, remote and local resource URIs and a sync
 * account. fillValues builds ContentValues for an insert or an update, applyValues copies
 * ContentValues onto an entity, and the nested row handler reads a cursor row into an entity by
 * position. PROJECTION fixes the column order that getColumns, the handler and readFromCursor all
 * rely on. All non-id columns are strings, and the _sync_account column maps to the syncAccount
 * field.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.Set;

/**
 * 外部リソース削除管理
 * <p>
 * 外部リソースの削除管理を行うテーブルの定義です
 * </p>
 */
public class ExternalResourceDeletionDao extends TableDao<QuatefenContract.ExternalResourceDeletion> {
    /**
     * ContentURI
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/externalresourcedeletion");

    /**
     * 項目定義
     */
    public static final String[] PROJECTION = new String[]{
            BaseColumns._ID,
            "remote_resource_type",
            "remote_resource_uri",
            "local_resource_uri",
            "_sync_account"
    };

    /**
     * A single stateless handler instance, returned by getHandler and shared by all callers.
     */
    public static final ExternalResourceDeletionRowHandler ROW_HANDLER = new ExternalResourceDeletionRowHandler();

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // For example, rowId 3 yields CONTENT_URI with /3 appended.
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public ContentValues fillValues(QuatefenContract.ExternalResourceDeletion entity, ContentValues values, boolean update) {
        // _ID is added whenever rowId is set, whether or not this is an update.
        if(entity.rowId != null) {
            values.put(BaseColumns._ID, entity.rowId);
        }
        // An insert writes every column, nulls included; an update writes only non-null fields.
        // For example, an update with only localResourceUri set produces a single
        // local_resource_uri entry, plus _ID if rowId is set.
        if(!update || entity.remoteResourceType != null) {
            values.put("remote_resource_type", entity.remoteResourceType);
        }
        if(!update || entity.remoteResourceUri != null) {
            values.put("remote_resource_uri", entity.remoteResourceUri);
        }
        if(!update || entity.localResourceUri != null) {
            values.put("local_resource_uri", entity.localResourceUri);
        }
        if(!update || entity.syncAccount != null) {
            values.put("_sync_account", entity.syncAccount);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(
            QuatefenContract.ExternalResourceDeletion entity, ContentValues values, boolean update, Set<String> includes) {
        // includesがnullでなければ、含まれる項目のみ設定
        if(entity.rowId != null && (includes == null || includes.contains(BaseColumns._ID))) {
            values.put(BaseColumns._ID, entity.rowId);
        }
        // Each column must pass both the insert/update null rule and the includes filter, and a
        // null includes turns the filter off. Example: an insert with includes {"_sync_account"}
        // writes _sync_account even when syncAccount is null, and no other non-id column; an empty
        // set writes nothing, not even _ID.
        if((!update || entity.remoteResourceType != null) && (includes == null || includes.contains("remote_resource_type"))) {
            values.put("remote_resource_type", entity.remoteResourceType);
        }
        if((!update || entity.remoteResourceUri != null) && (includes == null || includes.contains("remote_resource_uri"))) {
                values.put("remote_resource_uri", entity.remoteResourceUri);
        }
        if((!update || entity.localResourceUri != null) && (includes == null || includes.contains("local_resource_uri"))) {
                values.put("local_resource_uri", entity.localResourceUri);
        }
        if((!update || entity.syncAccount != null) && (includes == null || includes.contains("_sync_account"))) {
                values.put("_sync_account", entity.syncAccount);
        }
        return values;
    }

    @Override
    public QuatefenContract.ExternalResourceDeletion applyValues(QuatefenContract.ExternalResourceDeletion entity, ContentValues values) {
        // Copies only the keys present in values; a key that is present with a null value clears
        // the field.
        if(values.containsKey(BaseColumns._ID)) {
            entity.rowId = values.getAsLong(BaseColumns._ID);
        }
        if(values.containsKey("remote_resource_type")) {
            entity.remoteResourceType = values.getAsString("remote_resource_type");
        }
        if(values.containsKey("remote_resource_uri")) {
            entity.remoteResourceUri = values.getAsString("remote_resource_uri");
        }
        if(values.containsKey("local_resource_uri")) {
            entity.localResourceUri = values.getAsString("local_resource_uri");
        }
        if(values.containsKey("_sync_account")) {
            entity.syncAccount = values.getAsString("_sync_account");
        }
        return entity;
    }

    @Override
    public String[] getColumns() {
        return PROJECTION;
    }

    @Override
    public EntityHandler<QuatefenContract.ExternalResourceDeletion> getHandler() {
        return ROW_HANDLER;
    }

    @Override
    public String getTableName() {
        return "external_resource_deletions";
    }

    /**
     * 外部リソース削除管理テーブルの行データをカーソルから取得するクラス
     * <p>
     * 外部リソース削除管理テーブルのTable定義に合わせてカーソルから外部リソース削除管理エンティティに
     * データを取得します。
     * </p>
     */
    public static class ExternalResourceDeletionRowHandler implements EntityHandler<QuatefenContract.ExternalResourceDeletion> {

        /**
         * カーソルの項目定義を取得
         */
        @Override
        public String[] getColumns() {
            return PROJECTION;
        }

        /**
         * エンティティを生成して返す
         */
        @Override
        public QuatefenContract.ExternalResourceDeletion createEntity() {
            return new QuatefenContract.ExternalResourceDeletion();
        }

        /**
         * カーソルから行データをエンティティにセット
         */
        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.ExternalResourceDeletion entity) {
            // Reads by position in PROJECTION order, from 0 _ID through 4 _sync_account. Every
            // field, rowId included, is assigned, so a NULL column always yields null and no value
            // carries over from a row read earlier into the same entity.
            int i = 0;
            entity.rowId = cursor.isNull(i) ? null : cursor.getLong(i); i++;
            entity.remoteResourceType = cursor.isNull(i) ? null : cursor.getString(i); i++;
            entity.remoteResourceUri = cursor.isNull(i) ? null : cursor.getString(i); i++;
            entity.localResourceUri = cursor.isNull(i) ? null : cursor.getString(i); i++;
            entity.syncAccount = cursor.isNull(i) ? null : cursor.getString(i);
        }
    }
}
