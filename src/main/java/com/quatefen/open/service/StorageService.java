/*
 * Runs a bound Android service that gives clients remote file storage operations: upload,
 * overwrite, delete, metadata lookup, and thumbnail variants of upload and overwrite. Each remote
 * call builds its own AccountHttpTransport, AccountContext and FileApiClient, makes one client
 * call, and wraps either the outcome or the caught exception in a Result. It releases the client
 * in a finally block. The thumbnail variants first shrink the local source into a temporary JPEG
 * in the cache directory, send that file, then delete it. getContentMetadata reads the content row
 * from the local database and fetches remote metadata when the network is up, caching it as a JSON
 * extended property. When no fresh copy was fetched, it falls back to the cached one.
 */
package com.quatefen.open.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.service.data.storage.Metadata;
import com.quatefen.open.service.data.storage.Result;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.FileApiClient;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventContentExtendedPropertyDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.io.File;
import java.io.IOException;

/**
 * Storage管理サービスの実装
 *
 */
public class StorageService extends Service {

    /** ロガー */
    private static final String TAG = StorageService.class.getSimpleName();

    /** サービスの実処理を行うバインダ */
    private final IStorageService.StorageServiceStub binder = new IStorageService.StorageServiceStub() {

        /**
         * Uriからファイルを取得する
         * @param path ファイルのURI文字列
         * @return ファイルオブジェクト
         */
        private File toFile(String path) {
            return new File(Uri.parse(path).getPath());
        }

        /**
         * 指定のファイルをもとにサムネイルファイルを作成する
         * @param src 元ファイル
         * @return 作成されたファイル。元ファイルが無い場合はnull。呼び出し元にて削除すること
         * @throws IOException 入出力エラー
         */
        public File createThumbnail(File src) throws IOException {
            // A missing source gives null instead of an exception; both thumbnail callers turn
            // that null into a Result holding an IOException.
            if (!src.exists()) return null;

            File thumbnail = null;

            try {
                // The temp file lives in the app cache directory, named with the
                // "storage_service_" prefix and with the suffix FileUtil.getExtension gives for
                // the source.
                thumbnail = File.createTempFile("storage_service_", FileUtil.getExtension(src, true, ".tmp"), StorageService.this.getApplicationContext().getCacheDir());
                // The image is resized to fit 640 by 640 and always written as JPEG at quality 90,
                // whatever the source format, so the callers upload it with the jpg MIME type.
                BitmapSizer.resize(src, thumbnail, 640, 640, Bitmap.CompressFormat.JPEG, 90);
                return thumbnail;
            } catch (Exception e) {
                // If the temp file was created but resizing failed, the partial file is deleted
                // before rethrowing so it does not stay in the cache. The catch of Exception may
                // still be rethrown here because only IOException or unchecked exceptions can
                // reach it.
                if (thumbnail != null) {
                    thumbnail.delete();
                }
                throw e;
            }
        }

        // Reports the process id of the process hosting this service.
        @Override
        public int getPid() {
            return android.os.Process.myPid();
        }

        /**
         * ファイルをアップロードする
         * @param account アカウント
         * @param srcUri 元ファイル
         * @param mimeType MIMEタイプ
         * @param name ファイル名
         * @param description 説明
         * @param folderId 保存先
         * @param removeSource アップロード時のオプション
         * @return 実行結果コード
         * @throws RemoteException システム例外発生
         */
        private Result doUpload(String account, String srcUri, String mimeType, String name, String description, String folderId, Boolean removeSource) throws RemoteException {
            // Declared outside the try so the finally block can release it; it stays null if
            // building the transport or context throws, and release is then skipped.
            FileApiClient client = null;

            try {
                // A new transport, context and client is created on every call, so concurrent
                // binder calls share no client state.
                AccountHttpTransport transport = new AccountHttpTransport(getApplicationContext(), com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                AccountContext accountContext = new AccountContext(getApplicationContext(), transport);
                client = new FileApiClient(accountContext, account);
                FileApiClient.FileMetadata metadata = client.uploadFile(toFile(srcUri), mimeType, name, description, folderId, removeSource);
                // On success the Result carries both the uploaded file's metadata and the download
                // URL the client derives from it.
                return new Result(metadata, client.getDownloadUrl(metadata));

            } catch (Exception e) {
                // Logging happens only when debug is enabled, but the exception is always
                // converted to an error Result and never propagates to the binder caller.
                if (AppBuildConfig.debugEnabled) Log.e(TAG, String.format("Failed to post file. (account=%s, srcUri=%s)", account, srcUri), e);
                return new Result(e);

            } finally {
                if (client != null) {
                    try {
                        // A failure while releasing is swallowed so it cannot replace the Result
                        // already being returned.
                        client.releaseResources();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }

        /**
         * ファイルをコピーする
         * @param account アカウント
         * @param srcUri 元ファイル
         * @param mimeType MIMEタイプ
         * @param name ファイル名
         * @param description 説明
         * @param folderId 保存先
         * @return 実行結果コード
         * @throws RemoteException システム例外発生
         */
        @Override
        public Result uploadFile(String account, String srcUri, String mimeType, String name, String description, String folderId) throws RemoteException {
            // removeSource is passed as null here, while the thumbnail path passes true.
            return doUpload(account, srcUri, mimeType, name, description, folderId, null);
        }

        /**
         * サムネイルを作成してアップロードする
         * @param account アカウント
         * @param srcUri 元ファイル
         * @param mimeType MIMEタイプ（サムネイルはJPEGとしてアップロードされる）
         * @param name ファイル名
         * @param description 説明
         * @param folderId 保存先
         * @return 実行結果コード
         * @throws RemoteException システム例外発生
         */
        @Override
        public Result uploadThumbnail(String account, String srcUri, String mimeType, String name, String description, String folderId) throws RemoteException {
            // The outer catch covers exceptions from toFile and createThumbnail, such as an
            // IOException from resizing, and turns them into an error Result.
            try {
                File thumbnail = null;
                File src = toFile(srcUri);
                try {
                    thumbnail = createThumbnail(src);
                    if (thumbnail == null) {
                        return new Result(new IOException("Failed to create thumbnail."));
                    }
                    // The temp thumbnail is sent through its own file URI with the jpg MIME type;
                    // the caller's mimeType is not used on this path.
                    return doUpload(account, Uri.fromFile(thumbnail).toString(), FileUtil.getMimeTypeFromName("jpg"), name, description, folderId, true);
                } finally {
                    // The finally block deletes the temp thumbnail once doUpload has returned,
                    // whether the upload succeeded or not.
                    if (thumbnail != null) {
                        thumbnail.delete();
                    }
                }
            } catch (Exception e) {
                return new Result(e);
            }
        }

        /**
         * ファイルを上書きアップロードする
         * @param account アカウント
         * @param srcUri 元ファイル
         * @param targetUri 上書き先
         * @param mimeType MIMEタイプ
         * @param name ファイル名
         * @param description 説明
         * @param folderId 保存先
         * @param removeSource アップロード時のオプション
         * @return 実行結果コード
         * @throws RemoteException システム例外発生
         */
        private Result doUpdate(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId, Boolean removeSource) throws RemoteException {
            // Same lifecycle as doUpload: the client is created inside the try and released in
            // finally only if construction got that far.
            FileApiClient client = null;

            try {
                AccountHttpTransport transport = new AccountHttpTransport(getApplicationContext(), com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                AccountContext ctx = new AccountContext(getApplicationContext(), transport);
                client = new FileApiClient(ctx, account);
                // The target URL is first reduced to a file name by the client, and that name
                // identifies the remote file to overwrite.
                FileApiClient.FileMetadata metadata = client.updateFile(toFile(srcUri), client.getFileNameFromUrl(targetUri), mimeType, name, description, folderId, removeSource);
                return new Result(metadata, client.getDownloadUrl(metadata));

            } catch (Exception e) {
                if (AppBuildConfig.debugEnabled) Log.e(TAG, String.format("Failed to put file. (account=%s, srcUri=%s, targetUri=%s)", account, srcUri, targetUri), e);
                return new Result(e);

            } finally {
                if (client != null) {
                    try {
                        client.releaseResources();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }

        /**
         * ファイルを上書きアップロードする
         * @param account アカウント
         * @param srcUri 元ファイル
         * @param targetUri 上書き先URL
         * @param mimeType MIMEタイプ
         * @param name ファイル名
         * @param description 説明
         * @param folderId 保存先ID
         * @return 実行結果コード
         * @throws RemoteException システム例外発生
         */
        @Override
        public Result updateFile(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId) throws RemoteException {
            // Plain overwrite passes null for removeSource, matching uploadFile.
            return doUpdate(account, srcUri, targetUri, mimeType, name, description, folderId, null);
        }

        /**
         * サムネイルを作成して上書きアップロードする
         * @param account アカウント
         * @param srcUri 元ファイル
         * @param targetUri 上書き先URL
         * @param mimeType MIMEタイプ（サムネイルはJPEGとしてアップロードされる）
         * @param name ファイル名
         * @param description 説明
         * @param folderId 保存先ID
         * @return 実行結果コード
         * @throws RemoteException システム例外発生
         */
        @Override
        public Result updateThumbnail(String account, String srcUri, String targetUri, String mimeType, String name, String description, String folderId) throws RemoteException {
            // Same shape as uploadThumbnail, but the shrunk JPEG overwrites the remote file named
            // by targetUri.
            try {
                File thumbnail = null;
                File src = toFile(srcUri);
                try {
                    thumbnail = createThumbnail(src);
                    if (thumbnail == null) {
                        return new Result(new IOException("Failed to create thumbnail."));
                    }
                    // The jpg MIME type replaces the caller's mimeType because createThumbnail
                    // always writes JPEG.
                    return doUpdate(account, Uri.fromFile(thumbnail).toString(), targetUri, FileUtil.getMimeTypeFromName("jpg"), name, description, folderId, true);
                } finally {
                    if (thumbnail != null) {
                        // Removes the temp thumbnail after doUpdate returns on every path that
                        // created one.
                        thumbnail.delete();
                    }
                }
            } catch (Exception e) {
                return new Result(e);
            }
        }

        /**
         * メタ情報で指定されたファイルを削除する
         * @param account アカウント
         * @param metadata メタ情報
         * @return 実行結果コード
         * @throws RemoteException システム例外発生
         */
        @Override
        public Result deleteByMetadata(String account, Metadata metadata) throws RemoteException {
            FileApiClient client = null;

            try {
                AccountHttpTransport transport = new AccountHttpTransport(getApplicationContext(), com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                AccountContext ctx = new AccountContext(getApplicationContext(), transport);
                client = new FileApiClient(ctx, account);
                // The call sends the metadata, converted by toRemote, through updateMetadata;
                // deleteFile is not called. On success the Result echoes the metadata the caller
                // passed in.
                client.updateMetadata(metadata.toRemote());
                return new Result(metadata);

            } catch (Exception e) {
                if (AppBuildConfig.debugEnabled) Log.e(TAG, String.format("Failed to delete file. (account=%s, metadataId=%s)", account, metadata.id), e);
                return new Result(e);

            } finally {
                if (client != null) {
                    try {
                        client.releaseResources();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }

        /**
         * ファイルを削除する
         * @param account アカウント
         * @param uri ファイルのURL
         * @return 実行結果コード
         * @throws RemoteException システム例外発生
         */
        @Override
        public Result deleteFile(String account, String uri) throws RemoteException {
            // Same per-call client lifecycle as the other operations, with release in finally.
            FileApiClient client = null;

            try {
                final AccountHttpTransport transport = new AccountHttpTransport(getApplicationContext(), com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                final AccountContext ctx = new AccountContext(getApplicationContext(), transport);
                client = new FileApiClient(ctx, account);
                // The URL is reduced to a file name before deleting; success returns an empty
                // Result with no metadata.
                final String fileName = client.getFileNameFromUrl(uri);
                client.deleteFile(fileName);
                return new Result();

            } catch (Exception e) {
                if (AppBuildConfig.debugEnabled) Log.e(TAG, String.format("Failed to delete file. (account=%s, uri=%s)", account, uri), e);
                return new Result(e);

            } finally {
                if (client != null) {
                    try {
                        client.releaseResources();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }

        /**
         * ファイルのメタデータを取得する
         * @param account アカウント
         * @param uri ファイルのURL
         * @return 実行結果コード
         * @throws RemoteException システム例外発生
         */
        @Override
        public Result getFileMetadata(String account, String uri) throws RemoteException {
            FileApiClient client = null;

            try {
                final AccountHttpTransport transport = new AccountHttpTransport(getApplicationContext(), com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                final AccountContext ctx = new AccountContext(getApplicationContext(), transport);
                client = new FileApiClient(ctx, account);
                // The remote metadata is looked up by the file name taken from the URL.
                final FileApiClient.FileMetadata metadata = client.getFileMetadata(client.getFileNameFromUrl(uri));
                final Metadata localMetadata = new Metadata();
                // The remote metadata is copied into a local Metadata through fromRemote before
                // being returned.
                localMetadata.fromRemote(metadata);
                return new Result(localMetadata);

            } catch (Exception e) {
                if (AppBuildConfig.debugEnabled) Log.e(TAG, String.format("Failed to get metadata. (account=%s, uri=%s)", account, uri), e);
                return new Result(e);

            } finally {
                if (client != null) {
                    try {
                        client.releaseResources();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }

        /**
         * 指定カレンダー、イベント、コンテントのメタデータを取得する
         * @param calendarId カレンダーID
         * @param eventId イベントID
         * @param contentId コンテントID
         * @return メタデータ
         * @throws RemoteException システム例外発生
         */
        @Override
        public Result getContentMetadata(long calendarId, long eventId, String contentId) throws RemoteException {
            try {
                // コンテント型を取得
                QuatefenContract.EventContent content = (QuatefenContract.EventContent) DaoManager.getDao(QuatefenContract.EventContent.class).findFirst(getApplicationContext(), "event_id=? AND content_id=?", SqlUtils.valuesToStringArray(eventId, contentId), null);
                ContentType type = content == null ? null : ContentType.valueOfSelf(content.type);
                // A missing row, an unknown type, or a type without a file gives an empty Result
                // rather than an error.
                if (type == null || !type.hasFile()) {
                    return new Result();
                }

                // URLを取得
                String uri = JsonUtils.getStringField(TextUtils.isEmpty(content.value) ? null : JsonUtils.parseTree(content.value), "uri");
                // An empty uri means nothing has been uploaded yet, so an empty Result is
                // returned.
                if (TextUtils.isEmpty(uri)) {
                    // ファイルがアップロードされていない
                    return new Result();
                }

                FileApiClient client = null;
                FileApiClient.FileMetadata metadata = null;
                // The network fetch is attempted only when a connection is reported; otherwise
                // metadata stays null and the cached copy is used.
                try {
                    // ネットワークからメタデータを復元する
                    if (AppUtils.isNetworkConnected(getApplicationContext())) {
                        AccountHttpTransport transport = new AccountHttpTransport(getApplicationContext(), com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new ObjectMapper());
                        AccountContext ctx = new AccountContext(getApplicationContext(), transport);
                        // The account name for the client is obtained by passing the content URI
                        // to transport.getPassword.
                        String account = transport.getPassword(uri);
                        client = new FileApiClient(ctx, account);
                        metadata = client.getFileMetadata(client.getFileNameFromUrl(uri));
                        // A successful fetch is stored locally so that a later call without
                        // network can still answer from the cache.
                        StorageService.saveMetadata(getApplicationContext(), calendarId, eventId, contentId, metadata);
                    }

                } catch (IOException e) {
                    // Only IOException is absorbed here so the cached fallback below still runs.
                    // Any other exception reaches the outer catch and returns an error Result
                    // without trying the cache.
                    if (AppBuildConfig.debugEnabled) Log.e(TAG, String.format("Failed to get metadata. (calendarId=%d, eventId=%d, contentId=%s)", calendarId, eventId, contentId), e);

                } finally {
                    if (client != null) {
                        try {
                            client.releaseResources();
                        } catch (IOException e) {
                            // NOP
                        }
                    }
                }

                // Reached when offline or when the fetch failed with IOException; the last stored
                // copy is used instead.
                if (metadata == null) {
                    // 保存済みのメタデータを復元する
                    metadata = StorageService.loadMetadata(getApplicationContext(), calendarId, eventId, contentId);
                }
                // Neither a fresh nor a stored copy exists, so an empty Result is returned.
                if (metadata == null) {
                    return new Result();
                }

                Metadata localMetadata = new Metadata();
                localMetadata.fromRemote(metadata);
                // Both fresh and cached metadata are converted through fromRemote, so callers get
                // the same local type either way.
                return new Result(localMetadata);

            } catch (Exception e) {
                // Database, JSON or other unexpected failures become an error Result rather than
                // crossing the binder.
                return new Result(e);
            }
        }
    };

    /**
     * Installs the crash handler once when the service is created, before any binding.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.installCrashHandler(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is returned only when the intent action equals the fully qualified name of
        // IStorageService; any other action throws UnsupportedOperationException.
        if (IStorageService.class.getName().equals(intent.getAction())) {
            return binder;
        }
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /** Key of the event-content property that keeps a photo's last known storage metadata. */
    static final String METADATA_KEY = "storage_metadata";

    /**
     * Deletes any existing row for this event, content and key, then inserts a new one, so
     * repeated saves replace the cached metadata instead of adding duplicates.
     */
    private static void saveMetadata(Context context,  Long calendarId, Long eventId, String contentId, FileApiClient.FileMetadata data) {
        // 保存済みのメタデータは削除
        EventContentExtendedPropertyDao dao = (EventContentExtendedPropertyDao) DaoManager.getDao(QuatefenContract.EventContentExtendedProperty.class);
        dao.delete(context, "event_id=? AND content_id=? AND key=?", SqlUtils.valuesToStringArray(eventId, contentId, METADATA_KEY));

        // 新規登録
        QuatefenContract.EventContentExtendedProperty ext = new QuatefenContract.EventContentExtendedProperty();
        ext.eventId = eventId;
        ext.contentId = contentId;
        ext.key = METADATA_KEY;
        // The whole FileMetadata is stored as JSON; loadMetadata reads it back into the same
        // class.
        ext.value = JsonUtils.toJson(data); // ペイロードを入れる

        dao.insert(context, ext);
    }

    /**
     * Returns the first stored row for this event, content and key, parsed from JSON, or null when
     * none exists.
     */
    private static FileApiClient.FileMetadata loadMetadata(Context context,  Long calendarId, Long eventId, String contentId) {
        EventContentExtendedPropertyDao dao = (EventContentExtendedPropertyDao) DaoManager.getDao(QuatefenContract.EventContentExtendedProperty.class);
        QuatefenContract.EventContentExtendedProperty ext = dao.findFirst(context, "event_id=? AND content_id=? AND key=?", SqlUtils.valuesToStringArray(eventId, contentId, METADATA_KEY), null);

        return ext == null ? null : JsonUtils.fromJson(ext.value, FileApiClient.FileMetadata.class);
    }

}
