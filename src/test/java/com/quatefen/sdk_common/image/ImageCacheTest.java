/*
 * Checks cache keys, the in-memory BitmapCache and the disk cache behind ImageLoader, with real
 * pixels written and read back. setUp binds the BitmapCache singleton to the application and
 * clears it, since the singleton keeps entries from one test to the next. An entry is keyed by
 * source type plus a CacheRequest. The request's base key names the source, and its full key adds
 * the requested size. Removing with a request that has no size drops every size of that source,
 * but only within the given source type.
 */
package com.quatefen.sdk_common.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.quatefen.sdk_common.image.CacheStore.CacheRequest;
import com.quatefen.sdk_common.image.CacheStore.DrawableResource;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Native graphics mode gives a Bitmap real pixel storage, which the red-pixel and disk round-trip
 * checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Sets the context first, then clears whatever earlier tests left in the shared singleton.
        BitmapCache.getInstance().setContext(context);
        BitmapCache.getInstance().clearAll();
    }

    private static Bitmap bitmap(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Fills every pixel red, so any pixel read back can be compared with Color.RED.
        b.eraseColor(Color.RED);
        return b;
    }

    @Test
    public void keysShareTheSourceAndDifferBySize() {
        CacheRequest small = new CacheRequest(Uri.parse("https://h.example/a.png"), 10, 10);
        CacheRequest big = new CacheRequest(Uri.parse("https://h.example/a.png"), 20, 20);
        // Same URI at different sizes gives one base key but two full keys.
        assertEquals(small.getBaseKey(), big.getBaseKey());
        assertNotEquals(small.getKey(), big.getKey());
        // After being resized to 10x10 the two requests are equal, so equality depends on the
        // current size as well as the source.
        big.setRequestSize(10, 10);
        assertEquals(small, big);
        // An https URI counts as online.
        assertTrue(small.isOnline());
        // A request built from a path string is a file request, equal to one built from the same
        // File.
        CacheRequest file = new CacheRequest("/data/x.png");
        assertTrue(file.isFile());
        assertEquals(new CacheRequest(new File("/data/x.png")), file);
        // getResourceId gives a DrawableResource's id and 0 for any other kind of request.
        assertEquals(7, DrawableResource.getResourceId(new DrawableResource(7)));
        assertEquals(0, DrawableResource.getResourceId(file));
    }

    @Test
    public void removingOptionsDropsEveryVariantOfOneSourceOnly() {
        BitmapCache cache = BitmapCache.getInstance();
        Uri uri = Uri.parse("file:///data/photo.jpg");
        cache.putBitmap(ImageSourceType.LOCAL_FILE, new CacheRequest(uri, 10, 10), bitmap(10, 10));
        cache.putBitmap(ImageSourceType.LOCAL_FILE, new CacheRequest(uri, 20, 20), bitmap(20, 20));
        // Same URI and size as the first entry, but under ONLINE, a separate partition of the
        // cache.
        cache.putBitmap(ImageSourceType.ONLINE, new CacheRequest(uri, 10, 10), bitmap(10, 10));
        // A request with no size selects the whole source, so both LOCAL_FILE sizes go.
        cache.removeOptions(ImageSourceType.LOCAL_FILE, new CacheRequest(uri));
        assertNull(cache.getBitmap(ImageSourceType.LOCAL_FILE, new CacheRequest(uri, 10, 10)));
        assertNull(cache.getBitmap(ImageSourceType.LOCAL_FILE, new CacheRequest(uri, 20, 20)));
        // The ONLINE entry is still there, because removal stays within the given source type.
        assertNotNull(cache.getBitmap(ImageSourceType.ONLINE, new CacheRequest(uri, 10, 10)));
    }

    @Test
    public void diskCacheKeepsBitmapsUntilTheSourceIsRemoved() {
        ImageLoader loader = ImageLoader.getInstance();
        CacheRequest key = new CacheRequest(Uri.parse("https://h.example/b.png"), 30, 20);
        // Writes the disk-cache file for this exact 30x20 key.
        loader.saveBitmap(context, ImageSourceType.ONLINE, key, bitmap(30, 20));
        assertTrue(loader.hasCacheFile(ImageSourceType.ONLINE, key));
        // A different size of the same source has no file of its own.
        assertFalse(loader.hasCacheFile(ImageSourceType.ONLINE, new CacheRequest(Uri.parse("https://h.example/b.png"), 60, 40)));

        // Clears memory so the next load must come from disk.
        BitmapCache.getInstance().clearAll();
        Bitmap read = loader.loadBitmap(context, ImageSourceType.ONLINE, key, Bitmap.Config.ARGB_8888);
        assertNotNull(read);
        assertEquals(30, read.getWidth());
        // Pixel (3, 3) lies inside the 30x20 image and is still red after the disk round trip.
        assertEquals(Color.RED, read.getPixel(3, 3));
        // getSize reports the cached dimensions; a height of 20 matches what was saved.
        assertEquals(20, loader.getSize(ImageSourceType.ONLINE, key).height());

        // Evicting with a request that has no size removes the source's cached data.
        loader.evict(context, ImageSourceType.ONLINE, new CacheRequest(Uri.parse("https://h.example/b.png")));
        assertFalse(loader.hasCache(ImageSourceType.ONLINE, key));
        // The load now finds nothing and returns null; the config argument is null here.
        assertNull(loader.loadBitmap(context, ImageSourceType.ONLINE, key, null));
    }
}
