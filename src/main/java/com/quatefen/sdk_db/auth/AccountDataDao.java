/*
 * Reads account rows joined with cooperation service data into AccountData entities through a
 * content URI under the accountdata path. PROJECTION fixes the six columns and their order,
 * COLUMN_MAP gives each column its table-qualified name in accounts or cooperation_services, and
 * ROW_HANDLER copies a cursor row into an entity by column position. Every conversion between
 * entities and ContentValues throws UnsupportedOperationException, so the cursor-to-entity path
 * through the handler is the only mapping this class provides.
 */
package com.quatefen.sdk_db.auth;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * アカウントデータEntityに対するDAO。
 */
public class AccountDataDao extends TableDao<AccountData> {
    /** 使用可能カラム */
    public static final String[] PROJECTION;

    /**
     * The handler keeps no fields, so one shared instance serves every caller.
     */
    public static final AccountDataRowHandler ROW_HANDLER = new AccountDataRowHandler();

    /** カラム名とテーブル名付きカラム名の対応 */
    public static final Map<String, String> COLUMN_MAP;

    static {
        // The order here is the contract with bindRow, which reads column 0 as account through
        // column 5 as scope; adding or reordering a column means changing bindRow to match.
        PROJECTION = new String[] {
                "account",
                "syncable",
                "type",
                "authn_id",
                "credential",
                "scope"
        };

        // A LinkedHashMap keeps the keys in the same order as PROJECTION before the map is wrapped
        // unmodifiable; for example, type maps to cooperation_services.type while account maps to
        // accounts.account.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("account", "accounts.account");
        map.put("syncable", "accounts.syncable");
        map.put("type", "cooperation_services.type");
        map.put("authn_id", "cooperation_services.authn_id");
        map.put("credential", "cooperation_services.credential");
        map.put("scope", "cooperation_services.scope");
        COLUMN_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * コンストラクタ。
     */
    public AccountDataDao() {
        super();
    }

    /**
     * The authority comes from AppBuildConfig, not from QuatefenContract.authority as in the other
     * DAOs.
     */
    private Uri.Builder baseUriBuilder() {
        // A fresh builder on each call keeps the appended path from accumulating across calls.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AppBuildConfig.providerAuthorityQuatefen)
                .appendPath("accountdata");
    }

    /**
     * コンテンツURI取得。
     * @return コンテンツURI
     */
    @Override
    public Uri getContentUri() {
        return baseUriBuilder().build();
    }

    /**
     * 本DAOではサポートされません。
     * @param value 変換前のパラメータ
     * @param baseValue 変換後のパラメータ渡し先
     * @param onlyNonNull nullフィールドをコピーしない場合は真
     * @throws UnsupportedOperationException 常にスローします。
     */
    @Override
    public ContentValues fillValues(final AccountData value, final ContentValues baseValue, final boolean onlyNonNull) {
        throw new UnsupportedOperationException("populateTo");
    }

    /**
     * 本DAOではサポートされません。
     * @param value 変換前のパラメータ
     * @param baseValue 変換後のパラメータ渡し先
     * @param onlyNonNull nullフィールドをコピーしない場合は真
     * @param updateFields 更新対象フィールド名
     * @throws UnsupportedOperationException 常にスローします。
     */
    @Override
    public ContentValues fillValues(final AccountData value, final ContentValues baseValue, final boolean onlyNonNull, final Set<String> updateFields) {
        throw new UnsupportedOperationException("populateTo");
    }

    /**
     * 本DAOではサポートされません。
     * @param value 変換後のパラメータ渡し先
     * @param values 変換前の値
     * @throws UnsupportedOperationException 常にスローします。
     */
    @Override
    public AccountData applyValues(final AccountData value, final ContentValues values) {
        throw new UnsupportedOperationException("populateFrom");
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
     * この {@link AccountData} に対する {@link EntityHandler}
     * @return 本メソッドは常に{@link AccountDataRowHandler}を返す
     */
    @Override
    public EntityHandler<AccountData> getHandler() {
        return ROW_HANDLER;
    }

    /**
     * このDAOが参照するテーブルのテーブル名を取得。
     * @return このクラス内では常にnull
     */
    @Override
    public String getTableName() {
        // The columns come from two tables, accounts and cooperation_services, as COLUMN_MAP
        // shows, so no single table name applies.
        return null;
    }

    /**
     * このDAOのデフォルトレコードマッピング。
     */
    public static class AccountDataRowHandler implements EntityHandler {

        /**
         * Casts the untyped entity to AccountData; passing any other type raises
         * ClassCastException.
         */
        @Override
        public void readFromCursor(Cursor cursor, Object entity) {
            bindRow(cursor, (AccountData) entity);
        }

        /**
         * @return 新しい{@link AccountData}
         */
        public Object newEntity() {
            return createEntity();
        }

        /**
         * @return {@link AccountData}
         */
        public AccountData createEntity() {
            return new AccountData();
        }

        /**
         * @param c カーソル
         * @param entity 格納先エンティティ
         */
        public void bindRow(Cursor c, AccountData entity) {
            // Starting at -1 and pre-incrementing gives indexes 0 through 5 in PROJECTION order,
            // so the cursor must be projected with PROJECTION. Every field, including rowId, which
            // has no column here, is overwritten, so a reused entity carries nothing over from an
            // earlier row.
            int idx = -1;
            entity.rowId = null;
            entity.name = c.isNull(++idx) ? null : c.getString(idx);
            // The stored integer becomes true for any non-zero value, such as 1 or 2, and false
            // for 0; only a NULL column yields null.
            entity.syncable = c.isNull(++idx) ? null : SqlUtils.intToBoolean(c.getInt(idx));
            entity.type = c.isNull(++idx) ? null : c.getString(idx);
            entity.authnId = c.isNull(++idx) ? null : c.getString(idx);
            entity.credential = c.isNull(++idx) ? null : c.getString(idx);
            entity.scope = c.isNull(++idx) ? null : c.getString(idx);
        }

        /**
         * @return 本メソッドは常に{@link AccountDataDao#PROJECTION}を返す
         */
        @Override
        public String[] getColumns() {
            // Returns the same array as the outer getColumns, so both views of the columns stay
            // identical.
            return AccountDataDao.PROJECTION;
        }
    }
}
