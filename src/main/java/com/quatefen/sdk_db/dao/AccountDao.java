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
 * アカウントEntityに対するDAO。
 */
public class AccountDao extends TableDao<QuatefenContract.Account> {

    public static final Uri CONTENT_URI;

    /** 使用可能カラム */
    public static final String[] PROJECTION;
    static {
        // Built once from QuatefenContract.authority. getItemUri appends the row id to this URI.
        CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority
                + "/account");

        // bindRow reads columns 0 to 3 by position, so this order must match it.
        PROJECTION = new String[] {
                "_id",
                "account",
                "syncable",
                "priority"
        };
    }

    /**
     * A single shared handler; it holds no per-row state.
     */
    public static final AccountRowHandler ROW_HANDLER = new AccountRowHandler();

    /**
     * コンストラクタ。
     */
    public AccountDao() {
        super();
    }

    /**
     * この {@link AccountDao} に対する {@link EntityHandler}
     * @return 本メソッドは常に{@link AccountRowHandler}を返す
     */
    @Override
    public EntityHandler<QuatefenContract.Account> getHandler() {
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
     * @param accountId アカウントID
     * @return コンテンツItemURI
     */
    @Override
    public Uri getItemUri(long accountId) {
        return ContentUris.withAppendedId(CONTENT_URI, accountId);
    }

    /**
     * このDAOが参照するテーブルのテーブル名を取得。
     * @return このクラス内では常に"accounts"を返す
     */
    @Override
    public String getTableName() {
        return "accounts";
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
    public static class AccountRowHandler implements EntityHandler {

        @Override
        public void readFromCursor(Cursor cursor, Object entity) {
            bindRow(cursor, (QuatefenContract.Account) entity);
        }

        /**
         * @return 新しい{@link QuatefenContract.Account}
         */
        public Object newEntity() {
            return createEntity();
        }

        /**
         * @return {@link QuatefenContract.Account}
         */
        public QuatefenContract.Account createEntity() {
            return new QuatefenContract.Account();
        }

        /**
         * @param c カーソル
         * @param entity 格納先エンティティ
         */
        public void bindRow(Cursor c, QuatefenContract.Account entity) {
            // id and syncable are set to null for a NULL column. account and priority keep their
            // previous values, so a reused entity can carry them over from an earlier row.
            entity.rowId = c.isNull(0) ? null : c.getLong(0);
            if(!c.isNull(1)) entity.account = c.getString(1);
            // The int syncable column is read back as a Boolean.
            entity.syncable = c.isNull(2) ? null : SqlUtils.intToBoolean(c.getInt(2));
            if(!c.isNull(3)) entity.priority = c.getInt(3);
        }

        /**
         * @return 本メソッドは常に{@link AccountDao#PROJECTION}を返す
         */
        @Override
        public String[] getColumns() {
            return AccountDao.PROJECTION;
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
    public ContentValues fillValues(final QuatefenContract.Account value, final ContentValues baseValue, final boolean onlyNonNull) {
        final ContentValues values = baseValue;

        // id is written whenever it is non-null, regardless of onlyNonNull. A null id is never
        // written, even as NULL.
        if (value.rowId != null) {
            values.put("_id", value.rowId);
        }
        if (!onlyNonNull || value.account != null) {
            values.put("account", value.account);
        }
        if (!onlyNonNull || value.syncable != null) {
            // When onlyNonNull is false, a null syncable is stored as 0, not NULL. true gives 1.
            values.put("syncable", value.syncable != null && value.syncable ? 1 : 0);
        }
        if (!onlyNonNull || value.priority != null) {
            // A null priority is stored as SQL NULL when onlyNonNull is false.
            values.put("priority", value.priority);
        }
        return values;
    }

    /**
     * 指定のパラメータを引数値コンテナへセットします。
     *
     * @param value パラメータ
     * @param baseValue 引数の格納先
     * @param onlyNonNull nullフィールドをコピーしない場合は真
     * @param updateFields 更新対象フィールド名
     */
    @Override
    public ContentValues fillValues(final QuatefenContract.Account value, final ContentValues baseValue, final boolean onlyNonNull, final Set<String>  updateFields) {
        final ContentValues values = baseValue;

        // A null updateFields means every field. The names checked are column names, not entity
        // field names.
        if (value.rowId != null  && (updateFields == null || updateFields.contains("_id"))) {
            values.put("_id", value.rowId);
        }
        if ((!onlyNonNull || value.account != null) && (updateFields == null || updateFields.contains("account"))) {
            values.put("account", value.account);
        }
        if ((!onlyNonNull || value.syncable != null) && (updateFields == null || updateFields.contains("syncable"))) {
            values.put("syncable", value.syncable != null && value.syncable ? 1 : 0);
        }
        if ((!onlyNonNull || value.priority != null) && (updateFields == null || updateFields.contains("priority"))) {
            values.put("priority", value.priority);
        }
        return values;
    }

    /**
     * 引数値コンテナの値をパラメータへセットします。
     *
     * @param value 変換後のパラメータ渡し先
     * @param values 変換前の値
     */
    @Override
    public QuatefenContract.Account applyValues(final QuatefenContract.Account value, final ContentValues values) {

        // Only keys present in values are copied; other fields of value keep their contents.
        if (values.containsKey("_id")) {
            value.rowId = values.getAsLong("_id");
        }
        if (values. containsKey("account")) {
            value.account = values.getAsString("account");
        }
        if (values. containsKey("syncable")) {
            // A present but null syncable becomes false, not null.
            value.syncable = values.getAsInteger("syncable") != null && values.getAsInteger("syncable") != 0;
        }
        if (values. containsKey("priority")) {
            value.priority = values.getAsInteger("priority");
        }
        return value;
    }
}
