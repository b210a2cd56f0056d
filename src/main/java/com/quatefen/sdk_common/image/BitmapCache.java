/*
 * Keeps decoded bitmaps in one shared LruCache sized in kilobytes, under keys built from an owner
 * type and an ImageKey. Each owner's full keys are also recorded in keysByOwner so removeAll,
 * removeOptions and clearAll can find the entries to drop. Bitmaps leaving the cache are not
 * recycled at once: the LruCache subclass parks them in a pending map and recycles the oldest only
 * when live plus pending size reaches the limit. Every cache access locks on lruCache.
 */
package com.quatefen.sdk_common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.quatefen.sdk_common.AppBuildConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class BitmapCache implements CacheStore {

    private static final String TAG = CacheStore.class.getSimpleName();

    private final LruCache<String, CachedBitmap> lruCache;
    private final Map<ImageSourceType, Set<String>> keysByOwner;
    private Context context = null;

    private BitmapCache() {
        // Despite its name, memoryClass holds the heap limit in KB, and the cache gets a sixth of
        // it: a 268435456-byte heap gives 262144 KB and a 43691 KB cache.
        final int memoryClass = Math.round((float) Runtime.getRuntime().maxMemory() / 1024f);
        final int cacheSize = Math.round((float) memoryClass / 6f);
        if (AppBuildConfig.debugEnabled) Log.d(TAG, String.format("maxMemory=%d, cacheSize=%d", memoryClass, cacheSize));

        keysByOwner = new HashMap<>();
        lruCache = new LruCache<String, CachedBitmap>(/*キャッシュサイズ*/cacheSize) {
            // 削除済みでまだリサイクルしていないビットマップとそのサイズ(KB)
            private final Map<CachedBitmap, Integer> sizes = Collections.synchronizedMap(new LinkedHashMap<CachedBitmap, Integer>());
            // Sum of the KB values in sizes; together with size() it is compared against
            // maxSize().
            private int totalSize = 0;

            @Override
            protected void entryRemoved(boolean evicted, String key, CachedBitmap oldValue, CachedBitmap newValue) {
                recordRemoval(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, CachedBitmap value) {
                return sizeOfEntry(key, value);
            }

            protected int sizeOfEntry(String key, CachedBitmap value) {
                // Entry weight is the byte count rounded to whole KB, matching the unit of
                // cacheSize; a bitmap under 512 bytes weighs 0.
                return Math.round((float) (value == null ? 0 : value.getByteCount()) / 1024f);
            }

            protected void recordRemoval(boolean evicted, String key, CachedBitmap oldValue, CachedBitmap newValue) {
                if (AppBuildConfig.debugEnabled){
                    int oldValueSize = Math.round((float) (oldValue == null ? 0 : oldValue.getByteCount()) / 1024f);
                    int newValueSize = Math.round((float) (newValue == null ? 0 : newValue.getByteCount()) / 1024f);
                    Log.d(TAG, String.format("entryRemoved (%d / %d) : [o=%d, n=%d] : %s", size() + totalSize, maxSize(), oldValueSize, newValueSize, key));
                }
                // Every removal, whether eviction, explicit remove or replacement by put, parks
                // the old bitmap here instead of recycling it, so it stays usable until the
                // pending budget below forces a recycle.
                if (oldValue != null) {
                    int size = Math.round(oldValue.getByteCount() / 1024f);
                    sizes.put(oldValue, size);
                    totalSize += size;
                }
                // Example: limit 1000 KB, 700 KB live, pending A 200 then B 150 gives 1050, so A
                // is taken, the sum falls to 850 and the loop stops with B still pending.
                if (totalSize + size() >= maxSize()) {
                    Set<CachedBitmap> recycle = new HashSet<>();
                    try {
                        Iterator<Map.Entry<CachedBitmap, Integer>> iterator = sizes.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<CachedBitmap, Integer> entry = iterator.next();
                            recycle.add(entry.getKey());
                            totalSize -= entry.getValue();
                            if (AppBuildConfig.debugEnabled) Log.d(TAG, String.format("recycle (%d / %d) : [i=%d]", (totalSize + size()), maxSize(), entry.getValue()));
                            if (totalSize + size() < maxSize()) {
                                break;
                            }
                        }
                    }
                    finally {
                        // Bitmaps are removed from sizes and recycled only after iteration, which
                        // avoids changing the map while iterating it, and in finally so ones
                        // already taken are recycled even if the loop throws.
                        for (CachedBitmap entry : recycle) {
                            sizes.remove(entry);
                            entry.recycle();
                        }
                    }
                }
            }
        };
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Keeps the application context rather than the one passed in; context must not be null.
        this.context = context.getApplicationContext();
    }

    private boolean containsKey(String key) {
        synchronized (this.lruCache) {
            return getActiveEntry(key) != null;
        }
    }

    /**
     * Returns null both for a miss and for a recycled bitmap, which stays in the cache;
     * LruCache.get also marks a hit as most recently used, so contains affects eviction order too.
     */
    private CachedBitmap getActiveEntry(String key) {
        synchronized (this.lruCache) {
            CachedBitmap bitmap = this.lruCache.get(key);
            if (bitmap == null) {
                if (AppBuildConfig.debugEnabled) Log.v(TAG, String.format("BitmapCache.get : deactive (is null) : %s", key));
                return null;
            }
            else if (bitmap.isRecycled()) {
                if (AppBuildConfig.debugEnabled) Log.v(TAG, String.format("BitmapCache.get : deactive (is recycled) : %s", key));
                return null;
            }
            if (AppBuildConfig.debugEnabled) Log.v(TAG, String.format("BitmapCache.get : active : %s", key));
            return bitmap;
        }
    }

    private void storeEntry(String key, CachedBitmap bitmap) {
        synchronized (this.lruCache) {
            this.lruCache.put(key, bitmap);
        }
    }

    private String buildPrefix(ImageSourceType owner, ImageKey key) {
        // Owner value v, base key b and option key o give v@@@b_opt_o; every option of one base
        // key shares the prefix up to _opt_, which removeOptions matches on.
        return owner.value() + "@@@" + key.getBaseKey() + "_opt_";
    }

    private String buildKey(ImageSourceType owner, ImageKey key) {
        return buildPrefix(owner, key) + key.getOptionKey();
    }

    public boolean contains(ImageSourceType owner, ImageKey key) {
        return containsKey(buildKey(owner, key));
    }

    public CachedBitmap getEntry(ImageSourceType owner, ImageKey key) {
        return getActiveEntry(buildKey(owner, key));
    }

    @Override
    public Bitmap getBitmap(ImageSourceType owner, ImageKey key) {
        CachedBitmap bitmap = getEntry(owner, key);
        return bitmap == null ? null : bitmap.getBitmap();
    }

    public void putEntry(ImageSourceType owner, ImageKey key, CachedBitmap bitmap) {
        synchronized (this.lruCache) {
            storeEntry(buildKey(owner, key), bitmap);
            // keysByOwner only grows here; LruCache evictions do not touch it, so it can list keys
            // that are already gone, and removing those later does nothing.
            Set<String> keys = this.keysByOwner.get(owner);
            if (keys == null) {
                keys = new HashSet<>();
            }
            keys.add(buildKey(owner, key));
            this.keysByOwner.put(owner, keys);
        }
    }

    public void putBitmap(ImageSourceType owner, ImageKey key, Bitmap bitmap) {
        // Wraps in a new CachedBitmap on each call, so putting the same key again sends the
        // previous wrapper through entryRemoved into the pending recycle map.
        putEntry(owner, key, new CachedBitmap(bitmap));
    }

    public void removeAll(ImageSourceType owner) {
        synchronized (this.lruCache) {
            Set<String> keys = this.keysByOwner.get(owner);
            if (keys != null) {
                for (String key : keys) {
                    this.lruCache.remove(key);
                }
                this.keysByOwner.remove(owner);
            }
        }
    }

    public void removeOptions(ImageSourceType owner, ImageKey key) {
        synchronized (this.lruCache) {
            Set<String> keys = this.keysByOwner.get(owner);
            if (keys != null) {
                String prefix = buildPrefix(owner, key);
                Set<String> removedKeys = new HashSet<>();
                for (String k : keys) {
                    if (k.startsWith(prefix)) {
                        this.lruCache.remove(k);
                        removedKeys.add(k);
                    }
                }
                keys.removeAll(removedKeys);
            }
        }
    }

    /** Drops every variant of the key so that it is loaded again on the next request. */
    public void refresh(ImageSourceType owner, ImageKey key) {
        removeOptions(owner, key);
    }

    public void clearAll() {
        synchronized (this.lruCache) {
            // Iterates a copy of the owners because removeAll deletes from keysByOwner; the nested
            // lock is reentrant.
            for (ImageSourceType owner : new HashSet<>(keysByOwner.keySet())) {
                removeAll(owner);
            }
        }
    }

    /**
     * The holder class defers building the cache until getInstance first runs, and JVM class
     * initialisation makes that happen once.
     */
    private static class SingletonHolder {
        private static final BitmapCache INSTANCE;
        static {
            INSTANCE = new BitmapCache();
        }
    }

    public static BitmapCache getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
