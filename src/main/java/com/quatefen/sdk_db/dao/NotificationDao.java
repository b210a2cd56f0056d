/*
 * Maps notification entities to and from the notifications table at CONTENT_URI. The fourteen
 * columns cover a calendar id, a value and a status, release and end dates each stored as a
 * timezone, an offset and a date value, an update time and sync fields. fillValues converts an
 * entity into ContentValues for an insert or an update, optionally limited to a set of column
 * names, and applyValues copies ContentValues back onto an entity using getters that match each
 * field's type. The nested row handler fills an entity from a cursor row by position, so
 * PROJECTION's order ties getColumns, the handler and readFromCursor together.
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
 * 通知
 * <p>
 * 通知テーブル定義です
 * </p>
 */
public class NotificationDao extends TableDao<QuatefenContract.Notification> {

    /**
     * ContentURI
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + QuatefenContract.authority + "/notification");

    /**
     * 項目定義
     */
    public static final String[] PROJECTION = new String[] {
            BaseColumns._ID,
            "calendar_id",
            "value",
            "status",
            "release_date_timezone",
            "release_date_offset",
            "release_date",
            "end_date_timezone",
            "end_date_offset",
            "end_date",
            "_updated",
            "_sync_id",
            "_sync_calendar_id",
            "_sync_version"
    };

