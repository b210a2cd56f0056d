/*
 * Pushes locally changed photo contents of calendar events to a remote file store, and works
 * through a queue of pending resource deletions, both remote and local, for each account token
 * supplied by the AccountContext. syncAll runs syncResource for each credential and then one
 * deletion pass with no token, while syncResources runs only deletion passes. Each pass opens a
 * SyncAccountProvider session and a FileApiClient inside a Guava Closer, then walks calendars,
 * events and contents. Contents uploaded for one event are written in one database update and
 * reported to the listener. SyncConfig's premium and wifiOnly flags, checked against the current
 * Wi-Fi state, decide whether originals or compressed copies are sent and whether deletions run.
 */
package com.quatefen.sdk_sync;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpResponseException;
import com.google.common.io.Closer;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.FileApiClient;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.StorageFullException;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_db.ContentResolverOperations;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ExternalResourceSync {

  /**
   * Both flags are read on every pass. premium gates original-size uploads through isSyncAllowed.
   * wifiOnly makes both isSyncAllowed and isNetworkAllowed refuse when Wi-Fi is not connected. The
   * fields are public and the instance is held by reference, so later changes are seen by later
   * passes.
   */
  public static class SyncConfig {
    public boolean wifiOnly;
    public boolean premium;
  }

  /**
   * Rejects a null context, listener or config with IllegalArgumentException. Also creates the
   * mapper used to re-serialize photo items and an empty skippedTypes list owned by this instance.
   */
  public ExternalResourceSync(AccountContext context, SyncListener listener
      , SyncConfig config) {
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }
    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    if (config == null) {
      throw new IllegalArgumentException("config is null");
    }
    this.context = context;
    this.listener = listener;
    this.config = config;
    mapper = new ObjectMapper();
    skippedTypes = new ArrayList<Class<?>>();
  }

  /**
   * <p>全同期対象となる全アカウントの外部リソースを同期する。</p>
   * @param wifiConnected
   * @param isManualSync
   */
  public void syncAll(boolean wifiConnected, boolean isManualSync) throws IOException, ServiceRuntimeException {
    // ログインアカウントを取得
    List<Credential> credentials = context.listTokens(wifiConnected);
    // Each credential gets a full upload-and-delete pass. An IOException or
    // ServiceRuntimeException from one account leaves the loop, so later accounts and the
    // tokenless deletion pass are not run.
    for (Credential credential : credentials) {
      syncResource(credential);
    }
    // 認証前の削除ジョブを処理
    processDeletions(null);
  }

  /**
   * Processes each requested resources.
   * @param credential
   * @throws IOException
   */
  public void syncResource(Credential credential) throws IOException, ServiceRuntimeException {

    if (AppBuildConfig.debugEnabled) Log.d(LTAG, ">>>>>>>>>> START EXTERNAL RESOURCE SYNC ALL");

    // Wi-Fi state defaults to false, and any Throwable from the lookup is swallowed. A failed
    // lookup therefore makes the pass behave as if off Wi-Fi: with wifiOnly set, originals are not
    // sent and deletions are skipped.
    boolean wifiConnected = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      wifiConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }catch(Throwable err){}

    // The client and session are registered so Closer closes them in reverse order when the pass
    // ends, even if a calendar fails. rethrow records the failure so a close error does not mask
    // it, and passes IOException and unchecked exceptions through unchanged.
    Closer scope = Closer.create();
    try {
      SyncAccountProvider session = scope.register(createSession(credential.accessToken, context));
      FileApiClient client = scope.register(new FileApiClient(context, credential.accessToken));
      // A null cursor skips both the uploads and the deletion pass for this credential.
      final EntityCursor<SyncCalendar> calendars = CalendarSyncDao.getCalendarsByAccount(session);
      if(calendars != null){
        try {
          // One SyncCalendar instance is reused, and writeEntity refills it from each row instead
          // of allocating an object per calendar.
          SyncCalendar calendar = new SyncCalendar();
          while(calendars.moveToNext()){
            calendars.writeEntity(calendar);
            if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format(">>>>>>>> SYNC CALENDAR - (%s) %s", calendar.rowId, calendar.productId));
            uploadCalendarContent(session, client, wifiConnected, calendar);
          }
          // total check
          if (isNetworkAllowed(wifiConnected)) {
            deleteResources(session, client);
          }
        }finally{
          calendars.close();
        }
      }
    } catch (Throwable e) {
      scope.rethrow(e);
    } finally {
      scope.close();
    }
  }

  /**
   * Deletion-only counterpart of syncAll: no uploads happen. Each credential's queued deletions
   * are processed first, then a final tokenless pass runs.
   */
  public void syncResources(boolean wifiConnected) throws IOException {
    // ログインアカウントを取得
    List<Credential> credentials = context.listTokens(wifiConnected);
    for (Credential credential : credentials) {
      processDeletions(credential);
    }
    // 認証前の削除ジョブを処理
    processDeletions(null);
  }

  private void processDeletions(Credential credential) throws IOException {
    boolean wifiConnected = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      wifiConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }catch(Throwable err){}

    Closer scope = Closer.create();
    try {
      // With a null credential, both the session and the client receive a null token. Which
      // deletion rows such a session returns is decided by ExternalResourceDeletionHelper.
      SyncAccountProvider session = scope.register(createSession(credential == null ? null : credential.accessToken, context));
      FileApiClient client = scope.register(new FileApiClient(context, credential == null ? null : credential.accessToken));

      if (isNetworkAllowed(wifiConnected)) {
        deleteResources(session, client);
      }
    } finally {
      scope.close();
    }
  }

  /**
   * <p>指定されたカレンダーに紐づく外部リソースを反映する。</p>
   *
   * @param session
   * @param client
   * @param wifiConnected
   * @param calendar
   */
  protected void uploadCalendarContent(SyncAccountProvider session, FileApiClient client, boolean wifiConnected, QuatefenContract.Calendar calendar) throws IOException {
    // アップロード
    uploadEventResources(session, client, wifiConnected, calendar);
    // ダウンロードは今のところなし
  }

  /**
   * <p>業務プロバイダのインスタンスを生成する。</p>
   *
   * @param accessToken
   * @return
   */
  protected SyncAccountProvider createSession(String accessToken, AccountContext context) {
    // Builds a new session over the context's ContentResolver, bound to the configured provider
    // authority. Every caller registers the result with its Closer, so the caller owns and closes
    // it.
    ContentResolverOperations resolver = new ContentResolverOperations(context.getContentResolver(), AppBuildConfig.providerAuthority);
    SyncAccountProvider session = new SyncAccountProvider(accessToken, resolver);
    return session;
  }

  
  /**
   * Decides whether the original file may be sent. It returns false when the configuration is not
   * premium, and false off Wi-Fi when wifiOnly is set. For example, premium=true, wifiOnly=true
   * and wifiConnected=false gives false, so uploadPhotoContent falls back to the compressed copy.
   */
  protected boolean isSyncAllowed(boolean wifiConnected) {
    // プレミアムユーザーでない場合、何もしない
    if(!config.premium){
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("not configured as quatefen premium. exit."));
      return false;
    }
    // Wi-Fi接続状態の判定
    if(!wifiConnected && config.wifiOnly){
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("not configured as Wi-Fi unconnected. exit."));
      return false;
    }
    return true;
  }

  /**
   * Applies the same Wi-Fi rule as isSyncAllowed but without the premium check. It gates only the
   * deletion passes, so a non-premium configuration still deletes queued resources.
   */
  protected boolean isNetworkAllowed(boolean wifiConnected) {
    // Wi-Fi接続状態の判定
    if(!wifiConnected && config.wifiOnly){
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("not configured as Wi-Fi unconnected. exit."));
      return false;
    }
    return true;
  }
  /**
   * <p>イベントに紐づくリソースを反映する。</p>
   *
   * @param session
   * @param client
   * @param wifiConnected
   * @param calendar
   */
  protected void uploadEventResources(SyncAccountProvider session, FileApiClient client
      , boolean wifiConnected, QuatefenContract.Calendar calendar) {
    if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format(">>>>>> UPLOAD CONTENT RESOURCES(calendarId=%s)", calendar.rowId));

    // Only events that have contents of the photo item type are fetched, which is the one type
    // uploadEventContents handles.
    String[] contentTypes = new String[] { TYPE };
    final EntityCursor<SyncEvent2> events = SyncEventAccessor.getEventsByContentTypes(session, calendar.rowId, contentTypes);
    try {
      while(events.moveToNext()){
        uploadEventContents(session, client, wifiConnected, calendar, events.getEntity());
      }
    }finally{
      events.close();
    }
  }

  /**
   * Processes resource of the event.
   * @param session
   * @param client
   * @param wifiConnected
   * @param event
   */
  protected void uploadEventContents(SyncAccountProvider session, FileApiClient client
      , boolean wifiConnected, QuatefenContract.Calendar calendar, SyncEvent2 event) {
    if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format(">>>> UPLOAD CONTENT RESOURCES(calendarId:%s, eventId:%s)", calendar.rowId, event.rowId));
    // This is the status text stored when storage is full. Contents already marked with it are
    // skipped rather than retried.
    String quotaOverflow = String.valueOf(507);
    SyncEventContent content = new SyncEventContent();
    // Contents uploaded successfully are collected here and written in one database update after
    // the loop.
    List<QuatefenContract.EventContent> updatedContents = new ArrayList<QuatefenContract.EventContent>();
    for (SyncEventContent x : event.contents) {

      // Only locally dirty contents are uploaded; uploadPhotoContent clears localDirty on success.
      if (!x.localDirty) {
        // 更新されていない
        if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format(Locale.ENGLISH, "Content is clean: %s[%d]", x.contentId, x.rowId));
        continue;
      }
      if (quotaOverflow.equals(x.syncLastStatus)) {
        // 容量超過している
        if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format(Locale.ENGLISH, "Content status was quota overflow: %s[%d]", x.contentId, x.rowId));
        continue;
      }

      if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("Event : eventId=%s, contentId=%s, type=%s, value=%s"
          , content.eventId, content.contentId, content.type, content.value));

      try {
        boolean isUpdated = false;
        // Only the photo type is uploaded. Any other type leaves isUpdated false, so it is neither
        // written back nor reported.
        if (TYPE.equals(x.type)) {
          // 代表画像
          isUpdated = uploadPhotoContent(session, client, wifiConnected, calendar, event, x);

        }

        if (isUpdated) {
          // DB更新はまとめて行う
          updatedContents.add(x);
        }

      } catch (StorageFullException e) {
        // A full store stops the remaining contents of this event only; later events are still
        // attempted. The failed content gets the storage-full status so it is skipped next time,
        // FileApiClient is recorded as skipped, and contents uploaded earlier are still saved
        // below.
        if (AppBuildConfig.debugEnabled) Log.d(LTAG, " Failed to upload the content.", e);
        onQuotaOverflow();
        ExternalResourceDeletionHelper.reportFailure(session, x.rowId, String.valueOf(507));
        // capacity is not sufficient.
        break;
      } catch (Exception e) {
        // Any other failure only skips this content, including IllegalArgumentException and the
        // debug-only RuntimeException from uploadPhotoContent. The content is not added to the
        // batch, so its database row stays dirty for the next pass.
        if (AppBuildConfig.debugEnabled) Log.d(LTAG, " Failed to upload the content.", e);
        // 失敗しても他のコンテンツの処理を続ける
      }

    }

    // The batch update and the onContentsUploaded callback happen once per event, and only when at
    // least one content was uploaded.
    if (updatedContents.size() > 0) {
      SyncEventAccessor.updateEventContents(session, event, updatedContents);
      listener.onContentsUploaded(context, session, event.rowId, updatedContents);
    }
  }

  /**
   * <p>quatefen/photo のコンテンツをアップロードする。</p>
   *
   * @param session
   * @param client
   * @param wifiConnected
   * @param event
   * @param content
   * @return
   */
  protected boolean uploadPhotoContent(SyncAccountProvider session, FileApiClient client,
      boolean wifiConnected, QuatefenContract.Calendar calendar, SyncEvent2 event, SyncEventContent content) throws IOException, ServiceRuntimeException {

    if (AppBuildConfig.debugEnabled) {
      Log.d(LTAG, String.format(">> UPLOAD RESOURCE \"quatefen/photo\" (calendarId:%s, eventId:%s, contentId:%s)"
          , calendar.rowId, event.rowId, content.rowId));
    }

    if (content == null) throw new IllegalArgumentException("content is null");
    // An empty value is rejected with IllegalArgumentException, which uploadEventContents catches
    // and logs, leaving the content dirty.
    if (TextUtils.isEmpty(content.value)) throw new IllegalArgumentException("content.value is empty");

    // content.value holds the JSON of a photo item; when its uri is set, that uri names the remote
    // file to replace. localValue is a URI whose path is the local original.
    ContentItems.QuatefenPhotoItem item = FileApiClient.parseString(content.value, ContentItems.QuatefenPhotoItem.class);
    Uri uri = Uri.parse(content.localValue);
    File orignFile = new File(uri.getPath());

    FileApiClient.FileMetadata metadata = null;
    String fileId = resolvePhotoId(calendar, event, content);
    // When the method ends, compressed is true if the stored file is the 640x640 copy, and
    // original is true if the full file was sent. originUploaded decides whether the compressed
    // fallback runs.
    boolean compressed = false;
    boolean original = false;
    boolean originUploaded = false;
    try {
      // Configurations that fail isSyncAllowed never send the original and go straight to the
      // compressed fallback.
      if (!isSyncAllowed(wifiConnected)) {
        // 同期不許可の場合は圧縮アップロードに回す
        compressed = true;
      } else {
        // uriがあれば更新、なければ新規アップロード
        if (!TextUtils.isEmpty(item.uri)) {
          // An existing remote uri is replaced in place, using the file name taken from that uri;
          // otherwise a new file is created. compressed is still false at this point.
          metadata = client.updateFile(orignFile, client.getFileNameFromUrl(item.uri), item.mimeType, fileId, calendar.syncId, event.syncId, compressed);
        } else {
          metadata = client.uploadFile(orignFile, item.mimeType, fileId, calendar.syncId, event.syncId, compressed);
        }
        originUploaded = true;
        original = true;
      }
    } catch (HttpResponseException e) {
      // 413 request entity too large
      if (e.getStatusCode() == 413) {
        // A 413 response sends the compressed copy instead of the original. Other HTTP errors
        // propagate to uploadEventContents, which skips the content.
        compressed = true;
        originUploaded = false;
      } else {
        throw e;
      }
    }

    // Runs whenever the original was not sent. shouldUpload returns true in this class, so a
    // subclass overriding it is the only way to suppress the compressed upload.
    if (!originUploaded && shouldUpload(wifiConnected)) {
      // テンポラリ保存に成功したファイルを配信
      File compressedOrigFile = createCompressedCopy(orignFile);
      // A null copy means the local original is gone. The content then stays dirty and is
      // attempted again on every pass.
      if (compressedOrigFile == null) {
        // 元ファイルがないのでアップロード断念
        return false;
      }
      // createCompressedCopy produces JPEG data, so the MIME type comes from the jpg extension
      // rather than from the item's own type.
      String mimeType = FileUtil.getMimeTypeFromName("jpg");
      try {
        if (!TextUtils.isEmpty(item.uri)) {
          metadata = client.updateFile(compressedOrigFile, client.getFileNameFromUrl(item.uri), mimeType, fileId, calendar.syncId, event.syncId, true);
        } else {
          metadata = client.uploadFile(compressedOrigFile, mimeType, fileId, calendar.syncId, event.syncId, true);
        }
        compressed = true;
     } finally {
        // The temporary copy is removed whether or not the upload succeeded. If immediate deletion
        // fails, the file is scheduled for deletion at VM exit.
        if (!compressedOrigFile.delete()) {
          compressedOrigFile.deleteOnExit();
        }
      }
    }

    // metadata is null when the client returned none or no upload ran.
    if (metadata == null) {
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, "Failed to upload quatefen/photo: " + content.contentId);
      return false;
    }

    String actual = item.uri;
    // The item's uri becomes the download URL of the stored file, and the item is re-serialized
    // into content.value. The previous uri is kept in actual for the debug check below.
    item.uri = client.getDownloadUrl(metadata);

    content.value = mapper.writeValueAsString(item);
    // jphotoThumb records whether the stored file is the compressed copy, and realUpload whether
    // it is the original. For example, a premium upload rejected with 413 ends with
    // jphotoThumb=true and realUpload=false. Clearing localDirty marks the content as synced once
    // the caller writes it.
    content.jphotoThumb = compressed;
    content.realUpload = original;
    content.localDirty = false;
    // Throws only in debug builds, when an existing item's uri changed. uploadEventContents
    // catches it as a general failure, so the content is not saved.
    if (AppBuildConfig.debugEnabled && !TextUtils.isEmpty(actual) && !actual.equals(item.uri)) {
      // デバッグ時はURIの変更を例外にする
      Log.w(LTAG, String.format("Content uri modified[%s]: %s -> %s", content.contentId, actual, item.uri));
      throw new RuntimeException(String.format("Content uri modified[%s]: %s -> %s", content.contentId, actual, item.uri));
    }

    return true;
  }

  /**
   * Deletes the requested resources.
   * @param session
   * @param client
   */
  protected void deleteResources(SyncAccountProvider session, FileApiClient client) throws IOException, ServiceRuntimeException {
    if (AppBuildConfig.debugEnabled) Log.d(LTAG, ">>>>>>>> DELETE CONTENT RESOURCES");

    // If queryDeletions returns null, nothing happens. Otherwise each row is read into one reused
    // deletion object and processed in cursor order.
    final EntityCursor<QuatefenContract.ExternalResourceDeletion> deletions = ExternalResourceDeletionHelper.queryDeletions(session);
    if(deletions != null) {
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("Found the resource deletions: %d", deletions.getCount()));
      try {
        QuatefenContract.ExternalResourceDeletion deletion = new QuatefenContract.ExternalResourceDeletion();
        while(deletions.moveToNext()){
          deletions.writeEntity(deletion);
          // An exception thrown by deleteResource stops the loop; the cursor is still closed.
          deleteResource(session, client, deletion);
        }
      }finally{
        deletions.close();
      }
    }
  }

  /**
   * 外部リソースを削除する処理です。
   * ・ローカルからソースを削除
   * ・リモートからソースを削除
   * ・エントリーを削除
   *
   * @param session
   * @param client
   * @param deletion
   */
  protected void deleteResource(
      SyncAccountProvider session,
      FileApiClient client,
      QuatefenContract.ExternalResourceDeletion deletion) throws IOException {
    if (AppBuildConfig.debugEnabled) {
      Log.d(LTAG, String.format(">>>>>> DELETE CONTENT RESOURCE[%d]:\n  %s[%s]\n  %s"
          , deletion.rowId, deletion.remoteResourceUri, deletion.remoteResourceType, deletion.localResourceUri));
    }

    // リモート削除（jorteのみ考慮）
    if (!TextUtils.isEmpty(deletion.remoteResourceUri)) {
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("Has remote resource: %s", deletion.remoteResourceUri));
      // The remote fields are cleared only after a successful delete. A failure leaves them set,
      // so the remote half is retried on a later pass.
      if (deleteRemoteResource(client, deletion)) {
        if (listener != null) listener.onRemoteResourceDeleted(context, session, deletion.remoteResourceUri);
        deletion.remoteResourceType = null;
        deletion.remoteResourceUri = null;
      }
    } else {
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, "No remote resource");
    }

    // ローカル削除
    if (!TextUtils.isEmpty(deletion.localResourceUri)) {
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("Has local resource: %s", deletion.localResourceUri));
      // The local resource is stored as a URI, and only its path is used as the file.
      Uri uri = Uri.parse(deletion.localResourceUri);
      File origin = new File(uri.getPath());
      if (deleteLocalResource(deletion, origin)) {
        deletion.localResourceUri = null;
        if (listener != null) listener.onLocalResourceDeleted(context, session, origin.getAbsolutePath());
      }
    } else {
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, "No local resource");
    }

    // Example: the remote delete returns false but the local file is removed. localResourceUri
    // becomes null while the remote fields are kept, so the row is updated and only the remote
    // part is retried.
    if (deletion.remoteResourceUri == null && deletion.localResourceUri == null) {
      // Remove the entry both the remote and local were successfully deleted.
      ExternalResourceDeletionHelper.deleteDeletion(session, deletion.rowId);
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, ">> COMPLETE deletion");
    } else {
      // Save the entry because either the remote or local resource deletion failed.
      ExternalResourceDeletionHelper.updateDeletion(session, deletion.rowId, deletion);
      if (AppBuildConfig.debugEnabled) {
        Log.d(LTAG, String.format(">> REMAIN deletion: remote: %s, local: %s", deletion.remoteResourceUri, deletion.localResourceUri));
      }
    }
  }

  /**
   * リモートのリソースを削除する
   *
   * @param client
   * @param deletion
   * @return
   * @throws IOException
   */
  protected boolean deleteRemoteResource(FileApiClient client, QuatefenContract.ExternalResourceDeletion deletion) throws IOException {
    if (AppBuildConfig.debugEnabled) Log.d(LTAG, ">>>> DELETING REMOTE RESOURCE");
    boolean removed = false;
    // Only the storage remote type is handled. Any other type returns false, so such rows keep
    // their remote part and remain queued.
    if (QuatefenContract.ExternalResourceDeletion.REMOTE_TYPE_STORAGE.equals(deletion.remoteResourceType)) {

      // syncIdはURLになっているから、そこからfileIdを抽出する
      String fileId = client.getFileNameFromUrl(deletion.remoteResourceUri);
      // A URL the client cannot turn into a file name counts as a failure, and the remote part
      // stays queued.
      if (fileId == null) {
        // 処理失敗
        if (AppBuildConfig.debugEnabled) Log.w(LTAG, String.format("Quatefen storage id can't parse: %s - %s", deletion.localResourceUri, deletion.remoteResourceType));

      } else {

        // Success and any 4xx response count as removed, with 4xx treated as the file already
        // being gone; other HTTP statuses return false. For example, 404 gives true and 503 gives
        // false. A ServiceRuntimeException is rethrown when the row names a sync account, and is
        // otherwise counted as removed.
        try {
          client.deleteFile(fileId);

        } catch (ServiceRuntimeException e) {
          if (!TextUtils.isEmpty(deletion.syncAccount)) {
            throw e;
          }

        } catch (HttpResponseException e) {
          // 4xx 以外は失敗、4xx は削除済みとみなす
          int statusCode = e.getStatusCode();
          if (statusCode < 400 || statusCode >= 500) {
            return removed;
          }

        }
        // 成功
        removed = true;

      }

    } else {
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("Unknown storage type[%d]: %s", deletion.rowId, deletion.remoteResourceType));
    }

    return removed;
  }

  /**
   * ローカルのリソースを削除する
   *
   * @param deletion
   * @param origin
   * @return
   */
  protected boolean deleteLocalResource(QuatefenContract.ExternalResourceDeletion deletion, File origin) {
    if (AppBuildConfig.debugEnabled) Log.d(LTAG, ">>>> DELETING LOCAL RESOURCE");
    boolean removed = false;
    // If delete fails but the file no longer exists, it counts as removed, so a missing local file
    // never blocks the row. Only a file that still exists after a failed delete returns false.
    if (origin.delete()) {
      // 成功
      if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("Successful to local resource[%d]: %s", deletion.rowId, deletion.localResourceUri));
      removed = true;
    } else {
      if (!origin.exists()) {
        // 実体は最初からないので、処理成功とみなす
        if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("Local resource not found[%d]: %s", deletion.rowId, deletion.localResourceUri));
        removed = true;
      } else {
        // 処理失敗
        if (AppBuildConfig.debugEnabled) Log.d(LTAG, String.format("Failed to delete local resource[%d]: %s", deletion.rowId, deletion.localResourceUri));
        removed = false;
      }
    }

    return removed;
  }

  /**
   * Adds FileApiClient every time storage is full, so the list can hold repeated entries.
   * uploadEventContents does not read the return value.
   */
  protected boolean onQuotaOverflow(){
    if (AppBuildConfig.debugEnabled) Log.d(LTAG, "Put the user quota overflow error");
    skippedTypes.add(FileApiClient.class);
    return true;
  }

  /**
   * Returns a read-only view of the live list, so later additions show through it.
   */
  public List<Class<?>> getSkippedTypes(){
    return Collections.unmodifiableList(skippedTypes);
  }

  /**
   * Prefers contentId; otherwise it uses the last path segment of localValue, so a local path
   * ending in p.jpg yields p.jpg. calendar and event are not read.
   */
  protected String resolvePhotoId(QuatefenContract.Calendar calendar, SyncEvent2 event, SyncEventContent content){
    return firstNonNull(content.contentId, new File(Uri.parse(content.localValue).getPath()).getName());
  }

  /**
   * Returns the first non-null argument, or null when all arguments are null or none are given.
   */
  protected <T> T firstNonNull(T... args){
    if(args == null || args.length == 0){
      return null;
    }
    for (T t : args) {
      if (t != null) {
        return t;
      }
    }
    return null;
  }

  /**
   * 圧縮アップロード用データを準備する
   * @param origin
   * @return
   * @throws IOException
   */
  public File createCompressedCopy(File origin) throws IOException {
    // A missing original returns null instead of throwing, so the caller can drop the upload.
    if (!origin.exists()) {
      return null;
    }
    File temporary = null;
    try {
      // The temporary file is created in the app cache directory, and the caller is responsible
      // for deleting it.
      temporary = File.createTempFile("content_", FileUtil.getExtension(origin, true, ".tmp"), context.getCacheDir());
      // 640x640, JPEG 90%
      BitmapSizer.resizeTo(origin, temporary, 640, 640, Bitmap.CompressFormat.JPEG, 90);

    } catch (Exception e) {
      // A failed resize removes the partial temporary file before rethrowing, so no copy is left
      // behind.
      if (temporary != null) temporary.delete();
      throw e;
    }

    return temporary;
  }

  /**
   * Stores a server calendar DTO into the local calendar row. A SyncCalendar is updated in place.
   * Any other Calendar is first copied into a new SyncCalendar through the DAO's ContentValues
   * mapping, so its columns carry over before fromDto applies the server values.
   */
  protected void saveCalendarResult(SyncAccountProvider session, QuatefenContract.Calendar from,
                         Calendar2 newCal, ObjectMapper mapper) throws IOException {
    SyncCalendar syncCalendar = null;

    if(from instanceof SyncCalendar){
      syncCalendar = (SyncCalendar)from;
    }else{
      syncCalendar = new SyncCalendar();
      // ContentValues 経由で変換する
      CalendarDao dao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
      ContentValues values = new ContentValues();
      dao.fillValues(from, values);
      dao.applyValues(syncCalendar, values);
    }

    syncCalendar.fromDto(newCal, mapper);

    CalendarSyncDao.updateCalendar(session, syncCalendar);
  }


  /**
   * <p>
   * プロバイダーの情報にかかわらず、アップロードできるかどうか。
   * </p>
   *
   * @return
   */
  protected boolean shouldUpload(boolean wifiConnected) {
    // Returns true in this class, so the compressed fallback in uploadPhotoContent runs whenever
    // the original was not sent.
    return true;
  }

  /**
   * Parsing object mapper.
   */
  private final ObjectMapper mapper;

  /**
   * AccountContext.
   */
  private final AccountContext context;

  /**
   * Listener for task completion.
   */
  private final SyncListener listener;

  /**
   * <p>同期制御設定</p>
   */
  private final SyncConfig config;


  /**
   * Skipped data types of the synchronization.
   */
  private final List<Class<?>> skippedTypes;

  private static final String LTAG = "ExtResourceSync";
  /**
   * The photo item type is the only content type this class fetches and uploads.
   */
  private static final String TYPE = ContentItems.QuatefenPhotoItem.TYPE;
}
