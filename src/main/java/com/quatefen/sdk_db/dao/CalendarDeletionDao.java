/*
 * Maps rows of the calendar_deletions table, with columns _id, _sync_id and _sync_account, to
 * CalendarDeletion entities and back. CONTENT_URI is built once from QuatefenContract.authority,
 * and getItemUri appends a row id to it. Reads go through ROW_HANDLER, which copies a cursor row
 * into an entity by column position. fillValues copies entity fields into a caller's
 * ContentValues, optionally skipping nulls or limiting itself to named columns, while applyValues
 * copies present keys back into an entity.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.Set;

/**
 * カレンダー削除Entityに対するDAO。
 */
public class CalendarDeletionDao extends TableDao<QuatefenContract.CalendarDeletion> {

    public static final Uri CONTENT_URI;

    /** 使用可能カラム */
    public static final String[] PROJECTION;
    static {
        // Built once from QuatefenContract.authority. getItemUri appends the row id to this URI.
        CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority
                + "/calendardeletion");

        // bindRow reads these by index, 0 for _id, 1 for _sync_id and 2 for _sync_account, so the
        // order must not change without changing bindRow.
        PROJECTION = new String[] {
                "_id",
                "_sync_id",
                "_sync_account"
        };
    }

    /**
     * The handler has no fields, so one instance is shared.
     */
    public static final CalendarDeletionRowHandler ROW_HANDLER = new CalendarDeletionRowHandler();

    /**
     * コンストラクタ。
     */
    public CalendarDeletionDao() {
        super();
    }

    /**
     * この {@link CalendarDeletionDao} に対する {@link EntityHandler}
     * @return 本メソッドは常に{@link CalendarDeletionRowHandler}を返す
     */
    @Override
    public EntityHandler<QuatefenContract.CalendarDeletion> getHandler() {
        return ROW_HANDLER;
    }

    /**
     * コンテンツURI取得。
     * @return コンテンツURI
     */
    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    /**
     * コンテンツItemURI取得。
     * @param calendarDeletionId カレンダー削除ID
     * @return コンテンツItemURI
     */
    @Override
    public Uri getItemUri(long calendarDeletionId) {
        // For an id of 42 this yields CONTENT_URI with /42 appended.
        return ContentUris.withAppendedId(CONTENT_URI, calendarDeletionId);
    }

    /**
     * このDAOが参照するテーブルのテーブル名を取得。
     * @return このクラス内では常に"calendar_deletions"を返す
     */
    @Override
    public String getTableName() {
        return "calendar_deletions";
    }

    /**
     * このDAOが使用可能なカラム一覧を取得。
     * @return 使用可能なカラム一覧
     */
    @Override
    public String[] getColumns() {
        return PROJECTION;
    }

    /**
     * このDAOのデフォルトレコードマッピング。
     */
    public static class CalendarDeletionRowHandler implements EntityHandler {

        @Override
        public void readFromCursor(Cursor cursor, Object entity) {
            // Casts the untyped entity to CalendarDeletion; any other type raises
            // ClassCastException.
            bindRow(cursor, (QuatefenContract.CalendarDeletion) entity);
        }

        /**
         * @return 新しい{@link QuatefenContract.CalendarDeletion}
         */
        public Object newEntity() {
            return createEntity();
        }

        /**
         * @return {@link QuatefenContract.CalendarDeletion}
         */
        public QuatefenContract.CalendarDeletion createEntity() {
            return new QuatefenContract.CalendarDeletion();
        }

        /**
         * @param c カーソル
         * @param entity 格納先エンティティ
         */
        public void bindRow(Cursor c, QuatefenContract.CalendarDeletion entity) {
            // The cursor must use PROJECTION order. rowId and syncAccount become null for a NULL
            // column, but syncId keeps its previous value then, so an entity reused across rows
            // can carry syncId over from an earlier row.
            entity.rowId = c.isNull(0) ? null : c.getLong(0);
            if(!c.isNull(1)) entity.syncId = c.getString(1);
            entity.syncAccount = c.isNull(2) ? null : c.getString(2);
        }

        /**
         * @return 本メソッドは常に{@link CalendarDeletionDao#PROJECTION}を返す
         */
        @Override
        public String[] getColumns() {
            return CalendarDeletionDao.PROJECTION;
        }
    }

    /**
     * 指定のパラメータを引数値コンテナへセットします。
     *
     * @param value パラメータ
     * @param baseValue 引数の格納先
     * @param onlyNonNull nullフィールドをコピーしない場合は真
     */
    @Override
    public ContentValues fillValues(final QuatefenContract.CalendarDeletion value, final ContentValues baseValue, final boolean onlyNonNull) {
        // No copy is made: entries go into the caller's container, overwriting same-named keys,
        // and that object is returned.
        final ContentValues values = baseValue;

        // _id is written only when rowId is set, whatever onlyNonNull says, so a null id never
        // puts an _id key.
        if (value.rowId != null) {
            values.put("_id", value.rowId);
        }
        // With onlyNonNull true, a null syncId leaves _sync_id absent; with it false, the key is
        // put with a null value.
        if (!onlyNonNull || value.syncId != null) {
            values.put("_sync_id", value.syncId);
        }
        if (!onlyNonNull || value.syncAccount != null) {
            values.put("_sync_account", value.syncAccount);
        }
        return values;
    }

    /**
     * 指定のパラメータを引数値コンテナへセットします。
     *
     * @param value パラメータ
     * @param baseValue 引数の格納先
     * @param onlyNonNull nullフィールドをコピーしない場合は真
     * @param updateFields 更新対象項目一覧
     */
    @Override
    public ContentValues fillValues(final QuatefenContract.CalendarDeletion value, final ContentValues baseValue, final boolean onlyNonNull, final Set<String>  updateFields) {
        final ContentValues values = baseValue;

        // A null updateFields selects every column; otherwise entries are matched as column names,
        // not field names, so {"_sync_account"} with onlyNonNull false puts only _sync_account,
        // even when it is null.
        if (value.rowId != null && (updateFields == null || updateFields.contains("_id"))) {
            values.put("_id", value.rowId);
        }
        if ((!onlyNonNull || value.syncId != null) && (updateFields == null || updateFields.contains("_sync_id"))) {
            values.put("_sync_id", value.syncId);
        }
        if ((!onlyNonNull || value.syncAccount != null) && (updateFields == null || updateFields.contains("_sync_account"))) {
            values.put("_sync_account", value.syncAccount);
        }
        return values;
    }

    /**
     * 引数値コンテナの値をパラメータへセットします。
     *
     * @param value 変換後のパラメータ渡し先
     * @param values 変換前のパラメータ
     */
    @Override
    public QuatefenContract.CalendarDeletion applyValues(final QuatefenContract.CalendarDeletion value, final ContentValues values) {

        // Only keys present in values are copied, so absent keys leave fields untouched; getAsLong
        // yields null when the stored value cannot be converted to a long.
        if (values.containsKey("_id")) {
            value.rowId = values.getAsLong("_id");
        }
        if (values. containsKey("_sync_id")) {
            value.syncId = values.getAsString("_sync_id");
        }
        if (values. containsKey("_sync_account")) {
            value.syncAccount = values.getAsString("_sync_account");
        }
        // The entity passed in is returned, updated in place.
        return value;
    }
}