    /**
     * A single stateless handler instance, returned by getHandler to every caller.
     */
    public static final NotificationRowHandler ROW_HANDLER = new NotificationRowHandler();

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Uri getItemUri(long rowId) {
        // For example, rowId 12 gives CONTENT_URI followed by /12.
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public ContentValues fillValues(QuatefenContract.Notification entity, ContentValues values, boolean update) {
        // _ID goes in whenever rowId is non-null, for both insert and update.
        if(entity.rowId != null) {
            values.put(BaseColumns._ID, entity.rowId);
        }
        // The same rule applies to each of the thirteen data columns that follow. An insert writes
        // them all, so unset fields are stored as null, while an update skips null fields and
        // leaves their stored values in place. Example: an update with status "x", endDate 1000
        // and every other field null writes only status and end_date, plus _ID if rowId is set.
        if(!update || entity.calendarId != null) {
            values.put("calendar_id", entity.calendarId);
        }
        if(!update || entity.value != null) {
            values.put("value", entity.value);
        }
        if(!update || entity.status != null) {
            values.put("status", entity.status);
        }
        if(!update || entity.releaseDateTimezone != null) {
            values.put("release_date_timezone", entity.releaseDateTimezone);
        }
        // The two offset fields are Integer; the date values, calendarId, updated and syncVersion
        // are Long; the rest are String. Each is put with its own Java type.
        if(!update || entity.releaseDateOffset != null) {
            values.put("release_date_offset", entity.releaseDateOffset);
        }
        if(!update || entity.releaseDate != null) {
            values.put("release_date", entity.releaseDate);
        }
        if(!update || entity.endDateTimezone != null) {
            values.put("end_date_timezone", entity.endDateTimezone);
        }
        if(!update || entity.endDateOffset != null) {
            values.put("end_date_offset", entity.endDateOffset);
        }
        if(!update || entity.endDate != null) {
            values.put("end_date", entity.endDate);
        }
        if(!update || entity.updated != null) {
            values.put("_updated", entity.updated);
        }
        if(!update || entity.syncId != null) {
            values.put("_sync_id", entity.syncId);
        }
        if(!update || entity.syncCalendarId != null) {
            values.put("_sync_calendar_id", entity.syncCalendarId);
        }
        if(!update || entity.syncVersion != null) {
            values.put("_sync_version", entity.syncVersion);
        }
        return values;
    }

    @Override
    public ContentValues fillValues(
            QuatefenContract.Notification entity, ContentValues values, boolean update, Set<String> includes) {
        // includesがnullでなければ、含まれる項目のみ設定
        if(entity.rowId != null && (includes == null || includes.contains(BaseColumns._ID))) {
            values.put(BaseColumns._ID, entity.rowId);
        }
        // Each column is written only if it passes the insert/update null rule and, when includes
        // is non-null, its name is in includes. A non-empty set limits the write to the listed
        // columns, and an empty non-null set writes nothing, not even _ID.
        if((!update || entity.calendarId != null) && (includes == null || includes.contains("calendar_id"))) {
            values.put("calendar_id", entity.calendarId);
        }
        if((!update || entity.value != null) && (includes == null || includes.contains("value"))) {
                values.put("value", entity.value);
        }
        if((!update || entity.status != null) && (includes == null || includes.contains("status"))) {
                values.put("status", entity.status);
        }
        if((!update || entity.releaseDateTimezone != null) && (includes == null || includes.contains("release_date_timezone"))) {
                values.put("release_date_timezone", entity.releaseDateTimezone);
        }
        if((!update || entity.releaseDateOffset != null) && (includes == null || includes.contains("release_date_offset"))) {
                values.put("release_date_offset", entity.releaseDateOffset);
        }
        if((!update || entity.releaseDate != null) && (includes == null || includes.contains("release_date"))) {
                values.put("release_date", entity.releaseDate);
        }
        if((!update || entity.endDateTimezone != null) && (includes == null || includes.contains("end_date_timezone"))) {
                values.put("end_date_timezone", entity.endDateTimezone);
        }
        if((!update || entity.endDateOffset != null) && (includes == null || includes.contains("end_date_offset"))) {
                values.put("end_date_offset", entity.endDateOffset);
        }
        if((!update || entity.endDate != null) && (includes == null || includes.contains("end_date"))) {
                values.put("end_date", entity.endDate);
        }
        // _updated and the three _sync_ columns go through the same filter, so a caller that
        // leaves them out of includes also keeps them out of an insert.
        if((!update || entity.updated != null) && (includes == null || includes.contains("_updated"))) {
                values.put("_updated", entity.updated);
        }
        if((!update || entity.syncId != null) && (includes == null || includes.contains("_sync_id"))) {
                values.put("_sync_id", entity.syncId);
        }
        if((!update || entity.syncCalendarId != null) && (includes == null || includes.contains("_sync_calendar_id"))) {
                values.put("_sync_calendar_id", entity.syncCalendarId);
        }
        if((!update || entity.syncVersion != null) && (includes == null || includes.contains("_sync_version"))) {
                values.put("_sync_version", entity.syncVersion);
        }
        return values;
    }

    @Override
    public QuatefenContract.Notification applyValues(QuatefenContract.Notification entity, ContentValues values) {
        // Copies only the keys present in values, converting each with the getter that matches the
        // field's type: getAsInteger for the two offsets, getAsLong for _ID, calendar_id, the two
        // dates, _updated and _sync_version, and getAsString for the rest. A key that is present
        // with a null value clears the field.
        if(values.containsKey(BaseColumns._ID)) {
            entity.rowId = values.getAsLong(BaseColumns._ID);
        }
        if(values.containsKey("calendar_id")) {
            entity.calendarId = values.getAsLong("calendar_id");
        }
        if(values.containsKey("value")) {
            entity.value = values.getAsString("value");
        }
        if(values.containsKey("status")) {
            entity.status = values.getAsString("status");
        }
        if(values.containsKey("release_date_timezone")) {
            entity.releaseDateTimezone = values.getAsString("release_date_timezone");
        }
        if(values.containsKey("release_date_offset")) {
            entity.releaseDateOffset = values.getAsInteger("release_date_offset");
        }
        if(values.containsKey("release_date")) {
            entity.releaseDate = values.getAsLong("release_date");
        }
        if(values.containsKey("end_date_timezone")) {
            entity.endDateTimezone = values.getAsString("end_date_timezone");
        }
        if(values.containsKey("end_date_offset")) {
            entity.endDateOffset = values.getAsInteger("end_date_offset");
        }
        if(values.containsKey("end_date")) {
            entity.endDate = values.getAsLong("end_date");
        }
        if(values.containsKey("_updated")) {
            entity.updated = values.getAsLong("_updated");
        }
        if(values.containsKey("_sync_id")) {
            entity.syncId = values.getAsString("_sync_id");
        }
        if(values.containsKey("_sync_calendar_id")) {
            entity.syncCalendarId = values.getAsString("_sync_calendar_id");
        }
        if(values.containsKey("_sync_version")) {
            entity.syncVersion = values.getAsLong("_sync_version");
        }
        return entity;
    }

    @Override
    public String[] getColumns() {
        return PROJECTION;
    }

    @Override
    public EntityHandler<QuatefenContract.Notification> getHandler() {
        return ROW_HANDLER;
    }

    @Override
    public String getTableName() {
        return "notifications";
    }

    /**
     * 通知の行データをカーソルから取得するクラス
     * <p>
     * 通知のTable定義に合わせてカーソルから通知エンティティにデータなどを
     * 取得します。
     * </p>
     */
    public static class NotificationRowHandler implements EntityHandler<QuatefenContract.Notification> {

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
        public QuatefenContract.Notification createEntity() {
            return new QuatefenContract.Notification();
        }

        /**
         * カーソルから行データをエンティティにセット
         */
        @Override
        public void readFromCursor(Cursor cursor, QuatefenContract.Notification entity) {
            // Reads by position in PROJECTION order: 0 _ID, 1 calendar_id, 2 value, 3 status, 4 to
            // 6 the release date timezone, offset and date, 7 to 9 the same three for the end
            // date, 10 _updated, and 11 to 13 the sync columns. The cursor must be queried with
            // PROJECTION, or these reads land on the wrong columns.
            int i = 0;
            entity.rowId = cursor.isNull(i) ? null : cursor.getLong(i); i++;
            // For calendarId, status, releaseDateTimezone, releaseDateOffset and releaseDate a NULL
            // column leaves the field as it was, so an entity reused across rows can keep the earlier
            // row's value.
            if(!cursor.isNull(i)) entity.calendarId = cursor.getLong(i); i++;
            // value, in contrast, is always assigned and becomes null on a NULL column.
            entity.value = cursor.isNull(i) ? null : cursor.getString(i); i++;
            if(!cursor.isNull(i)) entity.status = cursor.getString(i); i++;
            if(!cursor.isNull(i)) entity.releaseDateTimezone = cursor.getString(i); i++;
            if(!cursor.isNull(i)) entity.releaseDateOffset = cursor.getInt(i); i++;
            if(!cursor.isNull(i)) entity.releaseDate = cursor.getLong(i); i++;
            // From end_date_timezone through _sync_version every field is assigned, so a NULL
            // column clears it instead of keeping the previous value.
            entity.endDateTimezone = cursor.isNull(i) ? null : cursor.getString(i); i++;
            entity.endDateOffset = cursor.isNull(i) ? null : cursor.getInt(i); i++;
            entity.endDate = cursor.isNull(i) ? null : cursor.getLong(i); i++;
            entity.updated = cursor.isNull(i) ? null : cursor.getLong(i); i++;
            entity.syncId = cursor.isNull(i) ? null : cursor.getString(i); i++;
            entity.syncCalendarId = cursor.isNull(i) ? null : cursor.getString(i); i++;
            entity.syncVersion = cursor.isNull(i) ? null : cursor.getLong(i);
        }
    }
}
