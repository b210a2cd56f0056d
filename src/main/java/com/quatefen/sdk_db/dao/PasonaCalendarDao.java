/*
 * Maps calendar settings entities, with cid, name, summary and type columns, to and from the
 * pasona_calendar table at CONTENT_URI. fillValues builds ContentValues for an insert or an
 * update, applyValues copies ContentValues onto an entity, and the nested row handler fills an
 * entity from a cursor row by position in PROJECTION order. Every entity filled through the
 * handler gets DEFAULT_ID as its rowId, whatever the cursor's _ID column holds.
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
 * カレンダー設定
 * <p>
 * カレンダーに関する設定テーブルです
 * </p>
 */
public class PasonaCalendarDao extends TableDao<QuatefenContract.PasonaCalendar> {
    /**
     * A boxed Long 1 that readFromCursor assigns to every entity it fills, in place of the
     * cursor's _ID.
     */
    public static final Long DEFAULT_ID = 1l;

    /**
     * ContentURI
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/pasona_calendar");

    /**
     * 項目定義
     */
    public static final String[] PROJECTION = new String[] {
            BaseColumns._ID,
            "cid",
            "name",
            "summary",
            "type"
    };

    public static final PasonaCalendarRowHandler ROW_HANDLER = new PasonaCalendarRowHandler();

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // For example, rowId 1 gives CONTENT_URI followed by /1.
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public ContentValues fillValues(QuatefenContract.PasonaCalendar entity, ContentValues values, boolean update) {
        // _ID is included whenever rowId is set; an entity filled by the row handler always
        // carries DEFAULT_ID, so writing it back sends _ID 1.
        if(entity.rowId != null) {
            values.put(BaseColumns._ID, entity.rowId);
        }
        // An insert writes every column, null or not; an update writes only non-null fields.
        // Example: an update with name "A" and the other fields null writes just name, plus _ID if
        // rowId is set.
        if(!update || entity.cid != null) {
            values.put("cid", entity.cid);
        }
        if(!update || entity.name != null) {
            values.put("name", entity.name);
        }
        if(!update || entity.summary != null) {
            values.put("summary", entity.summary);
        }
        if(!update || entity.type != null) {
            values.put("type", entity.type);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(
            QuatefenContract.PasonaCalendar entity, ContentValues values, boolean update, Set<String> includes) {
        // includesがnullでなければ、含まれる項目のみ設定
        if(entity.rowId != null && (includes == null || includes.contains(BaseColumns._ID))) {
            values.put(BaseColumns._ID, entity.rowId);
        }
        // The includes filter applies on top of that rule, and to _ID as well. A null includes
        // means no filter, and an empty set writes nothing.
        if((!update || entity.cid != null) && (includes == null || includes.contains("cid"))) {
            values.put("cid", entity.cid);
        }
        if((!update || entity.name != null) && (includes == null || includes.contains("name"))) {
                values.put("name", entity.name);
        }
        if((!update || entity.summary != null) && (includes == null || includes.contains("summary"))) {
                values.put("summary", entity.summary);
        }
        if((!update || entity.type != null) && (includes == null || includes.contains("type"))) {
                values.put("type", entity.type);
        }
        return values;
    }

    @Override
    public QuatefenContract.PasonaCalendar applyValues(QuatefenContract.PasonaCalendar entity, ContentValues values) {
        // Copies only the keys present in values, and a key holding null clears the field. Unlike
        // readFromCursor, an _ID found here sets rowId to that value rather than to DEFAULT_ID.
        if(values.containsKey(BaseColumns._ID)) {
            entity.rowId = values.getAsLong(BaseColumns._ID);
        }
        if(values.containsKey("cid")) {
            entity.cid = values.getAsString("cid");
        }
        if(values.containsKey("name")) {
            entity.name = values.getAsString("name");
        }
        if(values.containsKey("summary")) {
            entity.summary = values.getAsString("summary");
        }
        if(values.containsKey("type")) {
            entity.type = values.getAsString("type");
        }
        return entity;
    }

    @Override
    public String[] getColumns() {
        return PROJECTION;
    }

    @Override
    public EntityHandler<QuatefenContract.PasonaCalendar> getHandler() {
        return ROW_HANDLER;
    }

    @Override
    public String getTableName() {
        return "pasona_calendar";
    }

    /**
     * カレンダー設定テーブルの行データをカーソルから取得するクラス
     * <p>
     * カレンダー設定テーブルのTable定義に合わせてカーソルから
     * カレンダー設定エンティティにデータを取得します。
     * </p>
     */
    public static class PasonaCalendarRowHandler implements EntityHandler<QuatefenContract.PasonaCalendar> {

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
        public QuatefenContract.PasonaCalendar createEntity() {
            return new QuatefenContract.PasonaCalendar();
        }

        /**
         * カーソルから行データをエンティティにセット
         */
        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.PasonaCalendar entity) {
            // Reads by position in PROJECTION order; column 0 (_ID) is never read from the cursor.
            int i = 0;
            // rowIdは1で固定
            entity.rowId = DEFAULT_ID; i++;
            // i is already 1 here, so cid comes from column 1, name from 2, summary from 3 and
            // type from 4. A NULL in any of these columns sets its field to null.
            entity.cid = cursor.isNull(i) ? null : cursor.getString(i); i++;
            entity.name = cursor.isNull(i) ? null : cursor.getString(i); i++;
            entity.summary = cursor.isNull(i) ? null : cursor.getString(i); i++;
            entity.type = cursor.isNull(i) ? null : cursor.getString(i);
        }
    }
}
