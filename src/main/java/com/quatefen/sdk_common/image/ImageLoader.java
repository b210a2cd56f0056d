package com.quatefen.sdk_common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.files.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The disk-backed bitmap cache: decoded bitmaps are kept in memory ({@link BitmapCache}) and as
 * PNG files under cache/bitmap_cache/&lt;owner&gt;/&lt;md5 of base key&gt;/&lt;md5 of option key&gt;.png,
 * so that all variants of one source can be dropped together.
 */
public class ImageLoader implements CacheStore {

    private static final String TAG = "ImageLoader";
    private static final String DIR = "bitmap_cache";

    /** A cache file exists but cannot be read back. */
    public static class LoadException extends Exception {
        public LoadException(String message) {
            super(message);
        }
    }

    private static final ImageLoader INSTANCE = new ImageLoader();

    private volatile CacheStorage storage;
    private volatile Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    private ImageLoader() {
    }

    /** The storage of downloaded files. */
    public void setStorage(CacheStorage storage) {
        this.storage = storage;
    }

    public void setContext(Context context) {
        context(context);
    }

    public CacheStorage getStorage() {
        return storage;
    }

    private Context context(Context given) {
        if (given != null) {
            this.context = given.getApplicationContext() != null ? given.getApplicationContext() : given;
            return this.context;
        }
        if (this.context == null) {
            this.context = BitmapCache.getInstance().getContext();
        }
        return this.context;
    }

    /** The directory that holds all variants of key's source. */
    File getBaseDir(Context context, ImageSourceType owner, ImageKey key) {
        return new File(new File(new File(context.getCacheDir(), DIR), owner.value()), AbstractCacheStorage.hash(key.getBaseKey()));
    }

    /** The cache file of key (whether it exists or not); null without a context. */
    File cacheFileOf(Context context, ImageSourceType owner, ImageKey key) {
        Context ctx = context(context);
        if (ctx == null || owner == null || key == null) {
            return null;
        }
        return new File(getBaseDir(ctx, owner, key), AbstractCacheStorage.hash(key.getOptionKey()) + ".png");
    }

    // ---- CacheStore

    /** The bitmap in memory, else read from its cache file; null when neither has it. */
    @Override
    public Bitmap getBitmap(ImageSourceType owner, ImageKey key) {
        return loadBitmap(null, owner, key, null);
    }

    // ---- load and save

