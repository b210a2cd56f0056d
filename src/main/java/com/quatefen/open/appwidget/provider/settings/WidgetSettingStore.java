/*
 * Maps widget-setting requests addressed by a URI onto the widget-setting table, which is reached
 * through the ContentResolver at the DAO's content URI. Every method reads the widget id from the
 * URI's third path segment. The key methods also read the key from the fourth segment, and a URI
 * with fewer segments makes List.get throw IndexOutOfBoundsException. Any caller selection is
 * ANDed after the id or key filter, with the filter values placed first in the argument array.
 * updateByKey inserts a row when its update matches nothing, so it acts as an upsert.
 */
package com.quatefen.open.appwidget.provider.settings;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.sdk_db.DaoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WidgetSettingStore {

    /**
     * ウィジェットIDとキーに応じたデータを検索する。
     */
    public Cursor queryByKey(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String widgetId = segments.get(2);
        String key = segments.get(3);
        String[] args;
        String s;
        // The widget id and key come first because their placeholders come before the caller's
        // selection. For example, selection "type=?" with args {"int"} becomes "(appwidget_id=?
        // AND key=?) AND type=?" with args {widgetId, key, "int"}.
        List<String> list = new ArrayList<String>(Arrays.asList(widgetId, key));
        // With an empty selection, any selectionArgs are dropped because there are no further
        // placeholders to fill.
        if (TextUtils.isEmpty(selection)) {
            s = "appwidget_id=? AND key=?";
        } else {
            s = "(appwidget_id=? AND key=?) AND " + selection;
            // A non-empty selection with null or empty args adds nothing, so only the widget id
            // and key remain as arguments.
            if (selectionArgs != null && selectionArgs.length > 0) {
                list.addAll(Arrays.asList(selectionArgs));
            }
        }
        args = list.toArray(new String[list.size()]);

        // The table's URI comes from the DAO registered for the widget-setting contract, and the
        // query is routed through the resolver to that URI.
        WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
        ContentResolver cr = context.getContentResolver();
        return cr.query(dao.getContentUri(), projection, s, args, sortOrder);
    }

    /**
     * ウィジェットIDに応じたデータを検索する。
     */
    public Cursor queryByWidget(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String widgetId = segments.get(2);
        String[] args;
        String s;
        // Only the widget id filters here, so every key of the widget is returned unless the
        // caller's selection narrows it further.
        List<String> list = new ArrayList<String>(Arrays.asList(widgetId));
        if (TextUtils.isEmpty(selection)) {
            s = "appwidget_id=?";
        } else {
            s = "(appwidget_id=?) AND " + selection;
            if (selectionArgs != null && selectionArgs.length > 0) {
                list.addAll(Arrays.asList(selectionArgs));
            }
        }
        args = list.toArray(new String[list.size()]);

        WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
        ContentResolver cr = context.getContentResolver();
        return cr.query(dao.getContentUri(), projection, s, args, sortOrder);
    }

    /**
     * データを書き込みする。
     */
    public long insertByKey(Context context, Uri uri, ContentValues values) {
        List<String> segments = uri.getPathSegments();
        String widgetId = segments.get(2);
        String key = segments.get(3);

        // The copy leaves the caller's values untouched. The widget id and key from the URI are
        // filled in only when the caller did not supply them, so explicit values take precedence.
        ContentValues rowValues = new ContentValues(values);
        if (!values.containsKey("appwidget_id")) {
            rowValues.put("appwidget_id", widgetId);
        }
        if (!values.containsKey("key")) {
            rowValues.put("key", key);
        }
        if (!rowValues.containsKey("key")) {
            throw new IllegalArgumentException("require key value");
        }
        // The type must come from the caller's values, because the URI never supplies it.
        if (!values.containsKey("type")) {
            throw new IllegalArgumentException("require type value");
        }

        WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
        Uri insertUri = context.getContentResolver().insert(dao.getContentUri(), rowValues);
        // Returns the row id parsed from the last segment of the URI that the insert returned.
        return ContentUris.parseId(insertUri);
    }

    /**
     * データを変更する。該当データが無い場合は書き込みする。
     */
    public int updateByKey(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        String widgetId = segments.get(2);
        String key = segments.get(3);

        // Type is required before anything touches the table, because the same values feed both
        // the update and the fallback insert.
        if (!values.containsKey("type")) {
            throw new IllegalArgumentException("require type value");
        }

        String widgetSelection;
        String[] widgetSelectionArgs;
        List<String> list = new ArrayList<String>(Arrays.asList(widgetId, key));
        if (TextUtils.isEmpty(selection)) {
            widgetSelection = "appwidget_id=? AND key=?";
        } else {
            widgetSelection = "(appwidget_id=? AND key=?) AND " + selection;
            if (selectionArgs != null && selectionArgs.length > 0) {
                list.addAll(Arrays.asList(selectionArgs));
            }
        }
        widgetSelectionArgs = list.toArray(new String[list.size()]);

        WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
        Uri updateUri = dao.getContentUri();
        ContentResolver cr = context.getContentResolver();
        // The update applies the values to every row matching the combined filter and returns how
        // many rows changed.
        int result = cr.update(updateUri, values, widgetSelection, widgetSelectionArgs);
        if (result == 0) {
            Uri putUri = new Uri.Builder()
                    .scheme("content")
                    .authority("com.pasonatquila.pasonamypage.appwidget")
                    .appendPath("put")
                    .appendPath(widgetId)
                    .appendPath(key)
                    .build();
            // Unlike insertByKey, the URI's widget id and key overwrite any supplied in values, so
            // the new row matches the address the update searched.
            ContentValues rowValues = new ContentValues(values);
            rowValues.put("appwidget_id", widgetId);
            rowValues.put("key", key);
            // An inserted row id above zero is reported as one affected row; any other id is
            // reported as 0.
            result = ContentUris.parseId(cr.insert(dao.getContentUri(), rowValues)) > 0 ? 1 : 0;
        }
        return result;
    }

    /**
     * ウィジェットIDとキーに応じたデータを削除する。
     */
    public int deleteByKey(Context context, Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        String widgetId = segments.get(2);
        String key = segments.get(3);

        String widgetSelection;
        String[] widgetSelectionArgs;
        // Only rows with this widget id and key are deleted, narrowed further by any caller
        // selection. The resolver's deleted-row count is returned.
        List<String> list = new ArrayList<String>(Arrays.asList(widgetId, key));
        if (TextUtils.isEmpty(selection)) {
            widgetSelection = "appwidget_id=? AND key=?";
        } else {
            widgetSelection = "(appwidget_id=? AND key=?) AND " + selection;
            if (selectionArgs != null && selectionArgs.length > 0) {
                list.addAll(Arrays.asList(selectionArgs));
            }
        }
        widgetSelectionArgs = list.toArray(new String[list.size()]);

        WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
        ContentResolver cr = context.getContentResolver();
        return cr.delete(dao.getContentUri(), widgetSelection, widgetSelectionArgs);
    }

    /**
     * ウィジェットIDに応じたデータを削除する。
     */
    public int deleteByWidget(Context context, Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        String widgetId = segments.get(2);

        String widgetSelection;
        String[] widgetSelectionArgs;
        // Without a key filter, every setting of the widget that also matches any extra selection
        // is deleted.
        List<String> list = new ArrayList<String>(Arrays.asList(widgetId));
        if (TextUtils.isEmpty(selection)) {
            widgetSelection = "appwidget_id=?";
        } else {
            widgetSelection = "(appwidget_id=?) AND " + selection;
            if (selectionArgs != null && selectionArgs.length > 0) {
                list.addAll(Arrays.asList(selectionArgs));
            }
        }
        widgetSelectionArgs = list.toArray(new String[list.size()]);

        WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
        ContentResolver cr = context.getContentResolver();
        return cr.delete(dao.getContentUri(), widgetSelection, widgetSelectionArgs);
    }

}
