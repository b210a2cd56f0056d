/*
 * After the ordinary content upload for a calendar, sends any locally changed icon, cover or
 * background image to the service. uploadCalendarContent runs the inherited upload, then opens a
 * CalendarImageUploader for the calendar's own sync account and hands it to
 * uploadCalendarResources. That method walks the dirty resource map and uploads each file by kind.
 * It saves the returned calendar, drops cached copies of its image URLs and clears the resource's
 * dirty flag. A full quota stops the walk and reports through onQuotaOverflow, while other HTTP
 * errors leave that resource dirty for a later run.
 */
package com.quatefen.open.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.api.client.http.HttpResponseException;
import com.google.common.collect.Sets;
import com.quatefen.open.calendarset.CalendarResourceHelper;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.ItemImageKind;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.FileApiClient;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.StorageFullException;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_db.ContentResolverOperations;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_sync.ExternalResourceSync;
import com.quatefen.sdk_sync.SyncAccountProvider;
import com.quatefen.sdk_sync.SyncListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * カレンダーリソース同期
 */
public class CalendarResourceSync extends ExternalResourceSync {
    /**
     * Serves both as the account context for the uploader and as the Android Context for the
     * content resolver, the resource query, the DAO update and the image cache.
     */
    private final AccountContext httpClient;
    /**
     * One Jackson mapper, reused for every saveCalendarResult call this instance makes.
     */
    private final ObjectMapper mapper;
    /**
     * コンストラクタ
     * @param httpClient HTTPクライアント
     * @param listener リスナ
     * @param config コンフィグ
     */
    public CalendarResourceSync(AccountContext httpClient, SyncListener listener, ExternalResourceSync.SyncConfig config) {
        super(httpClient, listener, config);
        this.httpClient = httpClient;
        mapper = new ObjectMapper();
    }

    /**
     * カレンダー をアップロードします。。
     * @param calendar カレンダー
     */
    @Override
    protected void uploadCalendarContent(final SyncAccountProvider syncAccountProvider, FileApiClient apiClient, boolean enableNotification, final QuatefenContract.Calendar calendar) throws IOException {
        // 通常のコンテンツ更新
        try {
            // A full quota during the ordinary content upload is swallowed so the image uploads
            // below still run; any other exception ends the method before them.
            super.uploadCalendarContent(syncAccountProvider, apiClient, enableNotification, calendar);
        } catch (StorageFullException e) {
            // ignore
        }
        // The uploader and a new SyncAccountProvider are built for the calendar's own syncAccount;
        // the provider passed in is only given to the inherited upload.
        final String ownerAccount = calendar.syncAccount;

        ContentResolver cr = httpClient.getContentResolver();
        final ContentResolverOperations contentResolver = new ContentResolverOperations(cr, QuatefenContract.AUTHORITY);
        final SyncAccountProvider accountProvider = new SyncAccountProvider(ownerAccount, contentResolver);
        CalendarImageUploader fileApiClient = null;
        try {
            fileApiClient = new CalendarImageUploader(httpClient, ownerAccount);
            uploadCalendarResources(accountProvider, fileApiClient, calendar);
        } finally {
            // If the constructor threw, fileApiClient is still null and close is skipped;
            // otherwise the uploader is closed even when an upload throws.
            if (fileApiClient != null) {
                fileApiClient.close();
            }
        }
   }