    public Bitmap loadBitmap(Context context, ImageSourceType owner, ImageKey key, Bitmap.Config config) {
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(owner, key);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        File file = cacheFileOf(context, owner, key);
        if (!BitmapSizer.isCached(file)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (config != null) {
            options.inPreferredConfig = config;
        }
        bitmap = decode(file, options);
        file.setLastModified(System.currentTimeMillis());
        if (bitmap == null) {
            // unreadable: drop it so that it is loaded again from its source
            file.delete();
            return null;
        }
        BitmapCache.getInstance().putBitmap(owner, key, bitmap);
        return bitmap;
    }

    static Bitmap decode(File file, BitmapFactory.Options options) {
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /** Same as {@link #loadBitmap(Context, ImageSourceType, ImageKey, Bitmap.Config)}. */
    public Bitmap loadCachedBitmap(Context context, ImageSourceType owner, ImageKey key, Bitmap.Config config) {
        return loadBitmap(context, owner, key, config);
    }

    public void saveBitmap(Context context, ImageSourceType owner, ImageKey key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        BitmapCache.getInstance().putBitmap(owner, key, bitmap);
        File file = cacheFileOf(context, owner, key);
        if (file == null) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            if (BitmapSizer.compressToFile(bitmap, Bitmap.CompressFormat.PNG, 100, tmp) && tmp.renameTo(file)) {
                return;
            }
            tmp.delete();
        } catch (IOException e) {
            if (AppBuildConfig.debugEnabled) Log.w(TAG, "Failed to save bitmap cache file.", e);
        }
    }

    /** Drops every variant of key's source from memory and disk. */
    public void removeBitmap(Context context, ImageSourceType owner, ImageKey key) {
        BitmapCache.getInstance().removeOptions(owner, key);
        Context ctx = context(context);
        if (ctx != null && owner != null && key != null) {
            FileUtil.deleteRecursively(getBaseDir(ctx, owner, key));
        }
    }

    /** Same as {@link #removeBitmap(Context, ImageSourceType, ImageKey)}. */
    public void remove(Context context, ImageSourceType owner, ImageKey key) {
        removeBitmap(context, owner, key);
    }

    /** Same as {@link #removeBitmap(Context, ImageSourceType, ImageKey)}. */
    public void removeCache(Context context, ImageSourceType owner, ImageKey key) {
        removeBitmap(context, owner, key);
    }

    /** Same as {@link #removeBitmap(Context, ImageSourceType, ImageKey)}. */
    public void evict(Context context, ImageSourceType owner, ImageKey key) {
        removeBitmap(context, owner, key);
    }

    /** Same as {@link #removeBitmap(Context, ImageSourceType, ImageKey)}. */
    public void clearCache(Context context, ImageSourceType owner, ImageKey key) {
        removeBitmap(context, owner, key);
    }

    /** The source changed: drops the cached variants so that the next load reads it again. */
    public void invalidateCache(Context context, ImageSourceType owner, ImageKey key) {
        removeBitmap(context, owner, key);
    }

    /** Same as {@link #invalidateCache(Context, ImageSourceType, ImageKey)}. */
    public void refresh(Context context, ImageSourceType owner, ImageKey key) {
        removeBitmap(context, owner, key);
    }

    /** Same as {@link #invalidateCache(Context, ImageSourceType, ImageKey)}. */
    public void updateCache(Context context, ImageSourceType owner, ImageKey key) {
        removeBitmap(context, owner, key);
    }

    /**
     * Decodes a resource or file image into the cache in the background (online images are
     * loaded by the view loader, which downloads them).
     */
    public void preload(Context context, final ImageSourceType owner, final ImageKey key) {
        final Context ctx = context(context);
        if (ctx == null || owner == null || key == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadBitmap(ctx, owner, key, null) != null) {
                        return;
                    }
                    Bitmap bitmap = null;
                    if (key instanceof DrawableResource) {
                        bitmap = BitmapFactory.decodeResource(ctx.getResources(), ((DrawableResource) key).getResourceId());
                    } else if (key instanceof CacheRequest && ((CacheRequest) key).isFile()) {
                        CacheRequest r = (CacheRequest) key;
                        bitmap = BitmapSizer.decodeSampled(r.getUri().getPath(), r.getWidth(), r.getHeight(), null);
                    }
                    if (bitmap != null) {
                        saveBitmap(ctx, owner, key, bitmap);
                    }
                } catch (IOException | RuntimeException e) {
                    if (AppBuildConfig.debugEnabled) Log.w(TAG, "Failed to preload " + key, e);
                }
            }
        });
    }

    /** Same as {@link #preload(Context, ImageSourceType, ImageKey)}. */
    public void load(Context context, ImageSourceType owner, ImageKey key) {
        preload(context, owner, key);
    }

    /** Same as {@link #preload(Context, ImageSourceType, ImageKey)}. */
    public void request(Context context, ImageSourceType owner, ImageKey key) {
        preload(context, owner, key);
    }

    // ---- queries

    /** True when key has a cache file. */
    public boolean hasCacheFile(ImageSourceType owner, ImageKey key) {
        return BitmapSizer.isCached(cacheFileOf(null, owner, key));
    }

    /** Same as {@link #hasCacheFile(ImageSourceType, ImageKey)}. */
    public boolean isCached(ImageSourceType owner, ImageKey key) {
        return hasCacheFile(owner, key);
    }

    /** True when key is in memory or has a cache file. */
    public boolean hasCache(ImageSourceType owner, ImageKey key) {
        return BitmapCache.getInstance().contains(owner, key) || hasCacheFile(owner, key);
    }

    /** The cache file of key, or null when there is none. */
    public File getCachedFile(Context context, ImageSourceType owner, ImageKey key, Bitmap.Config config) {
        File file = cacheFileOf(context, owner, key);
        if (!BitmapSizer.isCached(file)) {
            Bitmap bitmap = BitmapCache.getInstance().getBitmap(owner, key);
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            saveBitmap(context, owner, key, bitmap);
        }
        return BitmapSizer.isCached(file) ? file : null;
    }

    /** Same as {@link #getCachedFile(Context, ImageSourceType, ImageKey, Bitmap.Config)}. */
    public File getCacheFile(Context context, ImageSourceType owner, ImageKey key, Bitmap.Config config) {
        return getCachedFile(context, owner, key, config);
    }

    /**
     * True when key is not in memory but has a cache file to read it back from; a cache file that
     * is no image is dropped and reported.
     */
    public boolean shouldLoad(ImageSourceType owner, ImageKey key) throws LoadException {
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(owner, key);
        if (bitmap != null && !bitmap.isRecycled()) {
            return false;
        }
        File file = cacheFileOf(null, owner, key);
        if (!BitmapSizer.isCached(file)) {
            return false;
        }
        if (BitmapSizer.getImageSize(file.getAbsolutePath()) == null) {
            file.delete();
            throw new LoadException("Broken cache file: " + key);
        }
        return true;
    }

    /** Size of the cached image (memory or file), or null. */
    public Dimension getSize(ImageSourceType owner, ImageKey key) {
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(owner, key);
        if (bitmap != null && !bitmap.isRecycled()) {
            return new Dimension(bitmap.getWidth(), bitmap.getHeight());
        }
        File file = cacheFileOf(null, owner, key);
        return BitmapSizer.isCached(file) ? BitmapSizer.getImageSize(file.getAbsolutePath()) : null;
    }

    /** Same as {@link #getSize(ImageSourceType, ImageKey)}. */
    public Dimension getDimension(ImageSourceType owner, ImageKey key) {
        return getSize(owner, key);
    }

    public boolean hasSize(ImageSourceType owner, ImageKey key) {
        return getSize(owner, key) != null;
    }

    /** Deletes cache files not used for the given number of days. */
    public void cleanup(Context context, int days) {
        Context ctx = context(context);
        if (ctx == null) {
            return;
        }
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        cleanup(new File(ctx.getCacheDir(), DIR), limit);
    }

    private static void cleanup(File dir, long limit) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                cleanup(f, limit);
                String[] rest = f.list();
                if (rest != null && rest.length == 0) {
                    f.delete();
                }
            } else if (f.lastModified() < limit) {
                f.delete();
            }
        }
    }
}
