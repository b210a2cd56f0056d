/*
 * Paints a themed calendar background onto a SurfaceView from its own HandlerThread.
 * surfaceCreated starts the thread, and surfaceDestroyed quits it. Size changes, theme events and
 * image-loader callbacks all post the same redraw message 1. Each redraw fills the canvas with the
 * theme's background color. It then stacks up to three bitmaps resolved from the ThemeSource for
 * the current refill, year, month and offset: a top image, a middle image below it, and a third
 * image clipped to the rest of the view. A translucent overlay can follow. Bitmaps missing from
 * the cache trigger a load, and its completion redraws again.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_common.market.content.item.CalendarStyle;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * Acts as its own surface callback, Handler callback and image listener, so every trigger ends up
 * posting message 1 to the handler below.
 */
public class BackgroundView extends SurfaceView implements Handler.Callback, SurfaceHolder.Callback, EventHandler, ImageLoader.OnCompletedListener, ImageLoader.ImageListener, ImageLoader.OnCancelledListener, RefillCallbacks {
    private static final String logTag = "BackgroundView";
    public BackgroundView(Context context) {
        super(context);
        initView();
    }

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private int surfaceWidth;
    private int surfaceHeight;
    private Marker backgroundUpdateListener;

    public void setOnBackgroundUpdateListener(Marker backgroundUpdateListener) {
        this.backgroundUpdateListener = backgroundUpdateListener;
    }

    /**
     * When null, both the top and middle layers are drawn; otherwise isActive gates the top layer
     * and isEnabledState gates the middle one.
     */
    private StateQuery headerAvailableListener;

    public void setOnHeaderAvailableListener(StateQuery headerAvailableListener) {
        this.headerAvailableListener = headerAvailableListener;
    }

    /**
     * Receives the top and middle layer heights after every drawBackground run, including runs
     * where no canvas could be locked, which report 0 and 0.
     */
    private SizeListener headerHeightUpdateListener;

    public void setOnHeaderHeightUpdateListener(SizeListener headerHeightUpdateListener) {
        this.headerHeightUpdateListener = headerHeightUpdateListener;
    }

    private ViewMode refill;
    private Integer year;
    private Integer month;
    private Integer offset;

    /**
     * Null until surfaceCreated and null again after surfaceDestroyed; readers copy it into a
     * local first because surfaceDestroyed can clear it from another thread between the check and
     * the use.
     */
    private Handler handler = null;

    private void initView() {
        setClickable(true);
        // Registering here lets the surface lifecycle start and stop the drawing thread.
        getHolder().addCallback(this);

    }

