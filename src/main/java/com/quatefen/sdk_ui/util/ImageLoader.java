/*
 * Loads bitmaps for app resources, local files and online images on background threads, drops
 * repeated identical requests, and reports progress to listeners on the main thread. The public
 * display methods build an ImageRequest and submit a LoadTask or DisplayTask to a three-thread
 * pool, while reloadAsync submits a ReloadTask to a separate five-thread pool. Each task resolves
 * its request to a source type and cache key, then calls loadImage, loadScaledImage or
 * loadResource. Those methods check the memory or disk bitmap cache, download or read the file
 * when needed, decode it, store it, and read the stored result back. init must run before any
 * load, because the context, the main-thread handler and the disk storage all come from it. pause
 * and resume hold back display tasks only, and PauseOnScrollListener drives them from a list's
 * scroll state.
 */
package com.quatefen.sdk_ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppConstants;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.account.CredentialStore;
import com.quatefen.sdk_common.download.DownloadListener;
import com.quatefen.sdk_common.download.Downloader;
import com.quatefen.sdk_common.download.DownloaderFactory;
import com.quatefen.sdk_common.download.UriWithAuth;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_common.image.CacheStorage;
import com.quatefen.sdk_common.image.CacheStore.CacheRequest;
import com.quatefen.sdk_common.image.CacheStore.DrawableResource;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_common.image.ImageRequest;
import com.quatefen.sdk_common.image.ImageSource;
import com.quatefen.sdk_ui.ResourceIds;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * イメージの遅延描画・キャッシュを司るクラス
 */
