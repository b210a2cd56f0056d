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
 * カレンダー固有拡張プロパティEntityに対するDAO。
 */
public class CalendarExtendedPropertyDao extends TableDao<QuatefenContract.CalendarExtendedProperty> {

    public static final Uri CONTENT_URI;

    /** 使用可能カラム */
    public static final String[] PROJECTION;
    static {
        // Built once from QuatefenContract.authority. getItemUri appends the row id to this URI.
        CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority
                + "/calendarextendedproperty");

        // bindRow reads columns 0 to 3 by position, so this order must match it.
        PROJECTION = new String[] {
                "_id",
                "calendar_id",
                "key",
                "value"
        };
    }

    /**
     * A single shared handler; it holds no per-row state.
     */
    public static final CalendarExtendedPropertyRowHandler ROW_HANDLER = new CalendarExtendedPropertyRowHandler();

    /**
     * コンストラクタ。
     */
    public CalendarExtendedPropertyDao() {
        super();
    }

    /**
     * この {@link CalendarExtendedPropertyDao} に対する {@link EntityHandler}
     * @return 本メソッドは常に{@link CalendarExtendedPropertyRowHandler}を返す
     */
    @Override
    public EntityHandler<QuatefenContract.CalendarExtendedProperty> getHandler() {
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
     * @param extendedPropertiesId 拡張プロパティID
     * @return コンテンツItemURI
     */
    @Override
    public Uri getItemUri(long extendedPropertiesId) {
        return ContentUris.withAppendedId(CONTENT_URI, extendedPropertiesId);
    }

    /**
     * このDAOが参照するテーブルのテーブル名を取得。
     * @return このクラス内では常に"calendar_extended_properties"を返す
     */
    @Override
    public String getTableName() {
        return "calendar_extended_properties";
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
    public static class CalendarExtendedPropertyRowHandler implements EntityHandler {

        @Override
        public void readFromCursor(Cursor cursor, Object entity) {
            bindRow(cursor, (QuatefenContract.CalendarExtendedProperty) entity);
        }

        /**
         * @return 新しい{@link QuatefenContract.CalendarExtendedProperty}
         */
        public Object newEntity() {
            return createEntity();
        }

        /**
         * @return {@link QuatefenContract.CalendarExtendedProperty}
         */
        public QuatefenContract.CalendarExtendedProperty createEntity() {
            return new QuatefenContract.CalendarExtendedProperty();
        }

        /**
         * @param c カーソル
         * @param entity 格納先エンティティ
         */
        public void bindRow(Cursor c, QuatefenContract.CalendarExtendedProperty entity) {
            // Only id is set to null for a NULL column. calendarId, key and value keep their
            // previous contents, so a reused entity can carry them over from an earlier row.
            entity.rowId = c.isNull(0) ? null : c.getLong(0);
            if(!c.isNull(1)) entity.calendarId = c.getLong(1);
            // Column key maps to the entity field key.
            if(!c.isNull(2)) entity.key = c.getString(2);
            if(!c.isNull(3)) entity.value = c.getString(3);
        }

        /**
         * @return 本メソッドは常に{@link CalendarExtendedPropertyDao#PROJECTION}を返す
         */
        @Override
        public String[] getColumns() {
            return CalendarExtendedPropertyDao.PROJECTION;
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
    public ContentValues fillValues(final QuatefenContract.CalendarExtendedProperty value, final ContentValues baseValue, final boolean onlyNonNull) {
        final ContentValues values = baseValue;

        // id is written whenever it is non-null, regardless of onlyNonNull. A null id is never
        // written.
        if (value.rowId != null) {
            values.put("_id", value.rowId);
        }
        // When onlyNonNull is false, a null calendarId is stored as SQL NULL.
        if (!onlyNonNull || value.calendarId != null) {
            values.put("calendar_id", value.calendarId);
        }
        // The field key is stored in column key.
        if (!onlyNonNull || value.key != null) {
            values.put("key", value.key);
        }
        if (!onlyNonNull || value.value != null) {
            values.put("value", value.value);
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
    public ContentValues fillValues(final QuatefenContract.CalendarExtendedProperty value, final ContentValues baseValue, final boolean onlyNonNull, final Set<String> updateFields) {
        final ContentValues values = baseValue;

        // A null updateFields means every field. Entries are column names, so the key field is
        // selected with "key".
        if (value.rowId != null && (updateFields == null || updateFields.contains("_id"))) {
            values.put("_id", value.rowId);
        }
        if ((!onlyNonNull || value.calendarId != null) && (updateFields == null || updateFields.contains("calendar_id"))) {
            values.put("calendar_id", value.calendarId);
        }
        if ((!onlyNonNull || value.key != null) && (updateFields == null || updateFields.contains("key"))) {
            values.put("key", value.key);
        }
        if ((!onlyNonNull || value.value != null) && (updateFields == null || updateFields.contains("value"))) {
            values.put("value", value.value);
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
    public QuatefenContract.CalendarExtendedProperty applyValues(final QuatefenContract.CalendarExtendedProperty value, final ContentValues values) {

        // Only keys present in values are copied; absent keys leave the entity's fields unchanged.
        if (values.containsKey("_id")) {
            value.rowId = values.getAsLong("_id");
        }
        if (values. containsKey("calendar_id")) {
            // calendar_id is read with getAsLong, so a value that cannot be converted leaves
            // calendarId null.
            value.calendarId = values.getAsLong("calendar_id");
        }
        if (values. containsKey("key")) {
            value.key = values.getAsString("key");
        }
        if (values. containsKey("value")) {
            value.value = values.getAsString("value");
        }
        return value;
    }
}
