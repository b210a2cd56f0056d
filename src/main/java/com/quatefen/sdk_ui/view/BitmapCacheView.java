/*
 * Shows an image that is fetched lazily from a bitmap cache: the view installs a CacheDrawable,
 * and each draw asks the cache for the bitmap. If the bitmap is absent and the cache is an
 * ImageLoader that agrees to load it, the drawable requests an asynchronous reload and registers
 * itself as the listener. Loader callbacks and failed draws call scheduleRetry, which posts a
 * delayed message on a main-looper Handler, and handleMessage then invalidates the drawable so
 * draw runs again. Per-drawable loading, pending and scheduled flags plus fail and retry counters
 * gate how often this cycle repeats, and it ends once the view has been collected or more than
 * five failures were reported.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.BitmapSizer;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.ImageLoader;

import java.lang.ref.WeakReference;

/**
 * キャッシュをサポートするImageView
 *
 */
public class BitmapCacheView extends ImageView {
    public BitmapCacheView(Context context) {
        super(context);
        this.readAttributes(context, null, 0);
    }

    public BitmapCacheView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(context, attrs, 0);
    }

    public BitmapCacheView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readAttributes(context, attrs, defStyle);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Coming back on screen redraws the drawable, which makes it query the cache again, so an
        // image that failed while hidden gets another attempt.
        if(visibility == View.VISIBLE) {
            // リトライ
            postInvalidate();
        }
    }

    /**
     * Subclass hook for attributes; this variant drops defStyle and forwards to the two-argument
     * form, which reads nothing here, so a subclass may override either one.
     */
    protected void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
    }

    /**
     * キャッシュからビットマップを読み込むDrawableを描画対象にする。
     * Drawableの作成だけをここで行う。
     */
    public void setImageCacheBitmap(ImageLoader items, CacheStore.ImageSourceType group, CacheStore.ImageKey itemId, Bitmap.Config config) {
        setImageDrawable(null);
        // The drawable keeps only a weak reference to this view, so it does not keep the view
        // reachable; it loads nothing until its first draw.
        setImageDrawable(new CacheDrawable(new WeakReference<View>(this), items, group, itemId, config));
    }

    /**
     * キャッシュからビットマップを読み込むDrawableを描画対象にする
     */
    public void setImageCacheBitmap(ImageLoader items, CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
        setImageDrawable(null);
        setImageDrawable(new CacheDrawable(new WeakReference<View>(this), items, group, itemId));
    }

    /**
     * キャッシュからビットマップを読み込むDrawableを描画対象にする
     */
    public void setImageCacheBitmap(BitmapCache items, CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
        setImageDrawable(null);
        setImageDrawable(new CacheDrawable(new WeakReference<View>(this), items, group, itemId));
    }

    /**
     * キャッシュDrawable
     *
     */
    protected static class CacheDrawable extends Drawable implements Handler.Callback, com.quatefen.sdk_ui.util.ImageLoader.FullImageListener {
        private static final String TAG = "BitmapCacheView$a";

        /**
         * Weak so that a pending retry message or loader callback does not keep the view alive;
         * getView returns null once the view is collected, which stops handleMessage from
         * invalidating.
         */
        private final WeakReference<View> viewRef;
        /**
         * Typed as CacheStore; loadBitmap and resolveSize check at run time whether it is an
         * ImageLoader, since this code starts loads and asks for sizes only through that kind.
         */
        private final CacheStore cache;
        private final CacheStore.ImageSourceType group;
        private final CacheStore.ImageKey itemId;
        private final Bitmap.Config config;

        public CacheDrawable(WeakReference<View> viewRef, ImageLoader cache, CacheStore.ImageSourceType group, CacheStore.ImageKey itemId, Bitmap.Config config) {
            this.viewRef = viewRef;
            this.cache = cache;
            this.group = group;
            this.itemId = itemId;
            this.config = config;
        }

        public CacheDrawable(WeakReference<View> viewRef, BitmapCache cache, CacheStore.ImageSourceType group, CacheStore.ImageKey itemId, Bitmap.Config config) {
            this.viewRef = viewRef;
            this.cache = cache;
            this.group = group;
            this.itemId = itemId;
            this.config = config;
        }

        public CacheStore.ImageSourceType getGroup() {
            return group;
        }

        public CacheStore.ImageKey getItemId() {
            return itemId;
        }

        public Bitmap.Config getConfig() {
            return config;
        }

        public CacheDrawable(WeakReference<View> viewRef, ImageLoader cache, CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
            // Defaults to ARGB_8888, the config later passed to reloadAsync.
            this(viewRef, cache, group, itemId, Bitmap.Config.ARGB_8888);
        }

        public CacheDrawable(WeakReference<View> viewRef, BitmapCache cache, CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
            this(viewRef, cache, group, itemId, Bitmap.Config.ARGB_8888);
        }

        /**
         * Bound to the main looper, so handleMessage, and with it invalidateSelf, runs on the UI
         * thread whatever thread scheduleRetry was called from.
         */
        private final Handler handler = new Handler(Looper.getMainLooper(), this);

        /**
         * Paint, matrix and clip rect are created on first use and then reused by every draw,
         * avoiding allocations on the drawing path; setAlpha and setColorFilter change this same
         * Paint.
         */
        private Paint paint = null;
        private Matrix matrix = null;
        private Rect clipBounds = null;

        private Paint getPaint() {
            if(paint == null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
            }
            return paint;
        }

        private Matrix getMatrix() {
            if(matrix == null) {
                matrix = new Matrix();
            }
            return matrix;
        }

        private Rect getClipRect() {
            if(clipBounds == null) {
                clipBounds = new Rect();
            }
            return clipBounds;
        }

        @Override
        public void setAlpha(int alpha) {
            Paint paint = getPaint();
            // Invalidates only on a real change, so repeating the same alpha value causes no
            // redraw.
            if(alpha != paint.getAlpha()) {
                paint.setAlpha(alpha);
                invalidateSelf();
            }
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            getPaint().setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Always translucent, since the scaled bitmap may not cover the bounds or may be
            // missing entirely.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(Canvas canvas) {
            final Paint paint = getPaint();
            final Matrix matrix = getMatrix();
            final Rect clipRect = getClipRect();
            canvas.getClipBounds(clipRect);
            drawScaled(canvas, matrix, paint, clipRect);
        }

        @Override
        public void onLoadingFailed(CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
            // Only failures count toward the limit checked in scheduleRetry; after the sixth
            // failure no further retries are posted for this drawable.
            incrementFailCount();
        }

        @Override
        public void onLoadingCancelled(CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
        }

        @Override
        public void onLoadingComplete(CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
            // Asks for a redraw so the freshly cached bitmap is picked up; while loading is still
            // set, scheduleRetry returns without posting and onLoadingFinished schedules instead.
            scheduleRetry();
        }

        @Override
        public void onLoadingDetected(CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
        }

        @Override
        public void onLoadingStarted(CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
        }

        @Override
        public void onLoadingDuplicated(CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
        }

        @Override
        public void onLoadingFinished(CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
            // The loading flag is cleared first because scheduleRetry refuses to post while it is
            // set; both branches then schedule a redraw.
            finishLoading();
            if(isRetryPending()) {
                // 先ほどビットマップ読み込み保留があった場合再度ビットマップ読み込みを試みる
                clearRetryPending();
                scheduleRetry();
            } else {
                scheduleRetry();
            }
        }

        @Override
        public void onDetectedChange(CacheStore.ImageSourceType group, CacheStore.ImageKey itemId) {
        }

        protected Bitmap loadBitmap() {
            // キャッシュからビットマップ読み込み
            Bitmap bitmap = cache.getBitmap(group, itemId);
            // A recycled bitmap counts as missing, because drawing it would throw.
            if(bitmap == null || bitmap.isRecycled()) {
                // キャッシュにビットマップが存在しない場合、追加読み込み可能なキャッシュかどうかを確認
                if(cache instanceof ImageLoader) {
                    // 追加読み込み可能なキャッシュの場合
                    try {
                        // 自動読み込み対象かどうかを確認
                        if (((ImageLoader) cache).shouldLoad(group, itemId)) {
                            // Only one reload runs per drawable at a time; a draw during it
                            // records a pending retry that onLoadingFinished clears.
                            if(isLoading()) {
                                // 読み込み中の場合は読み込み完了後に再描画させるようにリトライを保留
                                markRetryPending();
                                return null;
                            }
                            // 自身の読み込みを開始させる
                            startLoading();
                            // 非同期読み込みを依頼
                            com.quatefen.sdk_ui.util.ImageLoader.getInstance().reloadAsync(group, itemId, config, this);
                        }
                    } catch (ImageLoader.LoadException e) {
                        // キャッシュのイメージ読み込み例外
                        if(AppBuildConfig.debugEnabled) Log.w(TAG, "Failed to load cache image.", e);
                        onDetectedChange(group, itemId);
                    }
                }
            }
            // Returns null or the unusable bitmap even when a load was just started; drawScaled
            // treats both as a miss and schedules a retry.
            return bitmap;
        }

        /**
         * Reports the image size without drawing: the cached bitmap's size first, then the size
         * the global loader knows, then the size read from a file request's path, then a drawable
         * resource's size via the view's context; null when none applies or the view is gone.
         */
        public Dimension resolveSize() {
            Bitmap bitmap = cache.getBitmap(group, itemId);
            if(bitmap != null && !bitmap.isRecycled()) {
                return new Dimension(bitmap.getWidth(), bitmap.getHeight());
            } else {
                if(cache instanceof ImageLoader && ((ImageLoader) cache).hasSize(group, itemId)) {
                    // ローダーからサイズを取得
                    return ImageLoader.getInstance().getSize(group, itemId);
                } else if(cache instanceof ImageLoader && itemId instanceof CacheStore.CacheRequest && ((CacheStore.CacheRequest) itemId).isFile()) {
                    return BitmapSizer.getSize(((CacheStore.CacheRequest) itemId).getUri().getPath());
                } else if(itemId instanceof CacheStore.DrawableResource) {
                    View view = getView();
                    Context context = view == null ? null : view.getContext();
                    if(context != null) {
                        return BitmapSizer.getSize(context, ((CacheStore.DrawableResource) itemId).getResourceId());
                    }
                }
                return null;
            }
        }

        protected void drawScaled(Canvas canvas, Matrix matrix, Paint paint, Rect clipRect) {
            Bitmap bitmap = loadBitmap();
            try {
                if(bitmap != null && !bitmap.isRecycled()) {
                    Rect rect = getBounds();
                    // Scales so the bitmap's shorter side matches the bounds' shorter side, then
                    // centres it; e.g. bounds 200x100 and bitmap 400x300 give scale 100/300, a
                    // 133x100 image and offsets round(67/2f)=34 and 0.
                    float scale = ((float)(Math.min(rect.width(), rect.height())))/Math.min(bitmap.getWidth(), bitmap.getHeight());
                    int translateX = Math.round(bitmap.getWidth() * scale);
                    int translateY = Math.round(bitmap.getHeight() * scale);
                    matrix.reset();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(Math.round((rect.width() - translateX) / 2f), Math.round((rect.height() - translateY) / 2f));
                    canvas.drawBitmap(bitmap, matrix, paint);
                    // A successful draw resets the backoff, so later retries start at the short
                    // delay again.
                    retryCount = 0;
                } else {
                    // ビットマップ読み込み失敗
                    scheduleRetry();
                    // Incremented after scheduling, so the delay just posted still uses the old
                    // count and only the next one grows.
                    retryCount++;
                }
            } catch (Throwable t) {
                // 描画例外の場合、ただログにのみ記録
                if(AppBuildConfig.debugEnabled) Log.d(TAG, String.format("Failed to drawBitmap. (group : %s, itemId : %s)", group.value(), itemId), t);
            }
        }

        private static final int MSG_RETRY = 1;
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == MSG_RETRY) {
                // Once the view is collected the message is consumed without a redraw, which ends
                // the retry cycle.
                if (getView() != null) {
                    invalidateSelf();
                    // A retry that was throttled while this one waited is replayed now, after the
                    // minimum interval has passed.
                    if(isScheduled()) {
                        clearScheduled();
                        scheduleRetry();
                    }
                }
                return true;
            }
            return false;
        }

        private static final long MINIMUM_INTERVAL = 100L;
        private long lastAttemptTime = 0;
        /**
         * Keeps at most one MSG_RETRY queued: it gives up after more than five failures, defers
         * calls within 100 ms of the last post by setting the scheduled flag, and posts nothing
         * while loading. The delay is 100*(retryCount+1)^2 ms, so 100, 400, 900 and 1600 ms for
         * counts 0 to 3.
         */
        protected synchronized boolean scheduleRetry() {
            if(failCount > 5) {
                return false;
            }
            if(System.currentTimeMillis() - lastAttemptTime < MINIMUM_INTERVAL) {
                markScheduled();
                return false;
            }
            if(isLoading()) {
                // 読み込み中
                return false;
            }
            lastAttemptTime = System.currentTimeMillis();
            Message msg = handler.obtainMessage(MSG_RETRY);
            // Removing queued retries before sending replaces an earlier one instead of stacking
            // them; the message just obtained is not queued yet, so the removal leaves it intact.
            handler.removeMessages(MSG_RETRY);
            handler.sendMessageDelayed(msg, Math.round(100 * Math.pow(retryCount + 1, 2)));
            return true;
        }

        /**
         * True from startLoading in loadBitmap until onLoadingFinished; meanwhile it blocks new
         * reloads and retry posts.
         */
        private boolean loading = false;

        protected boolean isLoading() {
            return loading;
        }

        protected void startLoading() {
            loading = true;
        }

        protected void finishLoading() {
            loading = false;
        }

        /**
         * Set when a draw wanted the bitmap during a load; cleared in onLoadingFinished.
         */
        private boolean retryPending = false;

        protected boolean isRetryPending() {
            return retryPending;
        }

        protected void markRetryPending() {
            retryPending = true;
        }

        protected void clearRetryPending() {
            retryPending = false;
        }

        /**
         * Set when scheduleRetry was throttled; handleMessage replays that retry on the next
         * message.
         */
        private boolean scheduled = false;

        protected boolean isScheduled() {
            return scheduled;
        }

        protected void markScheduled() {
            scheduled = true;
        }

        protected void clearScheduled() {
            scheduled = false;
        }

        protected void incrementFailCount() {
            failCount++;
        }

        protected View getView() {
            return viewRef == null ? null : viewRef.get();
        }

        /**
         * failCount only grows, from onLoadingFailed; retryCount counts consecutive draws without
         * a bitmap and sets the backoff delay.
         */
        private int failCount = 0;
        private int retryCount = 0;
    }
}
