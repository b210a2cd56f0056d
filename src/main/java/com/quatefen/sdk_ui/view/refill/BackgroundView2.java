/*
 * Draws a calendar background: a solid color, up to three bitmaps stacked in bands scaled to the
 * view width, and an optional translucent color layer, then reports the band heights to a
 * listener. Callers and image-loader callbacks post message 1 to a private HandlerThread that
 * exists while the view is attached. handleMessage passes the work back to the UI thread, where
 * updateRefillImages resolves colors and images from the ThemeManager's ThemeSource for the stored
 * refill, year, month and offset, and invalidate leads to onDraw. onDraw reads bitmaps only from
 * BitmapCache; on a miss it starts an async load whose completion posts message 1 again, so the
 * view redraws once the image is cached.
 */
package com.quatefen.sdk_ui.view.refill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.CacheStore.CacheRequest;
import com.quatefen.sdk_common.image.CacheStore.DrawableResource;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_common.market.content.item.CalendarStyle;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.util.ThemeColors;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BackgroundView2 extends View implements Handler.Callback, EventHandler, ImageLoader.OnCompletedListener, ImageLoader.ImageListener, ImageLoader.OnCancelledListener, RefillCallbacks {
    private static final String logTag = "BackgroundView2";

    /** ハンドラ */
    private Handler handler = null;

    /** ビュー領域 */
    private int viewWidth;
    private int viewHeight;

    /**
     * onDraw stores the first and second band heights here after each pass that gets past the
     * null-background check.
     */
    private Integer topOffset = null;
    private Integer bottomOffset = null;

    /** モデル */
    private ViewMode refill;
    /**
     * These keys, with refill, are passed unchanged to every ThemeSource resolver; setData is the
     * only place they are set, and any of them may be null.
     */
    private Integer year;
    private Integer month;
    private Integer offset;

    /**
     * Created lazily by updateRefillImages and reused by every onDraw, which resets both before
     * use; onDraw touches them only after background is set, and that happens in the same method.
     */
    private Matrix matrix = null;
    private Paint paint = null;

    /** 背景色 */
    private CalendarColorSet background = null;
    /** 背景(上部) */
    private FontResource topImage = null;
    /** 背景(中部) */
    private FontResource middleImage = null;
    /** 背景(下部) */
    private FontResource bottomImage = null;

    /** 背景(上部) */
    private ImageKey topKey = null;
    /** 背景(中部) */
    private ImageKey middleKey = null;
    /** 背景(下部) */
    private ImageKey bottomKey = null;

    /**
     * Read as a percentage: onDraw scales it by 255/100 to get the overlay alpha, and null means
     * no overlay is drawn.
     */
    private Float transparency = null;

    // ==================================== 更新コールバック ====================================

    private Marker backgroundUpdateListener;

    public void setOnBackgroundUpdateListener(Marker listener) {
        this.backgroundUpdateListener = listener;
    }

    /**
     * Gates the first two bands in onDraw through isActive and isEnabledState; when it is null,
     * each of those bands is drawn whenever its image is set.
     */
    private StateQuery headerAvailableListener;
    /**
     * Receives the first and second band heights at the end of each onDraw that gets past the
     * null-background check.
     */
    private SizeListener headerHeightListener;

    public void setOnHeaderAvailableListener(StateQuery listener) {
        this.headerAvailableListener = listener;
    }

    public void setOnHeaderHeightUpdateListener(SizeListener listener) {
        this.headerHeightListener = listener;
    }

    // ==================================== 更新メソッド ====================================

    public BackgroundView2(Context context) {
        super(context);
        // Each constructor runs initView, which makes the view clickable so it takes touch events
        // itself.
        initView();
    }

    public BackgroundView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BackgroundView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setClickable(true);
    }

    /**
     * Removes any pending message 1 before sending the new one, so a burst of requests collapses
     * into one refresh; while detached, handler is null and nothing is queued.
     */
    public void requestUpdate() {
        Handler h = handler;
        if(h != null) {
            Message m = h.obtainMessage(1);
            h.removeMessages(1);
            h.sendMessage(m);
        }
    }

    /**
     * The new values take effect only when the queued refresh runs updateRefillImages on the UI
     * thread; until then onDraw keeps drawing the previous state.
     */
    public void setData(ViewMode ui, Integer year, Integer month, Integer offset) {
        this.refill = ui;
        this.year = year;
        this.month = month;
        this.offset = offset;
        Handler h = handler;
        if(h != null) {
            Message m = h.obtainMessage(1);
            h.removeMessages(1);
            h.sendMessage(m);
        }
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        // A theme change re-resolves colors, images and transparency from scratch.
        requestUpdate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(AppBuildConfig.debugEnabled) {
            Log.d(logTag, "onAttachedToWindow");
        }

        // Double-checked under the view's monitor, so repeated attach calls start at most one
        // HandlerThread; the thread is registered with the crash handler before it starts.
        if(handler == null) {
            synchronized (this) {
                if(handler == null) {
                    HandlerThread t = new HandlerThread("BackgroundView2:message");
                    AppUtils.attachCrashHandler(getContext(), t);
                    t.start();
                    handler = new Handler(t.getLooper(), this);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(AppBuildConfig.debugEnabled) {
            Log.d(logTag, "onDetachedFromWindow");
        }

        // handler is cleared before the thread quits, so a later callback finds null and does not
        // post to a dead looper. quitSafely, on API 18 and above, still runs messages that are
        // already due, while quit drops them.
        if(handler != null) {
            synchronized(this) {
                Thread t = handler.getLooper().getThread();

                handler = null;

                if (t instanceof HandlerThread) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ((HandlerThread) t).quitSafely();
                    } else {
                        ((HandlerThread) t).quit();
                    }
                } else {
                    t.interrupt();
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if(AppBuildConfig.debugEnabled) {
            Log.d(logTag, String.format(Locale.US, "onSizeChanged(%d, %d, %d, %d)", w, h, ow, oh));
        }

        // The stored size is used only to log unchanged calls; the refresh below is queued
        // whenever both sides are positive, changed or not.
        if(viewWidth != w || viewHeight != h) {
            viewWidth = w;
            viewHeight = h;
        } else {
            if(AppBuildConfig.debugEnabled) {
                Log.d(logTag, "view not Changed");
            }
        }

        // A zero or negative dimension skips the refresh, since there is nothing to scale the
        // bands to.
        if(viewWidth <= 0 || viewHeight <= 0) {
        } else {
            Handler h2 = handler;
            if(h2 != null) {
                Message m = h2.obtainMessage(1);
                h2.removeMessages(1);
                h2.sendMessage(m);
            }
        }
    }

    /**
     * Runs on the worker thread but does no drawing there: after checking the measured size it
     * posts to the view's UI handler, because invalidate and the fields that onDraw reads belong
     * to the UI thread.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case 1:
                if(getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0) {
                    break;
                }

                // The posted runnable holds the view only weakly, so a queued post does not keep a
                // detached view alive.
                final WeakReference<BackgroundView2> self = new WeakReference<BackgroundView2>(this);
                // getHandler returns null when the view is not attached; the refresh is then
                // dropped.
                Handler uiHandler = getHandler();
                if(uiHandler == null) {
                    break;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        View v = self.get();
                        if(v != null && v instanceof BackgroundView2) {
                            BackgroundView2 view = (BackgroundView2)v;
                            // 背景画像の更新
                            view.updateRefillImages();

                            // 画面を更新
                            view.invalidate();
                        }
                    }
                });

                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Resolves everything onDraw needs and stores it in fields: the color set, taken from the
     * theme when it supplies one and otherwise the global default, three image descriptors, and a
     * CacheRequest key over each image's file for BitmapCache lookups.
     */
    private void updateRefillImages() {
        if(AppBuildConfig.debugEnabled) {
            Log.d("caldraw", "pre draw. refill:" + refill + "y:" + year + ",m:" + month + ",of:" + offset);
        }

        final int width = getWidth();
        final int height = getHeight();

        final ThemeSource ts = ThemeManager.getInstance().getThemeSource();

        // 背景色
        CalendarColorSet back = null;
        if(ts.isColorSetFromTheme()) {
            back = ts.resolveColorSet(refill, year, month, offset);
        }
        if(back == null) {
            back = ThemeManager.getInstance().getColorSet();
        }

        // 背景画像(上部・中部・下部)
        LongImages top = ts.resolveTextColorSet(refill, year, month, offset);
        LongImages middle = ts.resolveFontStyle(refill, year, month, offset);
        LongImages bottom = ts.resolveBackgroundColorSet(refill, year, month, offset);

        FontResource topImage = (top == null ? null : top.getYLong());
        FontResource middleImage = (middle == null ? null : middle.getYLong());
        FontResource bottomImage = (bottom == null ? null : bottom.getYLong());
        // For a 1920 by 1080 view, width exceeds height, so each band whose getXLong is non-null
        // uses it in place of getYLong; a square or tall view keeps getYLong for every band.
        if (width > height) {
            // 横画像のチェック
            if(top != null) {
                if(top.getXLong() != null) {
                    topImage = top.getXLong();
                }
            }
            if(middle != null) {
                if(middle.getXLong() != null) {
                    middleImage = middle.getXLong();
                }
            }
            if(bottom != null) {
                if(bottom.getXLong() != null) {
                    bottomImage = bottom.getXLong();
                }
            }
        }

        if(matrix == null) {
            matrix = new Matrix();
        }
        if(paint == null) {
            paint = new Paint();
        }

        // All fields are replaced together so onDraw sees one resolved state; a key is null
        // wherever its image is null.
        this.background = back;
        this.topImage = topImage;
        this.middleImage = middleImage;
        this.bottomImage = bottomImage;
        this.topKey = (this.topImage == null ? null: new CacheRequest(topImage.getFile()));
        this.middleKey = (this.middleImage == null ? null: new CacheRequest(middleImage.getFile()));
        this.bottomKey = (this.bottomImage == null ? null: new CacheRequest(bottomImage.getFile()));
        // Reset first, so a theme that is not a ThemeDescriptor, or that has no style, draws no
        // overlay.
        this.transparency = null;
        if(ts.getCurrentTheme() instanceof ThemeDescriptor) {
            CalendarStyle style = ((ThemeDescriptor)ts.getCurrentTheme()).getColorSet();
            this.transparency = (style != null) ? style.calendarTransparency : null;
        }
    }

    /**
     * Painting order: background color, the bottomImage band at the top of the view, the middle
     * band below it, topImage clipped to the space left below both, then the overlay. Any band
     * whose bitmap is not cached is skipped this pass and its load is requested.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Until the first refresh has run, background, matrix and paint are all null, so the view
        // falls back to default drawing.
        if (background == null) {
            super.onDraw(canvas);
            return;
        }

        if(AppBuildConfig.debugEnabled) {
            Log.d("caldraw", "start draw. refill:" + refill + "y:" + year + ",m:" + month + ",of:" + offset);
        }
        // 数値定義
        final int width = getWidth();
        final int height = getHeight();

        // ヘッダサイズ
        final SizeListener listener = this.headerHeightListener;
        // ヘッダ表示可否判定処理
        final StateQuery decider = this.headerAvailableListener;
        // イメージ
        FontResource bottomImage = this.bottomImage;
        FontResource middleImage = this.middleImage;
        FontResource topImage = this.topImage;

        boolean hasImage = false;
        // firstBandHeight is the height of the first band drawn at the top. secondBandHeight is the
        // height of the band below it. Both stay 0 when their image is not drawn.
        int secondBandHeight = 0;
        int firstBandHeight = 0;

        // 背景色の描画
        canvas.drawColor(background.back_color);

        // The same source type and config are used for every cache lookup and load request below.
        final ImageSourceType srcType = ImageSourceType.LOCAL_FILE;
        final Bitmap.Config option = Bitmap.Config.RGB_565;

        final Matrix m = matrix;
        final Paint p = paint;

        m.reset();
        p.reset();
        // Filtering, antialiasing and dithering smooth the scaled bitmaps; each band sets its own
        // alpha on this shared paint.
        p.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        Bitmap bmp;
        // The bottomImage band is drawn only when no decider is set or it reports active. The
        // middle band needs isEnabledState, and topImage is always attempted.
        if (bottomImage != null && (decider == null || decider.isActive())) {
            ImageKey key = this.bottomKey;
            bmp = BitmapCache.getInstance().getBitmap(srcType, key);
            if(bmp != null && !bmp.isRecycled()) {
                hasImage = true;
                // With hasTransparency and getAlpha of 64 the band draws at alpha 191; otherwise
                // it is fully opaque.
                p.setAlpha(bottomImage.hasTransparency() ? 255 - bottomImage.getAlpha() : 255);

                m.reset();

                // Scales to the view width and keeps the aspect ratio: a 720 by 300 bitmap in a
                // 1080 wide view gives ratio 1.5 and a band 450 high, drawn from y 0.
                float ratio = width / (float)bmp.getWidth();
                int h = Math.round(ratio * bmp.getHeight());
                firstBandHeight = h;
                m.postScale(ratio, ratio);
                canvas.drawBitmap(bmp, m, p);
            } else {
                // On a miss, loadImageIfNeeded starts a load when no cache file exists; when one
                // does, it returns false and reloadAsync brings the file back into memory. Either
                // load ends in callbacks that queue a refresh.
                if(!loadImageIfNeeded(srcType, key, option, this)) {
                    if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(srcType, key)) {
                        ImageLoader.getInstance().reloadAsync(srcType, key, option, this);
                    }
                }
            }
        }
        if (middleImage != null && (decider == null || decider.isEnabledState())) {
            ImageKey key = this.middleKey;
            bmp = BitmapCache.getInstance().getBitmap(srcType, key);
            if(bmp != null && !bmp.isRecycled()) {
                hasImage = true;
                p.setAlpha(middleImage.hasTransparency() ? 255 - middleImage.getAlpha() : 255);
                int tx = 0;
                int ty = 0;

                m.reset();

                float ratio = width / (float)bmp.getWidth();
                int h = Math.round(ratio * bmp.getHeight());
                tx = 0;
                // The middle band starts where the first ends; when the first band was skipped or
                // not yet loaded, firstBandHeight is 0 and it starts at the top.
                ty = firstBandHeight;
                secondBandHeight = h;
                m.postScale(ratio, ratio);
                m.postTranslate(tx, ty);
                canvas.drawBitmap(bmp, m, p);
            } else {
                if(!loadImageIfNeeded(srcType, key, option, this)) {
                    if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(srcType, key)) {
                        ImageLoader.getInstance().reloadAsync(srcType, key, option, this);
                    }
                }
            }
        }
        if (topImage != null) {
            if(AppBuildConfig.debugEnabled) {
                Log.d("caldraw", "path:" + topImage.getFile().getPath());
            }

            ImageKey key = this.topKey;
            bmp = BitmapCache.getInstance().getBitmap(srcType, key);
            if(bmp != null && !bmp.isRecycled()) {
                hasImage = true;
                p.setAlpha(topImage.hasTransparency() ? 255 - topImage.getAlpha() : 255);
                int tx = 0;
                int ty = 0;

                m.reset();

                float ratio = width / (float)bmp.getWidth();
                Math.round(ratio * bmp.getWidth());
                int h = Math.round(ratio * bmp.getHeight());
                m.postScale(ratio, ratio);

                canvas.save();
                try {
                    // Clipping to the area below both bands stops topImage from painting over
                    // them; the restore in finally removes the clip even if drawing throws.
                    canvas.clipRect(0, secondBandHeight + firstBandHeight, width, height);
                    // isAlignLeft pins the image to the top of the free area, isAlignTop puts its
                    // bottom on the view's bottom edge, isAlignCenter centers it in the free area,
                    // and any other value pins it to the top.
                    if(topImage.isAlignLeft()) {
                        ty = secondBandHeight + firstBandHeight;
                    } else if(topImage.isAlignTop()) {
                        // Example: a view 900 high and a scaled image 200 high give ty = 700,
                        // whatever the band heights; the clip hides any part that reaches up into
                        // the bands.
                        ty = height - h;
                    } else if(topImage.isAlignCenter()) {
                        // For example, a view 900 high, bands totalling 300 and a scaled height
                        // of 200 give ty = 300 + 200 = 500.
                        ty = Math.round((firstBandHeight + secondBandHeight) + (height - (firstBandHeight + secondBandHeight) - h) / 2f);
                    } else {
                        ty = secondBandHeight + firstBandHeight;
                    }
                    m.postTranslate(tx, ty);
                    canvas.drawBitmap(bmp, m, p);
                } finally {
                    canvas.restore();
                }
            } else {
                if(!loadImageIfNeeded(srcType, key, option, this)) {
                    if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(srcType, key)) {
                        ImageLoader.getInstance().reloadAsync(srcType, key, option, this);
                    }
                }
            }
        }
        // 透過度の指定がある場合は背景色のレイヤーを重ねる
        if(transparency != null) {
            canvas.save();
            try {
                // Alpha example: transparency 40 gives round(40 * 255 / 100) = 102; the modulo
                // wraps values past 255 back into the 0 to 255 range.
                p.setColor(ThemeColors.withAlpha(background.back_color, Math.round((transparency * 255f) / 100f) % 256));
                // The overlay covers only the area below both bands, so the band images keep their
                // own alpha.
                canvas.drawRect(0, secondBandHeight + firstBandHeight, width, height, p);
            } finally {
                canvas.restore();
            }
        }

        if(AppBuildConfig.debugEnabled) {
            Log.d("caldraw", "drawn:" + hasImage + ", refill:" + refill + ", y:" + year+",m:"+month+",of:"+offset);
        }
        // A band that was not drawn this pass reports 0, so a missing first band makes the
        // listener see the second band's height with a first height of 0.
        this.topOffset = firstBandHeight;
        this.bottomOffset = secondBandHeight;
        // 描画位置返却
        if(listener != null) {
            // ヘッダ高さを更新
            listener.onSizeChanged(firstBandHeight, secondBandHeight);
        }
    }

    /**
     * 画像読み込みを行う。
     * @return 読み込みを開始した場合はtrueを、すでにイメージが存在する場合などはfalseを返す。
     */
    private boolean loadImageIfNeeded(ImageSourceType groupKey, ImageKey itemId, Bitmap.Config option,
                                      ImageLoader.ImageListener listener) {
        // A cache file on disk means no new load: the method returns false and leaves the reload
        // to the caller. Otherwise it dispatches by key type: a DrawableResource loads its
        // resource, a CacheRequest loads its URI at scale 1, and any other key type returns false
        // without loading.
        if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(groupKey, itemId)) {
            if (AppBuildConfig.debugEnabled) {
                Log.v(logTag, String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", groupKey, itemId));
            }
            return false;
        }
        if(itemId instanceof DrawableResource) {
            ImageLoader.getInstance().displayResourceDefault(((DrawableResource) itemId).getResourceId(), option, true, listener);
            return true;
        }
        if(itemId instanceof CacheRequest) {
            ImageLoader.getInstance().displayUriScaledDefault(((CacheRequest) itemId).getUri(), 1f, option, true, listener);
            return true;
        }
        return false;
    }

    /**
     * Completion and detection both queue a refresh; the other callbacks do nothing, so a failed
     * or cancelled load leaves that band undrawn until some other refresh runs.
     */
    @Override
    public void onLoadingComplete(ImageSourceType groupKey, ImageKey itemId) {
        Handler h = handler;
        if(h != null) {
            Message m = h.obtainMessage(1);
            h.removeMessages(1);
            h.sendMessage(m);
        }
    }

    @Override
    public void onLoadingCancelled(ImageSourceType groupKey, ImageKey itemId) {
    }

    @Override
    public void onLoadingDetected(ImageSourceType groupKey, ImageKey itemId) {
        Handler h = handler;
        if(h != null) {
            Message m = h.obtainMessage(1);
            h.removeMessages(1);
            h.sendMessage(m);
        }
    }

    @Override
    public void onLoadingDuplicated(ImageSourceType groupKey, ImageKey itemId) {
    }

    @Override
    public void onLoadingStarted(ImageSourceType groupKey, ImageKey itemId) {
    }

    @Override
    public void onLoadingFailed(ImageSourceType groupKey, ImageKey itemId) {
    }

    @Override
    public void onLoadingFinished(ImageSourceType groupKey, ImageKey itemId) {
    }
}
