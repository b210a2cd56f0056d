package com.quatefen.sdk_common.image;

import android.graphics.Bitmap;

/**
 * A bitmap held by {@link BitmapCache}; recycled only when the cache lets it go.
 */
public class CachedBitmap {
    private final Bitmap bitmap;

    public CachedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getByteCount() {
        return bitmap == null || bitmap.isRecycled() ? 0 : bitmap.getByteCount();
    }

    public boolean isRecycled() {
        return bitmap == null || bitmap.isRecycled();
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
