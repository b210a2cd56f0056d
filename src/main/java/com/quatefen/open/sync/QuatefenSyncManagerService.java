/*
 * Runs the app's cloud calendar sync as a job service: each job waits for the billing session to
 * leave state 1, sets up a billing manager, then dispatches on the job id to a full sync, a
 * single-item partial sync, a resource cleanup, or the opening of the main screen from a
 * notification. The full sync runs the calendar sync, then the resource sync, then local content
 * downloads and resource cleanup, and ends by scheduling the next automatic sync. Partial syncs
 * report their outcome through an in-package broadcast that carries a JSON result and the caller's
 * token. Problems found during sync become status bar notifications, and tapping one starts this
 * service with a matching action. A nested listener receives sync callbacks and updates billing
 * subscriptions and stored online-storage resources.
 */
package com.quatefen.open.sync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpTransport;
import com.google.common.collect.Sets;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenConstants.IntentAction;
import com.quatefen.open.MainActivity;
import com.quatefen.open.NotificationChannels;
import com.quatefen.open.billing.CalendarThemeDownloader;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.billing.ProductBilling;
import com.quatefen.open.billing2.BillingHolder;
import com.quatefen.open.billing2.BillingManager;
import com.quatefen.open.billing2.BillingSession;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.CalendarResourceHelper;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.CalendarResourceDao;
import com.quatefen.open.db.dao.QuatefenStorageResourceDao;
import com.quatefen.open.db.dao.PurchaseProductDao;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.service.QuatefenService;
import com.quatefen.open.support.legacy.ExportUtils;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JobCompat;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.base.JobHandlerService;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.FileApiClient;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.StorageFullException;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.http.data.model.Invitation;
import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_common.market.ProductContentType;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenDbException;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_sync.CalendarSync;
import com.quatefen.sdk_sync.ExternalResourceSync;
import com.quatefen.sdk_sync.SyncAccountProvider;
import com.quatefen.sdk_sync.SyncListener;
import com.salesforce.androidsdk.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpResponseException;

/**
 * Each job builds its own HTTP transport and closes it in a finally block; the only state shared
 * between jobs is the billing session, the billing manager and the static lock.
 */
public class QuatefenSyncManagerService extends JobHandlerService {
    /**
     * Static, so every instance of the service shares one monitor; the session listener notifies
     * on it and onHandleJob waits on it.
     */
    private static final Object syncLock = new Object();
    /**
     * Billing session obtained in onCreate and released in onDestroy; onHandleJob polls its state
     * before doing any work.
     */
    private BillingSession syncManager;
    /**
     * Replaced at the start of every job, after the session wait, and handed to each
     * SyncCallbackHandler that job creates.
     */
    private BillingManager billingManager;
    public QuatefenSyncManagerService() {
        super("QuatefenSyncManagerService", 10);
    }

