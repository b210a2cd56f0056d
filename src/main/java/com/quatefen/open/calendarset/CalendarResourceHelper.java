/*
 * Keeps the icon, cover image and background image rows of one calendar in step with the image
 * files they point to. The read methods query rows by calendar ID and key them by image kind.
 * applyPhotoChanges compares the requested PhotoItems with each row's localValue, writes the new
 * image files, and applies every row insert, update and delete as one batch. It returns the old
 * URIs of removed images. saveResources and deleteResources run that row step first, then delete
 * the returned files, evict them from the ImageLoader cache and remove parent directories left
 * empty.
 */
package com.quatefen.open.calendarset;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.CalendarResourceDao;
import com.quatefen.open.define.ItemImageKind;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.util.CacheFileHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.BatchBuilder;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calendarリソース(画像リソース)ヘルパ
 *
 */
public class CalendarResourceHelper {
    private static final String TAG = "";

    /**
     * Only static members exist, so the constructor is private to block instances.
     */
    private CalendarResourceHelper() {
        // Do nothing.
    }

    /**
     * カレンダーリソースMapを取得
     *
     * @param context {@link Context}
     * @param calendarId カレンダーID
     * @return {@link Map<ItemImageKind, InternalContract.CalendarResource>}
     */
    public static Map<ItemImageKind, InternalContract.CalendarResource> getResourceMap(Context context, long calendarId) {
        Map<ItemImageKind, InternalContract.CalendarResource> resourceMap = new HashMap<ItemImageKind, InternalContract.CalendarResource>();
        EntityCursor<InternalContract.CalendarResource> cursor = null;
        try {
            CalendarResourceDao dao = (CalendarResourceDao) DaoManager.getDao(InternalContract.CalendarResource.class);
            // Reads every row of the calendar ordered by type; the finally block closes the cursor
            // even if filling the map throws.
            cursor = dao.query(context, dao.getContentUri(), "calendar_id=?", SqlUtils.valuesToStringArray(calendarId), "type");
            fillResourceMap(cursor, resourceMap);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resourceMap;
    }
    /**
     * 変更のあったカレンダーリソースMapを取得
     *
     * @param context {@link Context}
     * @param calendarId カレンダーID
     * @return {@link Map<ItemImageKind, InternalContract.CalendarResource>}
     */
    public static Map<ItemImageKind, InternalContract.CalendarResource> getDirtyResourceMap(Context context, long calendarId) {
        Map<ItemImageKind, InternalContract.CalendarResource> resourceMap = new HashMap<ItemImageKind, InternalContract.CalendarResource>();
        EntityCursor<InternalContract.CalendarResource> cursor = null;
        try {
            CalendarResourceDao dao = (CalendarResourceDao) DaoManager.getDao(InternalContract.CalendarResource.class);
            // Same as getResourceMap but keeps only rows whose local_dirty matches true, such as
            // rows written by applyPhotoChanges.
            cursor = dao.query(context, dao.getContentUri(),
                    "calendar_id=? AND local_dirty=?",
                    SqlUtils.valuesToStringArray(calendarId, true),
                    "type");
            fillResourceMap(cursor, resourceMap);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return resourceMap;
    }
    /**
     * A null cursor leaves the map empty, and rows whose type valueOfSelf cannot map are skipped.
     * Two rows of the same kind leave the one read last in the map.
     */
    private static void fillResourceMap(EntityCursor<InternalContract.CalendarResource> cursor, Map<ItemImageKind, InternalContract.CalendarResource> resourceMap) {
        while (cursor != null && cursor.moveToNext()) {
            InternalContract.CalendarResource resource = cursor.getEntity();
            ItemImageKind type = ItemImageKind.valueOfSelf(resource.type);
            if (type != null) {
                resourceMap.put(type, resource);
            }
        }
    }

    /**
     * カレンダーのアイコンリソースを取得
     *
     * @param context {@link Context}
     * @param calendarId カレンダーID
     * @return アイコンのカレンダーリソース
     */
    public static InternalContract.CalendarResource getIconResource(Context context, long calendarId) {
        EntityCursor<InternalContract.CalendarResource> cursor = null;
        try {
            CalendarResourceDao dao = (CalendarResourceDao) DaoManager.getDao(InternalContract.CalendarResource.class);
            // No sort order is given, so if several icon rows exist, which one is returned is not
            // fixed.
            cursor = dao.query(context, dao.getContentUri(),
                    "calendar_id=? AND type=?",
                    SqlUtils.valuesToStringArray(calendarId, ItemImageKind.ICON.value()),
                    null);
            // Returns the first matching row, or null when the calendar has no icon row.
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getEntity();
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * カレンダーリソースを保存する
     *
     * @param context {@link Context}
     * @param calendarId カレンダーID
     * @param iconResource ICONリソース
     * @param coverImageResource COVER IMAGEリソース
     * @param backgroundResource BACKGROUNDリソース
     * @throws RemoteException
     * @throws IOException イメージデータ
     */
    public static void saveResources(Context context, long calendarId, PhotoItem iconResource, PhotoItem coverImageResource, PhotoItem backgroundResource) throws RemoteException, IOException {
        try {
            // Rows are changed before any file is touched, so if applyPhotoChanges throws, no file
            // is deleted.
            Pair<Boolean, List<String>> result = applyPhotoChanges(context, calendarId, iconResource, coverImageResource, backgroundResource);
            if (result != null && result.second != null) {
                List<String> deletePaths = result.second;
                // A set, so a directory shared by several deleted files is checked only once.
                Set<String> deleteParents = new HashSet<String>();
                // 削除対象のファイル削除
                for (String deleteUri : deletePaths) {
                    // Each file gets its own try block, so one failed delete does not stop the
                    // others; the error is only logged, and only when debug logging is on.
                    try {
                        Uri uri = TextUtils.isEmpty(deleteUri) ? null : Uri.parse(deleteUri);
                        File pictureFile = (uri == null) ? null : new File(uri.getPath());
                        if (pictureFile != null && pictureFile.exists()) {
                            pictureFile.delete();
                            // Evicts the loader's cached copy of the deleted file, so the old
                            // picture is not shown from memory.
                            ImageLoader.getInstance().removeCache(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(pictureFile));
                            deleteParents.add(pictureFile.getParentFile().getAbsolutePath());
                        }
                    } catch (Throwable e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.d(TAG, String.format("Failed to resource delete. (%s)", deleteUri), e);
                        }
                    }
                }
                // 削除したファイルの親ディレクトリを削除
                for (String deleteParent : deleteParents) {
                    try {
                        File deleteParentDir = new File(deleteParent);
                        // Only empty directories are removed; a null result from list() is treated
                        // as empty.
                        if (deleteParentDir.exists() && deleteParentDir.isDirectory()) {
                            String[] lists = deleteParentDir.list();
                            if (lists == null || lists.length <= 0) {
                                deleteParentDir.delete();
                            }
                        }
                    } catch (Throwable e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.d(TAG, String.format("Failed to resource directory delete. (%s)", deleteParent), e);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "Failed to save.", e);
            }
            // Precise rethrow: e can only be a RemoteException, an IOException or an unchecked
            // throwable, so the throws clause still holds.
            throw e;
        }
    }

    /**
     * 画像変更
     * @param context {@link Context}
     * @param calendarId カレンダーID
     * @param iconResource {@link PhotoItem}
     * @param coverImageResource {@link PhotoItem}
     * @param backgroundResource {@link PhotoItem}
     * @throws RemoteException {@link android.content.ContentProviderOperation} 適用時の例外
     * @throws IOException イメージファイルアクセス時の例外
     */
    public static Pair<Boolean, List<String>> applyPhotoChanges(Context context, long calendarId, PhotoItem iconResource, PhotoItem coverImageResource, PhotoItem backgroundResource) throws RemoteException, IOException {
        // Each kind ends up in at most one of these maps: newMap when there is no old value,
        // updateMap when the old value differs, deleteUriMap when the new image is empty but an
        // old one exists.
        Map<ItemImageKind, PhotoItem> newMap = new HashMap<ItemImageKind, PhotoItem>();
        Map<ItemImageKind, PhotoItem> updateMap = new HashMap<ItemImageKind, PhotoItem>();
        Map<ItemImageKind, String> deleteUriMap = new HashMap<ItemImageKind, String>();

        CalendarResourceDao dao = (CalendarResourceDao) DaoManager.getDao(InternalContract.CalendarResource.class);
        EntityCursor<InternalContract.CalendarResource> cursor = null;
        try {
            String uriIcon = null;
            String uriCoverImage = null;
            String uriBackground = null;

            InternalContract.CalendarResource resource = new InternalContract.CalendarResource();
            // Loads the current localValue for each kind; if a kind has several rows, the one read
            // last wins.
            cursor = dao.query(context, dao.getContentUri(), "calendar_id=?", SqlUtils.valuesToStringArray(calendarId), "type");
            while (cursor != null && cursor.moveToNext()) {
                // One entity object is reused and overwritten for each row.
                cursor.writeEntity(resource);
                ItemImageKind type = ItemImageKind.valueOfSelf(resource.type);
                if (ItemImageKind.ICON.equals(type)) {
                    uriIcon = resource.localValue;
                } else if (ItemImageKind.COVER_IMAGE.equals(type)) {
                    uriCoverImage = resource.localValue;
                } else if (ItemImageKind.BACKGROUND.equals(type)) {
                    uriBackground = resource.localValue;
                }
            }

            ItemImageKind[] types = new ItemImageKind[]{
                    ItemImageKind.ICON,
                    ItemImageKind.COVER_IMAGE,
                    ItemImageKind.BACKGROUND
            };

            PhotoItem[] resources = new PhotoItem[]{
                    iconResource,
                    coverImageResource,
                    backgroundResource
            };

            String[] uris = new String[]{
                    uriIcon,
                    uriCoverImage,
                    uriBackground
            };

            for (int i=0; i<types.length; i++) {
                ItemImageKind type = types[i];
                PhotoItem newResource = resources[i];
                String old = uris[i];
                String uri = (newResource == null) ? null : newResource.copyright;
                if (TextUtils.isEmpty(uri)) {
                    // 画像なし
                    if (!TextUtils.isEmpty(old)) {
                        // 旧リソースが存在する場合、削除対象
                        deleteUriMap.put(type, old);
                    }
                } else {
                    // 画像対象
                    if (!uri.equals(old)) {
                        if (TextUtils.isEmpty(old)) {
                            // 旧リソースなし
                            newMap.put(type, newResource);
                        } else {
                            // 旧リソースアリ
                            updateMap.put(type, newResource);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Nothing changed, so no batch runs and the null list makes the callers delete no files.
        if (newMap.isEmpty() && updateMap.isEmpty() && deleteUriMap.isEmpty()) {
            return new Pair(true, null);
        }

        BatchBuilder batchBuilder = DaoManager.newBatch();
        // The kinds are walked in a fixed order, so the batch operations follow the same order
        // each call.
        for (ItemImageKind type : new ItemImageKind[]{ItemImageKind.ICON, ItemImageKind.COVER_IMAGE, ItemImageKind.BACKGROUND}) {
            if (deleteUriMap.containsKey(type)) {
                // 既にリソースがあり、入力の画像なしの場合は、リソース破棄
                batchBuilder.addEntityWhere(dao,
                        "calendar_id=? AND type=?",
                        SqlUtils.valuesToStringArray(calendarId, type.value()));
            }

            boolean newItem = newMap.containsKey(type);
            boolean updateItem = updateMap.containsKey(type);
            if (newItem || updateItem) {
                // 新規追加or更新対象の場合
                PhotoItem resourceItem = newItem ? newMap.get(type) : updateMap.get(type);
                String uri = resourceItem.copyright;
                // The source is the path part of the URI, so it must point to a local file for the
                // read or copy to work.
                File picture = new File(Uri.parse(uri).getPath());
                // The target file depends only on calendar and kind, so an update overwrites the
                // file the row already uses. Missing parent directories are created first.
                File cache = CacheFileHelper.getItemImageFile(context, calendarId, type);
                if (!cache.getParentFile().exists()) {
                    cache.getParentFile().mkdirs();
                }

                // リソースファイルへ画像を配置
                if (ItemImageKind.ICON.equals(type)) {
                    Bitmap src = null;
                    try {
                        // アイコン画像編集
                        src = BitmapSizer.decodeScaledBitmap(picture.getAbsolutePath(), 160, 160, Bitmap.Config.ARGB_8888);
                        BitmapSizer.compressToFile(src, BitmapSizer.toCompressFormat(resourceItem.previewUri), 90, cache);
                        // 元画像の属性を移植
                        BitmapSizer.copyImageAttributes(QuatefenConstants.EXIF_TAGS, picture.getAbsolutePath(), cache.getAbsolutePath());
                    } finally {
                        // Frees the bitmap's pixel memory even when compressing or copying
                        // attributes throws.
                        if (src != null && !src.isRecycled())
                            src.recycle();
                    }
                } else {
                    // ファイルコピー
                    if (!FileUtil.copyFile(picture, cache)) {
                        throw new IOException(String.format("Failed to copy image resources. '%s' to '%s'", picture.getAbsolutePath(), cache.getAbsolutePath()));
                    }
                }
                if (AppBuildConfig.debugEnabled) {
                    Log.d(TAG, String.format("Moved image resources. '%s' to '%s'", picture.getAbsolutePath(), cache.getAbsolutePath()));
                }

                // 新規データを作成して追加・更新の対象とする
                InternalContract.CalendarResource localResource = new InternalContract.CalendarResource();
                localResource.calendarId = calendarId;
                localResource.type = type.value();
                localResource.mimeType = resourceItem.previewUri;
                localResource.localValue = Uri.fromFile(cache).toString();
                localResource.localDirty = true;
                // New kinds are inserted; existing kinds are updated by calendar ID and type.
                if (newItem) {
                    batchBuilder.addEntity(localResource);
                } else {
                    batchBuilder.addEntityWhere(localResource, "calendar_id=? AND type=?", SqlUtils.valuesToStringArray(calendarId, type.value()));
                }
                // The target path is reused, so the loader's cache entry for it is dropped to
                // avoid showing the previous image.
                ImageLoader.getInstance().removeCache(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(cache));
            }
        }
        // first is true when applyBatch returns non-null. second holds only the old URIs of
        // removed images, not those of updated ones.
        return new Pair(null != batchBuilder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY), new ArrayList<String>(deleteUriMap.values()));
    }

    /**
     * 全てのカレンダーリソースを削除
     *
     * @param context {@link Context}
     * @param calendarId カレンダーID
     * @throws RemoteException
     * @throws IOException イメージデータ
     */
    public static void deleteAllResources(Context context, long calendarId) throws RemoteException, IOException {
        // With false, every row's file is listed for deletion.
        deleteResources(context, calendarId, false);
    }

    /**
     * カレンダーリソースを削除
     *
     * @param context {@link Context}
     * @param calendarId カレンダーID
     * @param deleteOnlyModified trueの場合、ファイルの削除対象をlocal_dirtyがfalseのリソースに限定する
     * @throws RemoteException
     * @throws IOException イメージデータ
     */
    public static void deleteResources(Context context, long calendarId, boolean deleteOnlyModified) throws RemoteException, IOException {
        try {
            // The rows are removed first; the file and directory cleanup below then matches the
            // one in saveResources.
            Pair<Boolean, List<String>> result = removeResourceRows(context, calendarId, deleteOnlyModified);
            if (result != null && result.second != null) {
                List<String> deletePaths = result.second;
                Set<String> deleteParents = new HashSet<String>();
                // 削除対象のファイル削除
                for (String deleteUri : deletePaths) {
                    try {
                        Uri uri = TextUtils.isEmpty(deleteUri) ? null : Uri.parse(deleteUri);
                        File pictureFile = (uri == null) ? null : new File(uri.getPath());
                        if (pictureFile != null && pictureFile.exists()) {
                            pictureFile.delete();
                            ImageLoader.getInstance().removeCache(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(pictureFile));
                            deleteParents.add(pictureFile.getParentFile().getAbsolutePath());
                        }
                    } catch (Throwable e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.d(TAG, String.format("Failed to resource delete. (%s)", deleteUri), e);
                        }
                    }
                }
                // 削除したファイルの親ディレクトリを削除
                for (String deleteParent : deleteParents) {
                    try {
                        File deleteParentDir = new File(deleteParent);
                        if (deleteParentDir.exists() && deleteParentDir.isDirectory()) {
                            String[] lists = deleteParentDir.list();
                            if (lists == null || lists.length <= 0) {
                                deleteParentDir.delete();
                            }
                        }
                    } catch (Throwable e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.d(TAG, String.format("Failed to resource directory delete. (%s)", deleteParent), e);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "Failed to delete.", e);
            }
            throw e;
        }
    }

    /**
     * Collects localValue per kind for the file list, then deletes the calendar's rows in one
     * batch. It returns the same pair shape as applyPhotoChanges.
     */
    private static Pair<Boolean, List<String>> removeResourceRows(Context context, long calendarId, boolean deleteOnlyModified) {
        Map<ItemImageKind, String> deleteUriMap = new HashMap<ItemImageKind, String>();

        CalendarResourceDao dao = (CalendarResourceDao) DaoManager.getDao(InternalContract.CalendarResource.class);
        EntityCursor<InternalContract.CalendarResource> cursor = null;
        try {
            List<Object> params = new ArrayList<Object>();
            params.add(calendarId);

            String where = "calendar_id=?";
            // Adds the filter local_dirty = booleanToInt(false). This narrows only the returned
            // file list to rows that are not locally dirty.
            if (deleteOnlyModified) {
                where += " AND local_dirty=?";
                params.add(SqlUtils.booleanToInt(false));
            }

            InternalContract.CalendarResource resource = new InternalContract.CalendarResource();
            // SqlUtils.toStringArray turns the one or two collected parameters into selection
            // arguments in the same order as the placeholders.
            cursor = dao.query(context, dao.getContentUri(), where, SqlUtils.toStringArray(params), "type");
            while (cursor != null && cursor.moveToNext()) {
                cursor.writeEntity(resource);
                ItemImageKind type = ItemImageKind.valueOfSelf(resource.type);
                if (type != null) {
                    // A kind met twice keeps the later localValue, so at most one path per kind is
                    // returned.
                    deleteUriMap.put(type, resource.localValue);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        BatchBuilder batchBuilder = DaoManager.newBatch();
        // The row delete filters on calendar_id alone, so every row of the calendar is removed
        // whatever deleteOnlyModified is.
        batchBuilder.addEntityWhere(dao, "calendar_id=?", SqlUtils.valuesToStringArray(calendarId));
        // Pairs the batch outcome with the collected URIs, which may include null or empty values;
        // the callers skip these.
        return new Pair(null != batchBuilder.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY), new ArrayList<String>(deleteUriMap.values()));
    }
}
