/*
 * Holds the application context, an LruCache of AnyCache entries and the storage folder and file
 * name for a cache; subclasses can override getCacheDir and cacheName to change where it is
 * stored.
 */
package com.quatefen.open.content.cache;

import android.content.Context;
import android.util.LruCache;

import com.quatefen.open.db.InternalContract;

import java.io.File;

/**
 * キャッシュ管理<br>
 * <ul>
 *   <li>キャッシュストレージの保存先<br><code>protected File getCacheDir(Context context)</code></li>
 *   <li>キャッシュストレージのファイル名<br><code>protected String cacheName()</code></li>
 * </ul>
 *
 */
public class AnyCacheStore {
    private Context context = null;
    /**
     * With LruCache's default size of one per entry, 16 caps the cache at 16 entries before the
     * least recently used one is evicted.
     */
    private final LruCache<String, InternalContract.AnyCache> cache = new LruCache<>(
            16);
    private final String simpleName = this.getClass().getSimpleName();

    /**
     * インスタンス取得
     */
    public AnyCacheStore(Context context) {
        // The application context is kept instead of the one passed in, so the store holds no
        // shorter-lived context.
        this.context = context.getApplicationContext();
    }

    /**
     * キャッシュストレージ保存先取得
     */
    protected File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    /**
     * キャッシュストレージのファイル名取得
     */
    protected String cacheName() {
        return "any_cache";
    }
}