public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * このクラスを取得する
     * @return このクラスのインスタンス（同一プロセス内でシングルトン）
     */
    public static ImageLoader getInstance() {
        // Returns the single instance held by InstanceHolder. The holder's static field is created
        // once, when the holder class is first initialised, so this needs no explicit locking.
        return InstanceHolder.instance;
    }

    /**
     * Private, so getInstance is the only way to get a loader. All configuration happens
     * afterwards through init and the setters.
     */
    private ImageLoader() {
    }

    /**
     * Application context set by init. Each load method copies it into a local and returns null
     * while it is still null, so a load that runs before init ends without a bitmap instead of
     * throwing.
     */
    private Context context = null;
    /**
     * Main-looper handler that every notify method posts listener callbacks through. It stays null
     * until init, so init must run before any task that notifies a non-null listener.
     */
    private Handler handler = null;
    private Handler getHandler() {
        return this.handler;
    }
    /**
     * Optional file storage for downloads. When it is set, online loads skip the first cache
     * lookup, compare the stored value with the current time, and download into this storage. When
     * it is null, each online load downloads into a temporary file that is deleted at the end of
     * the load.
     */
    private CacheStorage diskCache = null;

    /**
     * このクラスを初期化する
     * @param context アプリケーションコンテキスト
     * @param diskCache ディスクキャッシュ
     */
    public void init(Context context, CacheStorage diskCache) {
        // Keeps the application context rather than the caller's context, so an activity passed in
        // is not held by the process-wide singleton.
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.diskCache = diskCache;
        // Used by the resource display methods to build app-resource requests. Until init sets it,
        // those requests are built with a null package name.
        this.packageName = context.getPackageName();
        // loadFromCache, saveToCache and removeFromCache delegate to these two shared caches, so
        // init gives them the context and storage before the first load.
        BitmapCache.getInstance().setContext(context);
        com.quatefen.sdk_common.image.ImageLoader.getInstance().setContext(context);
        com.quatefen.sdk_common.image.ImageLoader.getInstance().setStorage(diskCache);
    }

    private String packageName = null;

    /**
     * Passed to DownloaderFactory on every online load. Each load copies both into locals at its
     * start, so a later setter call affects only loads that begin afterwards.
     */
    private CredentialStore sourceProvider = null;
    private DownloadListener downloader = null;

    /**
     * サービス認証情報提供クラスをセットする
     * @param sourceProvider サービス認証情報提供クラス
     */
    public void setSourceProvider(final CredentialStore sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    /**
     * ダウンロードリスナをセットする
     * @param downloader ダウンロードリスナ
     */
    public void setDownloader(final DownloadListener downloader) {
        this.downloader = downloader;
    }

    /**
     * Supplies the image size lookup, the cached-file check and the sampled decode used by the
     * load methods. It is either set through setCacheImpl or created as DefaultImageCache on first
     * use.
     */
    private ImageCache cacheImpl = null;

    /**
     * Double-checked creation. The outer check avoids taking the lock once an implementation
     * exists, and the inner check stops two threads that both saw null from each creating a
     * default.
     */
    private ImageCache getCacheImpl() {
        if (this.cacheImpl == null) {
            synchronized (this) {
                if (this.cacheImpl == null) {
                    this.cacheImpl = new DefaultImageCache();
                }
            }
        }
        return this.cacheImpl;
    }

    /**
     * イメージキャッシュの実装をセットする
     * @param cache イメージキャッシュの実装
     */
    public void setCacheImpl(final ImageCache cache) {
        // Uses the same monitor as the lazy creation in getCacheImpl, so the two assignments
        // cannot interleave. A load already in progress keeps the implementation it copied into a
        // local at its start.
        synchronized (this) {
            this.cacheImpl = cache;
        }
    }

    /**
     * Three threads run every LoadTask and DisplayTask passed to submit; extra requests wait in
     * the pool's queue. Priority 3 is below Thread.NORM_PRIORITY (5), so downloads and decodes
     * yield to normal-priority threads.
     */
    private final ExecutorService mainExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageLoader:main");
            thread.setPriority(3);
            // Logs in debug builds only. Tasks reach this pool through ExecutorService.submit,
            // which keeps a task's thrown exception in its Future, so such exceptions are not
            // passed to this handler.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable ex) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(ImageLoader.TAG, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", t.getId(), t.getName()), ex);
                    }
                }
            });
            AppUtils.attachCrashHandler(thread);
            return thread;
        }
    });
    /**
     * Five threads used only by reloadAsync, so cache reloads do not queue behind the downloads
     * and decodes on the main pool.
     */
    private final ExecutorService cacheExecutor = Executors.newFixedThreadPool(5, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageLoader:cache");
            thread.setPriority(3);
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable ex) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(ImageLoader.TAG, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", t.getId(), t.getName()), ex);
                    }
                }
            });
            AppUtils.attachCrashHandler(thread);
            return thread;
        }
    });

    /**
     * Read by waitIfPaused. pauseLock is the monitor that paused display tasks wait on and that
     * resume notifies.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final Object pauseLock = new Object();

    /**
     * 全スレッドの処理を再開する
     */
    public void resume() {
        // Clears the flag before notifying, so a woken thread, or one arriving later, sees false.
        // notifyAll wakes every waiting display task, not just one.
        this.paused.set(false);
        synchronized (this.pauseLock) {
            this.pauseLock.notifyAll();
        }
    }

    /**
     * 全スレッドの処理を一時停止する
     */
    public void pause() {
        // Only sets the flag. Tasks already past waitIfPaused keep loading, and LoadTask and
        // ReloadTask never call waitIfPaused, so only display tasks that have not yet reached the
        // check are held back.
        this.paused.set(true);
    }

    /**
     * Blocks the worker while paused and returns true only when the wait is interrupted, which
     * DisplayTask treats as a cancellation. The flag is read again under pauseLock because resume
     * also notifies under that lock: if resume runs between the two reads, the second read sees
     * false and the thread does not wait.
     */
    private boolean waitIfPaused() {
        if (this.paused.get()) {
            synchronized (this.pauseLock) {
                if (this.paused.get()) {
                    try {
                        this.pauseLock.wait();
                    } catch (InterruptedException e) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A rejected submission, for example after the pool has been shut down, is logged in debug
     * builds and otherwise dropped. The listener then receives no callback for that request.
     */
    private void submit(Runnable task) {
        try {
            this.mainExecutor.submit(task);
        } catch (RejectedExecutionException e) {
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to execute.", e);
            }
        }
    }

    /**
     * Same handling as submit, for the reload pool. A rejected reload produces no listener
     * callback.
     */
    private void submitCache(Runnable task) {
        try {
            this.cacheExecutor.submit(task);
        } catch (RejectedExecutionException e) {
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to executeCache.", e);
            }
        }
    }

    /**
     * イメージを指定のイメージビューに Work Thread を利用し非同期に描画する
     * @param viewRef    イメージビューの弱参照
     * @param group       イメージグループタイプ
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayGroupInView(final WeakReference<View> viewRef, final ImageRequest group, final Bitmap.Config config, final boolean useDisk, final boolean forceRefresh, final ImageListener listener) {
        // Only creates and queues the task. Duplicate detection, the pause check and the view-tag
        // check all happen later, when a worker runs it.
        submit(new DisplayTask(viewRef, group, config, useDisk, forceRefresh, listener));
    }

    /**
     * イメージを指定のイメージビューに Work Thread を利用し非同期に描画する
     * @param viewRef    イメージビューの弱参照
     * @param src                   イメージのURI
     * @param width                 イメージの推奨幅
     * @param height                イメージの推奨高さ
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayUriInView(final WeakReference<View> viewRef, final Uri src, final int width, final int height, final Bitmap.Config config, final boolean useDisk, final boolean forceRefresh, final ImageListener listener) {
        // The URI is wrapped with the requested width and height. resolveGroup and loadImage both
        // build the CacheRequest key from these values.
        displayGroupInView(viewRef, ImageRequest.fromUri(src, width, height), config, useDisk, forceRefresh, listener);
    }

    /**
     * イメージを指定のイメージビューに Work Thread を利用し非同期に描画する
     * @param viewRef       イメージビューの弱参照
     * @param width                 イメージの推奨幅
     * @param height                イメージの推奨高さ
     * @param id                    リソースID
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayResourceInView(final WeakReference<View> viewRef, final int width, final int height, final int id, final Bitmap.Config config, final boolean useDisk, final boolean forceRefresh, final ImageListener listener) {
        // Builds the request with the package name captured in init. On the resource path only the
        // resource id reaches loadResource, so width and height do not affect the decoded bitmap.
        displayGroupInView(viewRef, ImageRequest.fromAppResource(this.packageName, width, height, id), config, useDisk, forceRefresh, listener);
    }

    /**
     * イメージを指定のイメージビューに Work Thread を利用し非同期に描画する
     * @param viewRef       イメージビューの弱参照
     * @param src                   イメージのURI
     * @param width                 イメージの推奨幅
     * @param height                イメージの推奨高さ
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param listener              イメージの読込リスナ
     */
    public void displayUriInViewDefault(final WeakReference<View> viewRef, final Uri src, final int width, final int height, final Bitmap.Config config, final boolean useDisk, final ImageListener listener) {
        // Same as displayUriInView with forceRefresh false, so a stored download can be reused
        // when the time check allows it.
        displayUriInView(viewRef, src, width, height, config, useDisk, false, listener);
    }

    /**
     * イメージを指定のイメージビューに Work Thread を利用し非同期に描画する
     * @param viewRef       イメージビューの弱参照
     * @param width                 イメージの推奨幅
     * @param height                イメージの推奨高さ
     * @param id                    リソースID
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param listener              イメージの読込リスナ
     */
    public void displayResourceInViewDefault(final WeakReference<View> viewRef, final int width, final int height, final int id, final Bitmap.Config config, final boolean useDisk, final ImageListener listener) {
        displayResourceInView(viewRef, width, height, id, config, useDisk, false, listener);
    }

    /**
     * イメージグループを Work Thread を利用し非同期に読み込む
     * @param group       イメージグループタイプ
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayGroup(final ImageRequest group, final Bitmap.Config config, final boolean useDisk, final boolean forceRefresh, final ImageListener listener) {
        // Unlike DisplayTask, a LoadTask needs no view and ignores pause. For URI requests it also
        // posts onLoadingDetected when a new decode was stored.
        submit(new LoadTask(group, config, useDisk, forceRefresh, listener));
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param src                   イメージのURI
     * @param width                 イメージの推奨幅
     * @param height                イメージの推奨高さ
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayUriSized(final Uri src, final int width, final int height, final Bitmap.Config config, final boolean useDisk, final boolean forceRefresh, final ImageListener listener) {
        displayGroup(ImageRequest.fromUri(src, width, height), config, useDisk, forceRefresh, listener);
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param src                   イメージのURI
     * @param width                 イメージの推奨幅
     * @param height                イメージの推奨高さ
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayAuthSized(final UriWithAuth src, final int width, final int height, final Bitmap.Config config, final boolean useDisk, final boolean forceRefresh, final ImageListener listener) {
        // Credentials travel inside the UriWithAuth, which DownloaderFactory receives when the
        // online download is created.
        displayGroup(ImageRequest.fromUriWithAuth(src, width, height), config, useDisk, forceRefresh, listener);
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param src                   イメージのURI
     * @param width                 イメージの推奨幅
     * @param height                イメージの推奨高さ
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param listener              イメージの読込リスナ
     */
    public void displayUriSizedDefault(final Uri src, final int width, final int height, final Bitmap.Config config, final boolean useDisk, final ImageListener listener) {
        displayUriSized(src, width, height, config, useDisk, false, listener);
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param src                   イメージのURI
     * @param width                 イメージの推奨幅
     * @param height                イメージの推奨高さ
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param listener              イメージの読込リスナ
     */
    public void displayAuthSizedDefault(final UriWithAuth src, final int width, final int height, final Bitmap.Config config, final boolean useDisk, final ImageListener listener) {
        displayAuthSized(src, width, height, config, useDisk, false, listener);
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param width                 イメージの推奨幅
     * @param height                イメージの推奨高さ
     * @param id                    リソースID
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayResourceSized(final int width, final int height, final int id, final Bitmap.Config config, final boolean useDisk, final boolean forceRefresh, final ImageListener listener) {
        // resolveGroup keys resource requests by id alone, so sized and unsized requests for the
        // same id map to the same DrawableResource key.
        displayGroup(ImageRequest.fromAppResource(this.packageName, width, height, id), config, useDisk, forceRefresh, listener);
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param id                    リソースID
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayResource(final int id, final Bitmap.Config config, final boolean useDisk, final boolean forceRefresh, final ImageListener listener) {
        // Built without a size. The resource path decodes at the resource's own size whether or
        // not a size was given.
        displayGroup(ImageRequest.fromAppResource(this.packageName, id), config, useDisk, forceRefresh, listener);
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param width                 イメージの推奨幅
     * @param height                イメージの推奨高さ
     * @param id                    リソースID
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param listener              イメージの読込リスナ
     */
    public void displayResourceSizedDefault(final int width, final int height, final int id, final Bitmap.Config config, final boolean useDisk, final ImageListener listener) {
        displayResourceSized(width, height, id, config, useDisk, false, listener);
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param id                    リソースID
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param listener              イメージの読込リスナ
     */
    public void displayResourceDefault(final int id, final Bitmap.Config config, final boolean useDisk, final ImageListener listener) {
        displayResource(id, config, useDisk, false, listener);
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param src                   イメージのURI
     * @param scale                 イメージのスケール
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayUriScaled(final Uri src, final float scale, final Bitmap.Config config, final boolean useDisk, final boolean forceRefresh, final ImageListener listener) {
        // Scaled requests go through loadScaledImage, which stores the bitmap under a CacheRequest
        // with width and height 0, so the scale itself is not part of the key that method uses.
        displayGroup(ImageRequest.fromUri(src, scale), config, useDisk, forceRefresh, listener);
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param src                   イメージのURI
     * @param scale                 イメージのスケール
     * @param config                ビットマップのコンフィグ
     * @param useDisk               ディスクキャッシュを利用する
     * @param listener              イメージの読込リスナ
     */
    public void displayUriScaledDefault(final Uri src, final float scale, final Bitmap.Config config, final boolean useDisk, final ImageListener listener) {
        displayUriScaled(src, scale, config, useDisk, false, listener);
    }

    /**
     * イメージをディスクキャッシュを利用し Work Thread で非同期に読み込む
     * @param group                 イメージグループ
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayGroupDefault(final ImageRequest group, final boolean forceRefresh, final ImageListener listener) {
        // Fixes the config to ARGB_8888 and useDisk to true, so results go through the common
        // loader's disk-backed path.
        displayGroup(group, Bitmap.Config.ARGB_8888, true, forceRefresh, listener);
    }

    /**
     * イメージをディスクキャッシュを利用し Work Thread で非同期に読み込む
     * @param src                   イメージのURI
     * @param forceRefresh          リモートイメージを強制的に再読込する
     * @param listener              イメージの読込リスナ
     */
    public void displayUriDefault(final Uri src, final boolean forceRefresh, final ImageListener listener) {
        // Scale 1.0 decodes at the image's own size. loadScaledImage caps the scale at 1.0, so
        // this is also the largest size that path produces.
        displayGroupDefault(ImageRequest.fromUri(src, 1.0f), forceRefresh, listener);
    }

    /**
     * イメージを Work Thread を利用し非同期に読み込む
     * @param src                   イメージのURI
     * @param listener              イメージの読込リスナ
     */
    public void displayUriSimple(final Uri src, final ImageListener listener) {
        // Uses every default: ARGB_8888, disk cache, scale 1.0, and no forced refresh.
        displayUriDefault(src, false, listener);
    }

    /**
     * キャッシュイメージを Work Thread を利用し非同期に再読込する
     * @param type                  イメージ種別
     * @param key                   イメージのキー
     * @param config                ビットマップのコンフィグ
     * @param listener              イメージの読込リスナ
     */
    public void reloadAsync(final ImageSourceType type, final ImageKey key, final Bitmap.Config config, final ImageListener listener) {
        // Reloads run on the cache pool and only read back what the disk-backed cache holds. They
        // never download or decode.
        submitCache(new ReloadTask(type, key, config, listener));
    }

    /**
     * Every notify method has this shape. A null listener does nothing; otherwise the callback is
     * posted to the main-looper handler with the listener held weakly. If the listener is
     * collected before the runnable runs, the callback is skipped. A task's callbacks all go
     * through the same handler, so they arrive in the order the task posted them.
     */
    private static void notifyStarted(final ImageListener listener, final ImageSourceType type, final ImageKey key) {
        if (listener == null) {
            return ;
        }
        final WeakReference<ImageListener> ref = new WeakReference<ImageListener>(listener);
        ImageLoader.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ImageListener listener = ref.get();
                if (listener != null) {
                    listener.onLoadingStarted(type, key);
                }
            }
        });
    }

    /**
     * Posted after notifyChangeFinished in each task's failure branch, so a listener that also
     * implements OnFailedListener sees onDetectedChange first.
     */
    private static void notifyFailed(final ImageListener listener, final ImageSourceType type, final ImageKey key) {
        if (listener == null) {
            return ;
        }
        final WeakReference<ImageListener> ref = new WeakReference<ImageListener>(listener);
        ImageLoader.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ImageListener listener = ref.get();
                if (listener != null) {
                    listener.onLoadingFailed(type, key);
                }
            }
        });
    }

    /**
     * Posted only when a task ends with a non-null, non-recycled bitmap.
     */
    private static void notifyComplete(final ImageListener listener, final ImageSourceType type, final ImageKey key) {
        if (listener == null) {
            return ;
        }
        final WeakReference<ImageListener> ref = new WeakReference<ImageListener>(listener);
        ImageLoader.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ImageListener listener = ref.get();
                if (listener != null) {
                    listener.onLoadingComplete(type, key);
                }
            }
        });
    }

    /**
     * Posted by DisplayTask alone, when the pause wait is interrupted or the view no longer
     * matches the request.
     */
    private static void notifyCancelled(final ImageListener listener, final ImageSourceType type, final ImageKey key) {
        if (listener == null) {
            return ;
        }
        final WeakReference<ImageListener> ref = new WeakReference<ImageListener>(listener);
        ImageLoader.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ImageListener listener = ref.get();
                if (listener != null) {
                    listener.onLoadingCancelled(type, key);
                }
            }
        });
    }

    /**
     * Posted by GroupTask.run when an equal request is already running. It is followed by
     * notifyFinished, and no load or start callback is sent for this request.
     */
    private static void notifyDuplicated(final ImageListener listener, final ImageSourceType type, final ImageKey key) {
        if (listener == null) {
            return ;
        }
        final WeakReference<ImageListener> ref = new WeakReference<ImageListener>(listener);
        ImageLoader.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ImageListener listener = ref.get();
                if (listener != null) {
                    listener.onLoadingDuplicated(type, key);
                }
            }
        });
    }

    /**
     * onLoadingFinished reaches only listeners that implement OnCancelledListener; for any other
     * listener the posted runnable does nothing. Each task posts this last.
     */
    private static void notifyFinished(final ImageListener listener, final ImageSourceType type, final ImageKey key) {
        if (listener == null) {
            return ;
        }
        final WeakReference<ImageListener> ref = new WeakReference<ImageListener>(listener);
        ImageLoader.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ImageListener listener = ref.get();
                if (listener instanceof OnCancelledListener) {
                    ((OnCancelledListener) listener).onLoadingFinished(type, key);
                }
            }
        });
    }

    /**
     * onLoadingDetected reaches only listeners that implement OnCompletedListener. LoadTask posts
     * it when a URI load reports through outChanged that a new bitmap was decoded and stored.
     */
    private static void notifyDetectedChange(final ImageListener listener, final ImageSourceType type, final ImageKey key) {
        if (listener == null) {
            return ;
        }
        final WeakReference<ImageListener> ref = new WeakReference<ImageListener>(listener);
        ImageLoader.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ImageListener listener = ref.get();
                if (listener instanceof OnCompletedListener) {
                    ((OnCompletedListener) listener).onLoadingDetected(type, key);
                }
            }
        });
    }

    /**
     * onDetectedChange reaches only listeners that implement OnFailedListener. Every task posts it
     * just before notifyFailed whenever its result is false.
     */
    private static void notifyChangeFinished(final ImageListener listener, final ImageSourceType type, final ImageKey key) {
        if (listener == null) {
            return ;
        }
        final WeakReference<ImageListener> ref = new WeakReference<ImageListener>(listener);
        ImageLoader.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ImageListener listener = ref.get();
                if (listener instanceof OnFailedListener) {
                    ((OnFailedListener) listener).onDetectedChange(type, key);
                }
            }
        });
    }

    /**
     * useDisk picks the store. True goes through the common loader, which takes the config. False
     * reads the in-memory BitmapCache, where config is not used.
     */
    Bitmap loadFromCache(Context context, ImageSourceType sourceType, ImageKey key, Bitmap.Config config, boolean useDisk) {
        if (useDisk) {
            return com.quatefen.sdk_common.image.ImageLoader.getInstance().loadBitmap(context, sourceType, key, config);
        } else {
            return BitmapCache.getInstance().getBitmap(sourceType, key);
        }
    }

    /**
     * Same store choice as loadFromCache. The load methods save a fresh decode here and then read
     * it back through loadFromCache.
     */
    void saveToCache(Context context, ImageSourceType sourceType, ImageKey key, Bitmap bitmap, boolean useDisk) {
        if (useDisk) {
            com.quatefen.sdk_common.image.ImageLoader.getInstance().saveBitmap(context, sourceType, key, bitmap);
        } else {
            BitmapCache.getInstance().putBitmap(sourceType, key, bitmap);
        }
    }

    /**
     * Clears the entry in the store picked by useDisk. Online loads call it after downloading new
     * data, so the decode that follows replaces the old entry.
     */
    void removeFromCache(Context context, ImageSourceType sourceType, ImageKey key, boolean useDisk) {
        if (useDisk) {
            com.quatefen.sdk_common.image.ImageLoader.getInstance().removeBitmap(context, sourceType, key);
        } else {
            BitmapCache.getInstance().removeOptions(sourceType, key);
        }
    }

    /**
     * Returns the bitmap read back from the cache after a fresh decode, an earlier cached hit, or
     * null. outChanged[0] is set to true only when a new decode was stored. IOException from the
     * temp file, the download or the decode falls back to whatever the cache still holds.
     */
    Bitmap loadImage(
            final UriWithAuth src,
            final int width,
            final int height,
            final Bitmap.Config config,
            final boolean useDisk,
            final boolean forceRefresh,
            final boolean[] outChanged
    ) {
        // Debug-only guard. In release builds a main-thread call is not stopped here and runs the
        // blocking work on that thread.
        if (AppBuildConfig.debugEnabled && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new IllegalStateException(String.format("loadImage is must called be background thread."));
        }

        // Fields are copied into locals once, so a setter call or setCacheImpl during this load
        // cannot mix old and new values partway through.
        Context context = this.context;
        CredentialStore sourceProvider = this.sourceProvider;
        DownloadListener downloadListener = this.downloader;
        ImageCache cache = getCacheImpl();

        if (context == null) {
            return null;
        }

        // The source type picks both the key namespace and whether a download happens. Any URI
        // that isOnline rejects is treated as a local file path.
        ImageSourceType sourceType = CacheRequest.isOnline(src) ? ImageSourceType.ONLINE : ImageSourceType.LOCAL_FILE;
        CacheRequest key = new CacheRequest(src, width, height);
        // With disk storage set, an online request skips this lookup because the time check below
        // decides whether to use the cache. Every other case returns a cache hit straight away. A
        // recycled bitmap counts as a miss.
        Bitmap bitmap = this.diskCache != null && ImageSourceType.ONLINE.equals(sourceType) ? null : loadFromCache(context, sourceType, key, config, useDisk);

        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }

        File tmp = null;
        try {
            File file;
            if (ImageSourceType.ONLINE.equals(sourceType)) {
                // A temp file is created in the app cache directory only when there is no disk
                // storage. The outer finally deletes it however the load ends, and an IOException
                // from createTempFile goes to the catch below.
                tmp = this.diskCache != null ? null : File.createTempFile("imageloader_", "_download", context.getCacheDir());

                /**
                 * イメージのダウンロード
                 */
                if (this.diskCache != null) {
                    long now = System.currentTimeMillis();
                    Long lastmod = this.diskCache.getLength(src.toString());
                    // Goes to the download branch when forceRefresh is set, when no value is
                    // stored, when the stored value is not before now, or when now minus it
                    // reaches AppConstants.ZERO_LONG. Otherwise it tries the cached bitmap. If
                    // that is missing too, it still continues into the download branch using the
                    // storage file.
                    if (forceRefresh || lastmod == null || (lastmod >= now || now - lastmod >= AppConstants.ZERO_LONG)) {
                        // NO CACHE
                        file = this.diskCache.getFile(src.toString());
                    } else {
                        // USE CACHE
                        bitmap = loadFromCache(context, sourceType, key, config, useDisk);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (AppBuildConfig.debugEnabled) {
                                Log.v(TAG, String.format("Access in the expiration date of the cache. [before=%d, current=%d, url=%s]", lastmod, now, src.toString()));
                            }
                            return bitmap;
                        }
                        file = this.diskCache.getFile(src.toString());
                    }
                } else {
                    file = tmp;
                }
                // Built from the credentials and listener copied at the start. The finally closes
                // it whether the download succeeds or throws.
                Downloader downloader = DownloaderFactory.create(context, sourceProvider, downloadListener, src);
                try {
                    // Without disk storage, tmp is non-null and the download goes into it. The
                    // stale bitmap under this key is then removed so the decode below replaces it.
                    if (tmp != null) {
                        // ディスクキャッシュが無い場合は一時ファイルへダウンロードする
                        downloader.downloadToFile(context, src.toString(), tmp);
                        removeFromCache(context, sourceType, key, useDisk);
                    } else {
                        // Passes downloadOrRefresh whether the storage file is already cached, as
                        // reported by ImageCache.isCached. If source.local is true, the old bitmap
                        // is removed so the decode replaces it. Otherwise a cached bitmap is
                        // returned when one exists, and the code decodes only when none does.
                        FileSource source = downloader.downloadOrRefresh(context, src.toString(), this.diskCache, cache.isCached(file == null ? null : file.getAbsolutePath()));
                        if (source.local) {
                            removeFromCache(context, sourceType, key, useDisk);
                        } else {
                            bitmap = loadFromCache(context, sourceType, key, config, useDisk);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                return bitmap;
                            }
                        }
                        // Uses the file the downloader returned when there is one, in place of the
                        // storage path looked up earlier.
                        if (source.file != null) {
                            file = source.file;
                        }
                    }
                } finally {
                    downloader.close();
                }
            } else {
                // Local requests use the URI's path directly. There is no existence check here, so
                // a missing file shows up as a null or a thrown result in the decode below.
                file = new File(src.getPath());
            }

            /**
             * ビットマップのデコード
             */
            String filePath = file.getAbsolutePath();
            // Fills in a missing dimension from the file's real size. Example: requested 0 by 300
            // for an 800 by 600 image gives 800 by 300. If the size is unknown, both become 0,
            // even if one was positive.
            int decWidth = width, decHeight = height;
            if (decWidth <= 0 || decHeight <= 0) {
                Dimension size = cache.getImageSize(filePath);
                if (size != null) {
                    if (decWidth <= 0) {
                        decWidth = size.width();
                    }
                    if (decHeight <= 0) {
                        decHeight = size.height();
                    }
                } else {
                    decWidth = 0;
                    decHeight = 0;
                }
            }
            try {
                // Decodes at the size worked out above. An IOException goes to the catch, and a
                // null or recycled result ends the load with null before anything is saved.
                bitmap = cache.decodeSampled(filePath, decWidth, decHeight, config);
                if (bitmap == null || bitmap.isRecycled()) {
                    return null;
                }
                // After the save, the finally recycles the decoded bitmap only on the disk path,
                // since the caller gets a copy read back from the cache. On the memory path only
                // the local reference is cleared.
                saveToCache(context, sourceType, key, bitmap, useDisk);
            } finally {
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (useDisk) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                }
            }
            // Set only after a successful decode and save, so a cache hit or an early return
            // leaves the flag false.
            if (outChanged != null && outChanged.length > 0) {
                outChanged[0] = true;
            }
            // Returns the stored copy rather than the decode, so the disk path hands back the
            // bitmap with the requested config applied.
            return loadFromCache(context, sourceType, key, config, useDisk);
        } catch (IOException e) {
            /**
             * イメージの再読込
             */
            bitmap = loadFromCache(context, sourceType, key, config, useDisk);
            // On IOException, a bitmap still held in the cache, such as one from an earlier
            // decode, is returned instead of null.
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to load image.", e);
            }
            return null;
        } finally {
            // Runs on every exit, including cache hits and early returns, so a temp download never
            // outlives the call.
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Resources are cached as QUATEFEN_RES under a DrawableResource key. The decode uses default
     * options, so config applies only when reading back from the cache.
     */
    Bitmap loadResource(final int id, final Bitmap.Config config, final boolean useDisk) {
        // Debug-only main-thread guard, the same as in loadImage.
        if (AppBuildConfig.debugEnabled && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new IllegalStateException(String.format("loadImage is must called be background thread."));
        }

        // Returns null before init. Unlike loadImage, this path uses neither the cache
        // implementation nor the downloader.
        Context context = this.context;
        if (context == null) {
            return null;
        }

        ImageSourceType sourceType = ImageSourceType.QUATEFEN_RES;
        DrawableResource key = new DrawableResource(id);
        // Checks the store chosen by useDisk first. A hit that is not recycled is returned without
        // decoding.
        Bitmap bitmap = loadFromCache(context, sourceType, key, config, useDisk);

        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }

        /**
         * ビットマップのデコード
         */
        try {
            // Decodes the resource at full size with default options. A null result, for example
            // from a resource that is not a bitmap, returns null before anything is saved.
            bitmap = BitmapFactory.decodeResource(context.getResources(), id);
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            saveToCache(context, sourceType, key, bitmap, useDisk);
        } finally {
            // Same cleanup as loadImage: the decoded copy is recycled on the disk path after
            // saving, and only the local reference is cleared otherwise.
            if (bitmap != null && !bitmap.isRecycled()) {
                if (useDisk) {
                    bitmap.recycle();
                }
                bitmap = null;
            }
        }

        /**
         * イメージの再読込
         */
        return loadFromCache(context, sourceType, key, config, useDisk);
    }

    /**
     * Same cache, time-check and download flow as loadImage, but the decode size comes from scale
     * instead of a requested width and height. The result is stored under a key with width and
     * height 0.
     */
    Bitmap loadScaledImage(
            final UriWithAuth src,
            final float scale,
            final Bitmap.Config config,
            final boolean useDisk,
            final boolean forceRefresh,
            final boolean[] outChanged
    ) {
        // Debug-only main-thread guard, the same as in the other load methods.
        if (AppBuildConfig.debugEnabled && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new IllegalStateException(String.format("loadImage is must called be background thread."));
        }

        Context context = this.context;
        CredentialStore sourceProvider = this.sourceProvider;
        DownloadListener downloadListener = this.downloader;
        ImageCache cache = getCacheImpl();

        if (context == null) {
            return null;
        }

        ImageSourceType sourceType = CacheRequest.isOnline(src) ? ImageSourceType.ONLINE : ImageSourceType.LOCAL_FILE;
        // Width and height are 0 whatever the scale, so different scales of the same URI read and
        // write the same CacheRequest here.
        CacheRequest key = new CacheRequest(src, 0, 0);
        // As in loadImage, an online request with disk storage skips this lookup and relies on the
        // time check below.
        Bitmap bitmap = this.diskCache != null && ImageSourceType.ONLINE.equals(sourceType) ? null : loadFromCache(context, sourceType, key, config, useDisk);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }

        File tmp = null;
        try {
            File file;
            if (ImageSourceType.ONLINE.equals(sourceType)) {
                tmp = this.diskCache != null ? null : File.createTempFile("imageloader_", "_download", context.getCacheDir());

                /**
                 * イメージのダウンロード
                 */
                if (this.diskCache != null) {
                    long now = System.currentTimeMillis();
                    Long lastmod = this.diskCache.getLength(src.toString());
                    // Same time check as loadImage: forceRefresh, no stored value, a value not
                    // before now, or a gap reaching AppConstants.ZERO_LONG all lead to the
                    // download branch.
                    if (forceRefresh || lastmod == null || (lastmod >= now || now - lastmod >= AppConstants.ZERO_LONG)) {
                        // NO CACHE
                        file = this.diskCache.getFile(src.toString());
                    } else {
                        // USE CACHE
                        bitmap = loadFromCache(context, sourceType, key, config, useDisk);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (AppBuildConfig.debugEnabled) {
                                Log.v(TAG, String.format("Access in the expiration date of the cache. [before=%d, current=%d, url=%s]", lastmod, now, src.toString()));
                            }
                            return bitmap;
                        }
                        file = this.diskCache.getFile(src.toString());
                    }
                } else {
                    file = tmp;
                }
                Downloader downloader = DownloaderFactory.create(context, sourceProvider, downloadListener, src);
                try {
                    // Temp download when there is no storage. The stale entry is removed so the
                    // decode below replaces it.
                    if (tmp != null) {
                        // ディスクキャッシュが無い場合は一時ファイルへダウンロードする
                        downloader.downloadToFile(context, src.toString(), tmp);
                        removeFromCache(context, sourceType, key, useDisk);
                    } else {
                        // Same downloadOrRefresh handling as loadImage, keyed by the zero-size
                        // CacheRequest.
                        FileSource source = downloader.downloadOrRefresh(context, src.toString(), this.diskCache, cache.isCached(file == null ? null : file.getAbsolutePath()));
                        if (source.local) {
                            removeFromCache(context, sourceType, key, useDisk);
                        } else {
                            bitmap = loadFromCache(context, sourceType, key, config, useDisk);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                return bitmap;
                            }
                        }
                        if (source.file != null) {
                            file = source.file;
                        }
                    }
                } finally {
                    downloader.close();
                }
            } else {
                file = new File(src.getPath());
            }

            /**
             * ビットマップのデコード
             */
            String filePath = file.getAbsolutePath();
            // Scale is capped at 1.0 before multiplying. Example: an 800 by 600 image at scale 0.5
            // gives 400 by 300, and at scale 2.0 gives 800 by 600. If the size is unknown, 0 by 0
            // is passed to the decoder.
            int width = 0, height = 0;
            Dimension size = cache.getImageSize(filePath);
            if (size != null) {
                width = Math.round(size.width() * Math.min(scale, 1.0f));
                height = Math.round(size.height() * Math.min(scale, 1.0f));
            }
            try {
                bitmap = cache.decodeSampled(filePath, width, height, config);
                if (bitmap == null || bitmap.isRecycled()) {
                    return null;
                }
                // Saved under the zero-size key, then the same cleanup as loadImage runs.
                saveToCache(context, sourceType, key, bitmap, useDisk);
            } finally {
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (useDisk) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                }
            }
            if (outChanged != null && outChanged.length > 0) {
                outChanged[0] = true;
            }
            return loadFromCache(context, sourceType, key, config, useDisk);
        } catch (IOException e) {
            /**
             * イメージの再読込
             */
            bitmap = loadFromCache(context, sourceType, key, config, useDisk);
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to load image.", e);
            }
            return null;
        } finally {
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Reads through the disk-backed path with useDisk fixed to true, whatever store the original
     * load used. It returns null before init and never downloads or decodes.
     */
    Bitmap reloadCache(final ImageSourceType sourceType, final ImageKey key, final Bitmap.Config config) {
        if (AppBuildConfig.debugEnabled && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            throw new IllegalStateException(String.format("reloadCache is must called be background thread."));
        }

        Context context = this.context;

        if (context == null) {
            return null;
        }

        return loadFromCache(context, sourceType, key, config, true);
    }

    /**
     * Task for reloadAsync. Callbacks go started, then either complete or onDetectedChange and
     * failed, then finished. Any Throwable from the reload is caught, so the closing callbacks are
     * still sent.
     */
    private static class ReloadTask implements Runnable {
        private final ImageSourceType sourceType;
        private final ImageKey key;
        private final Bitmap.Config config;
        private final ImageListener listener;

        public ReloadTask(ImageSourceType sourceType, ImageKey key, Bitmap.Config config, ImageListener listener) {
            this.sourceType = sourceType;
            this.key = key;
            this.config = config;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (AppBuildConfig.debugEnabled && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                throw new IllegalStateException(String.format("%s.run() is must called be background thread.", getClass().getSimpleName()));
            }
            boolean result = false;
            try {
                notifyStarted(this.listener, this.sourceType, this.key);
                if (AppBuildConfig.debugEnabled) {
                    Log.v(TAG, String.format("%s#onLoadingStarted. (%s, %s)", getClass().getSimpleName(), this.sourceType.value(), this.key));
                }
                Bitmap bitmap = ImageLoader.getInstance().reloadCache(this.sourceType, this.key, this.config);
                // Counts as success only when the cache still holds a usable bitmap; null or
                // recycled is a failure.
                result = bitmap != null && !bitmap.isRecycled();
            } catch (Throwable e) {
                if (AppBuildConfig.debugEnabled) {
                    Log.e(TAG, "Failed to image reloading.", e);
                }
            } finally {
                if (result) {
                    notifyComplete(this.listener, this.sourceType, this.key);
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format("%s#onLoadingComplete. (%s, %s)", getClass().getSimpleName(), this.sourceType.value(), this.key));
                    }
                } else {
                    notifyChangeFinished(this.listener, this.sourceType, this.key);
                    notifyFailed(this.listener, this.sourceType, this.key);
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format("%s#onLoadingFailed. (%s, %s)", getClass().getSimpleName(), this.sourceType.value(), this.key));
                    }
                }
                // Posted after either branch, so an OnCancelledListener hears the end of every
                // reload, successful or not.
                notifyFinished(this.listener, this.sourceType, this.key);
                if (AppBuildConfig.debugEnabled) {
                    Log.d(TAG, String.format("%s#onLoadingFinish. (result=%b, image=[%s, %s])", getClass().getSimpleName(), result, this.sourceType.value(), this.key));
                }
            }
        }
    }

    /**
     * Shared run logic for load and display tasks. Each subclass supplies its own active-request
     * set and lock object. run drops a request equal to one already running, loads otherwise, and
     * always removes the request from the set afterwards.
     */
    private abstract static class GroupTask implements Runnable {
        protected abstract Set<ImageRequest> getActiveSet();
        protected abstract Object getLockObject();
        protected abstract ImageListener getListener();
        protected abstract ImageRequest getGroup();
        protected abstract void load();

        @Override
        public void run() {
            // found is non-null only when a duplicate is detected. resolveGroup returns a pair for
            // any non-null request, so it then carries the type and key for the duplicate
            // callbacks.
            Pair<ImageSourceType, ImageKey> found = null;
            final ImageRequest group = getGroup();

            // check duplicated request and decide loading
            if (getActiveSet().contains(group)) {
                // Fast path that skips the lock when an equal request is plainly running. Equality
                // is whatever ImageRequest.equals decides.
                found = resolveGroup(group);
            } else {
                // The lock makes the check-then-add atomic, so of two equal requests arriving
                // together exactly one is added and loads. The other is reported as duplicated.
                synchronized (getLockObject()) {

                    if (getActiveSet().contains(group)) {
                        found = resolveGroup(group);
                    } else {
                        getActiveSet().add(group);
                    }
                }
            }
            // A duplicate does not wait for the running load. It gets onLoadingDuplicated and
            // onLoadingFinished right away, and no start, complete or failed callback.
            if (found != null) {
                ImageSourceType type = found.first;
                ImageKey key = found.second;
                notifyDuplicated(getListener(), type, key);
                notifyFinished(getListener(), type, key);
                if (AppBuildConfig.debugEnabled) {
                    Log.v(TAG, String.format("%s#onLoadingDuplicated. (%s)", getClass().getSimpleName(), group));
                }
                return ;
            }

            // loading
            try {
                // The finally removes the request even when load throws, so an equal request
                // submitted later loads again instead of being reported as duplicated.
                load();
            } finally {
                synchronized (getLockObject()) {
                    getActiveSet().remove(group);
                }
            }
        }
    }

    /**
     * Loads into the cache without a view and ignores pause. For URI requests it also reports
     * through onLoadingDetected whether a new decode was stored.
     */
    private static class LoadTask extends GroupTask {
        /**
         * Static, so all LoadTasks share it, but it is separate from DisplayTask's set. A load and
         * a display of equal requests therefore do not count as duplicates of each other.
         */
        private static final Set<ImageRequest> activeRequests = Collections.synchronizedSet(new HashSet<ImageRequest>());

        private final ImageRequest request;
        private final boolean useDisk;
        private final boolean forceRefresh;
        private final Bitmap.Config config;
        private final ImageListener listener;

        public LoadTask(ImageRequest request, Bitmap.Config config, boolean useDisk, boolean forceRefresh, ImageListener listener) {
            this.request = request;
            this.useDisk = useDisk;
            this.forceRefresh = forceRefresh;
            this.config = config;
            this.listener = listener;
        }

        @Override
        protected Set<ImageRequest> getActiveSet() {
            return activeRequests;
        }

        @Override
        protected Object getLockObject() {
            // The class object is the lock, shared by every LoadTask and separate from
            // DisplayTask's lock.
            return LoadTask.class;
        }

        @Override
        protected ImageListener getListener() {
            return listener;
        }

        @Override
        protected ImageRequest getGroup() {
            return request;
        }

        @Override
        protected void load() {
            if (AppBuildConfig.debugEnabled && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                throw new IllegalStateException(String.format("%s.run() is must called be background thread.", getClass().getSimpleName()));
            }
            // A null config falls back to ARGB_8888, matching the default used by
            // displayGroupDefault.
            Bitmap.Config config = this.config == null ? Bitmap.Config.ARGB_8888 : this.config;
            Pair<ImageSourceType, ImageKey> group = resolveGroup(this.request);
            ImageSourceType sourceType = group == null ? null : group.first;
            ImageKey key = group == null ? null : group.second;

            // An unknown request kind gives a pair of nulls and throws here, before the try, so no
            // listener callback is posted. The exception leaves run after GroupTask's finally has
            // removed the request.
            if (sourceType == null || key == null) {
                throw new IllegalStateException(String.format("Unknown BitmapCache Group. (%s)", this.request));
            }

            boolean result = false;
            try {
                notifyStarted(this.listener, sourceType, key);
                if (AppBuildConfig.debugEnabled) {
                    Log.v(TAG, String.format("%s#onLoadingStarted. (%s)", getClass().getSimpleName(), this.request));
                }
                ImageLoader loader = ImageLoader.getInstance();
                Bitmap bitmap;
                // Resource kinds go to loadResource, requests with a scale go to loadScaledImage,
                // and all others go to loadImage with the request's width and height.
                if (ImageSource.APP_RES.equals(this.request.kind)) {
                    bitmap = loader.loadResource(this.request.getResourceId(), config, this.useDisk);
                } else if (this.request.hasScale()) {
                    final boolean[] changed = new boolean[1];
                    bitmap = loader.loadScaledImage(this.request.uri, this.request.scale, config, this.useDisk, this.forceRefresh, changed);
                    // changed[0] is true only when the load method decoded and stored a new
                    // bitmap. onLoadingDetected is then posted before the complete or failed
                    // callback.
                    if (changed[0]) {
                        notifyDetectedChange(this.listener, sourceType, key);
                        if (AppBuildConfig.debugEnabled) {
                            Log.v(TAG, String.format("%s#onDetectedChange. (%s)", getClass().getSimpleName(), this.request));
                        }
                    }
                } else {
                    final boolean[] changed = new boolean[1];
                    bitmap = loader.loadImage(this.request.uri, this.request.width, this.request.height, config, this.useDisk, this.forceRefresh, changed);
                    if (changed[0]) {
                        notifyDetectedChange(this.listener, sourceType, key);
                        if (AppBuildConfig.debugEnabled) {
                            Log.v(TAG, String.format("%s#onDetectedChange. (%s)", getClass().getSimpleName(), this.request));
                        }
                    }
                }
                // A recycled bitmap counts as a failure, the same as null.
                result = bitmap != null && !bitmap.isRecycled();
            } catch (Throwable e) {
                if (AppBuildConfig.debugEnabled) {
                    Log.e(TAG, "Failed to image loading.", e);
                }
            } finally {
                // On failure, onDetectedChange is posted before onLoadingFailed. onLoadingFinished
                // follows in both cases, so an OnCancelledListener always hears the end of any
                // load that passed the group check.
                if (result) {
                    notifyComplete(this.listener, sourceType, key);
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format("%s#onLoadingComplete. (%s)", getClass().getSimpleName(), this.request));
                    }
                } else {
                    notifyChangeFinished(this.listener, sourceType, key);
                    notifyFailed(this.listener, sourceType, key);
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format("%s#onLoadingFailed. (%s)", getClass().getSimpleName(), this.request));
                    }
                }
                notifyFinished(this.listener, sourceType, key);
                if (AppBuildConfig.debugEnabled) {
                    Log.d(TAG, String.format("%s#onLoadingFinish. (result=%b, image=%s)", getClass().getSimpleName(), result, this.request));
                }
            }
        }
    }

    /**
     * Loads the image for a view while the view is still bound to this request. It waits while the
     * loader is paused, cancels when the view is gone or rebound, and does not set the bitmap on
     * the view itself.
     */
    private static class DisplayTask extends GroupTask {
        /**
         * Shared by all DisplayTasks and separate from LoadTask's set. Two views asking for an
         * equal request at the same moment produce one load and one duplicate report.
         */
        private static final Set<ImageRequest> activeRequests = Collections.synchronizedSet(new HashSet<ImageRequest>());

        private final WeakReference<View> viewRef;
        private final ImageRequest request;
        private final boolean useDisk;
        private final boolean forceRefresh;
        private final Bitmap.Config config;
        private final ImageListener listener;

        public DisplayTask(WeakReference<View> viewRef, ImageRequest request, Bitmap.Config config, boolean useDisk, boolean forceRefresh, ImageListener listener) {
            this.viewRef = viewRef;
            this.request = request;
            this.useDisk = useDisk;
            this.forceRefresh = forceRefresh;
            this.config = config;
            this.listener = listener;
        }

        @Override
        protected Set<ImageRequest> getActiveSet() {
            return activeRequests;
        }

        @Override
        protected Object getLockObject() {
            return DisplayTask.class;
        }

        @Override
        protected ImageListener getListener() {
            return listener;
        }

        @Override
        protected ImageRequest getGroup() {
            return request;
        }

        @Override
        protected void load() {
            if (AppBuildConfig.debugEnabled && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                throw new IllegalStateException(String.format("%s.run() is must called be background thread.", getClass().getSimpleName()));
            }
            // Same config fallback and unknown-kind check as LoadTask. The exception is thrown
            // before any callback is posted.
            Bitmap.Config config = this.config == null ? Bitmap.Config.ARGB_8888 : this.config;
            Pair<ImageSourceType, ImageKey> group = resolveGroup(this.request);
            ImageSourceType sourceType = group == null ? null : group.first;
            ImageKey key = group == null ? null : group.second;

            if (sourceType == null || key == null) {
                throw new IllegalStateException(String.format("Unknown BitmapCache Group. (%s)", this.request));
            }

            boolean result = false;
            try {
                notifyStarted(this.listener, sourceType, key);
                if (AppBuildConfig.debugEnabled) {
                    Log.v(TAG, String.format("%s#onLoadingStarted. (%s)", getClass().getSimpleName(), this.request));
                }
                ImageLoader loader = ImageLoader.getInstance();

                // Waits after onLoadingStarted has been posted. An interrupt gives
                // onLoadingCancelled. Because the return happens inside the try, the finally then
                // also posts onDetectedChange, onLoadingFailed and onLoadingFinished, with result
                // still false.
                if (loader.waitIfPaused()) {
                    notifyCancelled(this.listener, sourceType, key);
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format("%s#onLoadingCancelled. (%s)", getClass().getSimpleName(), this.request));
                    }
                    return ;
                }

                // The caller must tag the view with the same source type and key that resolveGroup
                // produces. A view that was collected, or that was tagged with another image while
                // this task waited, cancels the load and gets the same failure callbacks after the
                // cancellation.
                View view = this.viewRef == null ? null : this.viewRef.get();
                ImageSourceType refSourceType = view == null ? null : (ImageSourceType) view.getTag(ResourceIds.ViewIds.vtag_image_cache_group);
                ImageKey refKey = view == null ? null : (ImageKey) view.getTag(ResourceIds.ViewIds.vtag_image_cache_id);

                if (view == null || !sourceType.equals(refSourceType) || !key.equals(refKey)) {
                    notifyCancelled(this.listener, sourceType, key);
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format("%s#onLoadingCancelled. (%s)", getClass().getSimpleName(), this.request));
                    }
                    return ;
                }

                Bitmap bitmap;
                // Scaled requests are not handled separately here. Every non-resource request goes
                // to loadImage with the request's width and height, and outChanged is null, so
                // display tasks never post onLoadingDetected.
                if (ImageSource.APP_RES.equals(this.request.kind)) {
                    bitmap = loader.loadResource(this.request.getResourceId(), config, this.useDisk);
                } else {
                    bitmap = loader.loadImage(this.request.uri, this.request.width, this.request.height, config, this.useDisk, this.forceRefresh, null);
                }
                result = bitmap != null && !bitmap.isRecycled();
            } catch (Throwable e) {
                if (AppBuildConfig.debugEnabled) {
                    Log.e(TAG, "Failed to image displaying.", e);
                }
            } finally {
                if (result) {
                    notifyComplete(this.listener, sourceType, key);
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format("%s#onLoadingComplete. (%s)", getClass().getSimpleName(), this.request));
                    }
                } else {
                    notifyChangeFinished(this.listener, sourceType, key);
                    notifyFailed(this.listener, sourceType, key);
                    if (AppBuildConfig.debugEnabled) {
                        Log.v(TAG, String.format("%s#onLoadingFailed. (%s)", getClass().getSimpleName(), this.request));
                    }
                }
                notifyFinished(this.listener, sourceType, key);
                if (AppBuildConfig.debugEnabled) {
                    Log.d(TAG, String.format("%s#onLoadingFinish. (result=%b, image=%s)", getClass().getSimpleName(), result, this.request));
                }
            }
        }
    }

    /**
     * Maps each request kind to a source type and key: resources by id alone, local and online
     * URIs by URI plus width and height. A null request gives null. An unrecognised kind gives a
     * non-null pair of nulls, which load rejects and duplicate reporting passes on as nulls.
     */
    protected static Pair<ImageSourceType, ImageKey> resolveGroup(ImageRequest group) {
        if (group == null) {
            return null;
        }
        ImageSourceType sourceType = null;
        ImageKey target = null;
        if (ImageSource.APP_RES.equals(group.kind)) {
            sourceType = ImageSourceType.QUATEFEN_RES;
            target = new DrawableResource(group.getResourceId());
        } else if (ImageSource.LOCAL.equals(group.kind)) {
            sourceType = ImageSourceType.LOCAL_FILE;
            target = new CacheRequest(group.uri, group.width, group.height);
        } else if (ImageSource.ONLINE.equals(group.kind)) {
            sourceType = ImageSourceType.ONLINE;
            target = new CacheRequest(group.uri, group.width, group.height);
        }
        return new Pair<ImageSourceType, ImageKey>(sourceType, target);
    }

    /**
     * イメージ表示リスナクラス
     */
    public interface ImageListener {
        /**
         * キャンセルされた場合実行
         * @param type イメージ種別
         * @param key イメージキー
         */
        public void onLoadingCancelled(ImageSourceType type, ImageKey key);

        /**
         * 重複リクエストを検出したとき
         * @param type イメージ種別
         * @param key イメージキー
         */
        public void onLoadingDuplicated(ImageSourceType type, ImageKey key);

        /**
         * イメージの読込が開始された後に実行
         * @param type イメージ種別
         * @param key イメージキー
         */
        public void onLoadingStarted(ImageSourceType type, ImageKey key);

        /**
         * イメージの読込が失敗した場合実行
         * @param type イメージ種別
         * @param key イメージキー
         */
        public void onLoadingFailed(ImageSourceType type, ImageKey key);

        /**
         * イメージの読込が完了した場合実行
         * @param type イメージ種別
         * @param key イメージキー
         */
        public void onLoadingComplete(ImageSourceType type, ImageKey key);
    }

    /**
     * イメージ表示非同期リスナクラスのエミュレータ
     */
    public static abstract class SimpleImageListener implements ImageListener, OnCancelledListener {
        /**
         * Empty versions of every ImageListener callback, so subclasses override only what they
         * need. onLoadingFinished from OnCancelledListener has no body here, so a subclass must
         * still implement it.
         */
        @Override
        public void onLoadingFailed(final ImageSourceType type, final ImageKey key) {}

        @Override
        public void onLoadingStarted(final ImageSourceType type, final ImageKey key) {}

        @Override
        public void onLoadingComplete(final ImageSourceType type, final ImageKey key) {}

        @Override
        public void onLoadingCancelled(final ImageSourceType type, final ImageKey key) {}

        @Override
        public void onLoadingDuplicated(final ImageSourceType type, final ImageKey key) {}
    }

    /**
     * 読込終了リスナ
     */
    public interface OnCancelledListener {
        /**
         * 読み込みが終了した際に実行
         * @param type イメージ種別
         * @param key イメージキー
         */
        public void onLoadingFinished(ImageSourceType type, ImageKey key);
    }

    /**
     * 内容更新リスナ
     */
    public interface OnCompletedListener {
        /**
         * 内容に更新を検出した際に実行
         * @param type イメージ種別
         * @param key イメージキー
         */
        public void onLoadingDetected(ImageSourceType type, ImageKey key);
    }

    /**
     * 読込失敗リスナ
     */
    public interface OnFailedListener {
        /**
         * イメージの読込が失敗した場合、onLoadingFailed の前に実行
         * @param type イメージ種別
         * @param key イメージキー
         */
        public void onDetectedChange(ImageSourceType type, ImageKey key);
    }

    /**
     * フルイメージ表示リスナクラス
     */
    public interface FullImageListener extends OnCompletedListener, OnFailedListener, ImageListener, OnCancelledListener {
    }

    /**
     * イメージ表示イベントのエミュレータ
     */
    public static abstract class SimpleLoadListener implements FullImageListener {
        /**
         * Empty versions of the optional callbacks. onLoadingComplete and onLoadingDuplicated are
         * left unimplemented, so subclasses must provide those two.
         */
        @Override
        public void onLoadingCancelled(final ImageSourceType type, final ImageKey key) {}

        @Override
        public void onLoadingStarted(final ImageSourceType type, final ImageKey key) {}

        @Override
        public void onLoadingFailed(final ImageSourceType type, final ImageKey key) {}

        @Override
        public void onLoadingDetected(final ImageSourceType type, final ImageKey key) {}

        @Override
        public void onDetectedChange(final ImageSourceType type, final ImageKey key) {}

        @Override
        public void onLoadingFinished(final ImageSourceType type, final ImageKey key) {}
    }

    /**
     * Scroll listener that pauses the process-wide loader, and so every pending display task,
     * while a list scrolls, and resumes it when scrolling stops. Events are forwarded to an
     * optional delegate.
     */
    public static class PauseOnScrollListener implements AbsListView.OnScrollListener {
        private final boolean pauseOnScroll;
        private final boolean pauseOnFling;
        private final AbsListView.OnScrollListener delegate;

        /**
         * Constructor
         * @param pauseOnScroll Whether {@linkplain ImageLoader#pause() pause ImageLoader} during touch scrolling
         * @param pauseOnFling Whether {@linkplain ImageLoader#pause() pause ImageLoader} during fling
         */
        public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
            this(pauseOnScroll, pauseOnFling, null);
        }

        /**
         * Constructor
         * @param pauseOnScroll Whether {@linkplain ImageLoader#pause() pause ImageLoader} during touch scrolling
         * @param pauseOnFling Whether {@linkplain ImageLoader#pause() pause ImageLoader} during fling
         * @param customListener Your custom {@link android.widget.AbsListView.OnScrollListener} for {@linkplain android.widget.AbsListView list view} which also
         *                       should get scroll events
         */
        public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling, AbsListView.OnScrollListener customListener) {
            this.pauseOnScroll = pauseOnScroll;
            this.pauseOnFling = pauseOnFling;
            this.delegate = customListener;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // Idle resumes whatever the flags are; calling resume when nothing is paused just
                // clears an already-false flag.
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    ImageLoader.getInstance().resume();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // With the flag false, touch scrolling leaves the loader in its current state,
                    // so a pause started by a fling carries on until idle.
                    if (pauseOnScroll) {
                        ImageLoader.getInstance().pause();
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    if (pauseOnFling) {
                        ImageLoader.getInstance().pause();
                    }
                    break;
            }
            // The delegate runs after the pause state has changed, so it sees the updated state.
            if (delegate != null) {
                delegate.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Scroll positions do not affect pausing; they are only forwarded.
            if (delegate != null) {
                delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    /**
     * Default ImageCache that passes each call to BitmapSizer. A null or empty file name is
     * checked as a null File.
     */
    public static class DefaultImageCache implements ImageCache {
        @Override
        public Dimension getImageSize(String imageFile) {
            return BitmapSizer.getImageSize(imageFile);
        }

        @Override
        public boolean isCached(String fileName) {
            return BitmapSizer.isCached(TextUtils.isEmpty(fileName) ? null : new File(fileName));
        }

        @Override
        public Bitmap decodeSampled(String pathName, int reqWidth, int reqHeight, Bitmap.Config preferredConfig) throws IOException {
            return BitmapSizer.decodeSampled(pathName, reqWidth, reqHeight, preferredConfig);
        }
    }

    /**
     * Contract the load methods depend on. decodeSampled may receive 0 for both sizes when the
     * image size is unknown, and a null or recycled result is treated as a failed load.
     */
    public interface ImageCache {
        Dimension getImageSize(String imageFile);
        boolean isCached(String fileName);
        Bitmap decodeSampled(String pathName, int reqWidth, int reqHeight, Bitmap.Config preferredConfig) throws IOException;
    }

    /**
     * Holds the singleton so it is created on first getInstance call, through class initialisation
     * rather than explicit locking.
     */
    private static class InstanceHolder {
        private static final ImageLoader instance = new ImageLoader();
    }
}
