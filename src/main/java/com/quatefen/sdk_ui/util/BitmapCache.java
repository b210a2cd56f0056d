package com.quatefen.sdk_ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.download.UriWithAuth;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageRequest;
import com.quatefen.sdk_common.image.ImageSource;

import java.io.File;

/**
 * アプリ共通ビットマップキャッシュ.
 *
 * <p> 指定された引数に基づきUriからビットマップを読み込む。
 * </p>
 *
 */
@Deprecated
public class BitmapCache {
    /** Logging tag. */
    private static final String TAG = "n";

    /**
     * Instance holder.
     */
    private static class InstanceHolder {
        /**
         * The holder class is initialised only on the first getInstance call, and JVM class
         * initialisation creates the single instance exactly once, even when several threads call
         * at the same time.
         */
        private static final BitmapCache INSTANCE = new BitmapCache();
    }

    /**
     * 共通キャッシュのインスタンス取得.
     * @return キャッシュ
     */
    public static BitmapCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * context.
     */
    private Context context = null;

    /**
     * パッケージ名.
     */
    private String packageName = null;

    /**
     * コンストラクタ.
     */
    private BitmapCache() {

    }

    /**
     * 初期化.
     * @param context context
     */
    public void init(Context context) {
        // Only the application context is kept, so this process-wide singleton does not hold on to
        // an Activity. Call init before loadBitmap, the cacheToFile/resolveFile methods or the
        // resource loaders, because they read context and packageName.
        this.context = context.getApplicationContext();
        this.packageName = context.getPackageName();
    }

