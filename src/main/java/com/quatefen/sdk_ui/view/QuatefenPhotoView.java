/*
 * Photo view whose only supported way to show an image is setQuatefenPhoto, which installs a
 * CacheDrawable subclass backed by the shared image loader. Once the bitmap is available, each
 * draw resizes the host view's layout params to the bitmap's pixel size. It then scales the bitmap
 * to fit the parent's inner width and the bounds' height, and can draw a border through
 * drawBorder. Until then it paints a tinted placeholder box sized from the resolved or requested
 * dimensions and schedules retries, at most five per drawable. The other setImageCacheBitmap
 * overloads throw.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.CacheStore.CacheRequest;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ThemeColors;

import java.lang.ref.WeakReference;

/** フォトライブラリ用BitmapCacheView */
public class QuatefenPhotoView extends BitmapCacheView {
    /** debug */
    private static final String TAG = "QuatefenPhotoView";

    public QuatefenPhotoView(Context context) {
        super(context);
    }

    public QuatefenPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuatefenPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setQuatefenPhoto(ImageSourceType group, ImageKey itemId, Bitmap.Config temporaryConfig, boolean border) {
        setImageDrawable(null);
        // Each call builds a new drawable, so the reusable rect, paint and retry counter below
        // start fresh for every photo.
        setImageDrawable(new CacheDrawable(new WeakReference<View>(this), com.quatefen.sdk_common.image.ImageLoader.getInstance(), group, itemId, temporaryConfig) {
            private RectF borderRect = new RectF();
            private Paint borderPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            private DimensionConverter converter = new DimensionConverter(getContext());
            private int drawAttempts = 0;

            @Override
            protected void drawScaled(Canvas canvas, Matrix matrix, Paint paint, Rect bounds) {
                final View view = getView();
                // The view is held weakly; once it is gone, or is not a QuatefenPhotoView, nothing is
                // drawn.
                if (!(view instanceof QuatefenPhotoView)) {
                    return;
                }
                final Bitmap bitmap = loadBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    final QuatefenPhotoView photoView = (QuatefenPhotoView) view;
                    // Layout params follow the bitmap's own pixel size; setViewSize changes them
                    // only when they differ, so repeated draws do not keep requesting layout.
                    photoView.setViewSize(bitmap.getWidth(), bitmap.getHeight());
                    final Rect targetBounds = getBounds();
                    int finalWidth = targetBounds.width();
                    int finalHeight = targetBounds.height();
                    try {
                        // The available width is the parent's width minus its horizontal padding,
                        // while the height stays that of the bounds; for example, a 720 px parent
                        // with 16 px padding on each side gives 688, and a 1376x1000 bitmap in
                        // 1000 px tall bounds scales by min(0.5, 1.0) = 0.5.
                        if (getParent() instanceof View) {
                            final View parent = (View) getParent();
                            finalWidth = parent.getWidth() - (parent.getPaddingLeft() + parent.getPaddingRight());
                        }
                        float scale = Math.min((float) finalWidth / (float) bitmap.getWidth(), (float) finalHeight / (float) bitmap.getHeight());
                        matrix.reset();
                        matrix.postScale(scale, scale);
                        canvas.drawBitmap(bitmap, matrix, paint);
                        // The drawn size replaces the available size so the border fits the image:
                        // 1376 and 1000 at scale 0.5 become 688 and 500.
                        finalWidth = Math.round((float) bitmap.getWidth() * scale);
                        finalHeight = Math.round((float) bitmap.getHeight() * scale);

                    } catch (Throwable t) {
                        // Draw failures are logged only when debug is enabled; the border is still
                        // drawn using whatever sizes were set before the failure.
                        if (AppBuildConfig.debugEnabled) {
                            Log.d(TAG, String.format("Failed to drawBitmap. (group : %s, itemId : %s)", getGroup().value(), getItemId()), t);
                        }
                    }
                    if (border) {
                        borderRect.set(0, 0, finalWidth, finalHeight);
                        photoView.drawBorder(canvas, borderPaint, borderRect, converter);
                    }
                    // Returning here skips the placeholder and the retry scheduling.
                    return;
                }
                // Without a bitmap, the placeholder size comes from resolveSize, otherwise from
                // the requested size carried by a CacheRequest key; with neither, only a retry is
                // scheduled.
                final Dimension size = resolveSize();
                final ImageKey id = getItemId();
                if (size != null || id instanceof CacheRequest) {
                    final int finalWidth = size != null ? size.width() : ((CacheRequest) id).getWidth();
                    final int finalHeight = size != null ? size.height() : ((CacheRequest) id).getHeight();
                    ((QuatefenPhotoView)view).setViewSize(finalWidth, finalHeight);

                    final CalendarColorSet colorSet = ThemeManager.getInstance().getThemeSource().getPaletteHolder().getCommonPalette();
                    borderRect.set(0, 0, finalWidth, finalHeight);
                    // A faint fill is drawn first, then an outline in the same title colour with a
                    // higher alpha value.
                    borderPaint.setColor(ThemeColors.withAlpha(colorSet.title_color, 24));
                    borderPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(borderRect, borderPaint);
                    borderPaint.setStrokeWidth(converter.dpToPx(1.0f));
                    // The stroke straddles the rectangle edge, so the rect is inset by half its
                    // width to keep the outline inside the box; a 2 px stroke is inset by 1 px on
                    // each side.
                    float strokeWidth = borderPaint.getStrokeWidth() / 2f;
                    borderRect.left += strokeWidth;
                    borderRect.right -= strokeWidth;
                    borderRect.top += strokeWidth;
                    borderRect.bottom -= strokeWidth;
                    borderPaint.setColor(ThemeColors.withAlpha(colorSet.title_color, 64));
                    borderPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(borderRect, borderPaint);
                }

                // The counter rises only when scheduleRetry reports success, so at most five
                // retries are scheduled per drawable; attempts that fail to schedule do not count.
                if (drawAttempts < 5) {
                    if (scheduleRetry()) {
                        drawAttempts++;
                    }
                }
            }
        });
    }

    /**
     * Does nothing when the view has no layout params yet; setLayoutParams, which requests a new
     * layout, is called only on an actual change.
     */
    private void setViewSize(final int width, final int height) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            if (params.width != width || params.height != height) {
                params.width = width;
                params.height = height;
                setLayoutParams(params);
            }
        }
    }

    /** {@inheritDoc} */
    @Deprecated
    @Override
    public void setImageCacheBitmap(com.quatefen.sdk_common.image.ImageLoader bitmapLoader, ImageSourceType group, ImageKey itemId) {
        // These overloads throw so that drawables are installed only through setQuatefenPhoto.
        throw new UnsupportedOperationException("Please use the setQuatefenPhoto.");
    }

    /** {@inheritDoc} */
    @Deprecated
    @Override
    public void setImageCacheBitmap(BitmapCache cacheStore, ImageSourceType group, ImageKey itemId) {
        throw new UnsupportedOperationException("Please use the setQuatefenPhoto.");
    }

    /** {@inheritDoc} */
    @Deprecated
    @Override
    public void setImageCacheBitmap(com.quatefen.sdk_common.image.ImageLoader bitmapLoader, ImageSourceType group, ImageKey itemId, Bitmap.Config temporaryConfig) {
        throw new UnsupportedOperationException("Please use the setQuatefenPhoto.");
    }

    /**
     * 囲み線を描画
     */
    private void drawBorder(Canvas canvas, Paint strokePaint, RectF bounds, DimensionConverter converter) {
        // Returns without drawing when any drawing argument is missing.
        if (canvas == null || strokePaint == null || bounds == null) {
            return;
        }
        // 囲み線を描画
        final ThemeSource theme = ThemeManager.getInstance().getThemeSource();
        theme.getPaletteHolder();
        final CalendarColorSet commonPalette = theme.getColorSet();
        // The border colour is an even blend of the theme's title and background colours.
        strokePaint.setColor(ThemeColors.blendEvenly(commonPalette.title_color, commonPalette.back_color));
        final Pair<Float, Float> leftTop = new Pair<>(bounds.left, bounds.top);
        final Pair<Float, Float> rightTop = new Pair<>(bounds.right, bounds.top);
        final Pair<Float, Float> leftBottom = new Pair<>(bounds.left, bounds.bottom);
        final Pair<Float, Float> rightBottom = new Pair<>(bounds.right, bounds.bottom);
        strokePaint.setStrokeWidth(converter.dpToPx(1.0f));
        // Each line is shifted inward by half the stroke width, and the side lines are shortened
        // by the same amount at both ends; with bounds 0,0,688,500 and w = 1, the top line runs at
        // y = 1 and the left line at x = 1 from y = 1 to 499.
        float w = strokePaint.getStrokeWidth() / 2f;
        canvas.drawLine(leftTop.first,     leftTop.second     + w, rightTop.first,    rightTop.second    + w, strokePaint); // top
        canvas.drawLine(leftBottom.first,  leftBottom.second  - w, rightBottom.first, rightBottom.second - w, strokePaint); // bottom
        canvas.drawLine(leftTop.first    + w, leftTop.second    + w, leftBottom.first + w, leftBottom.second  - w, strokePaint);  // left
        canvas.drawLine(rightTop.first   - w, rightTop.second   + w, rightBottom.first- w, rightBottom.second - w, strokePaint); // right
    }

}
