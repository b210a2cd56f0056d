/*
 * Entry points for sync work, most of it run by QuatefenSyncManagerService through JobCompat jobs.
 * Some methods only schedule a job and return: soon or delayed syncs, manual, initial and hourly
 * automatic syncs, event upload and cloud cleanup. The blocking methods build an Intent that names
 * the action and its extras. JsonSyncRequest turns that Intent into a job tagged with a random
 * token, listens for the result broadcasts and waits until one with the same token arrives or the
 * timeout passes, then parses its JSON. updateSyncSetting writes to the calendar provider directly
 * instead of starting a job.
 */
package com.quatefen.open.sync;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.QuatefenConstants;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.http.data.model.Event;
import com.quatefen.sdk_common.JobCompat;
import com.quatefen.open.pasona.calendar.CalendarEventCache;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * 同期スケジューリング
 */
public class SyncScheduler {
    /**
     * 少し後に同期処理をスケジューリングします
     * @param context コンテキスト
     */
    public static void scheduleSyncSoon(final Context context) {
        // The 10 is milliseconds, so this differs from scheduling at once only by one short hop
        // through the main looper.
        scheduleSyncAfter(context, 10);
    }
    /**
     * 指定時間後に同期処理をスケジューリングします
     * @param context コンテキスト
     * @param delay 指定待ち時間
     */
    public static void scheduleSyncAfter(final Context context, int delay) {
        // delay is in milliseconds; the job is built on the main thread when the delay elapses.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // scheduleSyncAfter, startManualSync and startInitialSync all use SYNC_ALL_MANUAL
                // and differ only in their flags; here auto_sync is true and initial_sync is
                // false.
                QuatefenConstants.IntentAction action = QuatefenConstants.IntentAction.fromAction("SYNC_ALL_MANUAL");
                JobCompat.JobBuilder builder = JobCompat.newJobBuilder(context, QuatefenSyncManagerService.class, action.id);
                builder.putBoolean("auto_sync", true);
                builder.putBoolean("initial_sync", false);
                builder.scheduleImmediately(context);
            }
        }, delay);
    }

    /**
     * 手動同期を開始します
     * @param context コンテキスト
     */
    public static void startManualSync(final Context context) {
        // Only the manual sync initializes CalendarEventCache before its job is queued.
        CalendarEventCache.initialize(context);
        QuatefenConstants.IntentAction action = QuatefenConstants.IntentAction.fromAction("SYNC_ALL_MANUAL");
        JobCompat.JobBuilder builder = JobCompat.newJobBuilder(context, QuatefenSyncManagerService.class, action.id);
        builder.putBoolean("auto_sync", false);
        builder.putBoolean("initial_sync", false);
        builder.scheduleImmediately(context);
    }
    /**
     * 初回同期を開始します
     * @param context コンテキスト
     */
    public static void startInitialSync(final Context context) {
        QuatefenConstants.IntentAction action = QuatefenConstants.IntentAction.fromAction("SYNC_ALL_MANUAL");
        JobCompat.JobBuilder builder = JobCompat.newJobBuilder(context, QuatefenSyncManagerService.class, action.id);
        builder.putBoolean("auto_sync", false);
        // This is the only entry that sets initial_sync to true.
        builder.putBoolean("initial_sync", true);
        builder.scheduleImmediately(context);
    }

    public static void scheduleAutoSync(final Context context) {
        QuatefenConstants.IntentAction action = QuatefenConstants.IntentAction.fromAction("SYNC_ALL_AUTO");
        JobCompat.JobBuilder builder = JobCompat.newJobBuilder(context, QuatefenSyncManagerService.class, action.id);
        builder.putBoolean("auto_sync", true);
        builder.setAnyNetwork();
        builder.setPersisted(true);
        // Repeats every 3600000 ms, i.e. one hour, on any network type, as a persisted job; a
        // false return is logged as already scheduled, so repeated calls only log.
        if (builder.schedulePeriodic(context, 3600000L, false)) {
            Log.d("QuatefenSyncManagerService", String.format(">>>>>>> schedule repeating quatefen cloud sync"));
        } else {
            Log.d("QuatefenSyncManagerService", String.format(">>>>>>> already scheduled quatefen cloud sync"));
        }
    }

    /**
     * カレンダーを同期します。
     * @param context コンテキスト
     * @param localId ローカルカレンダーID
     * @param timeout タイムアウト
     * @return カレンダー情報、取得できない場合はnull
     * @throws TimeoutException タイムアウトした場合
     */
    public static Calendar2 syncCalendar(Context context, long localId, int timeout) throws TimeoutException {
        // 実行
        Intent i = new Intent(context, QuatefenSyncManagerService.class);
        // Blocks the calling thread until the service replies. A successful reply gives the
        // calendar, FAILED_UPLOAD gives null, and if the timeout in milliseconds passes first,
        // TimeoutException is thrown.
        i.setAction("SYNC_CALENDAR");
        i.putExtra("local_id", localId);
        return new JsonSyncRequest<Calendar2>(context, i, timeout, Calendar2.class).execute();
    }

    /**
     * カレンダーをダウンロードします。
     * @param context　コンテキスト
     * @param syncId 同期ID
     * @param timeout タイムアウト
     * @return カレンダー情報、取得できない場合はnull
     * @throws TimeoutException タイムアウトした場合
     */
    public static Calendar2 downloadCalendar(Context context, String syncId, int timeout) throws TimeoutException {
        // 実行
        Intent i = new Intent(context, QuatefenSyncManagerService.class);
        // The remote calendar is named by its sync id rather than by a local row id.
        i.setAction("DOWNLOAD_CALENDAR");
        i.putExtra("sync_id", syncId);
        return new JsonSyncRequest<Calendar2>(context, i, timeout, Calendar2.class).execute();
    }

    /**
     * 公開カレンダーをダウンロードします。
     * @param context　コンテキスト
     * @param localId カレンダーローカルID
     * @param timeout タイムアウト
     * @return カレンダー情報、取得できない場合はnull
     * @throws TimeoutException タイムアウトした場合
     */
    public static Calendar2 downloadSubscribedCalendar(Context context, long localId, int timeout) throws TimeoutException {
        // 実行
        Intent i = new Intent(context, QuatefenSyncManagerService.class);
        i.setAction("DOWNLOAD_SUBS_CALENDAR");
        i.putExtra("local_id", localId);
        return new JsonSyncRequest<Calendar2>(context, i, timeout, Calendar2.class).execute();
    }

    public static Calendar2 downloadStrayCalendar(Context context, long localId, int timeout) throws TimeoutException {
        Intent i = new Intent(context, QuatefenSyncManagerService.class);
        // Same pattern as downloadSubscribedCalendar, under the DOWNLOAD_STRAY_CALENDAR action.
        i.setAction("DOWNLOAD_STRAY_CALENDAR");
        i.putExtra("local_id", localId);
        return new JsonSyncRequest<Calendar2>(context, i, timeout, Calendar2.class).execute();
    }

    /**
     * 招待状を同期します
     * @param context コンテキスト
     * @param timeout タイムアウト
     * @throws TimeoutException タイムアウトした場合
     */
    public static void downloadInvitations(Context context, int timeout) throws TimeoutException {
        Intent i = new Intent(context, QuatefenSyncManagerService.class);
        i.setAction("DOWNLOAD_INVITATIONS");
        // The result type is Void, so only completion or a TimeoutException matters to the caller.
        new JsonSyncRequest<Void>(context, i, timeout, Void.class).execute();
    }

    /**
     * 予定をアップロードするジョブを登録のみします。
     * @param context コンテキスト
     * @param localId ローカル予定ID
     */
    public static void enqueueEventUpload(Context context, long localId) {
        // Unlike uploadEvent, no token is attached and nothing waits for a reply; the method
        // returns once the job is scheduled.
        JobCompat.newJobBuilder(context, QuatefenSyncManagerService.class,
                QuatefenConstants.IntentAction.QUATEFEN_CLOUD_UPLOAD_EVENT.id)
                .putLong("local_id", localId)
                .scheduleImmediately(context);
    }

    /**
     * 予定をアップロードします
     * @param context コンテキスト
     * @param localId　ローカル予定ID
     * @param timeout タイムアウト
     * @return 予定情報、アップロードされなければnull
     * @throws TimeoutException タイムアウトした場合
     */
    public static Event uploadEvent(Context context, long localId, int timeout) throws TimeoutException {
        Intent i = new Intent(context, QuatefenSyncManagerService.class);
        i.setAction("UPLOAD_EVENT");
        i.putExtra("local_id", localId);
        return new JsonSyncRequest<Event>(context, i, timeout, Event.class).execute();
    }

    /**
     * Turns syncing of one local calendar on or off (the calendar's "subscribing" flag: a
     * subscribed service calendar is kept in step by the next sync run).
     * @param context コンテキスト
     * @param calendarId local calendar row id
     * @param enabled whether the calendar is synced
     * @return whether a calendar row was updated
     */
    public static boolean updateSyncSetting(Context context, long calendarId, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("subscribing", enabled ? 1 : 0);
        // An unknown id matches no row, so the method returns false.
        return context.getContentResolver().update(CalendarDao.contentUri, values, "_id=?",
                new String[]{String.valueOf(calendarId)}) > 0;
    }

    /**
     * クラウド上の不要リソースをクリーンアップします
     * @param context コンテキスト
     */
    public static void cleanupCloudResources(Context context) {
        // Fire-and-forget: the cleanup job is scheduled with no extras and no reply is awaited.
        JobCompat.newJobBuilder(context, QuatefenSyncManagerService.class,
                QuatefenConstants.IntentAction.QUATEFEN_CLOUD_CLEANUP_RESOURCES.id)
                .scheduleImmediately(context);
    }

    /**
     * Turns a request Intent into a scheduled job and blocks until a matching result broadcast
     * arrives; R is the parsed result and E is the error type a parse may raise, rethrown on the
     * calling thread.
     */
    private static abstract class SyncResponseWaiter<R, E extends Exception> extends BroadcastReceiver  {
        final Context context;
        final IntentFilter filter;
        final int timeoutMillis;

        final Object lock = new Object();
        /**
         * Each waiter gets its own random token, which the job carries. Replies without this token
         * are ignored, so parallel requests listening for the same actions do not take each
         * other's results.
         */
        final String syncToken = UUID.randomUUID().toString();
        /**
         * Written by onReceive under lock and read by execute after the wait; responded tells a
         * real reply from a timeout even when the result is null.
         */
        volatile boolean responded;
        volatile R result;
        volatile E error;

        SyncResponseWaiter(Context context, IntentFilter resultfilter, int timeoutMillis) {
            this.context = context;
            this.filter = resultfilter;
            this.timeoutMillis = timeoutMillis;
        }

        abstract Intent createRequestIntent();
        abstract R parseResponse(Intent resultIntent) throws E;

        final synchronized R execute() throws TimeoutException, E {
            // Cleared first so that state from an earlier execute on the same waiter cannot leak
            // into this call; synchronized keeps two calls on one waiter from overlapping.
            responded = false;
            result = null;
            error = null;

            // Registering and scheduling while holding lock means onReceive, which also needs
            // lock, cannot set the result and notify before wait has released it, so a fast reply
            // is not missed.
            synchronized (lock) {
                // Android runs onReceive on the main thread for a receiver registered without a
                // Handler, so execute has to be called off the main thread or it blocks the
                // delivery it waits for.
                context.registerReceiver(this, filter);
                try {
                    Intent i = createRequestIntent();
                    QuatefenConstants.IntentAction action = QuatefenConstants.IntentAction.fromAction(i.getAction());
                    // The request Intent's extras, such as local_id or sync_id, are copied into
                    // the job beside the token; the action string picks the job id through
                    // IntentAction.fromAction.
                    if(i.getExtras()!=null&&!i.getExtras().isEmpty()) {
                        JobCompat.newJobBuilder(context, QuatefenSyncManagerService.class, action.id)
                                .putString("partial_sync_token", syncToken)
                                .putAll(i.getExtras(), null, null)
                                .scheduleImmediately(context);
                    }else{
                        JobCompat.newJobBuilder(context, QuatefenSyncManagerService.class, action.id)
                                .putString("partial_sync_token", syncToken)
                                .scheduleImmediately(context);
                    }
                    try {
                        if (timeoutMillis > 0) {
                            lock.wait(timeoutMillis);
                        } else {
                            // timeoutMillis <= 0 :
                            // Wait indefinitely until the request is done.
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        return null;
                    }
                } finally {
                    context.unregisterReceiver(this);
                }
            }

            // With no reply within the wait, a TimeoutException is thrown; a parse error is
            // rethrown; otherwise the parsed result, which may be null, is returned.
            if (!responded) {
                throw new TimeoutException();
            } else if (error != null) {
                throw error;
            } else {
                return result;
            }
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String resultSyncToken = intent.getStringExtra("partial_sync_token");
            // Broadcasts without a token, or with another request's token, are dropped before lock
            // is taken.
            if (TextUtils.isEmpty(resultSyncToken) || !syncToken.equals(resultSyncToken)) {
                return;
            }

            synchronized (lock) {
                responded = true;
                try {
                    result = parseResponse(intent);
                } catch (Exception e) {
                    // Parse failures are kept rather than thrown here, so execute raises them on
                    // the waiting thread.
                    error = (E) e;
                }
                // Wakes execute whether parsing succeeded or failed.
                lock.notifyAll();
            }
        }
    }

    private static class JsonSyncRequest<R> extends SyncResponseWaiter<R, RuntimeException> {
        /**
         * Shared by every JsonSyncRequest: both upload result actions answer all request kinds,
         * downloads included, and the token picks out the right reply.
         */
        static final IntentFilter resultFilter = new IntentFilter();
        static {
            resultFilter.addAction("com.quatefen.open.action.SUCCESSFUL_UPLOAD");
            resultFilter.addAction("com.quatefen.open.action.FAILED_UPLOAD");
        }

        final Intent intent;
        final Class<R> resultClass;

        JsonSyncRequest(Context context, Intent intent, int timeoutMillis, Class<R> resultClass) {
            super(context, resultFilter, timeoutMillis);
            // Copies the caller's Intent so that later changes to it do not alter what is sent.
            this.intent = new Intent(intent);
            this.resultClass = resultClass;
        }

        @Override
        Intent createRequestIntent() {
            return intent;
        }

        @Override
        R parseResponse(Intent resultIntent) throws RuntimeException {
            // A FAILED_UPLOAD reply yields null; any other reply must carry partial_sync_result
            // JSON, which is read into resultClass, e.g. into a Calendar2 for the calendar
            // requests.
            if ("com.quatefen.open.action.FAILED_UPLOAD".equals(resultIntent.getAction())) {
                return null;
            } else {
                String json = resultIntent.getStringExtra("partial_sync_result");
                try {
                    return new ObjectMapper().readValue(json, resultClass);
                } catch (IOException e) {
                    // Unreadable JSON becomes a RuntimeException, which execute rethrows to the
                    // caller.
                    throw new RuntimeException("Failed to parse JSON", e);
                }
            }
        }
    }
}