    /**
     * Uriからビットマップを取得する.
     * @param group 対象のグループ
     * @param config デコード設定
     * @param useCache キャッシュ使用フラグ
     * @param useDisk ディスクキャッシュ使用フラグ
     * @param listener 画像取得イベントリスナ
     * @return ビットマップ
     */
    public Bitmap loadBitmap(ImageRequest group, Bitmap.Config config, boolean useCache, boolean useDisk, final ImageLoader.ImageListener listener) {
        // A null config means ARGB_8888.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        final Pair<CacheStore.ImageSourceType,CacheStore.ImageKey> detected = ImageLoader.resolveGroup(group);
        final CacheStore.ImageSourceType type = detected == null ? null : detected.first;
        final CacheStore.ImageKey key = detected == null ? null : detected.second;
        // A request that resolveGroup cannot classify is rejected with null before anything is
        // loaded or cached.
        if (type == null || key == null) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, String.format("Unknown BitmapCache Group. (%s)", group));
            }
            return null;
        }
        final Bitmap bitmap;
        try {
            ImageLoader loader = ImageLoader.getInstance();
            // App resources skip the URI cache lookup below and go straight to loadResource.
            if (ImageSource.APP_RES.equals(group.kind)) {
                bitmap = loader.loadResource(group.getResourceId(), config, useCache);
            } else {
                CacheStore.ImageSourceType kind = CacheStore.CacheRequest.isOnline(group.uri) ? CacheStore.ImageSourceType.ONLINE : CacheStore.ImageSourceType.LOCAL_FILE;
                // When the request has a scale, the cache key is stored with 0x0 size. Otherwise
                // it uses the requested width and height. A hit therefore needs an entry stored
                // under the same key shape.
                CacheStore.CacheRequest request = group.hasScale() ? new CacheStore.CacheRequest(group.uri, 0, 0) : new CacheStore.CacheRequest(group.uri, group.width, group.height);
                Bitmap quick = com.quatefen.sdk_common.image.ImageLoader.getInstance().loadCachedBitmap(context, kind, request, config);
                // A recycled cached bitmap counts as a miss.
                if (quick == null || quick.isRecycled()) {
                    // On the main thread the load is started through displayGroup and not waited
                    // for. The caller gets back null. The listener hears only onLoadingDetected,
                    // and only if it also implements OnCompletedListener.
                    if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        loader.displayGroup(group, config, useCache, useDisk, new BitmapCacheListenerAdapter() {
                            @Override
                            public void onLoadingDetected(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
                                if (listener instanceof ImageLoader.OnCompletedListener) {
                                    ((ImageLoader.OnCompletedListener) listener).onLoadingDetected(sourceType, imageKey);
                                }
                            }

                            @Override
                            public void onLoadingDuplicated(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
                            }
                        });
                        bitmap = null;
                    } else {
                        // Off the main thread the image is loaded synchronously. The caller's
                        // listener is not passed on, so it receives no callbacks on this path.
                        bitmap = loader.loadImage(group.uri, group.width, group.height, config, useCache, useDisk, null);
                    }
                } else {
                    // Even on a hit, displayGroup still runs, so the listener still gets its
                    // onLoadingDetected callback.
                    bitmap = quick;
                    loader.displayGroup(group, config, useCache, useDisk, new BitmapCacheListenerAdapter() {
                        @Override
                        public void onLoadingDetected(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
                            if (listener instanceof ImageLoader.OnCompletedListener) {
                                ((ImageLoader.OnCompletedListener) listener).onLoadingDetected(sourceType, imageKey);
                            }
                        }
                    });
                }
            }
        } catch (Throwable t) {
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to image loading.", t);
            }
            return null;
        }
        return bitmap;
    }

    /**
     * Uriからビットマップを取得する.
     * @param uri 対象のURI
     * @param width 横幅
     * @param height 縦幅
     * @param config デコード設定
     * @param useCache キャッシュ使用フラグ
     * @param useDisk ディスクキャッシュ使用フラグ
     * @param listener 画像取得イベントリスナ
     * @return ビットマップ
     */
    public Bitmap loadBitmapFromUri(Uri uri, int width, int height, Bitmap.Config config, boolean useCache, boolean useDisk, final ImageLoader.ImageListener listener) {
        return loadBitmap(ImageRequest.fromUri(uri, width, height), config, useCache, useDisk, listener);
    }

    /**
     * Uriからビットマップを取得する. useDiskにfalseを指定する場合.
     *
     * @param uri 対象のURI
     * @param width 横幅
     * @param height 縦幅
     * @param config デコード設定
     * @param useCache キャッシュ使用フラグ
     * @param listener 画像取得イベントリスナ
     * @return ビットマップ
     */
    public Bitmap loadBitmapFromUriDefault(Uri uri, int width, int height, Bitmap.Config config, boolean useCache, final ImageLoader.ImageListener listener) {
        return loadBitmapFromUri(uri, width, height, config, useCache, false, listener);
    }

    /**
     * リソースビットマップを取得する.
     * @param resId リソースID
     * @param width 横幅
     * @param height 縦幅
     * @param config デコード設定
     * @param useCache キャッシュ使用フラグ
     * @param useDisk ディスクキャッシュ使用フラグ
     * @param listener 画像取得イベントリスナ
     * @return ビットマップ
     */
    public Bitmap loadBitmapFromResource(int resId, int width, int height, Bitmap.Config config, boolean useCache, boolean useDisk, final ImageLoader.ImageListener listener) {
        // packageName is null until init has run.
        return loadBitmap(ImageRequest.fromAppResource(packageName, resId, width, height), config, useCache, useDisk, listener);
    }

    /**
     * リソースビットマップを取得する. useDiskにfalseを指定する場合.
     *
     * @param resId リソースID
     * @param width 横幅
     * @param height 縦幅
     * @param config デコード設定
     * @param useCache キャッシュ使用フラグ
     * @param listener 画像取得イベントリスナ
     * @return ビットマップ
     */
    public Bitmap loadBitmapFromResourceDefault(int resId, int width, int height, Bitmap.Config config, boolean useCache, final ImageLoader.ImageListener listener) {
        return loadBitmapFromResource(resId, width, height, config, useCache, false, listener);
    }

    /**
     * Uriからビットマップを取得する.
     * @param aUri 取得対象
     * @param scale 拡大率
     * @param config デコード設定
     * @return ビットマップ
     */
    public Bitmap loadScaledBitmap(UriWithAuth aUri, float scale, Bitmap.Config config) {
        // This always uses the memory cache (true) and never the disk cache (false).
        final Bitmap origin = ImageLoader.getInstance().loadScaledImage(aUri, scale, config, true, false, null);
        if (origin == null || origin.isRecycled()) {
            return null;
        }
        // The caller gets its own mutable copy in the requested config, so drawing on it leaves
        // the loaded bitmap untouched. Bitmap.copy can return null when the copy cannot be made.
        return origin.copy(config, true);
    }

    /**
     * Uriからビットマップを取得する.
     * @param uri 取得対象
     * @param scale 拡大率
     * @param config デコード設定
     * @return ビットマップ
     */
    public Bitmap loadScaledBitmapFromUri(Uri uri, float scale, Bitmap.Config config) {
        return loadScaledBitmap(new UriWithAuth(uri), scale, config);
    }

    /**
     * ImageGroupからビットマップを取得する.
     * @param group 取得対象
     * @param scale 拡大率
     * @param config デコード設定
     * @return ビットマップ
     */
    public Bitmap loadScaledBitmapFromGroup(ImageRequest group, float scale, Bitmap.Config config) {
        // Only the request's URI is used. Its width and height are ignored in favour of scale.
        return loadScaledBitmap(group.uri, scale, config);
    }

    /**
     * キャッシュ済みファイルを取得.
     * キャッシュが存在しない場合はnullとなる
     * @param uri キャッシュキー
     * @param width 横幅
     * @param height 縦幅
     * @param config デコード設定
     * @return キャッシュファイル
     */
    public File cacheToFile(UriWithAuth uri, int width, int height, Bitmap.Config config) {
        // Unlike resolveFile, this first loads the image, which may fill the cache. The file is
        // only looked up afterwards, under the same URI, width and height key.
        Bitmap origin = ImageLoader.getInstance().loadImage(uri, width, height, config, true, false, null);
        if (origin == null || origin.isRecycled()) {
            return null;
        }

        CacheStore.ImageSourceType sourceType = CacheStore.CacheRequest.isOnline(uri)
                ? CacheStore.ImageSourceType.ONLINE
                : CacheStore.ImageSourceType.LOCAL_FILE;
        CacheStore.CacheRequest request = new CacheStore.CacheRequest(uri, width, height);
        if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCache(sourceType, request)) {
            return com.quatefen.sdk_common.image.ImageLoader.getInstance().getCacheFile(context, sourceType, request, config);
        }

        return null;
    }

    /**
     * キャッシュ済みファイルを取得.
     * キャッシュが存在しない場合はnullとなる
     * @param uri キャッシュキー
     * @param credential 認証情報
     * @param width 横幅
     * @param height 縦幅
     * @param config デコード設定
     * @return キャッシュファイル
     */
    public File cacheToFileFromUri(Uri uri, String credential, int width, int height, Bitmap.Config config) {
        return cacheToFile(new UriWithAuth(uri, credential), width, height, config);
    }

    /**
     * キャッシュ済みファイルを取得します。（読取のみ）
     * キャッシュが存在しない場合はnullとなる
     * @param uri キャッシュキー
     * @param width 横幅
     * @param height 縦幅
     * @param config デコード設定
     * @return キャッシュファイル
     */
    public File resolveFile(UriWithAuth uri, int width, int height, Bitmap.Config config) {
        // Read-only lookup that never starts a load. It returns null whenever no entry exists for
        // this URI, width and height.
        CacheStore.ImageSourceType sourceType = CacheStore.CacheRequest.isOnline(uri)
                ? CacheStore.ImageSourceType.ONLINE
                : CacheStore.ImageSourceType.LOCAL_FILE;
        CacheStore.CacheRequest request = new CacheStore.CacheRequest(uri, width, height);
        if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCache(sourceType, request)) {
            return com.quatefen.sdk_common.image.ImageLoader.getInstance().getCacheFile(context, sourceType, request, config);
        }

        return null;
    }

    /**
     * Same as cacheToFileFromUri, except that no load is triggered.
     */
    public File resolveFileFromUri(Uri uri, String credential, int width, int height, Bitmap.Config config) {
        return resolveFile(new UriWithAuth(uri, credential), width, height, config);
    }

    /**
     * {@link ImageLoader.OnCompletedListener}用Adapter.
     */
    public static abstract class BitmapCacheListenerAdapter implements ImageLoader.OnCompletedListener, ImageLoader.ImageListener, ImageLoader.OnCancelledListener {

        /**
         * Every callback is a no-op, so subclasses override only the events they care about.
         */
        @Override
        public void onLoadingStarted(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
        }

        @Override
        public void onLoadingFinished(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
        }

        @Override
        public void onLoadingFailed(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
        }

        @Override
        public void onLoadingComplete(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
        }

        @Override
        public void onLoadingCancelled(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
        }

        @Override
        public void onLoadingDuplicated(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
        }
    }
}
