/*
 * Runs cache cleanup jobs in the background. The static schedule methods build a job whose id is
 * an IntentAction id and hand it to JobCompat to schedule. When the job runs, onHandleJob turns
 * that id back into the action and picks one of two passes. The dirty-cache pass delegates to
 * ImageLoader. The expired-cache pass deletes files and database rows whose last request is more
 * than three months old. The nested receiver schedules the dirty-cache job after the app package
 * is replaced.
 */
package com.quatefen.open.service;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.AnyCacheDao;
import com.quatefen.open.db.dao.CacheInfoDao;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.JobCompat;
import com.quatefen.sdk_common.base.JobHandlerService;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.image.ImageLoader;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.io.File;
import java.util.Calendar;

/**
 * 負荷の高い処理をバックグランドで行うためのサービス
 */
public class QuatefenHeavyService extends JobHandlerService {

    /** ログタグ */
    private static final String tag = QuatefenHeavyService.class.getSimpleName();

    /** フィルタアクション名のプレフィックス */
    private static final String actionPrefix = QuatefenHeavyService.class.getSimpleName() + ".action.";

    /** パラメータ名のプレフィックス */
    private static final String extraPrefix = QuatefenHeavyService.class.getSimpleName() + ".extra.";

    /**
     * ダティーキャッシュのクリーンアップを実行するためのフィルタアクション名
     */
    public static final String cleanupDirtyCacheAction = actionPrefix + "CLEANUP_DIRTY_CACHE";

    /**
     * 期限切れキャッシュのクリーンアップを実行するためのフィルタアクション名
     */
    public static final String cleanupExpiredCacheAction = actionPrefix + "CLEANUP_EXPIRED_CACHE";

    /**
     * The job id is the HEAVY_CLEANUP_DIRTY_CACHE action id, and onHandleJob decodes that same id
     * back into the action, so the two must stay in step.
     */
    public static void scheduleDirtyCacheCleanup(Context context) {
        JobCompat.JobBuilder builder = JobCompat.newJobBuilder(
                context, QuatefenHeavyService.class,
                QuatefenConstants.IntentAction.HEAVY_CLEANUP_DIRTY_CACHE.id);
        builder.scheduleImmediately(context);
    }

    /**
     * Works like the dirty-cache scheduler but uses the HEAVY_CLEANUP_EXPIRED_CACHE id, which
     * routes the job to cleanupExpiredCaches.
     */
    public static void scheduleExpiredCacheCleanup(Context context) {
        JobCompat.JobBuilder builder = JobCompat.newJobBuilder(
                context, QuatefenHeavyService.class,
                QuatefenConstants.IntentAction.HEAVY_CLEANUP_EXPIRED_CACHE.id);
        builder.scheduleImmediately(context);
    }

