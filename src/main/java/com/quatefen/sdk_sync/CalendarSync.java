/*
 * Synchronises calendars, events, cancelled events, subscriptions, stray calendars, invitations
 * and notifications between a local content provider and a cloud calendar service.
 * syncAccountCollecting runs a full pass in a fixed order: sync-id filling, main-calendar
 * resolution, uploads of local changes and deletions, a listener callback for external resources,
 * subscription sending, then downloads. Events are downloaded before the cancelled events that
 * need them as parents. A pass opens a SyncAccountProvider and a CalendarApiClient and closes both
 * in finally blocks; the public fetch methods open their own pair to handle one item. An empty
 * account name marks an anonymous session, in which most ServiceRuntimeException failures are
 * swallowed.
 */
package com.quatefen.sdk_sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.types.AlertState;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.ApiException;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.CalendarApiClient.PagedLoader;
import com.quatefen.sdk_common.http.HttpIOException;
import com.quatefen.sdk_common.http.MarketClient;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.TokenAuthHttpRequest;
import com.quatefen.sdk_common.http.TransportRuntimeException;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.http.data.model.Event;
import com.quatefen.sdk_common.http.data.model.EventOverride;
import com.quatefen.sdk_common.http.data.model.Invitation;
import com.quatefen.sdk_common.http.data.market.NotificationList;
import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_common.model.SharingState;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.model.SubscriptionState;
import com.quatefen.sdk_db.ContentResolverOperations;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenDbException;
import com.quatefen.sdk_db.dao.base.EntityCursor;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances keep only the account context, the listener and one ObjectMapper between calls. The
 * provider and API client are created per call, so one instance can run several passes one after
 * another. The listener is dereferenced without a null check in syncAccountCollecting, fetchEvent
 * and relieveLocalResources, so a full pass needs a non-null listener. applyRemoteEvent,
 * applyRemoteCancelledEvent and deleteLocalCalendar do check it.
 */
public class CalendarSync {
    private static final String TAG = "c";

    /**
     * カレンダーを同期する
     * @param context Context.
     * @param listener リスナー
     */
    public CalendarSync(AccountContext context, SyncListener listener) {
        // The TimeZoneManager singleton is initialised with this context each time an instance is
        // built, before any sync method can run.
        TimeZoneManager.getInstance().init(context);
        this.accountContext = context;
        this.listener = listener;
        // This single mapper is shared by every DTO conversion in the class: toDto/fromDto on
        // calendars, toHttpEvent/fromHttpEvent on events, the 409 conflict body, stored invitation
        // calendar JSON and notification values.
        this.mapper = new com.fasterxml.jackson.databind.ObjectMapper(new JsonFactory());
    }

    /**
     * アカウント名のセッションを開く
     * @param account アカウント名
     * @return Session
     */
    private SyncAccountProvider openSession(String account, AccountContext context) {
        ContentResolver contentResolver = context.getContentResolver();
        // Session providers built here use AppBuildConfig.providerAuthority, while the public
        // fetch methods build theirs on QuatefenContract.AUTHORITY. Callers own the returned
        // provider and must close it, as syncAccountCollecting and syncInvitations do in finally.
        ContentResolverOperations resolver = new ContentResolverOperations(contentResolver, AppBuildConfig.providerAuthority);
        return new SyncAccountProvider(account, resolver);
    }

    /**
     * すべてのアカウントを同期する
     * @param includeInvalidToken アカウアントが無効なトークンも同期したい場合はtrue
     * @param isFirstSync 初回同期の場合はtrue
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     * @throws IOException 転送に失敗したら送出
     */
    public void syncAllAccounts(
            boolean includeInvalidToken,
            boolean isFirstSync,
            Map<String, List<Invitation>> invitations,
            Map<String, List<NotificationValue>> notifications) throws ServiceRuntimeException, IOException {
        // Each credential's accessToken is what the rest of the class uses as the account name. It
        // is passed to the session provider, to both HTTP clients, and used as the key in the
        // result maps.
        List<Credential> tokens = accountContext.listTokens(includeInvalidToken);
        // A null invitations map selects the non-collecting mode, and the notifications map is
        // then ignored. When invitations is non-null, notifications must be non-null too, because
        // both maps receive a put for every account synced.
        if(invitations == null) {
            if(tokens.size() > 0) {
                for(Credential t : tokens) {
                    syncAccountCollecting(t.accessToken, isFirstSync, null, null);
                }
            } else {
                // With no tokens and no collection, one anonymous pass runs. syncAccount passes
                // isFirstSync as false, so the caller's isFirstSync value is not used on this
                // path.
                syncAccount((String) null);
            }
        } else {
            if(tokens.size() > 0) {
                for(Credential t : tokens) {
                    // Fresh lists are created per token so each account's invitations and
                    // notifications stay separate. Two credentials with the same accessToken would
                    // share one map key, and the later pass's lists replace the earlier ones.
                    List<Invitation> i = new ArrayList<Invitation>();
                    List<NotificationValue> n = new ArrayList<NotificationValue>();
                    syncAccountCollecting(t.accessToken, isFirstSync, i, n);
                    invitations.put(t.accessToken, i);
                    notifications.put(t.accessToken, n);
                }
            } else {
                List<Invitation> i = new ArrayList<Invitation>();
                List<NotificationValue> n = new ArrayList<NotificationValue>();
                // With no tokens, an anonymous pass still fills lists, and both are stored under a
                // null key. The caller's maps must therefore accept null keys. downloadInvitations
                // returns at once for an empty account, so the invitation list stays empty here.
                syncAccountCollecting(null, isFirstSync, i, n);
                invitations.put(null, i);
                notifications.put(null, n);
            }
        }
    }

    /**
     * アカウント名続行の同期
     * @param account sync account
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    public void syncAccountCollecting(String account, boolean isFirstSync, List<Invitation> invitations, List<NotificationValue> notifications) throws IOException, ServiceRuntimeException {
        // The provider is opened first and closed in the outer finally, and the client is closed
        // in the inner finally. On success and on failure alike, the client is closed before the
        // provider.
        SyncAccountProvider provider = openSession(account, accountContext);
        try {
            // isFirstSync only reaches the TokenAuthHttpRequest that authenticates the calendar
            // client. The notification client is built from the same account name.
            CalendarApiClient client = new CalendarApiClient(accountContext, new TokenAuthHttpRequest(accountContext, account, isFirstSync));
            MarketClient market = new MarketClient(accountContext, account);
            try {
                // Local rows that have no sync id are given one by the provider before anything is
                // read for upload. fetchRemoteCalendar and syncInvitations also do this before
                // they work.
                fillSyncIds(provider);
                // An IllegalStateException here, from a missing local main calendar, aborts the
                // whole pass, including for anonymous sessions. The no-calendar check comes before
                // the empty-account shortcut.
                resolveMainCalendar(provider, client);
                // Only anonymous passes ask the server for each synced calendar and drop local
                // copies the server no longer returns. Named accounts learn of deletions through
                // the calendar sync-token listing instead.
                if(TextUtils.isEmpty(account)) {
                    // 非認証ログインの場合、クラウドで削除済のカレンダーをローカルから削除する
                    downloadAnonymousCalendars(provider, client);
                }
                // Calendars are uploaded before events because uploadEvent skips any event whose
                // parent calendar has no syncId. uploadCalendarEvents re-reads calendars from the
                // provider, so calendars created just now already carry the syncId written by
                // updateCalendarFromRemote.
                uploadCalendars(provider, client);
                try {
                    // Up to SYNC_MAX_RETRIES (5) attempts are made. A SyncException is logged and
                    // the loop tries again, and success breaks out early. For example, failures on
                    // trials 1 and 2 and success on trial 3 give three runs. If all five fail, the
                    // loop ends without rethrowing and the pass continues. Any other exception
                    // leaves the loop and runs the finally below.
                    for(int i=1; i<=SYNC_MAX_RETRIES; i++) {
                        try {
                            uploadCalendarEvents(provider, client);
                            break;
                        } catch(SyncException e) {
                            if (AppBuildConfig.debugEnabled) {
                                Log.e(TAG, String.format("failed to move cursor. trial=%d", i), e);
                            }
                        }
                    }
                } finally {
                    // 外部リソースを対応付ける
                    // 同期失敗しても最後に実行すること
                    try {
                        // This runs in the finally block, so external resources are still mapped
                        // when the event upload throws. A QuatefenDbException from it is only logged
                        // and does not hide the original exception.
                        listener.onResourceUploadedUri(accountContext, provider, client, account);
                    } catch(QuatefenDbException e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.e(TAG, "failed to map external resources.", e);
                        }
                    }
                }
                // Downloads start only after every upload phase. applyRemoteCalendar overwrites
                // local fields with remote ones and clears syncDirty, so local edits must already
                // be on the server by then.
                sendSubscriptions(provider, client);
                downloadInvitations(provider, client, invitations);
                // Invitations are handled before the calendar listing. An invitation that is no
                // longer shared removes its local calendar first, and the listing that follows
                // then brings in calendars the account can still see.
                downloadRemoteCalendars(provider, client);
                downloadSubscriptions(provider, client);
                downloadStrayCalendars(provider, client);
                // Events are downloaded before cancelled events because applyRemoteCancelledEvent
                // needs the parent event row, and it skips overrides whose recurring parent is not
                // yet stored locally.
                downloadEvents(provider, client);
                downloadCancelledEventsForCalendars(provider, client);
                // syncTime is read once here, so every notification touched in this pass gets the
                // same updated value that the stale-notification cleanup later compares against.
                downloadNotifications(provider, market, System.currentTimeMillis(), notifications);
            } finally {
                // 例外発生時も終了処理を行う
                client.close();
            }
        } finally {
            // 例外発生時も終了処理を行う
            provider.close();
        }
    }

    /**
     * ローカル変更カーソルの移動のリトライ回数
     */
    private static final int SYNC_MAX_RETRIES = 5;

    /**
     * アカウント名続行の同期
     * @param account sync account
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     * @see #syncAccountCollecting(String, boolean, List, List)
     */
    public void syncAccount(String account) throws IOException, ServiceRuntimeException {
        // This overload always passes isFirstSync as false and collects nothing, so it runs the
        // same steps as a collecting pass but without result lists.
        syncAccountCollecting(account, false, null, null);
    }

    /**
     * コンテキスト
     */
    private final AccountContext accountContext;

    /**
     * 同期リスナー
     */
    private SyncListener listener;

    /**
     * オブジェクトマッパー
     */
    private com.fasterxml.jackson.databind.ObjectMapper mapper;

    /**
     * ローカルのマイカレンダーをサーバー側へ連携させる
     * @param provider セッション
     * @param client
     * @throws IOException 転送に失敗したら送出
     */
    private ResolveResult resolveMainCalendar(SyncAccountProvider provider, CalendarApiClient client) throws IOException {
        // The no-argument form reads the main calendar from the provider each time, so it sees a
        // syncId that an earlier step in the same pass already stored.
        SyncCalendar me = CalendarSyncDao.getMainCalendar(provider);
        if(me == null) {
            // This is unchecked, so it is not caught by the IOException or ServiceRuntimeException
            // handlers of the calling loops. It ends the current pass after the finally blocks
            // close the client and provider.
            throw new IllegalStateException("local main calendar not found.");
        }
        return resolveMainCalendar(provider, client, me);
    }