    /**
     * Removing any pending message 1 before sending collapses a burst of requests into one queued
     * redraw; does nothing while no surface exists.
     */
    public void requestRedraw() {
        Handler handler = this.handler;
        if(handler != null) {
            Message msg = handler.obtainMessage(1);
            handler.removeMessages(1);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onEventChanged(ThemeSource themeSource) {
        // A theme change only needs a repaint, since drawBackground re-resolves colors and images
        // from the ThemeSource on every run.
        requestRedraw();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters so the holder stops calling into a view that is no longer attached.
        getHolder().removeCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(AppBuildConfig.debugEnabled) {
            Log.d(logTag, String.format("surfaceCreated(holder)"));
        }

        if(this.handler == null) {
            synchronized (this) {
                // Checked again under the lock so two racing calls cannot each start a thread.
                if(this.handler == null) {
                    HandlerThread handlerThread = new HandlerThread("BackgroundView:message");
                    AppUtils.attachCrashHandler(getContext(), handlerThread);
                    handlerThread.start();
                    // Binding the Handler to the new looper with this as callback makes
                    // handleMessage, and so all drawing, run off the UI thread.
                    handler = new Handler(handlerThread.getLooper(), this);
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(AppBuildConfig.debugEnabled) {
            Log.d(logTag, String.format("surfaceChanged(holder, %d, %d, %d)", format, width, height));
        }

        // Only remembers the new size; the redraw below is posted even when the size is unchanged,
        // for example when only the format changed.
        if(surfaceWidth != width || surfaceHeight != height) {
            surfaceWidth = width;
            surfaceHeight = height;
        } else {
            if(AppBuildConfig.debugEnabled) {
                Log.d(logTag, String.format("surface not Changed"));
            }
        }

        // A zero-sized surface has nothing to draw, so no message is posted until both sides are
        // positive.
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            Handler handler = this.handler;
            if (handler != null) {
                Message msg = handler.obtainMessage(1);
                handler.removeMessages(1);
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(AppBuildConfig.debugEnabled) {
            Log.d(logTag, "surfaceDestroyed");
        }
        if(handler != null) {
            // drawBackground is synchronized on the same monitor, so this waits for a running draw
            // to finish before the looper is stopped.
            synchronized (this) {
                Thread thread = handler.getLooper().getThread();
                // Cleared before quitting so redraw requests arriving from now on find no handler
                // and post nothing.
                handler = null;
                if(thread instanceof HandlerThread) {
                    // quitSafely lets messages already due run before stopping; the older quit
                    // drops everything still queued.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ((HandlerThread)thread).quitSafely();
                    } else {
                        ((HandlerThread)thread).quit();
                    }
                } else {
                    thread.interrupt();
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Skips drawing until layout has given the view a size, which can lag behind
                // surfaceChanged.
                if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
                    drawBackground();
                }
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    private Integer upperImageHeight = null;
    private Integer lowerImageHeight = null;

    private synchronized void drawBackground() {
        if(AppBuildConfig.debugEnabled) Log.d("caldraw", "start draw. refill:" + refill + "y:" + year + ",m:" + month + ",of:" + offset);
        boolean backgroundDrawed = false;
        int upperHeight = 0;
        int lowerHeight = 0;

        final StateQuery headerAvailable = this.headerAvailableListener;
        final SizeListener headerHeightListener = this.headerHeightUpdateListener;
        final SurfaceHolder holder = getHolder();
        // lockCanvas returns null when the surface is not ready; then nothing is drawn, but the
        // heights below are still reset to 0 and reported.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
            // Uses the theme's per-date color set only when the theme provides one, otherwise
            // falls back to the manager's global set.
            CalendarColorSet colorSet = themeSource.isColorSetFromTheme() ? themeSource.resolveColorSet(refill, year, month, offset) : null;
            if(colorSet == null) {
                colorSet = ThemeManager.getInstance().getColorSet();
            }
            // テーマの背景色を適用
            canvas.drawColor(colorSet.back_color);

            LongImages textColorSet = themeSource.resolveTextColorSet(refill, year, month, offset);
            LongImages fontStyle = themeSource.resolveFontStyle(refill, year, month, offset);
            LongImages bgColorSet = themeSource.resolveBackgroundColorSet(refill, year, month, offset);

            // The Y variant is the default; the X variant replaces it only in landscape and only
            // when present, so a 1920x1080 view uses X images if the theme defines them.
            FontResource textColor = textColorSet == null? null: textColorSet.getYLong();
            FontResource fontColor = fontStyle == null? null: fontStyle.getYLong();
            FontResource backColor = bgColorSet == null? null: bgColorSet.getYLong();

            if(getWidth() > getHeight()) {
                textColor = (textColorSet == null || textColorSet.getXLong() == null) ? textColor : textColorSet.getXLong();
                fontColor = (fontStyle == null || fontStyle.getXLong() == null) ? fontColor : fontStyle.getXLong();
                backColor = (bgColorSet == null || bgColorSet.getXLong() == null) ? backColor : bgColorSet.getXLong();
            }
            // With none of the three images resolved, only the plain background color is painted.
            if(backColor != null || fontColor != null || textColor != null) {
                Bitmap cachedImage;
                final CacheStore.ImageSourceType sourceType = CacheStore.ImageSourceType.LOCAL_FILE;
                final Bitmap.Config config = Bitmap.Config.RGB_565;

                FontResource fontDesc;
                int w, h;

                //背景を描画
                final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
                final Matrix mtx = new Matrix();
                w = getWidth();
                h = getHeight();
                fontDesc = backColor;
                // Top layer: scaled to the full view width with its height following; an image
                // 720x300 on a 1080-wide view gets ratio 1.5 and upperHeight 450.
                if (fontDesc != null && (headerAvailable == null || headerAvailable.isActive())) {
                    final CacheStore.CacheRequest cacheRequest = new CacheStore.CacheRequest(fontDesc.getFile());
                    cachedImage = com.quatefen.sdk_common.image.BitmapCache.getInstance().getBitmap(sourceType, cacheRequest);
                    if (cachedImage != null && !cachedImage.isRecycled()) {
                        // getAlpha is taken as the amount of transparency, so a value of 55 gives
                        // a paint alpha of 200.
                        paint.setAlpha(fontDesc.hasTransparency() ? 255 - fontDesc.getAlpha() : 255);

                        mtx.reset();
                        float ratio = (float) w / cachedImage.getWidth();
                        upperHeight = Math.round(cachedImage.getHeight() * ratio);
                        mtx.postScale(ratio, ratio); // Scale bitmap.
                        canvas.drawBitmap(cachedImage, mtx, paint);
                        backgroundDrawed = true;
                    } else {
                        // When a cache file already exists no new load starts, so the file is
                        // reloaded asynchronously instead; either way the completion callback
                        // posts another redraw that finds the bitmap.
                        if (!loadOrQueueImage(sourceType, cacheRequest, config, this)) {
                            if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(sourceType, cacheRequest)) {
                                ImageLoader.getInstance().reloadAsync(sourceType, cacheRequest, config, this);
                            }
                        }
                    }
                }

                fontDesc = fontColor;
                // Middle layer: scaled the same way and placed directly under the top layer. A
                // 720x200 image at ratio 1.5 gets lowerHeight 300 and is drawn starting at y 450.
                if (fontDesc != null && (headerAvailable == null || headerAvailable.isEnabledState())) {
                    CacheStore.CacheRequest cacheRequest = new CacheStore.CacheRequest(fontDesc.getFile());
                    cachedImage = com.quatefen.sdk_common.image.BitmapCache.getInstance().getBitmap(sourceType, cacheRequest);
                    if (cachedImage != null && !cachedImage.isRecycled()) {
                        paint.setAlpha(fontDesc.hasTransparency() ? 255 - fontDesc.getAlpha() : 255);

                        mtx.reset();
                        float ratio = (float) w / cachedImage.getWidth();
                        lowerHeight = Math.round(cachedImage.getHeight() * ratio);
                        mtx.postScale(ratio, ratio); // Scale bitmap.

                        // Applied after the scale so the offset is in view pixels rather than
                        // image pixels.
                        mtx.postTranslate(0, upperHeight);
                        canvas.drawBitmap(cachedImage, mtx, paint);
                        backgroundDrawed = true;
                    } else {
                        if (!loadOrQueueImage(sourceType, cacheRequest, config, this)) {
                            if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(sourceType, cacheRequest)) {
                                ImageLoader.getInstance().reloadAsync(sourceType, cacheRequest, config, this);
                            }
                        }
                    }
                }

                fontDesc = textColor;
                // This layer ignores the header state and is drawn whenever an image is resolved.
                if (fontDesc != null) {
                    if(AppBuildConfig.debugEnabled) Log.d("caldraw", "path:"+fontDesc.getFile().getPath());

                    CacheStore.CacheRequest cacheRequest = new CacheStore.CacheRequest(fontDesc.getFile());
                    cachedImage = com.quatefen.sdk_common.image.BitmapCache.getInstance().getBitmap(sourceType, cacheRequest);
                    if (cachedImage != null && !cachedImage.isRecycled()) {
                        paint.setAlpha(fontDesc.hasTransparency() ? 255 - fontDesc.getAlpha() : 255);

                        mtx.reset();
                        float ratio = (float) w / cachedImage.getWidth();
                        int scaledWidth = Math.round(cachedImage.getWidth() * ratio);
                        int scaledHeight = Math.round(cachedImage.getHeight() * ratio);
                        mtx.postScale(ratio, ratio); // Scale bitmap.
                        // テキスト表示部分にクリッピングを適用
                        canvas.save();
                        try {
                            canvas.clipRect(0, upperHeight+lowerHeight, w, h);
                            // isAlignLeft and the default both start the image right below the
                            // layers, and the isAlignTop branch sets it flush with the bottom
                            // edge. The isAlignCenter branch centers it in the remaining area:
                            // with h 1920, layers 750 and image 600 it starts at 750 + (1920 - 750
                            // - 600) / 2 = 1035.
                            if (fontDesc.isAlignLeft()) {
                                mtx.postTranslate(0, upperHeight+lowerHeight);
                            } else if (fontDesc.isAlignTop()) {
                                mtx.postTranslate(0, h - scaledHeight);
                            } else if (fontDesc.isAlignCenter()) {
                                mtx.postTranslate(0, Math.round((upperHeight+lowerHeight)+(h - (upperHeight+lowerHeight) - scaledHeight) / 2f));
                            } else {
                                mtx.postTranslate(0, upperHeight+lowerHeight);
                            }
                            canvas.drawBitmap(cachedImage, mtx, paint);
                            backgroundDrawed = true;
                        } finally {
                            // クリッピング解除
                            canvas.restore();
                        }
                    } else {
                        if (!loadOrQueueImage(sourceType, cacheRequest, config, this)) {
                            if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(sourceType, cacheRequest)) {
                                ImageLoader.getInstance().reloadAsync(sourceType, cacheRequest, config, this);
                            }
                        }
                    }
                }
                // The overlay only applies when the current theme is a ThemeDescriptor whose color
                // set defines calendarTransparency.
                if(themeSource.getCurrentTheme() instanceof ThemeDescriptor ) {
                    CalendarStyle calendarStyle = ((ThemeDescriptor)themeSource.getCurrentTheme()).getColorSet();
                    if(calendarStyle != null && calendarStyle.calendarTransparency != null) {
                        canvas.save();
                        try {
                            // テーマの背景色を適用
                            paint.setColor(ThemeColors.withAlpha(colorSet.back_color, Math.round((calendarStyle.calendarTransparency * 255f / 100f)) % 256));
                            canvas.drawRect(0, upperHeight+lowerHeight, w, h, paint);
                        } finally {
                            canvas.restore();
                        }
                    }

                }
            }

            // Posted only inside the non-null branch, pairing each successful lockCanvas with
            // exactly one unlock.
            getHolder().unlockCanvasAndPost(canvas);
        }

        if(AppBuildConfig.debugEnabled) Log.d("caldraw", "drawn:" + backgroundDrawed+", refill:" + refill + ", y:" + year + ",m:" + month + ",of:" + offset);

        // Stored even when nothing was drawn, so a failed or skipped draw resets both heights to
        // 0.
        upperImageHeight = upperHeight;
        lowerImageHeight = lowerHeight;
        if(headerHeightListener != null) {
            headerHeightListener.onSizeChanged(upperHeight, lowerHeight);
        }
    }

    /**
     * 画像のロードまたは再ロードをリクエストするメソッド
     * @return 新規にリクエストした場合は true, キャッシュファイルがある場合などは false
     */
    private boolean loadOrQueueImage(final CacheStore.ImageSourceType sourceType, final CacheStore.ImageKey imageRequest, Bitmap.Config config, ImageLoader.ImageListener listener) {
        // Returns true only when it starts a new load: by resource id for a DrawableResource, by
        // URI at scale 1.0 for a CacheRequest; an existing cache file or any other key type gives
        // false.
        if(com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(sourceType, imageRequest)) {
            if(AppBuildConfig.debugEnabled) Log.v(logTag, String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", sourceType, imageRequest));
        } else {
            if(imageRequest instanceof CacheStore.DrawableResource) {
                com.quatefen.sdk_ui.util.ImageLoader.getInstance().displayResourceDefault(((CacheStore.DrawableResource) imageRequest).getResourceId(), config, true, listener);
                return true;
            } else if(imageRequest instanceof CacheStore.CacheRequest) {
                com.quatefen.sdk_ui.util.ImageLoader.getInstance().displayUriScaledDefault(((CacheStore.CacheRequest) imageRequest).getUri(), 1.0f, config, true, listener);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLoadingStarted(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
    }

    @Override
    public void onLoadingDetected(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
        // Treated like completion: a redraw is posted so the image is picked up as soon as it is
        // available.
        Handler handler = this.handler;
        if(handler != null) {
            Message msg = handler.obtainMessage(1);
            handler.removeMessages(1);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onLoadingFinished(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
    }

    @Override
    public void onLoadingDuplicated(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
    }

    @Override
    public void onLoadingFailed(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
    }

    @Override
    public void onLoadingComplete(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
        // Each finished load triggers a full redraw, which fetches the bitmap from BitmapCache;
        // failures, cancellations and duplicates post nothing, so their layer stays missing until
        // another redraw.
        Handler handler = this.handler;
        if(handler != null) {
            Message msg = handler.obtainMessage(1);
            handler.removeMessages(1);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onLoadingCancelled(CacheStore.ImageSourceType type, CacheStore.ImageKey key) {
    }
}