    /**
     * コンストラクタ
     */
    public QuatefenHeavyService() {
        // Passes the simple class name and background priority to JobHandlerService.
        super(QuatefenHeavyService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.installCrashHandler(this);
        // The crash handler is installed first, then the thread running onCreate is also set to
        // background priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    protected boolean onHandleJob(JobParameters params, JobToken token) {
        // The job carries no extras; its id alone selects the work.
        QuatefenConstants.IntentAction action = QuatefenConstants.IntentAction.fromId(params.getJobId());
        switch (action) {
            // ダティーキャッシュのクリーンアップ
            case HEAVY_CLEANUP_DIRTY_CACHE:
                cleanupDirtyCaches();
                break;
            // 期限切れキャッシュのクリーンアップ
            case HEAVY_CLEANUP_EXPIRED_CACHE:
                cleanupExpiredCaches();
                break;
            default:
                if (AppBuildConfig.debugEnabled) {
                    // Reached for any action without a branch here, which is only logged, and only
                    // in debug builds.
                    Log.d(tag, String.format("Unknown intent action (%s)", action.name()));
                }
                break;
        }
        // Returns true for every job id, including unrecognised ones.
        return true;
    }

    private void cleanupDirtyCaches() {
        if (AppBuildConfig.debugEnabled) {
            Log.d(tag, "Start clean up dirty caches.");
        }
        // Delegates the whole pass to the shared ImageLoader, with this service as the context.
        ImageLoader.getInstance().cleanup(QuatefenHeavyService.this, 1);
        if (AppBuildConfig.debugEnabled) {
            Log.d(tag, "Finish clean up dirty caches.");
        }
    }

    private void cleanupExpiredCaches() {
        if (AppBuildConfig.debugEnabled) {
            Log.d(tag, "Start clean up expired caches.");
        }

        // 期限切れ判定の基準日時（3か月前）
        Calendar limit = Calendar.getInstance();
        // The cutoff is now minus three calendar months in the default time zone. Rows whose
        // last_request_time in epoch milliseconds is below it count as expired.
        limit.add(Calendar.MONTH, -3);

        long timeLimit = limit.getTimeInMillis();
        {
            // キャッシュテーブルのクリーンアップ
            EntityCursor<InternalContract.AnyCache> c = null;
            // Each table is handled in its own block with its own catch, so a failure in the
            // AnyCache pass still lets the CacheInfo pass run.
            try {
                // One entity instance is reused, and writeEntity refills it for every row.
                InternalContract.AnyCache cache = new InternalContract.AnyCache();
                AnyCacheDao dao = DaoManager.getDao(InternalContract.AnyCache.class);
                c = dao.query(QuatefenHeavyService.this, dao.getContentUri(), "last_request_time<?", SqlUtils.valuesToStringArray(timeLimit), null);
                while (c != null && c.moveToNext()) {
                    c.writeEntity(cache);
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(tag, String.format("Delete cache. (%s)", cache.url));
                    }
                    // A failure while deleting one row's files is swallowed, so the remaining rows
                    // are still processed.
                    try {
                        // 直接のダウンロードキャッシュを削除
                        if (!TextUtils.isEmpty(cache.cachePath)) {
                            FileUtil.deleteRecursively(new File(cache.cachePath));
                        }
                    } catch (Exception e) {
                        // ignore.
                    }
                }
                // Rows are removed only after their files, using the same predicate as the query.
                // If the query or the loop throws past the inner catch, this delete is skipped and
                // the rows stay for a later run.
                dao.delete(QuatefenHeavyService.this, dao.getContentUri(), "last_request_time<?", SqlUtils.valuesToStringArray(timeLimit));
            } catch (Exception e) {
                if (AppBuildConfig.debugEnabled) {
                    Log.e(tag, String.format("Failed to expired cache cleanup. (%s)", InternalContract.AnyCache.class.getSimpleName()), e);
                }
            } finally {
                if (c != null) {
                    // The cursor is closed on both the success and the failure paths.
                    c.close();
                }
            }
        }
        {
            // キャッシュ情報テーブルのクリーンアップ
            EntityCursor<InternalContract.CacheInfo> c = null;
            try {
                InternalContract.CacheInfo cache = new InternalContract.CacheInfo();
                CacheInfoDao dao = DaoManager.getDao(InternalContract.CacheInfo.class);
                // Applies the same query, file removal and delete as the AnyCache block to the
                // cache information table, with the same cutoff.
                c = dao.query(QuatefenHeavyService.this, dao.getContentUri(), "last_request_time<?", SqlUtils.valuesToStringArray(timeLimit), null);
                while (c != null && c.moveToNext()) {
                    c.writeEntity(cache);
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(tag, String.format("Delete cache. (%s)", cache.url));
                    }
                    try {
                        // 直接のダウンロードキャッシュを削除
                        if (!TextUtils.isEmpty(cache.cachePath)) {
                            FileUtil.deleteRecursively(new File(cache.cachePath));
                        }
                    } catch (Exception e) {
                        // ignore.
                    }
                }
                dao.delete(QuatefenHeavyService.this, dao.getContentUri(), "last_request_time<?", SqlUtils.valuesToStringArray(timeLimit));
            } catch (Exception e) {
                if (AppBuildConfig.debugEnabled) {
                    Log.e(tag, String.format("Failed to expired cache cleanup. (%s)", InternalContract.CacheInfo.class.getSimpleName()), e);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        if (AppBuildConfig.debugEnabled) {
            Log.d(tag, "Finish clean up expired caches.");
        }
    }

    public static class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if (intent != null) {
                String action = intent.getAction();
                // Only the package-replaced broadcast schedules work, and only the dirty-cache
                // job; any other action is just logged in debug builds.
                if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                    QuatefenHeavyService.scheduleDirtyCacheCleanup(context);
                } else if (AppBuildConfig.debugEnabled) {
                    Log.d(QuatefenHeavyService.tag, String.format("Unknown intent action (%s)", action));
                }
            }
        }
    }
}
