/*
 * Image view for app resources whose onMeasure keeps the image's aspect ratio in WIDTH or HEIGHT
 * adjust mode. It computes the other side the same way as the fixed-side formulas, but takes the
 * natural size from measureResource instead of from the drawable. measureResource turns the
 * drawable's cache key into a resource ID and decodes only the image bounds. When that yields no
 * size, the incoming measure spec is used unchanged.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.image.CacheStore.DrawableResource;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;

/**
 * アプリリソース専用のUniversalImageView
 * 縦横の比率を維持するための描画を提供する
 */
public class ResourceImageView extends UniversalImageView {
    public ResourceImageView(Context context) {
        super(context);
    }

    public ResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResourceImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** 自然な形でサイズ調整 */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final ScaleMode adjust = getAdjust();
        if (adjust == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (ScaleMode.WIDTH.equals(adjust)) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpec = heightMeasureSpec;
            try {
                Drawable drawable = this.getDrawable();
                if (width > 0 && drawable instanceof BitmapCacheView.CacheDrawable) {
                    final BitmapCacheView.CacheDrawable cached = (BitmapCacheView.CacheDrawable) drawable;
                    // The size is read from the resource each time the view is measured, whether
                    // or not the cached bitmap has loaded yet.
                    final Dimension size = measureResource(cached.getGroup(), cached.getItemId());
                    if (size != null) {
                        heightSpec = MeasureSpec.makeMeasureSpec(Math.round((float) size.height() * ((float) width / (float) size.width())), MeasureSpec.EXACTLY);
                    }
                }
            } finally {
                super.onMeasure(widthMeasureSpec, heightSpec);
            }
        } else if (ScaleMode.HEIGHT.equals(adjust)) {
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            int widthSpec = widthMeasureSpec;
            try {
                Drawable drawable = this.getDrawable();
                if (height > 0 && drawable instanceof BitmapCacheView.CacheDrawable) {
                    final BitmapCacheView.CacheDrawable cached = (BitmapCacheView.CacheDrawable) drawable;
                    final Dimension size = measureResource(cached.getGroup(), cached.getItemId());
                    if (size != null) {
                        // For example, a height of 200 and a 300x150 resource give an exact width
                        // spec of round(300 * 200 / 150) = 400.
                        widthSpec = MeasureSpec.makeMeasureSpec(Math.round((float) size.width() * ((float) height / (float) size.height())), MeasureSpec.EXACTLY);
                    }
                }
            } finally {
                super.onMeasure(widthSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** resourceで指定された画像からサイズ計測 */
    public Dimension measureResource(final ImageSourceType group, final ImageKey itemId) {
        // A key that maps to no resource gives -1, and the method then returns null.
        final int id = DrawableResource.getResourceId(itemId);
        if (id != -1) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeResource allocates no bitmap and only fills
            // outWidth and outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), id, options);
            final int width = options.outWidth;
            final int height = options.outHeight;
            // Non-positive dimensions, which are left when the resource cannot be decoded as a
            // bitmap, yield null so the caller keeps its original spec.
            if (width > 0 && height > 0) {
                return new Dimension(width, height);
            }
        }
        return null;
    }

}
