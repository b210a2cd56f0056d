/*
 * Maps InternalContract.ShareMemberHistory objects to and from rows of share_member_histories.
 * fillValues turns an object into ContentValues, optionally dropping null fields or columns
 * outside a projection set. applyValues copies ContentValues back onto an object, and the shared
 * rowHandler fills an object from a Cursor row. readFromCursor reads columns by position in the
 * order of projection, so the two must change together. account, name, icon_url and authn_id carry
 * strings, and _id and reference_time carry longs.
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
 * DAO for the share_member_histories table. Each field is stored in the column it is named after:
 * account in account, iconUrl in icon_url, authnId in authn_id and referenceTime in reference_time.
 */
public class ShareMemberHistoryDao extends TableDao<InternalContract.ShareMemberHistory> {

    /**
     * Row URIs come from getItemUri appending an id here, so row id 42 gives
     * .../sharememberhistory/42.
     */
    public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/sharememberhistory");

    @Override
    public Uri getContentUri() {
        return ShareMemberHistoryDao.contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        return ContentUris.withAppendedId(ShareMemberHistoryDao.contentUri, rowId);
    }

    /**
     * Returns the same values it was given. name is written to a name column, which the class
     * comment leaves out. With ignoreNullFields false, a null field is put as null; with it true,
     * that column is left out. rowId is put only when it is non-null.
     */
    @Override
    public ContentValues fillValues(InternalContract.ShareMemberHistory obj, ContentValues values,
                                         boolean ignoreNullFields) {
        if (obj.rowId != null) {
            values.put("_id", obj.rowId);
        }
        if (!ignoreNullFields || (obj.account != null)) {
            values.put("account", obj.account);
        }
        if (!ignoreNullFields || (obj.name != null)) {
            values.put("name", obj.name);
        }
        if (!ignoreNullFields || (obj.iconUrl != null)) {
            values.put("icon_url", obj.iconUrl);
        }
        if (!ignoreNullFields || (obj.authnId != null)) {
            values.put("authn_id", obj.authnId);
        }
        if (!ignoreNullFields || (obj.referenceTime != null)) {
            values.put("reference_time", obj.referenceTime);
        }
        return values;
    }

    /**
     * A column is written only if it passes both tests: its value is non-null or ignoreNullFields
     * is false, and projectionMap is null or names the column. Example: projectionMap {"name",
     * "icon_url"}, ignoreNullFields true, name "A" and iconUrl null give only name=A.
     */
    @Override
    public ContentValues fillValues(InternalContract.ShareMemberHistory obj, ContentValues values,
                                         boolean ignoreNullFields, Set<String> projectionMap) {
        if (obj.rowId != null && (projectionMap == null || projectionMap.contains("_id"))) {
            values.put("_id", obj.rowId);
        }
        if ((!ignoreNullFields || (obj.account != null))
                && (projectionMap == null
                || projectionMap.contains("account"))) {
            values.put("account", obj.account);
        }
        if ((!ignoreNullFields || (obj.name != null))
                && (projectionMap == null
                || projectionMap.contains("name"))) {
            values.put("name", obj.name);
        }
        if ((!ignoreNullFields || (obj.iconUrl != null))
                && (projectionMap == null
                || projectionMap.contains("icon_url"))) {
            values.put("icon_url", obj.iconUrl);
        }
        if ((!ignoreNullFields || (obj.authnId != null))
                && (projectionMap == null
                || projectionMap.contains("authn_id"))) {
            values.put("authn_id", obj.authnId);
        }
        if ((!ignoreNullFields || (obj.referenceTime != null))
                && (projectionMap == null
                || projectionMap.contains("reference_time"))) {
            values.put("reference_time", obj.referenceTime);
        }
        return values;
    }

    /**
     * Only keys present in values are copied, so a missing key leaves its field as it was, and a
     * key mapped to null sets the field to null. Returns the same obj.
     */
    @Override
    public InternalContract.ShareMemberHistory applyValues(final InternalContract.ShareMemberHistory obj,
                                             final ContentValues values) {
        if (values.containsKey("_id")) {
            obj.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("account")) {
            obj.account = values.getAsString("account");
        }
        if (values.containsKey("name")) {
            obj.name = values.getAsString("name");
        }
        if (values.containsKey("icon_url")) {
            obj.iconUrl = values.getAsString("icon_url");
        }
        if (values.containsKey("authn_id")) {
            obj.authnId = values.getAsString("authn_id");
        }
        if (values.containsKey("reference_time")) {
            obj.referenceTime = values.getAsLong("reference_time");
        }
        return obj;
    }
    /**
     * Builds and fills ShareMemberHistory entities from query rows. It holds no state, so the
     * single rowHandler instance is shared.
     */
    public static class ShareMemberHistoryRowHandler implements EntityHandler<InternalContract.ShareMemberHistory> {

        @Override
        public InternalContract.ShareMemberHistory createEntity() {
            return createShareMemberHistory();
        }
        public InternalContract.ShareMemberHistory createShareMemberHistory() {
            return new InternalContract.ShareMemberHistory();
        }

        @Override
        public void readFromCursor(final Cursor cursor, InternalContract.ShareMemberHistory obj) {
            // Positions 0 to 5 follow projection: _id, account, name, icon_url, authn_id and
            // reference_time. The cursor must carry the columns in this order.
            int no = 0;
            obj.rowId = (cursor.isNull(no) ? null : cursor.getLong(no)); no++;
            // A NULL account or reference_time leaves account or referenceTime unchanged. The other
            // columns set their field to null, so a reused obj can keep stale values in these two.
            if (!cursor.isNull(no)) {
                obj.account = cursor.getString(no);
            }
            no++;
            obj.name = (cursor.isNull(no) ? null : cursor.getString(no)); no++;
            obj.iconUrl = (cursor.isNull(no) ? null : cursor.getString(no)); no++;
            obj.authnId = (cursor.isNull(no) ? null : cursor.getString(no)); no++;
            if (!cursor.isNull(no)) {
                obj.referenceTime = cursor.getLong(no);
            }
            no++;
        }

        @Override
        public String[] getColumns() {
            // Returns the DAO's own projection array, so both column lists stay identical.
            return ShareMemberHistoryDao.projection;
        }

    }
    /**
     * readFromCursor depends on this exact order by index. Moving or inserting a column here
     * without changing readFromCursor shifts every later field onto the wrong column.
     */
    public static final String[] projection = new String[] {
        "_id",
        "account",
        "name",
        "icon_url",
        "authn_id",
        "reference_time"
    };
    public static final ShareMemberHistoryRowHandler rowHandler = new ShareMemberHistoryRowHandler();

    @Override
    public String getTableName() {
        return "share_member_histories";
    }

    @Override
    public String[] getColumns() {
        return ShareMemberHistoryDao.projection;
    }

    @Override
    public EntityHandler<InternalContract.ShareMemberHistory> getHandler() {
        return ShareMemberHistoryDao.rowHandler;
    }
}