    /**
     * インターネット経由のカレンダーリソースを更新します
     * @param syncAccountProvider 同期アカウント
     * @param fileApiClient リソースアップロードAPIクライアント
     * @param calendar カレンダー
     * @throws ServiceRuntimeException サービス例外
     * @throws IOException 入出力エラー
     */
    private void uploadCalendarResources(final SyncAccountProvider syncAccountProvider, final CalendarImageUploader fileApiClient, final QuatefenContract.Calendar calendar) throws ServiceRuntimeException, IOException {
        // ローカル仮リソースマップを取得
        final Map<ItemImageKind, InternalContract.CalendarResource> dirtyResourceMap = CalendarResourceHelper.getDirtyResourceMap(httpClient, calendar.rowId.longValue());
        // ローカル仮リソースを元に新規アップロード処理
        for (ItemImageKind kind : dirtyResourceMap.keySet()) {
            // Entries that are null or have no localValue have nothing to send and are passed
            // over, keeping whatever dirty state they had.
            InternalContract.CalendarResource localResource = dirtyResourceMap.get(kind);
            if (localResource != null && !TextUtils.isEmpty(localResource.localValue)) {
                Uri uri = Uri.parse(localResource.localValue);
                File file = new File(uri.getPath());

                Calendar2 result = null;
                // The resource's MIME type goes into the filename parameter, which
                // CalendarImageUploader uses as the upload's content type.
                String fileName = localResource.mimeType;
                try {
                    // Kinds other than ICON, COVER_IMAGE and BACKGROUND are logged in debug builds
                    // and skipped with continue, so they are never uploaded or marked clean here.
                    switch (kind) {
                        case ICON:
                            result = fileApiClient.uploadIcon(calendar.syncId, fileName, file);
                            break;
                        case COVER_IMAGE:
                            result = fileApiClient.uploadCover(calendar.syncId, fileName, file);
                            break;
                        case BACKGROUND:
                            result = fileApiClient.uploadBackground(calendar.syncId, fileName, file);
                            break;
                        default:
                            if(AppBuildConfig.debugEnabled) {
                                Log.w("PrivateExtResourceSync", String.format("Unknown calendar resource type: %s", kind.name()));
                            }
                            continue;
                    }
                } catch(StorageFullException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.d("PrivateExtResourceSync", " Failed to upload the content.", e);
                    }
                    // A full quota stops the whole walk: onQuotaOverflow is reported once, and
                    // this kind and any kinds not yet reached stay dirty.
                    onQuotaOverflow();
                    return;

                } catch (HttpResponseException e) {
                    e.getStatusCode();
                    // 失敗したリソースはダーティのまま残し、次回の同期で再送する
                    continue;
                }

                // Reached only after a successful upload; saving, cache clearing and the flag
                // update run in that order, so if saving throws, the resource stays dirty and is
                // sent again on the next run.
                saveCalendarResult(syncAccountProvider, calendar, result, mapper);
                if (AppBuildConfig.debugEnabled) {
                    Log.d("PrivateExtResourceSync", "SUCCESSFUL to update calendar");
                }
                // Drops cached online bitmaps for every image URL named in the server's reply.
                clearBitmapCache(httpClient, result);

                // ダーティフラグを解除する
                localResource.localDirty = false;
                // Only the local_dirty column of this resource's _id row is written; the other
                // columns are left as they are in the database.
                DaoManager.getDao(InternalContract.CalendarResource.class).update(httpClient, localResource,
                        Sets.newHashSet(new String[]{"local_dirty"}), "_id=?", SqlUtils.valuesToStringArray(localResource.rowId));
                if (AppBuildConfig.debugEnabled) {
                    Log.d("PrivateExtResourceSync", String.format("SUCCESSFUL to update calendar resource[%d].", localResource.rowId));
                }
            }
        }
    }

    /**
     * イメージキャッシュを破棄します。
     * @param context コンテクスト
     * @param calendar カレンダー
     */
    private void clearBitmapCache(Context context, Calendar2 calendar) {
        // A null result, or a calendar whose type is not QUATEFEN_CALENDARS, gets no cache entries
        // cleared.
        if(calendar == null) {
            return;
        }
        SourceType sourceType = SourceType.valueOfSelf(calendar.type);
        switch (sourceType) {
            case QUATEFEN_CALENDARS: {
                if(calendar.extension == null) {
                    return;
                }
                // Image URLs are read from extension.style under icon, coverImage and
                // backgroundImage; a missing or JSON-null style or entry is skipped.
                JsonNode style = calendar.extension.get("style");
                if(style != null && !style.isNull()) {
                    JsonNode[] images = {
                            style.get("icon"),
                            style.get("coverImage"),
                            style.get("backgroundImage")
                    };
                    for(JsonNode image : images) {
                        if(image != null && !image.isNull()) {
                            try {
                                if (AppBuildConfig.debugEnabled) {
                                    Log.d("PrivateExtResourceSync", String.format("Clear bitmap cache. (%s)", image.asText()));
                                }
                                // Each URL is cleared on its own and its failures are ignored, so
                                // one unparsable URL does not stop the rest.
                                ImageLoader.getInstance().clearCache(context, CacheStore.ImageSourceType.ONLINE, new CacheStore.CacheRequest(Uri.parse(image.asText())));
                            } catch(Exception e) {
                                // ignore
                            }
                        }
                    }
                }
                break;
            }
            default:break;
        }
    }
}
