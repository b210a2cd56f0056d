/*
 * Maps event tag entities to and from the event_tags table, which is addressed through CONTENT_URI
 * under the contract's authority. fillValues turns an entity into ContentValues for an insert or
 * an update. applyValues copies ContentValues back onto an entity. The nested row handler fills an
 * entity from a cursor row by column position. PROJECTION is the one column list shared by
 * getColumns, the handler and the position-based reads, so its order must match readFromCursor.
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
 * イベントタグ
 * <p>
 * イベントタグのテーブル定義です
 * </p>
 */
public class EventTagDao extends TableDao<QuatefenContract.EventTag> {

    /**
     * ContentURI
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/eventtag");

    /**
     * 項目定義
     */
    public static final String[] PROJECTION = new String[] {
            BaseColumns._ID,
            "event_id",
            "sequence",
            "tag"
    };

    /**
     * A single stateless handler instance, returned by getHandler to every caller; it keeps no
     * data from one row to the next.
     */
    public static final EventTagRowHandler ROW_HANDLER = new EventTagRowHandler();

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // Appends the id as the last path segment; for example, rowId 7 gives CONTENT_URI followed
        // by /7.
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public ContentValues fillValues(QuatefenContract.EventTag entity, ContentValues values, boolean update) {
        // _ID is written whenever rowId is set, for insert and update alike; a null rowId leaves
        // the key out entirely.
        if(entity.rowId != null) {
            values.put(BaseColumns._ID, entity.rowId);
        }
        // On insert (update false) every column is written, even when null; on update only
        // non-null fields are written, so a null field keeps its stored value. Example: with
        // eventId 5 and tag null, an insert writes event_id=5 and tag=null, while an update writes
        // only event_id=5.
        if(!update || entity.eventId != null) {
            values.put("event_id", entity.eventId);
        }
        if(!update || entity.sequence != null) {
            values.put("sequence", entity.sequence);
        }
        if(!update || entity.tag != null) {
            values.put("tag", entity.tag);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(
            QuatefenContract.EventTag entity, ContentValues values, boolean update, Set<String> includes) {
        // includesがnullでなければ、含まれる項目のみ設定
        if(entity.rowId != null && (includes == null || includes.contains(BaseColumns._ID))) {
            values.put(BaseColumns._ID, entity.rowId);
        }
        // Applies the same insert/update rule as the three-argument form, plus a column filter: a
        // null includes applies no filter, otherwise a column is written only if its name is in
        // the set. Example: an update with includes {"tag"}, eventId 5 and tag "a" writes only
        // tag="a".
        if((!update || entity.eventId != null) && (includes == null || includes.contains("event_id"))) {
            values.put("event_id", entity.eventId);
        }
        if((!update || entity.sequence != null) && (includes == null || includes.contains("sequence"))) {
            values.put("sequence", entity.sequence);
        }
        if((!update || entity.tag != null) && (includes == null || includes.contains("tag"))) {
                values.put("tag", entity.tag);
        }
        return values;
    }

    @Override
    public QuatefenContract.EventTag applyValues(QuatefenContract.EventTag entity, ContentValues values) {
        // Only keys present in values are copied, and an absent key leaves the entity's field as
        // it was; a key mapped to null sets the field to null.
        if(values.containsKey(BaseColumns._ID)) {
            entity.rowId = values.getAsLong(BaseColumns._ID);
        }
        if(values.containsKey("event_id")) {
            entity.eventId = values.getAsLong("event_id");
        }
        if(values.containsKey("sequence")) {
            entity.sequence = values.getAsInteger("sequence");
        }
        if(values.containsKey("tag")) {
            entity.tag = values.getAsString("tag");
        }
        return entity;
    }

    @Override
    public String[] getColumns() {
        return PROJECTION;
    }

    @Override
    public EntityHandler<QuatefenContract.EventTag> getHandler() {
        return ROW_HANDLER;
    }

    @Override
    public String getTableName() {
        return "event_tags";
    }

    /**
     * イベントタグの行データをカーソルから取得するクラス
     * <p>
     * イベントタグのTable定義に合わせてカーソルからイベントタグエンティティにデータなどを
     * 取得します。
     * </p>
     */
    public static class EventTagRowHandler implements EntityHandler<QuatefenContract.EventTag> {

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
        public QuatefenContract.EventTag createEntity() {
            return new QuatefenContract.EventTag();
        }

        /**
         * カーソルから行データをエンティティにセット
         */
        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.EventTag entity) {
            // Reads by position, not by name, so the cursor must be queried with PROJECTION in
            // this order: 0 _ID, 1 event_id, 2 sequence, 3 tag.
            int i = 0;
            entity.rowId = cursor.isNull(i) ? null : cursor.getLong(i); i++;
            // rowId is set to null on a NULL column, but a NULL in the remaining columns leaves
            // the field unchanged, so an entity reused across rows can keep an earlier row's
            // value.
            if(!cursor.isNull(i)) entity.eventId = cursor.getLong(i); i++;
            if(!cursor.isNull(i)) entity.sequence = cursor.getInt(i); i++;
            if(!cursor.isNull(i)) entity.tag = cursor.getString(i);
        }
    }
}