    @Override
    public void onCreate() {
        Log.d("QuatefenSyncManagerService", "onCreate");
        super.onCreate();
        // The session is fetched after super.onCreate so the service is fully created first, and
        // the listener is added right away so that a state change that arrives before the first
        // job still wakes it.
        this.syncManager = BillingHolder.getSession(this);
        this.syncManager.addListener(new BillingSession.SessionListener() {
            @Override
            public void onSessionChanged(final BillingSession session) {
                // notifyAll is only legal while this thread holds the lock's monitor; calling it
                // outside the synchronized block would throw IllegalMonitorStateException.
                synchronized (syncLock) {
                    syncLock.notifyAll();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The session is released before the base class tears down, and only one session exists
        // per service instance.
        syncManager.release();
        super.onDestroy();

        Log.d("QuatefenSyncManagerService", "onDestroy");
    }

    /**
     * Blocks until the session's state is no longer 1, then dispatches the job by its id; an
     * IllegalArgumentException from a partial job missing its required extra is thrown out of this
     * method.
     */
    @Override
    protected boolean onHandleJob(JobParameters params, JobHandlerService.JobToken token) {
        Log.d("QuatefenSyncManagerService", "onHandleJob");
        // セッションの状態が変わるまで待機
        synchronized (syncLock) {
            try {
                // The state is checked before each wait, so a session that is already past state 1
                // skips waiting entirely.
                while (true) {
                    if (syncManager.getState() != 1) {
                        break;
                    }
                    // The 100 ms timeout makes the loop re-check the state even if no notification
                    // arrives, for example when the change happened before this thread began
                    // waiting; wait also releases the lock so the listener can take it.
                    syncLock.wait(100);
                }
            } catch (InterruptedException e) {
                // nop
            }
        }
        // The manager is created only after the wait, so it is built from the session in its
        // settled state, and the partial jobs read it through the field.
        billingManager = BillingHolder.getManager(this, syncManager);
        BillingHolder.setManager(billingManager, true, false);

        // The job id maps to an IntentAction; both sync-all ids share one path, and syncAll tells
        // them apart again by id.
        switch (IntentAction.fromId(params.getJobId())) {
            case QUATEFEN_CLOUD_SYNC_ALL_AUTO:
            case QUATEFEN_CLOUD_SYNC_ALL_MANUAL:
                syncAll(params);
                break;
            case QUATEFEN_CLOUD_UPLOAD_CALENDAR:
                uploadCalendarJob(params);
                break;
            case QUATEFEN_CLOUD_UPLOAD_EVENT:
                uploadEventJob(params);
                break;
            case QUATEFEN_CLOUD_DOWNLOAD_CALENDAR:
                downloadCalendarJob(params);
                break;
            case QUATEFEN_CLOUD_DOWNLOAD_SUBS_CALENDAR:
                downloadSubscriptionJob(params);
                break;
            case QUATEFEN_CLOUD_DOWNLOAD_STRAY_CALENDAR:
                downloadStrayJob(params);
                break;
            case QUATEFEN_CLOUD_CLEANUP_RESOURCES:
                cleanupResourcesJob(params);
                break;
            case QUATEFEN_CLOUD_DOWNLOAD_INVITATIONS:
                downloadInvitations(params);
                break;

            case QUATEFEN_CLOUD_QUOTA_ERROR:
                quotaErrorJob(params);
                break;
            case QUATEFEN_CLOUD_AUTH_TOKEN_ERROR:
                authErrorJob(params);
                break;

            case QUATEFEN_CLOUD_CALENDAR_INVITATION:
                calendarInvitationJob(params);
                break;
            case QUATEFEN_CLOUD_MARKET_NOTIFICATION:
                marketNotificationJob(params);
                break;

            default:
                break;
        }

        // Returns true whenever a handler returns normally, whether or not its work succeeded,
        // since the handlers catch most of their own errors.
        return true;
    }

    // すべてを同期
    private void syncAll(JobParameters params) {
        // A job counts as automatic when it was scheduled with the AUTO id, or when a MANUAL job
        // carries auto_sync=true; with neither, both flags default to false.
        final boolean autoSync = IntentAction.fromId(params.getJobId()) == IntentAction.QUATEFEN_CLOUD_SYNC_ALL_AUTO
                || JobCompat.getBooleanExtra(params, "auto_sync", false);
        final boolean initialSync = JobCompat.getBooleanExtra(params, "initial_sync", false);

        // Only automatic syncs take a partial wake lock, which keeps the CPU running while the
        // screen is off during the network work; a manual sync runs unguarded.
        if (autoSync) {
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syncAll");
            lock.acquire();
            try {
                runSync(autoSync, initialSync);
            } finally {
                // Released in finally so the lock is dropped even if runSync throws.
                lock.release();
            }
        } else {
            runSync(autoSync, initialSync);
        }
    }

    // カレンダー同期を実行（処理の前後に通知等）
    private void runSync(boolean autoSync, boolean initialSync) {
        // 同期開始のブロードキャストを送信
        Intent intentSyncStart = new Intent("com.quatefen.open.action.NOTICE_START_SYNC");
        // The same auto flag goes on both the start and the finish broadcasts, so receivers can
        // tell a background sync from a user-started one.
        intentSyncStart.putExtra("com.quatefen.open.extra.AUTO_SYNC", autoSync);
        // Setting the package limits delivery to receivers inside this app.
        intentSyncStart.setPackage(getPackageName());
        sendBroadcast(intentSyncStart);
        // 通知表示
        showSyncNotification(autoSync);

        try {
            syncWithServer(autoSync, initialSync);
        } finally {
            // The finally block removes the progress notification and sends the finish broadcast
            // even when syncWithServer throws, so every start broadcast is matched by a finish.
            cancelSyncNotification();
            Intent intentFinishSync = new Intent("com.quatefen.open.action.NOTICE_FINISH_SYNC");
            intentFinishSync.putExtra("com.quatefen.open.extra.AUTO_SYNC", autoSync);
            intentFinishSync.setPackage(getPackageName());
            sendBroadcast(intentFinishSync);
        }
    }

    // カレンダーをサーバーと同期
    private void syncWithServer(boolean autoSync, boolean initialSync) {
        // A new transport per run; AccountHttpTransport wraps it with this context and a Jackson
        // mapper, and AccountContext supplies the credentials to both syncs below.
        HttpTransport sessionStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        ObjectMapper objectMapper = new ObjectMapper();
        AccountHttpTransport credentialStore = new AccountHttpTransport(this, sessionStore, objectMapper);
        AccountContext loginContext = new AccountContext(this, credentialStore);
        // カレンダー同期を実行
        CalendarSync calendarSync;
        // A single listener serves both the calendar sync and the resource sync in this run.
        SyncCallbackHandler syncListener = new SyncCallbackHandler(this, billingManager);
        try {
            // カレンダーと予定を同期
            Map<String, List<Invitation>> invitations = new HashMap<String, List<Invitation>>();
            // Both maps start empty and are filled by syncAllAccounts; afterwards only their
            // values are read and the keys are ignored.
            Map<String, List<NotificationValue>> notifications = new HashMap<>();
            calendarSync = new CalendarSync(loginContext, syncListener);
            calendarSync.syncAllAccounts(autoSync, initialSync, invitations, notifications);

            // カレンダーの招待状を通知
            for (List<Invitation> invitationValues : invitations.values()) {
                // Each non-empty list posts notification id 4, so when several lists are present
                // the last one posted replaces the earlier ones.
                if (invitationValues != null && invitationValues.size() > 0) {
                    notifyInvitations(invitationValues);
                }
            }
            for (List<NotificationValue> notificationValues : notifications.values()) {
                if (notificationValues != null && notificationValues.size() > 0) {
                    // Same pattern with id 5: a later non-empty list replaces the market
                    // notification posted for an earlier one.
                    notifyMarketNotifications(notificationValues);
                }
            }

            // レガシーデータのステータス送信
            sendLegacyReceivedStatus();
        } catch (ServiceRuntimeException e) {
            // A ServiceRuntimeException from the calendar sync only posts the auth error
            // notification; the resource sync below still runs.
            notifyAuthError();
        } catch (Exception e) {
            // All other failures are logged only in debug builds and are otherwise silent.
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to syncAll.", e);
            }
        } finally {
            try {
                // An IOException from sessionStore.shutdown() is only printed and does not stop resource
                // sync.
                sessionStore.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // カレンダーリソースを同期
        ExternalResourceSync.SyncConfig syncConfig = new ExternalResourceSync.SyncConfig();
        // The premium flag comes from stored purchases and is the only field set on the config
        // before the resource sync uses it.
        syncConfig.premium = PremiumBilling.getInstance().hasStoredPurchases(this);
        CalendarResourceSync resourceSync = new CalendarResourceSync(loginContext, syncListener, syncConfig);
        try {
            resourceSync.syncAll(autoSync, initialSync);
            // Types the resource sync skipped are reported together in one quota notification; a
            // null or empty list posts nothing.
            List<Class<?>> quotaErrors = resourceSync.getSkippedTypes();
            if (quotaErrors != null && quotaErrors.size() > 0) {
                notifyQuotaOverflow(quotaErrors);
            }
        } catch (ServiceRuntimeException e) {
            notifyAuthError();
        } catch (StorageFullException e) {
            // A StorageFullException is reported as a quota overflow for a single type,
            // FileApiClient, so the notification is the same one the skipped-types path posts.
            List<Class<?>> quotaErrors = new ArrayList<Class<?>>(Arrays.asList(new Class<?>[] { FileApiClient.class }));
            notifyQuotaOverflow(quotaErrors);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These three steps catch their own errors, except that updateDirtyCalendarResources
        // swallows only RemoteException and IOException from its deletes; any other exception
        // there skips the scheduling step below.
        syncProductContents();
        syncCalendarContents();
        updateDirtyCalendarResources();

        // The next auto sync is scheduled after every full sync, manual or automatic, as long as
        // the steps above did not throw.
        scheduleNextAutoSync(this);
    }

    // アプリ内同期状況通知
    private void showSyncNotification(boolean autoSync) {
        // Background syncs show no progress notification; cancelSyncNotification still runs
        // afterwards, which is harmless when nothing was posted.
        if (autoSync) {
            // 自動同期時は通知しない
            return;
        }
        // Creating the channel before building keeps the notification displayable on Android
        // versions that require a channel.
        String channelId = NotificationChannels.createSyncChannel(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(com.pasonatquila.pasonamypage.R.string.sync_message_synchronizing));
        builder.setSmallIcon(com.pasonatquila.pasonamypage.R.drawable.ic_notification);
        builder.setOngoing(false);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Id 6 is the progress notification and is removed by cancelSyncNotification with the same
        // id.
        notificationManager.notify(6, builder.build());
    }
    private void cancelSyncNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(6);
    }

    private void syncProductContents() {
        // The timestamp is used only in the debug log; the positional format reuses one argument
        // for every field, giving text like 2020-01-31T09:05:07.
        final long timestamp = System.currentTimeMillis();
        if (AppBuildConfig.debugEnabled) {
            Log.d("QuatefenSyncManagerService", String.format(">>>>>> SYNC PRODUCT CONTENTS[%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS].", timestamp));
        }
        try {
            PurchaseProductDao dao = (PurchaseProductDao)DaoManager.getDao(InternalContract.PurchaseProduct.class);
            // Only rows with deleted = 0 are processed; the argument is passed as the string "0".
            String where = "deleted =?";
            String[] wheres = new String[]{String.valueOf(0)};
            EntityCursor<InternalContract.PurchaseProduct> cursor = dao.query(this, where, wheres, null);
            try {
                if (AppBuildConfig.debugEnabled) {
                    Log.d("QuatefenSyncManagerService", String.format("Contents was found: %d", cursor.getCount()));
                }
                // One entity object is refilled by writeEntity for each row, so it must not be
                // kept beyond the iteration it was filled in.
                InternalContract.PurchaseProduct product = new InternalContract.PurchaseProduct(false);
                while (cursor.moveToNext()) {
                    cursor.writeEntity(product);
                    // Products whose content type is CALENDAR are skipped here; calendar themes
                    // are downloaded by syncCalendarContents instead.
                    if (ProductContentType.CALENDAR.value().equals(product.contentType)) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.d("QuatefenSyncManagerService", String.format(">>>>> PRODUCT IS CALENDAR. SKIP NEXT CONTENT[%s]: %s", product.productId, product.title));
                        }
                        continue;
                    }
                    // Downloads run one after another; because the try wraps the whole loop, an
                    // exception on one product stops the remaining products, and the cursor is
                    // still closed.
                    ProductBilling productBilling = new ProductBilling(product);
                    productBilling.download(this);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to sync product contents.", e);
            }
        }
    }

    private void syncCalendarContents() {
        final long timestamp = System.currentTimeMillis();
        if (AppBuildConfig.debugEnabled) {
            Log.d("QuatefenSyncManagerService", String.format(">>>>>> SYNC CALENDAR CONTENTS[%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS].", timestamp));
        }
        try {
            CalendarDao dao = (CalendarDao)DaoManager.getDao(QuatefenContract.Calendar.class);
            String where = "type=?";
            // Only calendars whose type is SourceType.QUATEFEN_CALENDARS are processed. An exception
            // on one calendar stops the rest.
            String[] wheres = new String[]{SourceType.QUATEFEN_CALENDARS.value()};
            EntityCursor<QuatefenContract.Calendar> cursor = dao.query(this, where, wheres, null);
            try {
                if (AppBuildConfig.debugEnabled) {
                    Log.d("QuatefenSyncManagerService", String.format("Calendars was found: %d", cursor.getCount()));
                }
                // As in syncProductContents, a single entity is reused and overwritten on every
                // row.
                QuatefenContract.Calendar calendar = new QuatefenContract.Calendar(false);
                while (cursor.moveToNext()) {
                    cursor.writeEntity(calendar);
                    // Each calendar of the matching type gets its own theme downloader built from
                    // the current row.
                    CalendarThemeDownloader downloader = new CalendarThemeDownloader(calendar);
                    downloader.download(this);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to sync calendar contents.", e);
            }
        }
    }

    private void updateDirtyCalendarResources() {
        // A set, so a calendar id that appears on several resource rows is processed only once.
        Set<Long> dirtyResources = new HashSet<Long>();
        // local_dirtyが偽のcalendar_resourcesを抽出
        CalendarResourceDao dao = (CalendarResourceDao)DaoManager.getDao(InternalContract.CalendarResource.class);
        EntityCursor<InternalContract.CalendarResource> cursor = null;
        try {
            // Selects resource rows whose local_dirty column equals false, stored as the integer
            // from booleanToInt(false).
            cursor = dao.query(this, dao.getContentUri(),
                    "local_dirty=?",
                    SqlUtils.valuesToStringArray(SqlUtils.booleanToInt(false)), null);
            InternalContract.CalendarResource item = new InternalContract.CalendarResource();
            // Guards against a null cursor from the query; the finally block closes the cursor
            // only if one was returned.
            while (cursor != null && cursor.moveToNext()) {
                cursor.writeEntity(item);
                dirtyResources.add(item.calendarId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Deletes the resources of each collected calendar; a RemoteException or IOException for
        // one calendar is ignored and the loop continues with the next.
        for (Long calendarId : dirtyResources) {
            try {
                CalendarResourceHelper.deleteResources(this, calendarId, true);
            } catch (RemoteException e) {
            } catch (IOException e) {
            }
        }
    }

    //***** パーシャル同期

    // カレンダー登録
    private void uploadCalendarJob(JobParameters params) {
        // local_id is required; without it the IllegalArgumentException leaves onHandleJob and no
        // result broadcast is sent.
        if (!params.getExtras().containsKey("local_id")) {
            throw new IllegalArgumentException("Extra required: local_id");
        }

        // The -1 default is returned only if the key exists but does not hold a long.
        uploadCalendar(params, params.getExtras().getLong("local_id", -1));
    }

    private void uploadCalendar(JobParameters params, long localId) {
        // Every partial job builds and shuts down its own transport and wires a fresh
        // AccountContext, SyncCallbackHandler and CalendarSync, following the same steps as the
        // full sync.
        HttpTransport sessionStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        ObjectMapper objectMapper = new ObjectMapper();
        AccountHttpTransport credentialStore;

        try {
            credentialStore = new AccountHttpTransport(this, sessionStore, objectMapper);
            AccountContext loginContext = new AccountContext(this, credentialStore);
            SyncCallbackHandler callbackHandler = new SyncCallbackHandler(this, billingManager);
            CalendarSync calendarSync = new CalendarSync(loginContext, callbackHandler);
            // Whatever fetchCalendar returns becomes the JSON result of a success broadcast; a
            // null return is serialized as the text "null".
            sendUploadResult(params, calendarSync.fetchCalendar(localId), null);
        } catch (ServiceRuntimeException e) {
            // In partial jobs an auth failure is reported only through the failure broadcast; no
            // auth notification is posted, unlike in the full sync.
            sendUploadResult(params, null, e);
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            sendUploadResult(params, null, e);
        } finally {
            try {
                // Shutdown runs on success and failure alike; an IOException from it is only
                // printed.
                sessionStore.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 予定を登録
    private void uploadEventJob(JobParameters params) {
        // Same precondition as uploadCalendarJob: local_id must be present or the job throws.
        if (!params.getExtras().containsKey("local_id")) {
            throw new IllegalArgumentException("Extra required: local_id");
        }

        uploadEvent(params, params.getExtras().getLong("local_id", -1));
    }

    private void uploadEvent(JobParameters params, long localId) {
        HttpTransport sessionStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        ObjectMapper objectMapper = new ObjectMapper();
        AccountHttpTransport credentialStore;

        try {
            credentialStore = new AccountHttpTransport(this, sessionStore, objectMapper);
            AccountContext loginContext = new AccountContext(this, credentialStore);
            SyncCallbackHandler callbackHandler = new SyncCallbackHandler(this, billingManager);
            CalendarSync calendarSync = new CalendarSync(loginContext, callbackHandler);
            // fetchEvent result is broadcast as JSON, just as uploadCalendar does with
            // fetchCalendar.
            sendUploadResult(params, calendarSync.fetchEvent(localId), null);
        } catch (ServiceRuntimeException e) {
            sendUploadResult(params, null, e);
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            sendUploadResult(params, null, e);
        } finally {
            try {
                sessionStore.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // カレンダーをダウンロード
    private void downloadCalendarJob(JobParameters params) {
        // This job identifies the calendar by its server sync id string rather than a local row
        // id.
        if (!params.getExtras().containsKey("sync_id")) {
            throw new IllegalArgumentException("Extra required: sync_id");
        }

        // getString returns null only if the key holds a non-string value, since presence was
        // checked above.
        downloadCalendar(params, params.getExtras().getString("sync_id"));
    }

    private void downloadCalendar(JobParameters params, String syncId) {
        HttpTransport sessionStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        ObjectMapper objectMapper = new ObjectMapper();
        AccountHttpTransport credentialStore;

        try {
            credentialStore = new AccountHttpTransport(this, sessionStore, objectMapper);
            AccountContext loginContext = new AccountContext(this, credentialStore);
            SyncCallbackHandler callbackHandler = new SyncCallbackHandler(this, billingManager);
            CalendarSync calendarSync = new CalendarSync(loginContext, callbackHandler);
            Calendar2 remoteData = null;
            try {
                // The true argument is passed through to fetchRemoteCalendar unchanged.
                remoteData = calendarSync.fetchRemoteCalendar(syncId, true);
                // A null result without an exception is reported as a failure with an
                // IllegalStateException.
                if (remoteData == null) {
                    sendUploadResult(params, null, new IllegalStateException("Calendar not found"));
                    return;
                }
            } catch (HttpResponseException e) {
                // A 404 response is swallowed and remoteData stays null, so the job broadcasts
                // success with a "null" result; any other status is rethrown and ends in the
                // failure broadcast.
                if (e.getStatusCode() != 404) {
                    throw e;
                }
            }
            sendUploadResult(params, remoteData, null);
        } catch (ServiceRuntimeException e) {
            sendUploadResult(params, null, e);
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            sendUploadResult(params, null, e);
        } finally {
            try {
                sessionStore.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 購読カレンダーをダウンロード
    private void downloadSubscriptionJob(JobParameters params) {
        if (!params.getExtras().containsKey("local_id")) {
            throw new IllegalArgumentException("Extra required: local_id");
        }

        // Same local_id precondition and default as the upload jobs.
        downloadSubscription(params, params.getExtras().getLong("local_id", -1));
    }

    private void downloadSubscription(JobParameters params, long localId) {
        HttpTransport sessionStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        ObjectMapper objectMapper = new ObjectMapper();
        AccountHttpTransport credentialStore;

        try {
            credentialStore = new AccountHttpTransport(this, sessionStore, objectMapper);
            AccountContext loginContext = new AccountContext(this, credentialStore);
            SyncCallbackHandler callbackHandler = new SyncCallbackHandler(this, billingManager);
            CalendarSync calendarSync = new CalendarSync(loginContext, callbackHandler);
            // Looking up the subscription comes first; a null subscription ends the job with a
            // failure broadcast and no second call.
            QuatefenContract.CalendarSubscription subscription = calendarSync.fetchSubscription(localId);
            if (subscription == null) {
                sendUploadResult(params, null, new IllegalStateException("Subscription not found"));
                return;
            }
            // The subscription object is passed on to fetchSubscribedCalendar, and that result is
            // what gets broadcast.
            sendUploadResult(params, calendarSync.fetchSubscribedCalendar(subscription), null);
        } catch (ServiceRuntimeException e) {
            sendUploadResult(params, null, e);
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            sendUploadResult(params, null, e);
        } finally {
            try {
                sessionStore.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 孤立したカレンダーをダウンロード
    private void downloadStrayJob(JobParameters params) {
        if (!params.getExtras().containsKey("local_id")) {
            throw new IllegalArgumentException("Extra required: local_id");
        }

        // Same local_id precondition; the id is handed to fetchStrayCalendar.
        downloadStray(params, params.getExtras().getLong("local_id", -1));
    }

    private void downloadStray(JobParameters params, long localId) {
        HttpTransport sessionStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        ObjectMapper objectMapper = new ObjectMapper();
        AccountHttpTransport credentialStore;

        try {
            credentialStore = new AccountHttpTransport(this, sessionStore, objectMapper);
            AccountContext loginContext = new AccountContext(this, credentialStore);
            SyncCallbackHandler callbackHandler = new SyncCallbackHandler(this, billingManager);
            CalendarSync calendarSync = new CalendarSync(loginContext, callbackHandler);
            // The stray calendar result is broadcast as JSON the same way as the other partial
            // jobs.
            sendUploadResult(params, calendarSync.fetchStrayCalendar(localId), null);
        } catch (ServiceRuntimeException e) {
            sendUploadResult(params, null, e);
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            sendUploadResult(params, null, e);
        } finally {
            try {
                sessionStore.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the other partial jobs this one sends no result broadcast; an auth failure posts the
     * auth notification and other errors are only logged in debug builds.
     */
    private void cleanupResourcesJob(JobParameters params) {
        HttpTransport sessionStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        ObjectMapper objectMapper = new ObjectMapper();
        AccountHttpTransport credentialStore;

        try {
            credentialStore = new AccountHttpTransport(this, sessionStore, objectMapper);
            AccountContext loginContext = new AccountContext(this, credentialStore);
            SyncCallbackHandler callbackHandler = new SyncCallbackHandler(this, billingManager);
            // A fresh SyncConfig is used, so the premium flag that the full sync sets is not
            // applied here; false is passed to syncResources.
            new ExternalResourceSync(loginContext, callbackHandler, new ExternalResourceSync.SyncConfig()).syncResources(false);
        } catch (ServiceRuntimeException e) {
            notifyAuthError();
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
        } finally {
            try {
                sessionStore.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // カレンダーの招待状をダウンロード
    private void downloadInvitations(final JobParameters params) {
        HttpTransport sessionStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        ObjectMapper objectMapper = new ObjectMapper();
        // Declared as CredentialStore so the credential listing below goes through that interface.
        CredentialStore credentialStore;

        try {
            credentialStore = new AccountHttpTransport(this, sessionStore, objectMapper);
            AccountContext loginContext = new AccountContext(this, credentialStore);
            SyncCallbackHandler callbackHandler = new SyncCallbackHandler(this, billingManager);
            CalendarSync calendarSync = new CalendarSync(loginContext, callbackHandler);
            // Invitations are synced once per credential returned by listCredentials(false), using
            // its access token; an exception on one credential skips the remaining ones and
            // produces the failure broadcast.
            for (Credential credential : credentialStore.listCredentials(false)) {
                calendarSync.syncInvitationsWithoutResult(credential.accessToken);
            }
            // Success carries no payload, so the broadcast's result extra is the string "null".
            sendUploadResult(params, null, null);
        } catch (ServiceRuntimeException e) {
            sendUploadResult(params, null, e);
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to uploadEvent", e);
            }
            sendUploadResult(params, null, e);
        } finally {
            try {
                sessionStore.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //***** ローカルサービス
    private void quotaErrorJob(JobParameters params) {
        // マイページ起動
        Intent intent = new Intent(this, MainActivity.class);
        // Opens the main screen with the quota action and then removes the quota notification, id
        // 2, that led here.
        intent.setAction("com.quatefen.open.action.USER_QUOTA_OVERFLOW_ERROR");
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP together with
        // SINGLE_TOP delivers the intent to an existing MainActivity instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // 通知を閉じる
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager != null) {
            notificationManager.cancel(2);
        }
    }
    private void authErrorJob(JobParameters params) {
        // マイページ起動
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.quatefen.open.action.AUTH_ERROR");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // 通知を閉じる
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager != null) {
            // Id 3 is the auth error notification posted by notifyAuthError.
            notificationManager.cancel(3);
        }
    }
    private void calendarInvitationJob(JobParameters params) {
        // マイページ起動
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.quatefen.open.action.CALENDAR_INVITATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // 通知を閉じる
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager != null) {
            // Id 4 is the invitation notification posted by notifyInvitations.
            notificationManager.cancel(4);
        }
    }
    private void marketNotificationJob(JobParameters params) {
        String notificationId;
        String notificationTitle;
        {
            // id and title come from the job extras and are null when absent; they are copied
            // unchanged onto the activity intent.
            PersistableBundle extras = params.getExtras();
            notificationId = extras.getString("id");
            notificationTitle = extras.getString("title");
        }

        // マイページ起動
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.quatefen.open.action.MARKET_NOTIFICATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("id", notificationId);
        intent.putExtra("title", notificationTitle);
        startActivity(intent);
        // 通知を閉じる
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager != null) {
            // Id 5 is the market notification posted by notifyMarketNotifications.
            notificationManager.cancel(5);
        }
    }

    //***** 同期結果/エラーブロードキャスト
    private void sendUploadResult(JobParameters params, Object result, Exception exception) {
        Intent intent;
        // Any non-null exception yields FAILED_UPLOAD without a result extra; the exception itself
        // is not included in the broadcast.
        if (exception != null) {
            // エラーの場合の処理
            intent = new Intent("com.quatefen.open.action.FAILED_UPLOAD");
        } else {
            // 送信成功の場合の処理
            intent = new Intent("com.quatefen.open.action.SUCCESSFUL_UPLOAD");
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // Jackson serializes the result object; a null result becomes the literal text
                // "null", so a success broadcast always carries some string.
                String objectJson = objectMapper.writeValueAsString(result);
                intent.putExtra("partial_sync_result", objectJson);
            } catch (JsonProcessingException e) {
                // If serialization fails, the same intent is turned into a failure broadcast that
                // has no result extra.
                intent.setAction("com.quatefen.open.action.FAILED_UPLOAD");
            }
        }
        // The caller's partial_sync_token is echoed so receivers can match the broadcast to their
        // request; it is null when the job had none.
        intent.putExtra("partial_sync_token", params.getExtras().getString("partial_sync_token"));
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    //***** エラー通知

    public void notifyQuotaOverflow(List<Class<?>> quotaErrors) {
        // Public, and called from syncWithServer with either the skipped-type list or a
        // one-element list.
        if (AppBuildConfig.debugEnabled) {
            Log.d("QuatefenSyncManagerService", "NOTIFY user quota overflows: " + quotaErrors.size());
        }
        String channelId = NotificationChannels.createSyncChannel(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }
        // Passing true sets priority 1 (PRIORITY_HIGH); id 2 means a repeat post replaces the
        // existing quota notification.
        Notification notification = buildQuotaNotification(this, channelId, quotaErrors, true).build();
        if (notification != null) {
            notificationManager.notify(2, notification);
        }
    }
    private void notifyAuthError() {
        if (AppBuildConfig.debugEnabled) {
            Log.d("QuatefenSyncManagerService", "NOTIFY auth error");
        }
        String channelId = NotificationChannels.createSyncChannel(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }
        // Also high priority; id 3 keeps a single auth notification no matter how many failures
        // occur.
        Notification notification = buildAuthNotification(this, channelId, true).build();
        if (notification != null) {
            notificationManager.notify(3, notification);
        }
    }

    private void notifyInvitations(List<Invitation> invitations) {
        if (AppBuildConfig.debugEnabled) {
            Log.d("QuatefenSyncManagerService", "NOTIFY calendar invitation");
        }
        String channelId = NotificationChannels.createSyncChannel(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
            return;
        }
        // The invitation list is passed along but the notification text is fixed, so only the
        // latest post under id 4 remains visible.
        Notification notification = buildInvitationNotification(this, channelId, invitations).build();
        if (notification != null) {
            notificationManager.notify(4, notification);
        }
    }

    private void notifyMarketNotifications(List<NotificationValue> notifications) {
        if (AppBuildConfig.debugEnabled) {
            Log.d("QuatefenSyncManagerService", "NOTIFY Market new Notification");
        }
        String channelId = NotificationChannels.createSyncChannel(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager == null) {
          return;
        }
        // The break ends the loop after its first pass, so the loop acts as an emptiness check:
        // one notification is built from the whole list, and an empty list posts nothing.
        for (NotificationValue notification : notifications) {
            Notification statusBarNotification = buildMarketNotification(this, channelId, notifications).build();
            if (statusBarNotification != null) {
                notificationManager.notify(5, statusBarNotification);
            }
            break;
        }
    }

    // クオータオーバー通知を表示
    private static NotificationCompat.Builder buildQuotaNotification(Context context, String channelId, List<Class<?>> quotaErrors, boolean ongoing) {
        Resources resources = context.getResources();
        // Tapping the notification starts this service with action QUOTA_ERROR_CLICK.
        PendingIntent pendingIntent = createActionPendingIntent(context, "QUOTA_ERROR_CLICK");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(resources.getString(R.string.app_name));
        builder.setContentText(resources.getString(com.pasonatquila.pasonamypage.R.string.user_quota_overflow_error_message));
        builder.setSmallIcon(com.pasonatquila.pasonamypage.R.drawable.ic_notification);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        // ongoing selects priority 1 or 0; every caller in this class passes true.
        if (ongoing) {
            builder.setPriority(1);
        } else {
            builder.setPriority(0);
        }
        return builder;
    }

    // アカウント認証エラー通知を表示
    private static NotificationCompat.Builder buildAuthNotification(Context context, String channelId, boolean ongoing) {
        Resources resources = context.getResources();
        PendingIntent pendingIntent = createActionPendingIntent(context, "AUTH_ERROR_CLICK");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(resources.getString(R.string.app_name));
        builder.setContentText(resources.getString(com.pasonatquila.pasonamypage.R.string.auth_token_error_message));
        builder.setSmallIcon(com.pasonatquila.pasonamypage.R.drawable.ic_notification);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        if (ongoing) {
            builder.setPriority(1);
        } else {
            builder.setPriority(0);
        }
        return builder;
    }

    // クオータオーバー/アカウント認証エラー通知のクリック操作
    private static PendingIntent createActionPendingIntent(Context context, String action) {
        // Builds an explicit intent for this service carrying only the given action.
        Intent intent = new Intent();
        intent.setClass(context, QuatefenSyncManagerService.class);
        intent.setAction(action);
        // Request code 0 is shared by all these PendingIntents; they stay distinct because intent
        // matching compares actions, and FLAG_UPDATE_CURRENT updates the extras of an existing
        // match.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // カレンダー招待通知を表示
    private static NotificationCompat.Builder buildInvitationNotification(Context context, String channelId, List<Invitation> invitations) {
        // The invitations argument is not read; the text comes from a fixed string resource.
        Resources resources = context.getResources();
        PendingIntent pendingIntent = createServicePendingIntent(context, "CALENDAR_INVITATION");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(resources.getString(R.string.app_name));
        builder.setContentText(resources.getString(com.pasonatquila.pasonamypage.R.string.invitations__message_solicitation));
        builder.setSmallIcon(com.pasonatquila.pasonamypage.R.drawable.ic_notification);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        return builder;
    }

    // マーケット通知を表示
    private static NotificationCompat.Builder buildMarketNotification(Context context, String channelId, List<NotificationValue> notifications) {
        Resources resources = context.getResources();
        // 公開日時の新しい順に並べる
        Collections.sort(notifications, new Comparator<NotificationValue>() {
            @Override
            public int compare(NotificationValue lhs, NotificationValue rhs) {
                // The comparator negates ValueUtils.compareNullable on the release epoch times,
                // reversing its order; a missing releaseDate is passed as null. Collections.sort
                // reorders the caller's list in place.
                return ValueUtils.compareNullable(lhs.releaseDate == null ? null : lhs.releaseDate.epochTime,
                        rhs.releaseDate != null ? rhs.releaseDate.epochTime : null) * -1;
            }
        });
        // After sorting, the first element, meaning the newest by release date, supplies the id
        // and provider title.
        NotificationValue notification = notifications.get(0);
        // With an empty providerName the title extra is null; otherwise it is the formatted
        // provider string.
        String title = !TextUtils.isEmpty(notification.providerName) ? context.getString(com.pasonatquila.pasonamypage.R.string.markets__from_provider_notification, notification.providerName) : null;
        Intent intent = new Intent();
        intent.setClass(context, QuatefenSyncManagerService.class);
        intent.putExtra("id", notification.notificationId);
        intent.putExtra("title", title);
        intent.setAction("MARKET_NOTIFICATION");
        // Extras are not part of intent matching, so FLAG_UPDATE_CURRENT replaces the id and title
        // of a pending market intent with the newest values.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(resources.getString(R.string.app_name));
        builder.setContentText(resources.getString(com.pasonatquila.pasonamypage.R.string.markets__message_new_notification));
        builder.setSmallIcon(com.pasonatquila.pasonamypage.R.drawable.ic_notification);
        builder.setContentIntent(pendingIntent);
        // The badge number is the size of the whole list, not just the one entry shown.
        builder.setNumber(notifications.size());
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        return builder;
    }
    /**
     * Builds its PendingIntent the same way as createActionPendingIntent and is used for the
     * invitation notification.
     */
    private static PendingIntent createServicePendingIntent(Context context, String action) {
        Intent intent = new Intent();
        intent.setClass(context, QuatefenSyncManagerService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // 未送信のレガシーデータのステータスを送信
    private void sendLegacyReceivedStatus() {
        try {
            // States 4 and 5 attempt the status send, state 6 only logs, and every other state
            // does nothing; a Throwable from any step is caught so the full sync continues.
            switch (ExportUtils.getState(this)) {
                case 4:
                case 5:
                    // レガシーデータが受信されているが未送信の場合に送信を試みて送信完了状態を保存
                    if (ExportUtils.canRetry(this, true)) {
                        // 送信後の状態を変更
                        ExportUtils.markStateUpdating(this);
                        // Reached only after canRetry(this, true) returned true and the state was
                        // updated with markStateUpdating.
                        if (AppBuildConfig.debugEnabled) {
                            Log.d("QuatefenSyncManagerService", "Successful to send the status of received legacy data");
                        }
                    } else {
                        if (AppBuildConfig.debugEnabled) {
                            Log.w("ReceiveLegacy", "Failed to send the status of received legacy data");
                        }
                    }
                    break;

                // Case 6 logs in debug builds and falls through into default, which only breaks.
                case 6:
                    // レガシーデータの受信、および送信完了済みの場合はなにもしない
                    if (AppBuildConfig.debugEnabled) {
                        Log.d("QuatefenSyncManagerService", "Already send the status of received legacy data");
                    }
                default:
                    break;
            }
        } catch (Throwable t) {
            // Logged only in debug builds; in release builds the failure is silent.
            if (AppBuildConfig.debugEnabled) {
                Log.e("QuatefenSyncManagerService", "Failed to send the status of received legacy data", t);
            }
        }
    }

    // 次回の自動同期を設定
    private static void scheduleNextAutoSync(Context context) {
        try {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", ">>>>>> Scheduling next auto sync");
            }
            // The count of calendars set to sync decides whether another auto sync is scheduled.
            int countSyncCalendars = CalendarRepository.countSyncCalendars(context);
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Count sync calendars: " + countSyncCalendars);
                if (countSyncCalendars == 0) {
                    Log.d("QuatefenSyncManagerService", "Unscheduled next auto sync.");
                }
            }
            // 同期対象のカレンダーがある場合のみ同期を予約する
            if (countSyncCalendars > 0) {
                // With a count of zero nothing is scheduled here and no existing schedule is
                // cancelled; an exception from the count also skips scheduling.
                SyncScheduler.scheduleAutoSync(context);
            }
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", "Failed to check synch calendar.", e);
            }
        }
    }

    /**
     * Static nested receiver, so it runs without a service instance and calls the static scheduler
     * directly.
     */
    public static final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only MY_PACKAGE_REPLACED is handled, which redoes the auto sync scheduling check
            // after the app is updated; any other action is ignored.
            if ("android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
                scheduleNextAutoSync(context);
            }
        }
    }

    /**
     * Sync listener shared by one sync run; it turns upload, download, event and resource
     * callbacks into billing subscription changes, local resource cleanup and storage resource
     * rows.
     */
    private static class SyncCallbackHandler implements SyncListener {
        /**
         * Used only to decode the photo content JSON in upsertStorageResource.
         */
        private final ObjectMapper mapper = new ObjectMapper();

        /**
         * The service context given at construction; several callbacks also receive a context
         * parameter and use that one for database work.
         */
        private final Context context;

        private final BillingManager billingManager;

        private SyncCallbackHandler(final Context context, final BillingManager billingManager) {
            this.context = context;
            this.billingManager = billingManager;
        }

        /**
         * Nothing is done when a resource is removed.
         */
        @Override
        public void onResourceRemoved(Context context, SyncAccountProvider syncAccount, CalendarApiClient client, long id) {
        }

        @Override
        public void onResourceUploaded(Context context, SyncAccountProvider syncAccount, CalendarApiClient client, long id) {
            // Local resources of the uploaded calendar are deleted first; if that calendar is the
            // active one, the main calendar is reset using the service context.
            try {
                // ローカルリソースを削除
                CalendarResourceHelper.deleteAllResources(context, id);
                CalendarId activeCalendarId = GeneralSettings.getInstance().getActiveCalendarId();
                // 表示中カレンダーが更新された場合メインカレンダーにリロードを要求
                if (new CalendarId(CalendarType.QUATEFEN_CALENDARS, id).equals(activeCalendarId)) {
                    QuatefenService.startResetMainCalendar(this.context);
                }

            } catch (Exception e) {
                // Any failure is rethrown unchecked, so it reaches whichever sync code made the
                // callback.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onResourceUploadedUri(Context context, SyncAccountProvider syncAccount, CalendarApiClient client, String uri) {
        }

        /**
         * Looks up the app's own event by sync id and unsubscribes its row from the billing
         * manager; when no matching event exists nothing happens.
         */
        @Override
        public void onResourceDownloaded(final Context context, final SyncAccountProvider syncAccount, final String syncId) {
            if (BillingManager.debug) {
                Log.d("DCP", "SYNC onBeforeEventRemove");
            }
            StringBuilder whereOfGet = new StringBuilder();
            List<Object> whereArgsOfGet = new ArrayList<>();
            // The filter restricts matches to the allowed event types in calendars marked as mine,
            // in addition to the sync id.
            appendSyncIdFilter(whereOfGet, whereArgsOfGet, syncId);
            QuatefenContract.Event event = DaoManager.getDao(QuatefenContract.Event.class).findFirst(context, whereOfGet.toString(), whereArgsOfGet.toArray(new String[whereArgsOfGet.size()]), null);
            if (event == null) {
                return;
            }
            CalendarId calendarId = new CalendarId(CalendarType.QUATEFEN_CALENDARS, event.calendarRowId);
            // The calendar id is built from the found event's calendarRowId with type
            // QUATEFEN_CALENDARS.
            billingManager.unsubscribe(context, calendarId, event.rowId);
        }

        /**
         * Two independent checks run in order: the old version is unsubscribed if it was
         * recurring, then the new version is subscribed if it is not recurring.
         */
        @Override
        public void onEventUpdated(final Context context, final SyncAccountProvider syncAccount, final QuatefenContract.Event currentEvent, final QuatefenContract.Event newEvent) {
            if (BillingManager.debug) {
                Log.d("DCP", "SYNC onAfterEventUpsert");
            }
            // currentEvent may be null for a new event; its recurrence must be non-empty for the
            // unsubscribe branch to run.
            if (currentEvent != null && !TextUtils.isEmpty(currentEvent.recurrence)) {
                StringBuilder whereOfGet = new StringBuilder();
                List<Object> whereArgsOfGet = new ArrayList<>();
                appendSyncIdFilter(whereOfGet, whereArgsOfGet, currentEvent.syncId);
                QuatefenContract.Event event = DaoManager.getDao(QuatefenContract.Event.class).findFirst(context, whereOfGet.toString(), whereArgsOfGet.toArray(new String[whereArgsOfGet.size()]), null);
                if (event != null) {
                    CalendarId calendarId = new CalendarId(CalendarType.QUATEFEN_CALENDARS, currentEvent.calendarRowId);
                    // The lookup only confirms that a matching own event exists; the calendar and
                    // row ids sent come from currentEvent, not from the row that was found.
                    billingManager.unsubscribe(context, calendarId, currentEvent.rowId);
                }
            }
            // newEvent is dereferenced without a null check, so callers must always pass it.
            if (TextUtils.isEmpty(newEvent.recurrence)) {
                StringBuilder whereOfGet = new StringBuilder();
                List<Object> whereArgsOfGet = new ArrayList<>();
                appendSyncIdFilter(whereOfGet, whereArgsOfGet, newEvent.syncId);
                QuatefenContract.Event event = DaoManager.getDao(QuatefenContract.Event.class).findFirst(context, whereOfGet.toString(), whereArgsOfGet.toArray(new String[whereArgsOfGet.size()]), null);
                if (event != null) {
                    CalendarId calendarId = new CalendarId(CalendarType.QUATEFEN_CALENDARS, newEvent.calendarRowId);
                    // Example: an event edited from recurring to single is first unsubscribed
                    // through the branch above and then subscribed here with newEvent's calendar
                    // and row ids.
                    billingManager.subscribe(context, calendarId, newEvent.rowId);
                }
            }
        }

        /**
         * Each side runs only when its cancelled event is non-null and an own event matches its
         * syncEventId.
         */
        @Override
        public void onEventCancelled(Context context, SyncAccountProvider syncAccount, QuatefenContract.Event event, QuatefenContract.CancelledEvent currentCancelledEvent, QuatefenContract.CancelledEvent newCancelledEvent) {
            if (BillingManager.debug) {
                Log.d("DCP", "SYNC onAfterCancelledEventUpsert. do nothing");
            }
            // Each side acts only when an own event matching its syncEventId is found.
            if (currentCancelledEvent != null) {
                StringBuilder whereOfGet = new StringBuilder();
                List<Object> whereArgsOfGet = new ArrayList<>();
                appendSyncIdFilter(whereOfGet, whereArgsOfGet, currentCancelledEvent.syncEventId);
                QuatefenContract.Event ownEvent = DaoManager.getDao(QuatefenContract.Event.class).findFirst(context, whereOfGet.toString(), whereArgsOfGet.toArray(new String[whereArgsOfGet.size()]), null);
                if (ownEvent != null) {
                    // The calendar id is taken from the cancelled event's calendarId, and the row
                    // id from the cancelled event itself.
                    CalendarId calendarId = new CalendarId(CalendarType.QUATEFEN_CALENDARS, currentCancelledEvent.calendarId);
                    billingManager.unsubscribe(context, calendarId, currentCancelledEvent.rowId);
                }
            }
            if (newCancelledEvent != null) {
                StringBuilder whereOfGet = new StringBuilder();
                List<Object> whereArgsOfGet = new ArrayList<>();
                appendSyncIdFilter(whereOfGet, whereArgsOfGet, newCancelledEvent.syncEventId);
                QuatefenContract.Event ownEvent = DaoManager.getDao(QuatefenContract.Event.class).findFirst(context, whereOfGet.toString(), whereArgsOfGet.toArray(new String[whereArgsOfGet.size()]), null);
                if (ownEvent != null) {
                    CalendarId calendarId = new CalendarId(CalendarType.QUATEFEN_CALENDARS, newCancelledEvent.calendarId);
                    // The pair holds recurringBeginDay as both its first and second element.
                    Pair dt = Pair.create(newCancelledEvent.recurringBeginDay, newCancelledEvent.recurringBeginDay);
                    // recurringBegin is passed separately, next to the day pair and the calendar
                    // id.
                    billingManager.purchase(context, dt, calendarId, newCancelledEvent.recurringBegin);
                }
            }
        }

        // 同期IDで予定を絞り込む条件を作成
        private void appendSyncIdFilter(StringBuilder where, List<Object> whereArgs, String syncId) {
            // 予定の種類と自分のカレンダー
            where.append(SqlUtils.inClause("events.type", new String[]{CalendarSource.QUATEFEN_EVENTS.value(), CalendarSource.QUATEFEN_HOLIDAY.value(), "golf/events"}, whereArgs));
            where.append(" AND EXISTS (SELECT null FROM calendars WHERE events.calendar_id=calendars._id AND calendars.mine=?)");
            // Arguments are added in the same order as their placeholders: inClause appends its
            // three type values first, then this flag, then the sync id, giving five arguments for
            // a three-value IN list.
            whereArgs.add(String.valueOf(SqlUtils.booleanToInt(true)));
            // 同期ID
            where.append(" AND _sync_id=?");
            // The sync id is added last to match the trailing _sync_id=? placeholder; a null
            // syncId is added as null.
            whereArgs.add(syncId);
        }

        /**
         * Sync errors are ignored by this listener.
         */
        @Override
        public void onSyncError(Context context, String accessToken, String message, SyncListener.SyncToken state) {
        }

        /**
         * Creates storage resources only for photo contents in the list, then queues a partial
         * upload of the event through SyncScheduler using the service context.
         */
        @Override
        public void onContentsUploaded(Context context, SyncAccountProvider syncAccount, long eventId, List<QuatefenContract.EventContent> contents) {
            for (QuatefenContract.EventContent content : contents) {
                // アップロードに成功した情報からJorteOnlineストレージが参照するリソースを構築する
                if (ContentItems.QuatefenPhotoItem.TYPE.equals(content.type)) {
                    // Each photo is passed by its own eventId and row id; the eventId parameter is
                    // used only for the final upload queue.
                    upsertStorageResource(syncAccount, content.eventId, content.rowId);
                }
            }
            // 予定のパーシャル同期を実行
            SyncScheduler.enqueueEventUpload(this.context, eventId);
        }

        @Override
        public void onCalendarSynced(Context context, SyncAccountProvider syncAccount, long calendarId, long syncedAt) {
            upsertStorageResource(syncAccount, calendarId, syncedAt);
        }

        /**
         * Records the online URL of an uploaded photo against its event and content ids: an
         * existing row is updated, otherwise a new one is inserted. The checks below return early
         * on missing data without touching the database.
         */
        private void upsertStorageResource(SyncAccountProvider syncAccount, long eventId, long contentId) {
            // コンテンツを抽出
            QuatefenContract.EventContent content = DaoManager.getDao(QuatefenContract.EventContent.class).findFirst(context, "_id=" + contentId, null, null);
            // A missing content row or an empty value deletes any storage resource rows for
            // this event and content pair and stops there.
            if (content == null || TextUtils.isEmpty(content.value)) {
                // コンテンツが存在しない場合リソース削除
                int deleted = DaoManager.getDao(InternalContract.QuatefenStorageResource.class).delete(this.context, "event_id=? AND event_content_id=?", SqlUtils.valuesToStringArray(eventId, contentId));
                if (AppBuildConfig.debugEnabled) {
                    if (deleted > 0) {
                        Log.d("QuatefenSyncManagerService", String.format("REMOVE to Quatefen storage resource[%d, %d]: content was not found", eventId, contentId));
                    }
                }
                return;
            }
            // Contents of any type other than photo are ignored, and their existing resource rows
            // are kept.
            if (!ContentItems.QuatefenPhotoItem.TYPE.equals(content.type)) {
                if (AppBuildConfig.debugEnabled) {
                    Log.d("QuatefenSyncManagerService", "IGNORE upsert QuatefenStorageResource. type was " + content.type);
                }
                return;
            }

            ContentItems.QuatefenPhotoItem contentItem;
            try {
                // The content value is JSON for a photo item; a parse failure is logged in debug
                // builds and the method returns without a write.
                contentItem = mapper.readValue(content.value, ContentItems.QuatefenPhotoItem.class);
            } catch (IOException e) {
                // デコードエラーはログ出力のみ
                if (AppBuildConfig.debugEnabled) {
                    Log.d("QuatefenSyncManagerService", String.format("FAILED to parse content value[eventId: %d, contentId: %d] \"%s\" \"%s\"", content.eventId, content.rowId, content.type, content.value), e);
                }
                return;
            }
            // An empty uri means there is no online location to record, so nothing is written.
            if (TextUtils.isEmpty(contentItem.uri)) {
                // 不正なデータの対応
                if (AppBuildConfig.debugEnabled) {
                    Log.d("QuatefenSyncManagerService", String.format("IGNORE upsert QuatefenStorageResource[%d, %d]. uri is empty", eventId, contentId));
                }
                return;
            }
            // The account name is stored in the row; an empty name also stops the upsert.
            String syncAccountName = syncAccount.getAccountName();
            if (TextUtils.isEmpty(syncAccountName)) {
                // 不正なデータの対応
                if (AppBuildConfig.debugEnabled) {
                    Log.d("QuatefenSyncManagerService", String.format("IGNORE upsert QuatefenStorageResource[%d, %d]. syncAccount is empty", eventId, contentId));
                }
                return;
            }

            // アップロードに成功した情報からJorteOnlineストレージが参照するリソースを構築する
            InternalContract.QuatefenStorageResource resource = new InternalContract.QuatefenStorageResource();
            // The row is keyed by the event id and content id pair; url and account are the two
            // columns the update below rewrites.
            resource.eventId = eventId;
            resource.eventContentId = contentId;
            resource.url = contentItem.uri;
            resource.account = syncAccountName;
            try {
                QuatefenStorageResourceDao storageResourceDao = (QuatefenStorageResourceDao) DaoManager.getDao(InternalContract.QuatefenStorageResource.class);
                // The update rewrites only url and account on rows matching the pair; an insert
                // happens only when zero rows were updated, so repeated calls keep one row per
                // pair.
                if (storageResourceDao.update(syncAccount, resource, Sets.newHashSet(new String[]{"url", "account"})
                        , "event_id=? AND event_content_id=?"
                        , SqlUtils.valuesToStringArray(eventId, contentId)
                ) == 0) {
                    // 更新できなかったときのみ追加
                    Uri uri = storageResourceDao.insert(syncAccount, resource);
                    if (uri == null) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.d("QuatefenSyncManagerService", String.format("FAILED to upsert QuatefenStorageResource: [eventId: %d, contentId: %d]", eventId, contentId));
                        }
                        return;
                    }
                    // The new row id is parsed from the returned content URI; on the update path
                    // rowId stays at the value the new entity started with.
                    resource.rowId = ContentUris.parseId(uri);
                }

                if (AppBuildConfig.debugEnabled) {
                    Log.d("QuatefenSyncManagerService", String.format("SUCCESSFUL to upsert QuatefenStorageResource: %d [eventId: %d, contentId: %d]", resource.rowId, eventId, contentId));
                }

            } catch (RemoteException e) {
                // A RemoteException is rethrown as an unchecked QuatefenDbException, so it reaches
                // the caller.
                throw new QuatefenDbException(String.format("FAILED to upsert QuatefenStorageResource: [eventId: %d, contentId: %d]", eventId, contentId), e);
            }
        }

        /**
         * The cached bitmap for the URL is evicted first, then every storage resource row holding
         * that URL is deleted, whatever its event.
         */
        @Override
        public void onRemoteResourceDeleted(Context context, SyncAccountProvider syncAccount, String url) {
            // オンラインストレージのキャッシュも削除
            ImageLoader.getInstance().evict(context, CacheStore.ImageSourceType.ONLINE, new CacheStore.CacheRequest(url));
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", String.format("SUCCESSFUL to delete online bitmap file cache: %s", url));
            }
            // オンラインストレージのデータも削除
            try {
                // The count of deleted rows is used only for the debug log.
                int count = DaoManager.getDao(InternalContract.QuatefenStorageResource.class).delete(syncAccount, "url=?", SqlUtils.valuesToStringArray(url));
                if (AppBuildConfig.debugEnabled) {
                    Log.d("QuatefenSyncManagerService", String.format("SUCCESSFUL QuatefenStorageResource removed[count: %d]", count));
                }
            } catch (RemoteException e) {
                // A database RemoteException is rethrown unchecked, after the cache has already
                // been evicted.
                throw new QuatefenDbException(String.format("FAILED to remove QuatefenStorageResource: [url %s]", url), e);
            }
        }

        /**
         * Only the local bitmap cache entry for the file path is evicted; no database rows are
         * changed.
         */
        @Override
        public void onLocalResourceDeleted(Context context, SyncAccountProvider syncAccount, String path) {
            // ローカルストレージのキャッシュも削除
            ImageLoader.getInstance().evict(context, CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(new File(path)));
            if (AppBuildConfig.debugEnabled) {
                Log.d("QuatefenSyncManagerService", String.format("SUCCESSFUL to delete local bitmap file cache: %s", path));
            }
        }
    }
}
