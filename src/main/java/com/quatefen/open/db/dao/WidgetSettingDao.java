/*
 * Maps InternalContract.WidgetSetting objects, each an appwidget_id, type, key and value, to and
 * from rows of widget_settings. fillValues turns an object into ContentValues, optionally leaving
 * out null fields or columns outside a projection set. applyValues copies ContentValues onto an
 * object, and the shared rowHandler fills an object from a Cursor row. readFromCursor reads by
 * position in the order of projection, so the two must stay in step.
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
 * Each field is stored in the column of the same name, except appWidgetId, which goes to
 * appwidget_id.
 */
public class WidgetSettingDao extends TableDao<InternalContract.WidgetSetting> {

    /**
     * getItemUri appends a row id to this URI, so row id 5 gives .../widgetsetting/5.
     */
    public static final Uri contentUri = Uri.parse("content://" + InternalContract.AUTHORITY + "/widgetsetting");

    @Override
    public Uri getContentUri() {
        return WidgetSettingDao.contentUri;
    }

    @Override
    public Uri getItemUri(long rowId) {
        return ContentUris.withAppendedId(WidgetSettingDao.contentUri, rowId);
    }

    /**
     * Returns the same values object. The row id is put only when set. A null field is put as null
     * unless ignoreNullFields is true, in which case it is left out.
     */
    @Override
    public ContentValues fillValues(InternalContract.WidgetSetting obj, ContentValues values,
                                         boolean ignoreNullFields) {
        if (obj.rowId != null) {
            values.put("_id", obj.rowId);
        }
        if (!ignoreNullFields || (obj.appWidgetId != null)) {
            values.put("appwidget_id", obj.appWidgetId);
        }
        if (!ignoreNullFields || (obj.type != null)) {
            values.put("type", obj.type);
        }
        if (!ignoreNullFields || (obj.key != null)) {
            values.put("key", obj.key);
        }
        if (!ignoreNullFields || (obj.value != null)) {
            values.put("value", obj.value);
        }
        return values;
    }

    /**
     * Example: projectionMap {"key", "value"}, ignoreNullFields false and value null give key plus
     * value put as null. appwidget_id, type and _id are skipped even if set, because projectionMap
     * does not name them.
     */
    @Override
    public ContentValues fillValues(InternalContract.WidgetSetting obj, ContentValues values,
                                         boolean ignoreNullFields, Set<String> projectionMap) {
        if (obj.rowId != null && (projectionMap == null || projectionMap.contains("_id"))) {
            values.put("_id", obj.rowId);
        }
        if ((!ignoreNullFields || (obj.appWidgetId != null))
                && (projectionMap == null
                || projectionMap.contains("appwidget_id"))) {
            values.put("appwidget_id", obj.appWidgetId);
        }
        if ((!ignoreNullFields || (obj.type != null))
                && (projectionMap == null
                || projectionMap.contains("type"))) {
            values.put("type", obj.type);
        }
        if ((!ignoreNullFields || (obj.key != null))
                && (projectionMap == null
                || projectionMap.contains("key"))) {
            values.put("key", obj.key);
        }
        if ((!ignoreNullFields || (obj.value != null))
                && (projectionMap == null
                || projectionMap.contains("value"))) {
            values.put("value", obj.value);
        }
        return values;
    }

    /**
     * Copies only the keys present in values, reading appwidget_id as a Long and type as an
     * Integer. A key holding null sets its field to null, and a missing key leaves its field
     * unchanged.
     */
    @Override
    public InternalContract.WidgetSetting applyValues(final InternalContract.WidgetSetting obj,
                                             final ContentValues values) {
        if (values.containsKey("_id")) {
            obj.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("appwidget_id")) {
            obj.appWidgetId = values.getAsLong("appwidget_id");
        }
        if (values.containsKey("type")) {
            obj.type = values.getAsInteger("type");
        }
        if (values.containsKey("key")) {
            obj.key = (values.getAsString("key"));
        }
        if (values.containsKey("value")) {
            obj.value = (values.getAsString("value"));
        }
        return obj;
    }
    public static class WidgetSettingRowHandler implements EntityHandler<InternalContract.WidgetSetting> {

        @Override
        public InternalContract.WidgetSetting createEntity() {
            return createWidgetSetting();
        }
        public InternalContract.WidgetSetting createWidgetSetting() {
            return new InternalContract.WidgetSetting();
        }

        @Override
        public void readFromCursor(final Cursor cursor, InternalContract.WidgetSetting obj) {
            // A NULL in appwidget_id, type or key leaves the field as it was, while a NULL in _id
            // or value sets it to null. A reused obj can therefore keep an old appWidgetId, type
            // or key.
            int no = 0;
            obj.rowId = (cursor.isNull(no) ? null : cursor.getLong(no)); no++;
            if (!cursor.isNull(no)) {
                obj.appWidgetId = cursor.getLong(no);
            }
            no++;
            if (!cursor.isNull(no)) {
                obj.type = cursor.getInt(no);
            }
            no++;
            if (!cursor.isNull(no)) {
                obj.key = (cursor.getString(no));
            }
            no++;
            obj.value = (cursor.isNull(no) ? null : cursor.getString(no)); no++;
        }

        @Override
        public String[] getColumns() {
            return WidgetSettingDao.projection;
        }

    }
    /**
     * Positions here are the indexes readFromCursor uses: 0 _id, 1 appwidget_id, 2 type, 3 key, 4
     * value.
     */
    public static final String[] projection = new String[] {
        "_id",
        "appwidget_id",
        "type",
        "key",
        "value"
    };
    /**
     * The handler has no fields, so this one instance is returned by every getHandler call.
     */
    public static final WidgetSettingRowHandler rowHandler = new WidgetSettingRowHandler();

    @Override
    public String getTableName() {
        return "widget_settings";
    }

    @Override
    public String[] getColumns() {
        return WidgetSettingDao.projection;
    }

    @Override
    public EntityHandler<InternalContract.WidgetSetting> getHandler() {
        return WidgetSettingDao.rowHandler;
    }
}