    private ResolveResult resolveMainCalendar(SyncAccountProvider provider, CalendarApiClient client, SyncCalendar synced) throws IOException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format("<<< RESOLVING MAIN CALENDAR[%d]: %s", synced.rowId, synced.name));
        }

        // アカウント名が無い場合は何もしない
        if(TextUtils.isEmpty(provider.getAccountName())) {
            return ResolveResult.UNNECESSARY;
        }

        // Both flags are required. uploadEvent, uploadCancelledEvent and the download methods only
        // pass calendars they have already checked for main and mine, so these throws concern the
        // row returned by getMainCalendar.
        if(!synced.main) {
            // メインカレンダーでなければエラー
            throw new IllegalArgumentException("this is not a main calendar.");
        }

        if(!synced.mine) {
            // マイカレンダーでなければエラー
            throw new IllegalArgumentException("this is not a mine calendar.");
        }

        // An empty owner counts as this account's own calendar. A different owner returns OTHERS
        // with no server call and no local write.
        if(!TextUtils.isEmpty(synced.owner) && !provider.getAccountName().equals(synced.owner)) {
            // 自アカウントでなければ何もしない
            return ResolveResult.OTHERS;
        }

        // A non-empty syncId is what makes repeated calls harmless. uploadCalendar, uploadEvent
        // and the download methods all call this before working, and only the first call per
        // calendar reaches createCalendar.
        if(!TextUtils.isEmpty(synced.syncId)) {
            // すでに同期済なので何もしない
            if(AppBuildConfig.debugEnabled) {
                Log.d(TAG, "main calendar has already been resolved.");
            }
            return ResolveResult.ALREADY_RESOLVED;
        }

        // カレンダーを新規作成する
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, "resolving main calendar.");
        }
        // The local calendar is turned into a new DTO and created on the server. On success
        // fromDto and updateReferred copy the server's fields, including its id, back into synced,
        // and the row is saved after the try.
        Calendar2 remote = synced.toDto(new Calendar2(), mapper);
        try {
            remote = client.createCalendar(remote);
            synced.fromDto(remote, mapper).updateReferred(remote);
            if(AppBuildConfig.debugEnabled) {
                Log.d(TAG, "main calendar created at cloud for the first time.");
            }
        } catch(ApiException e) {
            // An exception thrown inside a catch clause is not handled by the sibling catch
            // clauses of the same try. A conflict reported through ApiException is therefore
            // rethrown as its HttpResponseException without the 409 handling below.
            throw e.getHttpResponseException();
        } catch(ServiceRuntimeException e) {
            if(!TextUtils.isEmpty(provider.getAccountName())) {
                throw e;
            } else {
                // アカウント名が無い場合は何もしない
                return ResolveResult.UNNECESSARY;
            }
        } catch(com.google.api.client.http.HttpResponseException e) {
            // A 409 means the server already has this main calendar. The response body is read as
            // that calendar, and syncDirty decides the direction: a dirty local row is pushed up,
            // and a clean one takes the server's values.
            if(e.getStatusCode() == 409) {
                // すでにカレンダーが存在する
                if(AppBuildConfig.debugEnabled) {
                    Log.d(TAG, "main calendar already exists at cloud.");
                }
                remote = mapper.readValue(e.getContent(), Calendar2.class);
                if(synced.syncDirty) {
                    // ローカルをアップロードする
                    if(AppBuildConfig.debugEnabled) {
                        Log.d(TAG, "main calendar has been modified at local. upload.");
                    }
                    // toDto writes local fields into the object parsed from the conflict body, so
                    // remote.id keeps the server's id and is used as the target of updateCalendar.
                    synced.toDto(remote, mapper);
                    try {
                        remote = client.updateCalendar(remote.id, remote);
                        synced.fromDto(remote, mapper).updateReferred(remote);
                    } catch(ApiException e2) {
                        throw e2.getHttpResponseException();
                    }
                } else {
                    // リモートをダウンロードする
                    if(AppBuildConfig.debugEnabled) {
                        Log.d(TAG, "main calendar is not dirty at local. download.");
                    }
                    // Not dirty: only the server's version is copied into synced. No request is
                    // sent, and the row is saved after the try.
                    synced.fromDto(remote, mapper).updateReferred(remote);
                }
            } else {
                throw e;
            }
        }
        // Only the create path and the 409 branches reach this point, and they persist synced with
        // its new syncId. RESOLVED tells uploadCalendar to reload the row instead of uploading it
        // a second time.
        CalendarSyncDao.updateSyncedCalendar(provider, synced);
        return ResolveResult.RESOLVED;
    }

    /**
     * クラウドで削除済のローカルカレンダーを削除する
     * @param provider セッション
     * @param client
     */
    private void downloadAnonymousCalendars(SyncAccountProvider provider, CalendarApiClient client) {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, ">>>>> DOWNLOADING remote anonymous Calendars");
        }
        // Each synced calendar is checked with one getCalendar call. A null result is taken to
        // mean the calendar is gone on the server, and the local copy is removed with its
        // subscriptions and stray entries.
        EntityCursor<SyncCalendar> calendars = CalendarSyncDao.getSyncedCalendars(provider);
        try {
            // One entity object is reused for every row, because writeEntity overwrites its fields
            // on each moveToNext.
            SyncCalendar local = new SyncCalendar();
            while(calendars.moveToNext()) {
                calendars.writeEntity(local);
                try {
                    Calendar2 remoteCalendar = client.getCalendar(local.syncId);
                    if (remoteCalendar == null) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.d(TAG, String.format("calendar already deleted at cloud - (%s) [Lv.%s] %s", local.rowId, local.permission, local.name));
                        }
                        deleteLocalCalendar(provider, client, local.syncId, local);
                    }
                } catch (IOException e) {
                    // An IOException on one calendar is only logged, and the loop moves on to the
                    // next calendar. The RuntimeException that deleteLocalCalendar throws is not
                    // caught here and stops the loop after the cursor is closed.
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(TAG, String.format("failed to download calendar - (%s) [Lv.%s] %s", local.rowId, local.permission, local.name), e);
                    }
                }
            }
        } finally {
            calendars.close();
        }
    }

    /**
     * ローカルのカレンダーをサーバー側へ連携させる
     * @param provider セッション
     * @param client
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     * @throws IOException 転送に失敗したら送出
     */
    private void uploadCalendars(SyncAccountProvider provider, CalendarApiClient client) throws ServiceRuntimeException, IOException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, ">>>>> UPLOADING calendars");
        }
        // 変更されたカレンダーをすべてアップロードする
        EntityCursor<SyncCalendar> dirtyCalendars = CalendarSyncDao.getDirtyCalendars(provider, client.getSessionId());
        try {
            SyncCalendar local = new SyncCalendar();
            while(dirtyCalendars.moveToNext()) {
                try {
                    dirtyCalendars.writeEntity(local);
                    // For a named account a ServiceRuntimeException stops the loop. For an
                    // anonymous session it is swallowed. Every other exception, IOException
                    // included, is logged and the next row is tried, so one bad calendar does not
                    // stop the rest.
                    uploadCalendar(provider, client, local);
                } catch(ServiceRuntimeException e) {
                    // アカウント名が無い場合は何もしない
                    if(!TextUtils.isEmpty(provider.getAccountName())) {
                        throw e;
                    }
                } catch(Exception e) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to upload local change.", e); }
                }
            }
        } finally {
            dirtyCalendars.close();
        }

        // 変更された削除オブジェクトをすべてアップロードする
        EntityCursor<QuatefenContract.CalendarDeletion> dirtyDeletions = CalendarSyncDao.getCalendarDeletions(provider, client.getSessionId());
        try {
            QuatefenContract.CalendarDeletion local = new QuatefenContract.CalendarDeletion();
            while(dirtyDeletions.moveToNext()) {
                try {
                    dirtyDeletions.writeEntity(local);
                    uploadCalendarDeletion(provider, client, local);
                } catch(ServiceRuntimeException e) {
                    // アカウント名が無い場合は何もしない
                    if(!TextUtils.isEmpty(provider.getAccountName())) {
                        throw e;
                    }
                } catch(Exception e) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to upload local deletion.", e); }
                }
            }
        } finally {
            dirtyDeletions.close();
        }
    }

    /**
     * ローカルのカレンダーをアップロードする
     * @param rowId
     * @return
     * @throws IOException
     */
    public Calendar2 fetchCalendar(long rowId) throws IOException {
        ContentResolver cr = accountContext.getContentResolver();
        ContentResolverOperations resolver = new ContentResolverOperations(cr, QuatefenContract.AUTHORITY);

        // The account is taken from the calendar row. If it is empty, the first stored token is
        // used. With no token at all, null is returned before any provider or client is opened.
        String accountName = CalendarSyncDao.getCalendarSyncAccount(resolver, rowId);
        if(TextUtils.isEmpty(accountName)) {
            Credential credential = accountContext.findFirstToken();
            if(credential != null) {
                accountName = credential.accessToken;
            } else {
                return null;
            }
        }
        SyncAccountProvider provider = new SyncAccountProvider(accountName, resolver);
        // A missing row closes the provider and returns null. The client is only created once
        // there is a calendar to send.
        SyncCalendar calendar = CalendarSyncDao.getCalendarById(provider, rowId);
        if(calendar == null) {
            provider.close();
            return null;
        }

        // The client for this single-calendar upload is built from the build config's default
        // retry count and timeouts, not from a TokenAuthHttpRequest.
        CalendarApiClient client = new CalendarApiClient(
                accountContext,
                accountName,
                AppBuildConfig.cloudServiceDefaultRetry,
                AppBuildConfig.cloudServiceDefaultConnTimeout,
                AppBuildConfig.cloudServiceDefaultReadTimeout
        );
        try {
            // Returns the server's calendar, or a locally built DTO when main-calendar resolution
            // already linked it. An ApiException prints its stack trace and gives null. Other
            // IOExceptions propagate, and the finally closes the client and provider in either
            // case.
            return uploadCalendar(provider, client, calendar);
        } catch (ApiException e) {
            e.printStackTrace();
        } finally {
            client.close();
            provider.close();
        }
        return null;
    }

    /**
     * ひとつのカレンダーをアップロードする
     * @param provider セッション
     * @param client
     * @param local カレンダー
     * @throws IOException 転送に失敗したら送出
     * @throws ApiException API実行に失敗したら送出
     */
    private Calendar2 uploadCalendar(SyncAccountProvider provider, CalendarApiClient client, SyncCalendar local) throws IOException, ApiException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format(">>>>>>>>>> UPLOADING local Calendar - (%s) %s", local.rowId, local.name));
        }

        // メインカレンダーの場合は重複しないよう前もって解決を試みる
        Calendar2 remote = null;
        // For a main calendar, resolution goes first. If it just created or linked the server copy
        // (RESOLVED), the row is re-read and returned as a DTO with no second create. Other
        // results, such as ALREADY_RESOLVED, continue to the normal create or update below.
        if(local.main && resolveMainCalendar(provider, client) == ResolveResult.RESOLVED) {
            local = CalendarSyncDao.getCalendarById(provider, local.rowId);
            return local.toDto(new Calendar2(), mapper);
        }

        // ローカルカレンダーをリモートへ転送する
        remote = local.toDto(new Calendar2(), mapper);
        // Cached images named in the calendar's style are dropped before the upload, so the next
        // load reads them again.
        clearBitmapCache(accountContext, remote);

        // アップロード
        if(TextUtils.isEmpty(local.syncId)) {
            // 新規
            try {
                // An empty syncId means the calendar has never been on the server and is created.
                // Otherwise remote.id is set from syncId and the calendar is updated.
                remote = client.createCalendar(remote);
            } catch(ApiException e) {
                // On failure, deleteCalendarById receives the HTTP status code as a string, which
                // the existing comment calls the failure detail. Any error from that call is
                // logged, and the original exception is rethrown.
                try {
                    // 同期失敗の詳細情報を記録する
                    CalendarSyncDao.deleteCalendarById(provider, local.rowId, String.valueOf(e.getHttpResponseException().getStatusCode()));
                } catch(Exception e2) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to save sync failure.", e2); }
                }
                throw e;
            } catch(com.google.api.client.http.HttpResponseException e) {
                try {
                    // 同期失敗の詳細情報を記録する
                    CalendarSyncDao.deleteCalendarById(provider, local.rowId, String.valueOf(e.getStatusCode()));
                } catch(Exception e2) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to save sync failure.", e2); }
                }
                throw e;
            }
            // After a successful create, the server's calendar and the status string "200" are
            // written back to the row.
            CalendarSyncDao.updateCalendarFromRemote(provider, local.rowId, remote, String.valueOf(200));
        } else {
            // 更新
            remote.id = local.syncId;
            try {
                remote = client.updateCalendar(remote.id, remote);
            } catch(ApiException e) {
                try {
                    // 同期失敗の詳細情報を記録する
                    CalendarSyncDao.deleteCalendarById(provider, local.rowId, String.valueOf(e.getHttpResponseException().getStatusCode()));
                } catch(Exception e2) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to save sync failure.", e2); }
                }
                throw e;
            } catch(com.google.api.client.http.HttpResponseException e) {
                // A 404 on update returns null with nothing recorded. fetchCalendar then returns
                // null, and uploadCalendars continues with the next row.
                if(e.getStatusCode() == 404) {
                    if (AppBuildConfig.debugEnabled) { Log.d(TAG, "already deleted at cloud."); }
                    return null;
                }
                try {
                    // 同期失敗の詳細情報を記録する
                    CalendarSyncDao.deleteCalendarById(provider, local.rowId, String.valueOf(e.getStatusCode()));
                } catch(Exception e2) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to save sync failure.", e2); }
                }
                throw e;
            }
            CalendarSyncDao.updateCalendarFromRemote(provider, local.rowId, remote, String.valueOf(200));
        }
        // The returned object is the server's response, not the DTO that was sent.
        return remote;
    }

    /**
     * ローカルのカレンダー削除をアップロードする
     * @param provider セッション
     * @param client
     * @param local カレンダー
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void uploadCalendarDeletion(SyncAccountProvider provider, CalendarApiClient client, QuatefenContract.CalendarDeletion local) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format(">>>>>>>>>> UPLOADING local deletion of Calendar - %s", local.syncId));
        }

        try {
            // A 404 means the calendar is already gone. A 403 means this account may not delete
            // it, so the server's calendar is fetched and inserted again locally. Any other status
            // is rethrown and the deletion record is kept for a later pass.
            client.deleteCalendar(local.syncId);
        } catch(com.google.api.client.http.HttpResponseException e) {
            switch(e.getStatusCode()) {
                case 404:
                    if(AppBuildConfig.debugEnabled) { Log.w(TAG, "uploaded local deletion, but already deleted at cloud."); }
                    break;
                case 403:
                    if(AppBuildConfig.debugEnabled) { Log.w(TAG, "uploaded local deletion, but access forbidden. try recovery calendar"); }
                    // After a 404 or a 403 recovery, execution continues to
                    // removeDeletionBySyncId, so the record is not retried.
                    Calendar2 remote = client.getCalendar(local.syncId);
                    SyncCalendar synced = new SyncCalendar().fromDto(remote, mapper).updateReferred(remote);
                    CalendarSyncDao.insertCalendar(provider, synced);
                    break;
                default:
                    throw e;
            }
        }
        // 同期済キーを削除する
        CalendarSyncDao.removeDeletionBySyncId(provider, local.syncId);
    }

    /**
     * ローカルのイベントをサーバー側へ連携させる
     * @param provider セッション
     * @param client
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void uploadCalendarEvents(SyncAccountProvider provider, CalendarApiClient client) throws IOException, ServiceRuntimeException {
        // 変更されたイベントをすべてアップロードする
        List<SyncCalendar> allCalendars = new ArrayList<SyncCalendar>();
        // The calendars are copied into a list and the cursor is closed before any upload starts,
        // so no cursor stays open while uploads write to the provider.
        EntityCursor<SyncCalendar> calendarCursor = CalendarSyncDao.getSyncedCalendars(provider);
        try {
            allCalendars.addAll(calendarCursor.getEntities());
        } finally {
            calendarCursor.close();
        }
        for(SyncCalendar local : allCalendars) {
            if(AppBuildConfig.debugEnabled) { Log.d(TAG, String.format(">>>>> UPLOADING events of calendar - (%s) %s", local.rowId, local.name)); }
            try {
                // An IOException for one calendar is logged and the next calendar is tried.
                // ServiceRuntimeException and unchecked exceptions leave this method and reach the
                // retry loop in syncAccountCollecting.
                uploadEventsOfCalendar(provider, client, local);
            } catch(IOException e) {
                if(AppBuildConfig.debugEnabled) { Log.e(TAG, String.format("failed to upload events of calendar - (%s) %s", local.rowId, local.name), e); }
            }
        }
    }

    /**
     * ローカルのイベントをサーバー側へ連携させる
     * @param provider セッション
     * @param client
     * @param uploadTargetCalendar
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void uploadEventsOfCalendar(SyncAccountProvider provider, CalendarApiClient client, SyncCalendar uploadTargetCalendar) throws IOException, ServiceRuntimeException {
        // 変更されたイベントをすべてアップロードする
        EntityCursor<SyncEvent2> dirtyEvents = SyncEventAccessor.getDirtyEvents(provider, client.getSessionId(), uploadTargetCalendar.rowId);
        // The loop first drains the dirty-event cursor, closes it, and then asks for retryable
        // dirty events. It repeats until a query returns zero rows. The finally closes whichever
        // cursor was assigned last, including the final empty one, or the one in use when an
        // exception escapes.
        try {
            SyncEvent2 local = new SyncEvent2();
            for(; dirtyEvents.getCount() > 0; dirtyEvents = SyncEventAccessor.getRetryableDirtyEvents(provider, client.getSessionId(), uploadTargetCalendar.rowId)) {
                while (dirtyEvents.moveToNext()) {
                    try {
                        dirtyEvents.writeEntity(local);
                        local.applyPhoto(false);
                        uploadEvent(provider, client, local, uploadTargetCalendar);
                    } catch (ServiceRuntimeException e) {
                        // Unlike the other upload phases, any failure here aborts this calendar's
                        // remaining uploads. For an anonymous session the event is marked with
                        // "401" and the error is rethrown as TransportRuntimeException.
                        if(TextUtils.isEmpty(provider.getAccountName())) {
                            SyncEventAccessor.updateEventSyncId(provider, local.rowId, String.valueOf(401));
                            throw new TransportRuntimeException(e);
                        } else {
                            throw e;
                        }
                    } catch (com.google.api.client.http.HttpResponseException e) {
                        if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to upload local event change.", e); }
                        // A status of 500 or above, for example 503, is rethrown as
                        // HttpIOException. Lower statuses such as 400 are rethrown unchanged. In
                        // both cases uploadEvent has already recorded the status on the row.
                        if (e.getStatusCode() >= 500) {
                            // server-side error
                            throw new HttpIOException(e);
                        }
                        throw e;
                    } catch (Exception e) {
                        if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to upload local event change.", e); }
                        throw e;
                    }
                }
                dirtyEvents.close();
            }
        } finally {
            dirtyEvents.close();
        }

        // 作成された例外をすべてアップロードする
        EntityCursor<SyncEvent> dirtyOverrides = EventSyncRepository.findDirtyEvents(provider, uploadTargetCalendar.rowId);
        try {
            SyncEvent cancelledEvent = new SyncEvent();
            while(dirtyOverrides.moveToNext()) {
                try {
                    dirtyOverrides.writeEntity(cancelledEvent);
                    uploadCancelledEvent(provider, client, cancelledEvent, uploadTargetCalendar);
                } catch (ServiceRuntimeException e) {
                    if(!TextUtils.isEmpty(provider.getAccountName())) {
                        throw e;
                    }
                    EventSyncRepository.uploadEvent(provider, cancelledEvent.rowId, String.valueOf(401));
                } catch(Exception e) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to upload local cancelled event change.", e); }
                }
            }
        } finally {
            dirtyOverrides.close();
        }

        // 変更された削除オブジェクトをすべてアップロードする
        EntityCursor<QuatefenContract.EventDeletion> dirtyDeletions = SyncEventAccessor.getEventDeletions(provider, client.getSessionId(), uploadTargetCalendar.syncId);
        try {
            QuatefenContract.EventDeletion local = new QuatefenContract.EventDeletion();
            while(dirtyDeletions.moveToNext()) {
                try {
                    dirtyDeletions.writeEntity(local);
                    uploadEventDeletion(provider, client, local, uploadTargetCalendar);
                } catch(ServiceRuntimeException e) {
                    if(TextUtils.isEmpty(provider.getAccountName())) {
                        // アカウント名が無い場合は中断する
                        return;
                    } else {
                        throw e;
                    }
                } catch(Exception e) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to upload local event deletion.", e); }
                }
            }
        } finally {
            dirtyDeletions.close();
        }

        // 変更された例外削除オブジェクトをすべてアップロードする
        EntityCursor<QuatefenContract.CancelledEventDeletion> dirtyOverridesDeletions = EventSyncRepository.findDeletions(provider, uploadTargetCalendar.syncId);
        try {
            QuatefenContract.CancelledEventDeletion local = new QuatefenContract.CancelledEventDeletion();
            while(dirtyOverridesDeletions.moveToNext()) {
                try {
                    dirtyOverridesDeletions.writeEntity(local);
                    uploadCancelledEventDeletion(provider, client, local, uploadTargetCalendar);
                } catch(ServiceRuntimeException e) {
                    if(TextUtils.isEmpty(provider.getAccountName())) {
                        // アカウント名が無い場合は中断する
                        break;
                    } else {
                        throw e;
                    }
                } catch(Exception e) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to upload local cancelled event deletion.", e); }
                }
            }
        } finally {
            dirtyOverridesDeletions.close();
        }
    }

    /**
     * ローカルのイベントをアップロードする
     * @param rowId
     * @return
     * @throws IOException
     */
    public Event fetchEvent(long rowId) throws IOException {
        ContentResolver cr = accountContext.getContentResolver();
        ContentResolverOperations resolver = new ContentResolverOperations(cr, QuatefenContract.AUTHORITY);

        // The account is resolved the same way as in fetchCalendar: from the event row, else the
        // first token. With no token, null is returned.
        String accountName = SyncEventAccessor.getEventSyncAccount(resolver, rowId);
        if(TextUtils.isEmpty(accountName)) {
            Credential credential = accountContext.findFirstToken();
            if(credential != null) {
                accountName = credential.accessToken;
            } else {
                return null;
            }
        }
        SyncAccountProvider provider = new SyncAccountProvider(accountName, resolver);
        // Both the event and its calendar must exist. Either lookup failing closes the provider
        // and returns null before a client is made.
        SyncEvent2 event = SyncEventAccessor.getEventById(provider, rowId);
        if(event == null) {
            provider.close();
            return null;
        }
        SyncCalendar calendar = CalendarSyncDao.getCalendarById(provider, event.calendarRowId);
        if(calendar == null) {
            provider.close();
            return null;
        }

        CalendarApiClient client = new CalendarApiClient(
                accountContext,
                accountName,
                AppBuildConfig.cloudServiceDefaultRetry,
                AppBuildConfig.cloudServiceDefaultConnTimeout,
                AppBuildConfig.cloudServiceDefaultReadTimeout
        );
        Event remoteEvent = null;
        try {
            // Only a non-null upload result triggers onResourceRemoved for the event's row id.
            // fillSyncIds runs after the upload, and the finally closes the client and provider
            // even if the upload throws.
            remoteEvent = uploadEvent(provider, client, event, calendar);
            if(remoteEvent != null) {
                listener.onResourceRemoved(accountContext, provider, client, event.rowId);
            }
            fillSyncIds(provider);
        } finally {
            client.close();
            provider.close();
        }
        return remoteEvent;
    }

    /**
     * ひとつのイベントをアップロードする
     * @param provider セッション
     * @param client
     * @param local イベント
     * @param uploadTargetCalendar 保存対象カレンダー（イベント）
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private Event uploadEvent(SyncAccountProvider provider, CalendarApiClient client, SyncEvent2 local, SyncCalendar uploadTargetCalendar) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format(">>>>>>>>>> UPLOADING local Event - (%s) %s", local.rowId, local.title));
        }

        // メインカレンダーの場合は重複しないよう前もって解決を試みる
        if(!TextUtils.isEmpty(provider.getAccountName()) && uploadTargetCalendar.main && uploadTargetCalendar.mine) {
            resolveMainCalendar(provider, client, uploadTargetCalendar);
        }

        // カレンダーが同期済であることが、イベントアップロードの条件
        if(TextUtils.isEmpty(uploadTargetCalendar.syncId)) {
            // リモートカレンダーが存在しない
            if(AppBuildConfig.debugEnabled) {
                // An event whose calendar is not yet on the server is skipped with null, and its
                // row is not written.
                Log.d(TAG, "parent calendar has not been synced yet. ignored.");
            }
            return null;
        }

        // ローカルイベントをリモートへ転送する
        Event remoteEvent = local.toHttpEvent(new Event(), mapper);

        // アップロード
        Event uploaded;
        // An empty syncId creates the event in the calendar given by uploadTargetCalendar.syncId.
        // Otherwise the existing event is updated. A failure writes the status code through
        // updateEventSyncId before it is rethrown.
        if(TextUtils.isEmpty(local.syncId)) {
            // 新規
            try {
                uploaded = client.createEvent(uploadTargetCalendar.syncId, remoteEvent);
            } catch(com.google.api.client.http.HttpResponseException e) {
                try {
                    // 同期失敗の詳細情報を記録する
                    SyncEventAccessor.updateEventSyncId(provider, local.rowId, String.valueOf(e.getStatusCode()));
                } catch(Exception e2) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to save sync failure.", e2); }
                }
                throw e;
            }
            // On success the server's event fields and "200" are written back to the row.
            SyncEventAccessor.applyServerEventFields(provider, local.rowId, uploaded, String.valueOf(200));
        } else {
            // 更新
            try {
                uploaded = client.updateEvent(uploadTargetCalendar.syncId, local.syncId, remoteEvent);
            } catch(com.google.api.client.http.HttpResponseException e) {
                // A 404 on update returns null and records nothing, so fetchEvent skips its
                // listener call.
                if(e.getStatusCode() == 404) {
                    if(AppBuildConfig.debugEnabled) { Log.d(TAG, "already deleted at cloud."); }
                    return null;
                }
                try {
                    // 同期失敗の詳細情報を記録する
                    SyncEventAccessor.updateEventSyncId(provider, local.rowId, String.valueOf(e.getStatusCode()));
                } catch(Exception e2) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to save sync failure.", e2); }
                }
                throw e;
            }
            SyncEventAccessor.applyServerEventFields(provider, local.rowId, uploaded, String.valueOf(200));
        }
        return uploaded;
    }

    /**
     * ローカルのイベント削除をアップロードする
     * @param provider セッション
     * @param client
     * @param local イベント
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void uploadEventDeletion(SyncAccountProvider provider, CalendarApiClient client, QuatefenContract.EventDeletion local, SyncCalendar uploadTargetCalendar) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format(">>>>>>>>>> UPLOADING local deletion of Event - %s", local.syncId));
        }

        try {
            // The delete targets uploadTargetCalendar.syncId. The 403 recovery reads the event
            // through the deletion record's own syncCalendarId and applies it to the target
            // calendar, which restores the local event.
            client.deleteEvent(uploadTargetCalendar.syncId, local.syncId);
        } catch(com.google.api.client.http.HttpResponseException e) {
            switch(e.getStatusCode()) {
                case 404:
                    if(AppBuildConfig.debugEnabled) { Log.w(TAG, "uploaded local deletion, but already deleted at cloud."); }
                    break;
                case 403:
                    if(AppBuildConfig.debugEnabled) { Log.w(TAG, "uploaded local deletion, but access forbidden. try recovery event"); }
                    Event remote = client.getEvent(local.syncCalendarId, local.syncId);
                    applyRemoteEvent(provider, client, remote, uploadTargetCalendar);
                    break;
                default:
                    throw e;
            }
        }
        // 同期済キーを削除する
        SyncEventAccessor.deleteEventDeletion(provider, local.syncId);
    }

    /**
     * ローカルの例外発生イベントをアップロードする
     * @param provider セッション
     * @param client
     * @param local 例外イベント
     * @param uploadTargetCalendar 保存対象のカレンダー（イベント）
     * @return EventOverride
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private EventOverride uploadCancelledEvent(SyncAccountProvider provider, CalendarApiClient client, SyncEvent local, SyncCalendar uploadTargetCalendar) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format(">>>>>>>>>> UPLOADING local Cancelled event - (%s)", local.rowId));
        }

        // メインカレンダーの場合は重複しないよう前もって解決を試みる
        if(!TextUtils.isEmpty(provider.getAccountName()) && uploadTargetCalendar.main && uploadTargetCalendar.mine) {
            resolveMainCalendar(provider, client, uploadTargetCalendar);
        }

        // カレンダーが同期済であること
        if(TextUtils.isEmpty(uploadTargetCalendar.syncId)) {
            // リモートカレンダーが存在しない
            if(AppBuildConfig.debugEnabled) {
                Log.d(TAG, "parent calendar has not been synced yet. ignored.");
            }
            return null;
        }

        // ローカル例外予定をリモートへ転送する
        EventOverride remoteEvent = local.fillEventData(new EventOverride());

        // アップロード
        if(TextUtils.isEmpty(local.syncId)) {
            // 新規
            try {
                // Only rows without a syncId are sent, as a new cancelled event under the parent's
                // syncEventId. A row that already has a syncId is not sent, and the DTO built from
                // local fields is returned. A failure records the status through
                // EventSyncRepository.uploadEvent.
                remoteEvent = client.createCancelledEvent(uploadTargetCalendar.syncId, local.syncEventId, remoteEvent);
            } catch(com.google.api.client.http.HttpResponseException e) {
                try {
                    // 同期失敗の詳細情報を記録する
                    EventSyncRepository.uploadEvent(provider, local.rowId, String.valueOf(e.getStatusCode()));
                } catch(Exception e2) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, "failed to save sync failure.", e2); }
                }
                throw e;
            }
            // On success the server's override and "200" are written back to the local row.
            EventSyncRepository.updateSyncMetadata(provider, local.rowId, remoteEvent, String.valueOf(200));
        }
        return remoteEvent;
    }

    /**
     * ローカルのイベント削除をアップロードする
     * @param provider セッション
     * @param client
     * @param local イベント
     * @param uploadTargetCalendar 保存対象のカレンダー（イベント）
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void uploadCancelledEventDeletion(SyncAccountProvider provider, CalendarApiClient client, QuatefenContract.CancelledEventDeletion local, SyncCalendar uploadTargetCalendar) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format(">>>>>>>>>> UPLOADING local deletion of Cancelled event - %s", local.syncId));
        }

        try {
            // A 404 removes the deletion record like a success does. A 403 returns early and keeps
            // the record, so it is selected again on later passes.
            client.deleteCancelledEvent(uploadTargetCalendar.syncId, local.syncEventId, local.syncId);
        } catch(com.google.api.client.http.HttpResponseException e) {
            switch(e.getStatusCode()) {
                case 404:
                    if(AppBuildConfig.debugEnabled) { Log.w(TAG, "uploaded local deletion, but already deleted at cloud."); }
                    break;
                case 403:
                    if(AppBuildConfig.debugEnabled) { Log.w(TAG, "uploaded local deletion, but access forbidden."); }
                    return;
                default:
                    throw e;
            }
        }
        // 同期済キーを削除する
        EventSyncRepository.deleteDeletion(provider, local.syncId);
    }


    /**
     * ローカルのサブスクリプション設定をアップロードする
     * @param provider セッション
     * @param client
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void sendSubscriptions(SyncAccountProvider provider, CalendarApiClient client) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, ">>>>>>>>>> SENDING subscribe calendars");
        }
        // 準備中・中断中のサブスクリプションをすべて送信する
        EntityCursor<QuatefenContract.CalendarSubscription> dirtyCalendars =
                CalendarSyncDao.getSubscriptions(
                    provider,
                    new String[] {
                        SubscriptionState.PREPARATION.value(),
                        SubscriptionState.INTERRUPTED.value()});
        // Only subscriptions in the PREPARATION or INTERRUPTED state are sent. A
        // ServiceRuntimeException is swallowed for anonymous sessions. An IOException always stops
        // the loop, and the finally still closes the cursor.
        try {
            QuatefenContract.CalendarSubscription local = new QuatefenContract.CalendarSubscription();
            while(dirtyCalendars.moveToNext()) {
                dirtyCalendars.writeEntity(local);
                try {
                    sendSubscription(provider, client, local);
                } catch(ServiceRuntimeException e) {
                    // アカウント名が無い場合は何もしない
                    if(!TextUtils.isEmpty(provider.getAccountName())) {
                        throw e;
                    }
                } catch(IOException e) {
                    throw e;
                }
            }
        } finally {
            dirtyCalendars.close();
        }
    }

    /**
     * ひとつのサブスクリプション設定をアップロードする
     * @param rowId サブスクリプションの行ID
     * @throws IOException 転送に失敗したら送出
     */
    public QuatefenContract.CalendarSubscription fetchSubscription(long rowId) throws IOException, ServiceRuntimeException {
        ContentResolver cr = accountContext.getContentResolver();
        ContentResolverOperations resolver = new ContentResolverOperations(cr, QuatefenContract.AUTHORITY);
        String accountName = null;
        // The account comes from the first stored token. Without one it stays null, and
        // sendSubscription returns the subscription unchanged.
        Credential credential = accountContext.findFirstToken();
        if(credential != null) {
            accountName = credential.accessToken;
        }
        SyncAccountProvider provider = new SyncAccountProvider(accountName, resolver);
        QuatefenContract.CalendarSubscription sub = CalendarSyncDao.getSubscriptionById(provider, rowId);
        if (sub == null) {
            provider.close();
            return null;
        }

        CalendarApiClient client = new CalendarApiClient(
                accountContext,
                accountName,
                AppBuildConfig.cloudServiceDefaultRetry,
                AppBuildConfig.cloudServiceDefaultConnTimeout,
                AppBuildConfig.cloudServiceDefaultReadTimeout
        );
        try {
            // The result is the row as re-read after a status change, or the unchanged
            // subscription otherwise.
            return sendSubscription(provider, client, sub);
        } finally {
            client.close();
            provider.close();
        }
    }

    /**
     * ひとつのサブスクリプション設定をアップロードする
     * @param provider セッション
     * @param client
     * @param sub サブスクリプション
     * @throws IOException 転送に失敗したら送出
     */
    private QuatefenContract.CalendarSubscription sendSubscription(SyncAccountProvider provider, CalendarApiClient client, QuatefenContract.CalendarSubscription sub) throws IOException {
        // Anonymous sessions make no request. The subscription comes back unchanged, so it stays
        // selected by sendSubscriptions on later passes.
        if(TextUtils.isEmpty(provider.getAccountName())) {
            // 非ログインユーザーの場合は何もしない
            Log.d(TAG, ">>>>>>>>>>> Skip send subscribe calendars: empty account");
            return sub;
        }
        try {
            // PREPARATION moves to SUBSCRIBING when subscribeCalendar returns true, and
            // INTERRUPTED moves to FINISHED when unsubscribeCalendar returns true. The change is
            // saved and the row re-read. A false result or any other state returns the
            // subscription as it was, to be tried again.
            switch(SubscriptionState.valueOfSelf(sub.status)) {
                case PREPARATION:
                    if (client.subscribeCalendar(sub.syncCalendarId)) {
                        // アップロード成功
                        sub.status = SubscriptionState.SUBSCRIBING.value();
                        CalendarSyncDao.updateSubscription(provider, sub);
                        return CalendarSyncDao.getSubscriptionById(provider, sub.rowId);
                    }
                    break;
                case INTERRUPTED:
                    if (client.unsubscribeCalendar(sub.syncCalendarId)) {
                        // 購読解除成功
                        sub.status = SubscriptionState.FINISHED.value();
                        CalendarSyncDao.updateSubscription(provider, sub);
                        return CalendarSyncDao.getSubscriptionById(provider, sub.rowId);
                    }
                    break;
            }
            return sub;
        } catch(com.google.api.client.http.HttpResponseException e) {
            switch(e.getStatusCode()) {
                // A 404 means the calendar no longer exists, so the subscription is marked
                // FINISHED and saved. A 403 leaves it unchanged. Other statuses are rethrown.
                case 404:
                    // カレンダーが既に存在しない場合は購読を終了する
                    if(AppBuildConfig.debugEnabled) { Log.d(TAG, String.format("already deleted calendar[%s - %d]. delete subscription", sub.syncCalendarId, sub.calendarId)); }
                    sub.status = SubscriptionState.FINISHED.value();
                    CalendarSyncDao.updateSubscription(provider, sub);
                    return CalendarSyncDao.getSubscriptionById(provider, sub.rowId);
                case 403:
                    if(AppBuildConfig.debugEnabled) { Log.d(TAG, "failed to send subscription. but access forbidden"); }
                    return sub;
                default:
                    throw e;
            }
        }
    }

    /**
     * サーバーのサブスクリプション設定をダウンロードする
     * @param provider セッション
     * @param client
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     * @throws IOException 転送に失敗したら送出
     */
    private void downloadSubscriptions(SyncAccountProvider provider, CalendarApiClient client) throws ServiceRuntimeException, IOException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, ">>>>>>>>>> DOWNLOADING subscribe calendars");
        }
        // すべてのサブスクリプションを取得する
        EntityCursor<QuatefenContract.CalendarSubscription> subcriptions =
                CalendarSyncDao.getSubscriptions(
                        provider,
                        new String[] {});
        // There is no per-row catch. An exception from downloadSubscription ends the loop, and the
        // finally still closes the cursor.
        try {
            QuatefenContract.CalendarSubscription local = new QuatefenContract.CalendarSubscription();
            while(subcriptions.moveToNext()) {
                subcriptions.writeEntity(local);
                downloadSubscription(provider, client, local);
            }
        } finally {
            subcriptions.close();
        }
    }

    /**
     * リモートに登録されているカレンダー情報を取得する
     * @param local ローカルサブスクリプション
     * @return
     * @throws IOException
     */
    public Calendar2 fetchSubscribedCalendar(QuatefenContract.CalendarSubscription local) throws IOException {
        ContentResolver cr = accountContext.getContentResolver();
        ContentResolverOperations resolver = new ContentResolverOperations(cr, QuatefenContract.AUTHORITY);

        // The account name for this call is taken from the subscription's syncAccount.
        String accountName = local.syncAccount;
        SyncAccountProvider provider = new SyncAccountProvider(accountName, resolver);

        // No token lookup happens here. A null or empty syncAccount makes both the provider and
        // the client anonymous, so downloadSubscription swallows a ServiceRuntimeException and
        // returns null.
        CalendarApiClient client = new CalendarApiClient(
                accountContext,
                accountName,
                AppBuildConfig.cloudServiceDefaultRetry,
                AppBuildConfig.cloudServiceDefaultConnTimeout,
                AppBuildConfig.cloudServiceDefaultReadTimeout
        );
        try {
            return downloadSubscription(provider, client, local);
        } finally {
            client.close();
            provider.close();
        }
    }

    /**
     * サーバーのサブスクリプションから紐づけられたカレンダーを取得する
     * <p>リモートにカレンダー情報がなければ削除する</p>
     * @param provider セッション
     * @param client
     * @param sub サブスクリプション
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     * @throws IOException 転送に失敗したら送出
     */
    private Calendar2 downloadSubscription(SyncAccountProvider provider, CalendarApiClient client, QuatefenContract.CalendarSubscription sub) throws IOException {
        Calendar2 remote = null;
        try {
            // FINISHED and INTERRUPTED subscriptions fetch nothing and go to the deletion branch.
            // PREPARATION and SUBSCRIBING fetch the calendar. Any other state returns null with no
            // change.
            switch( SubscriptionState.valueOfSelf(sub.status) ) {
                case FINISHED:
                case INTERRUPTED:
                    remote = null;
                    break;
                case PREPARATION:
                case SUBSCRIBING:
                    remote = client.getCalendar(sub.syncCalendarId);
                    break;
                default:
                    return null;
            }
            // リモートのカレンダーが無い場合は、ローカルのカレンダー情報を削除する
            if (remote == null) {
                // local may be null. deleteLocalCalendar still removes the subscriptions and stray
                // entries for that syncId, and skips only the listener call and the calendar row.
                SyncCalendar local = CalendarSyncDao.getCalendarBySyncId(provider, sub.syncCalendarId);
                deleteLocalCalendar(provider, client, sub.syncCalendarId, local);
                return remote;
            } else {
                applyRemoteCalendar(provider, client, remote);
                return remote;
            }
        } catch(ServiceRuntimeException e) {
            // アカウント名が無い場合は何もしない
            if(!TextUtils.isEmpty(provider.getAccountName())) {
                throw e;
            }
        } catch(com.google.api.client.http.HttpResponseException e) {
            // A 403 or 404 is treated like a missing calendar: local data for that syncId is
            // removed and null is returned. Other statuses are rethrown.
            switch (e.getStatusCode()) {
                case 403:
                case 404:
                    // 既に削除済のカレンダーは同期しない
                    SyncCalendar local = CalendarSyncDao.getCalendarBySyncId(provider, sub.syncCalendarId);
                    deleteLocalCalendar(provider, client, sub.syncCalendarId, local);
                    break;
                default:
                throw e;
            }
        }
        return null;
    }

    /**
     * サーバーのカレンダーをダウンロードする
     * @param provider セッション
     * @param client
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void downloadRemoteCalendars(SyncAccountProvider provider, CalendarApiClient client) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, ">>>>>>>>>> DOWNLOADING remote Calendars");
        }
        // The stored token limits the listing to changes since the last pass.
        String syncToken = CalendarSyncDao.getNextSyncToken(provider);
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format("NEXT CALENDAR SYNC TOKEN: %s", syncToken));
        }
        try {
            PagedLoader<Calendar2> calendars = client.listCalendars(syncToken);
            try {
                while(calendars.hasNext()) {
                    Calendar2 remote = calendars.next();
                    if(AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format("REMOTE (%s) %s", remote.id, remote.name));
                    }
                    applyRemoteCalendar(provider, client, remote);
                }
                // The new token is saved only after every page has been applied. If an exception
                // interrupts the listing, the old token stays and the next pass reads the same
                // changes again.
                CalendarSyncDao.setNextSyncToken(provider, calendars.getNextPageToken());
            } finally {
                calendars.close();
            }
        } catch(ServiceRuntimeException e) {
            // An anonymous ServiceRuntimeException is swallowed, and the token is not advanced.
            if(!TextUtils.isEmpty(provider.getAccountName())) {
                throw e;
            }
            // 非ログインプレイヤーの場合は何もしない
        }
    }

    /**
     * リモートからカレンダーを取得しローカルに保存する
     * @param id カレンダーID
     * @return Calendar2
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public Calendar2 fetchRemoteCalendar(String id, boolean initialSync) throws IOException, ServiceRuntimeException {
        ContentResolver cr = accountContext.getContentResolver();
        ContentResolverOperations resolver = new ContentResolverOperations(cr, QuatefenContract.AUTHORITY);
        Credential credential = accountContext.findFirstToken();
        String accountName = credential != null ? credential.accessToken : null;
        SyncAccountProvider provider = new SyncAccountProvider(accountName, resolver);
        CalendarApiClient client = new CalendarApiClient(
                accountContext,
                accountName,
                AppBuildConfig.cloudServiceDefaultRetry,
                AppBuildConfig.cloudServiceDefaultConnTimeout,
                AppBuildConfig.cloudServiceDefaultReadTimeout
        );
        Calendar2 remote;
        try {
            // Sync ids are filled before the lookup, as at the start of a full pass.
            fillSyncIds(provider);

            remote = client.getCalendar(id);
            // A null from getCalendar is turned into a placeholder marked deleted.
            // applyRemoteCalendar then removes the local copy, and the caller receives the
            // placeholder with deleted set to true.
            if(remote == null) {
                remote = new Calendar2();
                remote.id = id;
                remote.deleted = true;
            }
            applyRemoteCalendar(provider, client, remote);
        } finally {
            client.close();
            provider.close();
        }
        return remote;
    }

    /**
     * 所有権を失ったまま残存するローカルカレンダーを同期する
     * @param provider セッション
     * @param client
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void downloadStrayCalendars(SyncAccountProvider provider, CalendarApiClient client) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, ">>>>>>>>>> DOWNLOADING remote Stray calendars");
        }
        // Only ServiceRuntimeException is handled per row. An IOException from one stray calendar
        // stops the loop, and the cursor is still closed.
        EntityCursor<QuatefenContract.StrayCalendar> straies = CalendarSyncDao.getStrayCalendars(provider);
        try {
            QuatefenContract.StrayCalendar stray = new QuatefenContract.StrayCalendar(false);
            while(straies.moveToNext()) {
                straies.writeEntity(stray);
                try {
                    syncStrayCalendar(provider, client, stray);
                } catch(ServiceRuntimeException e) {
                    // アカウント名が無い場合は何もしない
                    if(!TextUtils.isEmpty(provider.getAccountName())) {
                        throw e;
                    }
                }
            }
        } finally {
            straies.close();
        }
    }

    /**
     * ひとつの残存カレンダーを同期する
     * @param rowId StrayCalendar row ID
     * @return Calendar2
     * @throws IOException 転送に失敗したら送出
     */
    public Calendar2 fetchStrayCalendar(long rowId) throws IOException {
        ContentResolver cr = accountContext.getContentResolver();
        ContentResolverOperations resolver = new ContentResolverOperations(cr, QuatefenContract.AUTHORITY);
        // Both provider and client are built with a null account, so this path runs as an
        // anonymous session.
        SyncAccountProvider provider = new SyncAccountProvider(null, resolver);
        CalendarApiClient client = new CalendarApiClient(
                accountContext,
                null,
                AppBuildConfig.cloudServiceDefaultRetry,
                AppBuildConfig.cloudServiceDefaultConnTimeout,
                AppBuildConfig.cloudServiceDefaultReadTimeout
        );
        QuatefenContract.StrayCalendar stray = CalendarSyncDao.getStrayCalendarById(provider, rowId);
        try {
            return syncStrayCalendar(provider, client, stray);
        } finally {
            client.close();
            provider.close();
        }
    }

    /**
     * ひとつのカレンダーを同期する
     * @param provider
     * @param client
     * @param stray StrayCalendar
     * @throws ServiceRuntimeException
     * @throws IOException
     */
    private Calendar2 syncStrayCalendar(SyncAccountProvider provider, CalendarApiClient client, QuatefenContract.StrayCalendar stray) throws ServiceRuntimeException, IOException {
        Calendar2 remote = null;
        SubscriptionState state = SubscriptionState.valueOfSelf(stray.status);
        // PREPARATION has no break, so it sets SUBSCRIBING and falls into the fetch below. A 403
        // or 404 turns the state into FINISHED, and other statuses are rethrown. INTERRUPTED
        // becomes FINISHED with no request.
        switch( state ) {
            case PREPARATION:
                state = SubscriptionState.SUBSCRIBING;
            case SUBSCRIBING:
                try {
                    remote = client.getCalendar(stray.syncCalendarId);
                } catch(com.google.api.client.http.HttpResponseException e) {
                    switch (e.getStatusCode()) {
                        case 403:
                        case 404:
                            state = SubscriptionState.FINISHED;
                            break;
                        default:
                            throw e;
                    }
                }
                break;
            case INTERRUPTED:
                state = SubscriptionState.FINISHED;
        }
        // The new state is stored on the object only. It is persisted through updateStrayCalendar
        // in the branch below when calendarId is filled in, and otherwise the stray row is
        // deleted.
        stray.status = state.value();
        // A FINISHED state or a null calendar deletes the stray row and the local calendar with
        // that syncId. For example, a SUBSCRIBING stray whose getCalendar returns null is removed.
        if (state == SubscriptionState.FINISHED || remote == null) {
            // 既に削除済のカレンダーは同期しない
            CalendarSyncDao.deleteStrayCalendar(provider, stray);
            CalendarSyncDao.deleteCalendarBySyncId(provider, provider.getAccountName(), stray.syncCalendarId);
        } else {
            applyRemoteCalendar(provider, client, remote);
            // Once the calendar has been applied, a stray without a local calendar id is linked to
            // the row that now holds remote.id.
            if(stray.calendarId == null) {
                SyncCalendar cal = CalendarSyncDao.getCalendarBySyncId(provider, remote.id);
                if(cal != null) {
                    stray.calendarId = cal.rowId;
                    CalendarSyncDao.updateStrayCalendar(provider, stray);
                }
            }
        }
        return remote;
    }

    /**
     * リモートカレンダーをローカルへ適用する
     * @param provider セッション
     * @param client
     * @param remote リモートカレンダー
     * @throws IOException 転送に失敗したら送出
     */
    private void applyRemoteCalendar(SyncAccountProvider provider, CalendarApiClient client, Calendar2 remote) throws IOException {
        // Image caches are cleared for every remote calendar handled here, including deleted ones.
        clearBitmapCache(accountContext, remote);
        // deleted is a Boolean, so both the null check and its value are tested. A deleted
        // calendar and one with permission NONE are handled alike: the local copy is removed, if
        // there is one.
        if(remote.deleted != null && remote.deleted) {
            // 削除されている
            if(AppBuildConfig.debugEnabled) {
                Log.v(TAG, "REMOTE DELETED");
            }
            // ここでローカルDBを削除する
            SyncCalendar current = CalendarSyncDao.getCalendarBySyncId(provider, remote.id);
            if(current != null) {
                deleteLocalCalendar(provider, client, remote.id, current);
            }
            return;
        } else if(AccessLevel.valueOfSelf(remote.permission) == AccessLevel.NONE) {
            // 追放されている
            if(AppBuildConfig.debugEnabled) {
                Log.v(TAG, "REMOTE BANISHED");
            }
            // ここでローカルDBを削除する
            SyncCalendar current = CalendarSyncDao.getCalendarBySyncId(provider, remote.id);
            if(current != null) {
                deleteLocalCalendar(provider, client, remote.id, current);
            }
            return;
        } else {
            // A calendar not stored yet is inserted, and an existing one is overwritten from the
            // remote copy.
            SyncCalendar current = CalendarSyncDao.getCalendarBySyncId(provider, remote.id);
            if(current == null) {
                if(AppBuildConfig.debugEnabled) {
                    Log.v(TAG, "REMOTE CREATED");
                }
                SyncCalendar local = new SyncCalendar().fromDto(remote, mapper).updateReferred(remote);
                // syncDirty is set to false so the downloaded calendar is not uploaded back.
                local.syncDirty = false;
                local.rowId = CalendarSyncDao.insertCalendar(provider, local);
            } else {
                if(AppBuildConfig.debugEnabled) {
                    Log.v(TAG, "REMOTE MODIFIED");
                }
                current.fromDto(remote, mapper).updateReferred(remote);
                if(AccessLevel.valueOfSelf(current.permission) == AccessLevel.NONE) {
                    CalendarSyncDao.deleteCalendarBySyncId(provider, client.getSessionId(), remote.id);
                } else {
                    // Clearing syncDirty after overwriting means a local edit not yet uploaded
                    // would be lost, which is why uploads run earlier in the pass.
                    current.syncDirty   = false;
                    CalendarSyncDao.updateCalendar(provider, current);
                }
            }
        }
    }

    /**
     * ローカルのカレンダーとそれに紐づくすべてのデータを削除する
     * @param provider セッション
     * @param client
     * @param syncId カレンダーの同期ID
     * @param local
     */
    private void deleteLocalCalendar(SyncAccountProvider provider, CalendarApiClient client, String syncId, SyncCalendar local) {
        try {
            // 関連データを削除してからカレンダーを削除する
            if(listener != null && local != null) {
                // The listener is told first, so related data is handled before anything is
                // removed. Subscriptions and stray entries for the syncId are then deleted, and
                // the calendar row last.
                listener.onResourceUploaded(accountContext, provider, client, local.rowId);
            }
            CalendarSyncDao.deleteSubscriptionsByCalendarId(provider, syncId);
            CalendarSyncDao.deleteStrayCalendarsBySyncCalendarId(provider, syncId);
            // With no local calendar, only the subscriptions and stray entries for the syncId are
            // removed.
            if(local != null) {
                CalendarSyncDao.deleteCalendarBySyncId(provider, client.getSessionId(), syncId);
            }
        } catch(Exception e) {
            // Every failure is logged, whatever the debug flag, and rethrown as an unchecked
            // RuntimeException. The IOException handlers in the calling loops do not catch it.
            Log.e(TAG, "FAILED TO DELETED CALENDAR", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * サーバー側のイベントをローカルへ連携させる
     * @param provider セッション
     * @param client
     */
    private void downloadEvents(SyncAccountProvider provider, CalendarApiClient client) {
        EntityCursor<SyncCalendar> calendars = CalendarSyncDao.getSyncedCalendars(provider);
        try {
            SyncCalendar local = new SyncCalendar();
            while(calendars.moveToNext()) {
                calendars.writeEntity(local);
                if(AppBuildConfig.debugEnabled) { Log.d(TAG, String.format(">>>>> DOWNLOADING events of calendar - (%s) [Lv.%s] %s", local.rowId, local.permission, local.name)); }
                try {
                    // An IOException stops this calendar's download and is logged, and its stored
                    // token stays the same. The next calendar is still tried, and other exceptions
                    // leave the loop.
                    downloadEventsOfCalendar(provider, client, local);
                } catch(IOException e) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, String.format("failed to download events of calendar - (%s) [Lv.%s] %s", local.rowId, local.permission, local.name), e); }
                }
            }
        } finally {
            calendars.close();
        }
    }

    /**
     * サーバー側のカレンダーをローカルへ連携させる
     * @param provider セッション
     * @param client
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void downloadEventsOfCalendar(SyncAccountProvider provider, CalendarApiClient client, SyncCalendar local) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, ">>>>>>>>>> DOWNLOADING remote Events");
        }
        // メインカレンダーの場合は重複しないよう前もって解決を試みる
        if(local.main && local.mine) {
            resolveMainCalendar(provider, client, local);
        }
        // 個々のカレンダー毎の同期であること
        PagedLoader<Event> events = client.listEvents(local.syncId, local.eventNextSyncToken);
        try {
            while(events.hasNext()) {
                Event remote = events.next();
                if(AppBuildConfig.debugEnabled) {
                    Log.v(TAG, String.format("REMOTE (%s)", remote.id));
                }
                applyRemoteEvent(provider, client, remote, local);
            }
        } finally {
            events.close();
        }
        // 同期済情報を更新する
        local.eventNextSyncToken = events.getNextPageToken();
        // This runs only after all pages were applied without an exception. The new token is saved
        // by writing the whole calendar row as it was loaded from the cursor.
        CalendarSyncDao.updateCalendar(provider, local);
    }

    /**
     * リモートイベントをローカルへ適用する
     * @param provider セッション
     * @param client
     * @param remote リモートイベント
     * @param local 保存先カレンダー（イベント）
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void applyRemoteEvent(SyncAccountProvider provider, CalendarApiClient client, Event remote, SyncCalendar local) throws IOException, ServiceRuntimeException {
        // リモートの変更を適用する
        SyncListener listener = this.listener;
        // For a remote deletion, the listener gets the event's sync id before the local rows with
        // that sync id are deleted.
        if(remote.deleted != null && remote.deleted) {
            // 削除されている
            if(AppBuildConfig.debugEnabled) {
                Log.v(TAG, "REMOTE DELETED");
            }

            // ここでローカルDBを削除する
            if(listener != null) {
                listener.onResourceDownloaded(accountContext, provider, remote.id);
            }
            SyncEventAccessor.deleteEventsBySyncId(provider, client.getSessionId(), remote.id);
        } else {
            // The lookup is scoped to this calendar's row id, so an event with the same sync id in
            // another calendar is not matched.
            SyncEvent2 current = SyncEventAccessor.getEventBySyncId(provider, remote.id, local.rowId);
            SyncEvent2 original = null;
            if(current == null) {
                if(AppBuildConfig.debugEnabled) {
                    Log.v(TAG, "REMOTE CREATED");
                }
                try {
                    current = new SyncEvent2().fromHttpEvent(remote, mapper);
                    // A new recurring instance whose parent row id is unknown has it looked up by
                    // the parent's sync id within the same calendar. A ParseException from parsing
                    // becomes an IOException.
                    if (!TextUtils.isEmpty(current.syncRecurringParentId) && current.recurringParentId == null) {
                        current.recurringParentId = SyncEventAccessor.getEventIdBySyncId(provider, current.syncRecurringParentId, local.rowId);
                    }
                } catch(ParseException e) {
                    throw new IOException("Failed to import from remote event", e);
                }
                current.calendarRowId = local.rowId;
                current.syncCalendarId = local.syncId;
                // Only new events pass through relieveLocalResources, and they do so before they
                // are inserted.
                relieveLocalResources(local, current);
                SyncEventAccessor.insertEvent(provider, current);
                if(listener != null) {
                    // Creations report a null original to onEventUpdated. Modifications report a
                    // copy taken before the overwrite, so the listener sees both states.
                    listener.onEventUpdated(accountContext, provider, null, current);
                }
            } else {
                if(AppBuildConfig.debugEnabled) {
                    Log.v(TAG, "REMOTE MODIFIED");
                }
                original = current.copy();
                try {
                    current.fromHttpEvent(remote, mapper);
                } catch(ParseException e) {
                    throw new IOException("Failed to import from remote event", e);
                }
                current.calendarRowId = local.rowId;
                current.syncCalendarId = local.syncId;
                SyncEventAccessor.updateEvent(provider, current);
                if(listener != null) {
                    listener.onEventUpdated(accountContext, provider, original, current);
                }
            }

            // コンテンツのタイプ別に個別にコール
            if(listener != null) {
                // After either branch, each photo content that is not marked stale is reported to
                // onCalendarSynced with the event's row id and the content's row id.
                if (current.contents != null && current.contents.size() > 0) {
                    final long eventId = current.rowId;
                    for (SyncEventContent content : current.contents) {
                        if (ContentItems.QuatefenPhotoItem.TYPE.equals(content.type)) {
                            if(!content.stale) {
                                listener.onCalendarSynced(accountContext, provider, eventId, content.rowId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * サーバー側の例外イベントをローカルへ連携させる
     * @param provider セッション
     * @param client
     */
    private void downloadCancelledEventsForCalendars(SyncAccountProvider provider, CalendarApiClient client) {
        EntityCursor<SyncCalendar> calendars = CalendarSyncDao.getSyncedCalendars(provider);
        try {
            SyncCalendar local = new SyncCalendar();
            while(calendars.moveToNext()) {
                calendars.writeEntity(local);
                if(AppBuildConfig.debugEnabled) { Log.d(TAG, String.format(">>>>> DOWNLOADING events of calendar - (%s) [Lv.%s] %s", local.rowId, local.permission, local.name)); }
                try {
                    // Per-calendar handling matches downloadEvents: an IOException is logged, the
                    // calendar's token stays, and the next calendar is tried.
                    downloadCancelledEventsOfCalendar(provider, client, local);
                } catch(IOException e) {
                    if(AppBuildConfig.debugEnabled) { Log.e(TAG, String.format("failed to download events of calendar - (%s) [Lv.%s] %s", local.rowId, local.permission, local.name), e); }
                }
            }
        } finally {
            calendars.close();
        }
    }

    /**
     * サーバー側のカレンダーをローカルへ連携させる
     * @param provider セッション
     * @param client
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void downloadCancelledEventsOfCalendar(SyncAccountProvider provider, CalendarApiClient client, SyncCalendar local) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, ">>>>>>>>>> DOWNLOADING remote Cancelled events");
        }
        // メインカレンダーの場合は重複しないよう前もって解決を試みる
        if(local.main && local.mine) {
            resolveMainCalendar(provider, client, local);
        }
        // 個々のカレンダー毎の同期であること
        PagedLoader<EventOverride> overrides = client.listCancelledEvents(local.syncId, local.cancelledEventNextSyncToken);
        try {
            while(overrides.hasNext()) {
                EventOverride remote = overrides.next();
                if(AppBuildConfig.debugEnabled) {
                    Log.v(TAG, String.format("REMOTE (%s) %s", remote.id, remote.begin));
                }
                applyRemoteCancelledEvent(provider, client, remote, local);
            }
        } finally {
            overrides.close();
        }
        // 同期済情報を更新する
        local.cancelledEventNextSyncToken = overrides.getNextPageToken();
        // The cancelled-event token is separate from the event token. Like that one, it is saved
        // only after a listing with no exception.
        CalendarSyncDao.updateCalendar(provider, local);
    }

    /**
     * リモート例外イベントをローカルへ適用する
     * @param provider セッション
     * @param client
     * @param remote リモートイベント
     * @param local 保存先カレンダー（イベント）
     * @throws IOException 転送に失敗したら送出
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     */
    private void applyRemoteCancelledEvent(SyncAccountProvider provider, CalendarApiClient client, EventOverride remote, SyncCalendar local) throws IOException, ServiceRuntimeException {
        // リモートの変更を適用する
        SyncListener listener = this.listener;
        if(remote.deleted != null && remote.deleted) {
            // 削除されている
            if(AppBuildConfig.debugEnabled) {
                Log.v(TAG, "REMOTE DELETED");
            }
            // A remote deletion removes the local override by id, within the client's session.
            EventSyncRepository.deleteEvent(provider, client.getSessionId(), remote.id);
        } else {
            SyncEvent current = EventSyncRepository.findEvent(provider, remote.id);
            SyncEvent original = null;
            // The parent must be a stored event of this calendar with a recurrence rule. If not,
            // the override is skipped with only a debug log. The calendar's token still advances,
            // so a skipped override is not listed again unless it changes.
            SyncEvent2 parent = SyncEventAccessor.getEventBySyncId(provider, remote.recurringEventId, local.rowId);
            if (parent == null || TextUtils.isEmpty(parent.recurrence)) {
                if(AppBuildConfig.debugEnabled) {
                    Log.w(TAG, String.format("Failed to apply cancelled event[%s]: Parent not found", remote.id));
                }
                return;
            }
            if(current == null) {
                if(AppBuildConfig.debugEnabled) {
                    Log.v(TAG, "REMOTE CREATED");
                }
                try {
                    current = new SyncEvent().readFrom(remote);
                } catch(ParseException e) {
                    throw new IOException("Failed to import from remote cancelled event", e);
                }
                // The override is linked to the local calendar and parent rows by both row id and
                // sync id before it is saved. The modify branch sets the same four fields.
                current.calendarId = local.rowId;
                current.eventId = parent.rowId;
                current.syncEventId = parent.syncId;
                current.syncCalendarId = local.syncId;
                EventSyncRepository.saveEvent(provider, current);
            } else {
                if(AppBuildConfig.debugEnabled) {
                    Log.v(TAG, "REMOTE MODIFIED");
                }
                original = current.copy();
                try {
                    current.readFrom(remote);
                } catch(ParseException e) {
                    throw new IOException("Failed to import from remote cancelled event", e);
                }
                current.calendarId = local.rowId;
                current.syncCalendarId = local.syncId;
                current.eventId = parent.rowId;
                current.syncEventId = parent.syncId;
                EventSyncRepository.updateEvent(provider, current);
            }
            if(listener != null) {
                // The listener gets the parent event, the copy taken before the change (null on
                // creation), and the new state.
                listener.onEventCancelled(accountContext, provider, parent, original, current);
            }
        }
    }

    /**
     * カレンダー共有の招待リンクをダウンロードする
     * @param accountName アカウント名
     * @param notifInvitations 未承諾の招待の格納先
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     * @throws IOException 転送に失敗したら送出
     */
    public void syncInvitations(String accountName, List<Invitation> notifInvitations) throws IOException, ServiceRuntimeException {
        // This standalone path opens its session through openSession and a two-argument client,
        // fills sync ids, and then runs only the invitation download.
        SyncAccountProvider provider = openSession(accountName, accountContext);
        CalendarApiClient client = new CalendarApiClient(accountContext, accountName);
        try {
            fillSyncIds(provider);
            downloadInvitations(provider, client, notifInvitations);
        } finally {
            client.close();
            provider.close();
        }
    }

    /**
     * カレンダー共有の招待リンクをダウンロードする
     * @param account アカウント名
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     * @throws IOException 転送に失敗したら送出
     */
    public void syncInvitationsWithoutResult(String account) throws IOException, ServiceRuntimeException {
        // A null list means unanswered invitations are not collected.
        syncInvitations(account, null);
    }

    /**
     * カレンダー共有の招待リンクをダウンロードする
     * @param provider セッション
     * @param client
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     * @throws IOException 転送に失敗したら送出
     */
    private void downloadInvitations(SyncAccountProvider provider, CalendarApiClient client, List<Invitation> notifInvitations) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, ">>>>>>>>>> DOWNLOADING remote Invitations");
        }
        // Anonymous sessions return before any request, leaving the invitation sync token
        // unchanged.
        if(TextUtils.isEmpty(provider.getAccountName())) {
            // ログインをしていない場合は何もしない
            if(AppBuildConfig.debugEnabled) {
                Log.d(TAG, "SKIP download invitations: None sync account");
            }
            return;
        }
        String syncToken = InvitationSync.getSyncToken(provider);
        try {
            PagedLoader<Invitation> invitations = client.listInvitations(syncToken);
            try {
                while(invitations.hasNext()) {
                    Invitation remote = invitations.next();
                    // For a deleted invitation, the calendar JSON stored with it is parsed to find
                    // the calendar id, and the local copy is removed. The invitation row is then
                    // deleted, and continue skips collection for it.
                    if(remote.deleted != null && remote.deleted) {
                        // 削除されている
                        if(AppBuildConfig.debugEnabled) {
                            Log.v(TAG, "REMOTE DELETED");
                        }
                        SyncInvitation current = InvitationSync.findInvitation(provider, remote.id);
                        if (current != null && !TextUtils.isEmpty(current.calendar)) {
                            Calendar2 calendar = mapper.readValue(current.calendar, Calendar2.class);
                            SyncCalendar local = CalendarSyncDao.getCalendarBySyncId(provider, calendar.id);
                            if (local != null) {
                                deleteLocalCalendar(provider, client, calendar.id, local);
                            }
                        }
                        InvitationSync.deleteInvitation(provider, client.getSessionId(), remote.id);
                        continue;
                    } else {
                        if(AppBuildConfig.debugEnabled) {
                            Log.v(TAG, String.format("REMOTE (%s) from %s", remote.permission, remote.host.account));
                        }
                        // A remaining invitation is inserted when new or updated in place, before
                        // its sharing state is checked.
                        SyncInvitation local = InvitationSync.findInvitation(provider, remote.id);
                        if (local == null) {
                            if(AppBuildConfig.debugEnabled) {
                                Log.v(TAG, "REMOTE CREATED");
                            }
                            InvitationSync.saveInvitation(
                                    provider,
                                    new SyncInvitation().populateFrom(remote, mapper));
                        } else {
                            if(AppBuildConfig.debugEnabled) {
                                Log.v(TAG, "REMOTE MODIFIED");
                            }
                            local.populateFrom(remote, mapper);
                            InvitationSync.updateInvitation(provider, local);
                        }
                        SharingState sharingState = SharingState.valueOfSelf(remote.acceptance);
                        AccessLevel level = AccessLevel.valueOfSelf(remote.permission);
                        // Any acceptance other than SHARING, or a permission of NONE, removes the
                        // local calendar. For example, a pending invitation with acceptance NONE
                        // drops the local copy and is also collected below.
                        if(sharingState != SharingState.SHARING || level == AccessLevel.NONE) {
                            // 共有中でない、または権限が無い場合はローカルのカレンダーを削除する
                            Calendar2 calendar = remote.calendar;
                            SyncCalendar caryndar = CalendarSyncDao.getCalendarBySyncId(provider, calendar.id);
                            deleteLocalCalendar(provider, client, calendar.id, caryndar);
                        }
                    }
                    // Only invitations whose acceptance is NONE are collected. Shared and refused
                    // ones are stored but not returned.
                    if(notifInvitations != null) {
                        // 未承諾のものを追加する
                        if(SharingState.NONE.equals(SharingState.valueOfSelf(remote.acceptance))) {
                            notifInvitations.add(remote);
                        }
                    }
                }
                // As with calendars, the token is saved only after every page was processed.
                InvitationSync.setSyncToken(provider, invitations.getNextPageToken());
            } finally {
                invitations.close();
            }
        } catch(ServiceRuntimeException e) {
            if(!TextUtils.isEmpty(provider.getAccountName())) {
                throw e;
            }
            // 非ログインプレイヤーの場合は何もしない
        }
    }

    /**
     * お知らせの共有メッセージをダウンロードする
     * @param provider セッション
     * @param client
     * @param syncTime androidTime
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     * @throws IOException 転送に失敗したら送出
     */
    private void downloadNotifications(SyncAccountProvider provider, MarketClient client, long syncTime, List<NotificationValue> notifications) throws IOException, ServiceRuntimeException {
        EntityCursor<SyncCalendar> products = CalendarSyncDao.getProductCalendars(provider);
        try {
            SyncCalendar product = new SyncCalendar();
            while(products.moveToNext()) {
                products.writeEntity(product);
                try {
                    // An IOException for one product calendar is ignored, so the next one is still
                    // tried. Every calendar shares the same syncTime.
                    downloadNotificationsOfCalendar(provider, client, product, syncTime, notifications);
                } catch(IOException e) {
                    // ignore
                }
            }
        } finally {
            products.close();
        }
    }

    /**
     * お知らせの共有メッセージをダウンロードする
     * @param provider セッション
     * @param client
     * @param syncTime androidTime
     * @throws ServiceRuntimeException サーバーエラーが発生したら送出
     * @throws IOException 転送に失敗したら送出
     */
    private void downloadNotificationsOfCalendar(SyncAccountProvider provider, MarketClient client, SyncCalendar product, long syncTime, List<NotificationValue> notifications) throws IOException, ServiceRuntimeException {
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, String.format(">>>>>>>>>> DOWNLOADING remote Notifications: %s[%s]", product.name, product.syncId));
        }
        // Notifications are read 20 per page. The first request passes null, and later ones pass
        // the previous page's nextPageParm.
        NotificationList page = client.getNotifications(product.syncId, 20, null);
        while(true) {

            // A notification whose calendarId differs from the requested calendar is only logged,
            // and it is still stored under this calendar.
            for(NotificationValue n : page.notification) {
                if(!com.google.common.base.Objects.equal(product.syncId, n.calendarId)) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.w(TAG, String.format("CAUTION!! Broken relation for calendarID: requestID:%s, resultID:%s", product.syncId, n.calendarId));
                    }
                }
                NotificationBuilder local = CalendarSyncDao.getNotificationBySyncId(provider, n.notificationId);
                try {
                    if (local == null) {
                        if(AppBuildConfig.debugEnabled) {
                            Log.v(TAG, "REMOTE CREATED");
                        }
                        // New notifications start with status NONE, are linked to the calendar,
                        // and get updated equal to syncTime.
                        local = new NotificationBuilder().fromValue(n, mapper);
                        local.calendarId = product.rowId;
                        local.syncCalendarId = product.syncId;
                        local.status = AlertState.NONE.value();
                        local.updated = syncTime;
                        CalendarSyncDao.insertNotification(provider, local);
                    } else {
                        if(AppBuildConfig.debugEnabled) {
                            Log.v(TAG, "REMOTE MODIFIED");
                        }
                        // Equal versions are only logged. The notification is still overwritten
                        // and its updated field refreshed.
                        if(local.syncVersion != null && local.syncVersion.longValue() == n.version.longValue()) {
                            Log.d(TAG, String.format("Already imported: %s[%s]", product.name, n.notificationId));
                        }
                        // For an existing notification the status is not reset here, so whatever
                        // status it already had decides whether it is collected below.
                        local.fromValue(n, mapper);
                        local.calendarId = product.rowId;
                        local.syncCalendarId = product.syncId;
                        local.updated = syncTime;
                        CalendarSyncDao.updateNotification(provider, local, n.notificationId);
                    }
                    // Only notifications whose status is NONE are collected. A new one always
                    // qualifies, and an existing one qualifies only while its status is still
                    // NONE. A ParseException skips just that notification.
                    if(notifications != null) {
                        // 未承諾のものを追加する
                        if(AlertState.NONE.equals(AlertState.valueOfSelf(local.status))) {
                            notifications.add(n);
                        }
                    }
                } catch (ParseException e) {
                    if(AppBuildConfig.debugEnabled) {
                        Log.d(TAG, String.format("Failed to save notification[%s]: Date parse error", n.notificationId), e);
                    }
                }
            }
            // nextPage is a Boolean, so both null and false end the paging.
            if(page.nextPage != null && page.nextPage) {
                page = client.getNotifications(product.syncId, 20, page.nextPageParm);
            } else {
                break;
            }
        }
        // Every notification seen in this pass now has updated equal to syncTime, and that same
        // value is passed here. An exception while paging skips this step.
        int deleted = CalendarSyncDao.deleteStaleNotifications(provider, product.syncId, syncTime);
        if(AppBuildConfig.debugEnabled) {
            Log.v(TAG, "Old notification removed: " + deleted);
        }
    }

    /**
     * Outcomes of main-calendar resolution: RESOLVED means created or linked on this call,
     * ALREADY_RESOLVED means a syncId was present, OTHERS means another account owns it, and
     * UNNECESSARY means there is no account. Only uploadCalendar checks the value, and only for
     * RESOLVED.
     */
    private static enum ResolveResult {
        RESOLVED,
        ALREADY_RESOLVED,
        OTHERS,
        UNNECESSARY,
    }

    /**
     * ローカルリソースの解放をリスナーに通知する
     * @param local
     * @param event
     */
    private void relieveLocalResources(final SyncCalendar local, final SyncEvent2 event) {
        // Any exception in this method is caught and logged only in debug builds, so the insert
        // that follows in applyRemoteEvent always proceeds.
        try {
            Map<String, SyncEventContent> cs = new HashMap<String, SyncEventContent>();
            for (SyncEventContent c : event.contents) {
                if(!TextUtils.isEmpty(c.contentId)) {
                    cs.put(c.contentId, c);
                }
            }
            // The listener gets the calendar's syncId, the event's syncId and an empty anonymous
            // SyncToken.
            listener.onSyncError(accountContext, local.syncId, event.syncId, new SyncListener.SyncToken() {});
        } catch(Exception e) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "failed to relieve local resources.", e);
            }
        }
    }

    /**
     * ローカル側の同期用IDが存在しないレコードを抽出し、同期キーのIDを生成する
     * @param provider セッション
     */
    private void fillSyncIds(SyncAccountProvider provider) {
        // The update goes to a sync path of the provider with caller_is_syncadapter set to true
        // and _sync_account set to the session's account name. The provider's handler for that
        // path assigns the missing sync ids.
        Uri uri = Uri.parse(
                "content://" + QuatefenContract.AUTHORITY + "/sync/fillsync_id?").buildUpon()
                .appendQueryParameter("caller_is_syncadapter", String.valueOf(true))
                .appendQueryParameter("_sync_account", provider.getAccountName())
                .build();
        // The values are empty and no selection is given; the URI alone carries the request.
        ContentValues contentValues = new ContentValues();

        try {
            provider.update(uri, contentValues, null, null);
        } catch (RemoteException e) {
            // RemoteException is wrapped in QuatefenDbException, which is unchecked because this
            // method declares no exceptions.
            throw new QuatefenDbException(e);
        }
    }

    /**
     * BitmapCache をクリアする
     * @param context
     * @param calendar
     */
    private void clearBitmapCache(Context context, Calendar2 calendar) {
        // A null calendar does nothing.
        if(calendar == null) {
            return;
        }
        // Only QUATEFEN_CALENDARS calendars have their cached images cleared. Other types return
        // without doing anything.
        final SourceType sourceType = SourceType.valueOfSelf(calendar.type);
        switch(sourceType) {
            case QUATEFEN_CALENDARS:
                if (calendar.extension != null) {
                    com.fasterxml.jackson.databind.JsonNode styleNode = calendar.extension.get("style");
                    if(styleNode != null && !styleNode.isNull()) {
                        // Each of the three style keys is checked on its own. For example, a style
                        // with icon and backgroundImage set and coverImage null leads to two
                        // clearCache calls.
                        String[] imageKeys = new String[] {"icon", "coverImage", "backgroundImage"};
                        for(String imageKey : imageKeys) {
                            com.fasterxml.jackson.databind.JsonNode imageNode = styleNode.get(imageKey);
                            if (imageNode != null && !imageNode.isNull()) {
                                try {
                                    if (AppBuildConfig.debugEnabled) {
                                        Log.v(TAG, String.format("Clear bitmap cache. (%s)", imageNode.asText()));
                                    }
                                    // The node's text is parsed as a URI and its online cache
                                    // entry is cleared. A failure on one image is ignored, and the
                                    // remaining keys are still tried.
                                    ImageLoader.getInstance().clearCache(context, CacheStore.ImageSourceType.ONLINE, new CacheStore.CacheRequest(Uri.parse(imageNode.asText())));
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

}
