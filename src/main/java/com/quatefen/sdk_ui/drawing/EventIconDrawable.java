/*
 * Draws a calendar cell's event symbol over the cell background drawn by the superclass: an event
 * mark when one is set, otherwise an event icon bitmap. setIcon picks an image source from the
 * icon, a bundled resource first and an online URL otherwise, and asks the shared image loader for
 * a 96x96 image with this drawable as the listener. Loader callbacks schedule a coalesced, delayed
 * invalidate, so a later draw finds the bitmap in BitmapCache; until then drawIcon draws nothing.
 * Skipped, deferred or failed draws are reported to the optional RenderCallback, and every loader
 * event is passed on to the optional ImageListener.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.util.ImageLoader.ImageListener;
import com.quatefen.sdk_ui.util.ImageLoader.OnCancelledListener;
import com.quatefen.sdk_ui.util.ImageLoader.OnCompletedListener;
import com.quatefen.sdk_ui.util.ImageLoader.OnFailedListener;
import com.quatefen.sdk_ui.view.refill.cell.DensityUtil;
import com.quatefen.sdk_ui.view.refill.cell.EventMarkPainter;

import java.lang.ref.WeakReference;

/**
 * イベントアイコンdrawable
 *
 *
 */
public class EventIconDrawable extends CellDrawable implements ImageLoader.FullImageListener {
    /**
     * ロガー
     */
    private static final String TAG = "m";
    /**
     * メインハンドラ
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * コンテキスト
     */
    private final WeakReference<Context> contextRef;

    /*-------------------------------------------------------------------
     * このオブジェクトについてのパラメータ
     *-------------------------------------------------------------------*/
    /**
     * 描画に用いるPaint。初回の描画に実体化する
     */
    private Paint paint = null;
    /**
     * 描画に用いるMatrix。初回の描画に実体化する
     */
    private Matrix matrix = null;
    /**
     * 描画に用いるBounds。初回の描画に実体化する
     */
    private Rect bounds = null;
    /**
     * アイコン描画に用いるBounds。初回の描画に実体化する
     */
    private RectF iconBounds = null;

    /*-------------------------------------------------------------------
     * 動的に操作可能な描画に用いるパラメータ
     *-------------------------------------------------------------------*/
    /**
     * アイコンとして描画するイベントマーク
     */
    private EventMark mark = null;
    /**
     * アイコンとして描画するイベントアイコン
     */
    private EventIcon icon = null;
    /**
     * アイコンの描画に用いるソースのタイプ。{@link #source}参照。
     */
    private ImageSourceType sourceType = null;
    /**
     * アイコンの描画に用いるソース。内容は{@link #sourceType}に依る。
     * @see #sourceType
     */
    private CacheStore.ImageKey source = null;
    /**
     * イベントマークレンダラ
     */
    private EventMarkPainter markRenderer = null;
    /**
     * 再描画フラグ
     */
    private boolean redrawScheduled = false;
    /**
     * 描画フラグ
     */
    private boolean drawBackground = true;
    /**
     * insetを無効にするフラグ
     */
    private boolean insetDisabled = false;
    /**
     * リスナー
     */
    private ImageListener listener;
    /**
     * コールバック
     */
    private RenderCallback callback;


    /**
     * イベントマーク描画状態についてのコールバックインターフェース
     */
    public interface RenderCallback {
        /**
         * イベントマークの描画が完了した。
         * @param mark 描画したマーク
         * @param renderd イベントの描画がなされた場合、{@code true}
         */
        void onMarkRendered(EventMark mark, boolean renderd);

        /**
         * イベントアイコンの描画が完了した。
         * @param icon 描画したアイコン
         * @param renderd イベントの描画がなされた場合、{@code true}
         */
        void onIconRendered(EventIcon icon, boolean renderd);
    }

    /**
     * Holds the context only weakly, so the drawable does not keep it alive; once it has been
     * collected, drawMark uses a text offset of 0.
     */
    public EventIconDrawable(Context context) {
        super(context);
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Passes an explicit theme and color scheme, plus the context's display metrics, to the
     * superclass instead of deriving them from the context.
     */
    public EventIconDrawable(Context context, ThemeSource theme, CalendarColorSet colorScheme) {
        super(theme, colorScheme, context.getResources().getDisplayMetrics());
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Receives every loader event this drawable gets; the three extra events at the end go to it
     * only if it also implements the matching narrower interface.
     */
    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

    public void setCallback(RenderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void draw(Canvas canvas) {
        // セルの背景を描画
        if(drawBackground) {
            // Turning the background off also shrinks the mark inset below from 6dp to 3dp.
            super.draw(canvas);
        }

        /*-------------------------------------------------------------------
         * 変数の実体化
         *-------------------------------------------------------------------*/
        Paint paint = this.paint;
        if(paint == null) {
            // Created once and reused by every draw; the stroke width that drawMark sets stays on
            // it for later draws.
            paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            this.paint = paint;
        }

        Matrix matrix = this.matrix;
        if(matrix == null) {
            matrix = new Matrix();
            this.matrix = matrix;
        }

        Rect bounds = this.bounds;
        if(bounds == null) {
            bounds = new Rect();
            this.bounds = bounds;
        }

        RectF iconBounds = this.iconBounds;
        if(iconBounds == null) {
            iconBounds = new RectF();
            this.iconBounds = iconBounds;
        }

        // 描画設定
        boolean hasMark = !(mark == null);
        // A mark takes precedence: when both are set the icon is ignored, even if its image is
        // still loading.
        boolean hasIcon = !hasMark && !(icon == null);

        // パレット取得
        final DimensionConverter palette = ThemeManager.getInstance().getDimensionConverter();
        // 1dp in pixels, the unit for every margin below; at density 2 this is 2px.
        float pad = palette.dpToPx(1);

        /*-------------------------------------------------------------------
         * アイコンのために利用できる領域を設定
         *-------------------------------------------------------------------*/
        bounds.set(getBounds());

        // 色設定のあるサイズ調整
        if(hasMark) {
            if (!insetDisabled) {
                // Example: with pad 2px and the background drawn, round(6*2)=12px is removed from
                // each side, or 6px without the background; insetDisabled skips this so the mark
                // uses the full cell.
                int paddingVH = Math.round((drawBackground ? 6 : 3) * pad); // 色設定のあるイベントでは、背景領域を小さくする
                bounds.inset(paddingVH, paddingVH);
            }
        }

        // 実際の描画領域を設定
        // 　描画領域をself.boundsの内側に収める
        float w = bounds.width() - pad * 2;
        float h = bounds.height() - pad * 2;
        float left = bounds.left;
        float top = bounds.top;
        float l = 0, t = 0, r = 0, b = 0;
        // Fits the largest square inside the bounds less pad on each side and centres it along the
        // longer axis. Example: 50x40 bounds with pad 1 give w=48 and h=38, so l=(48-38)/2+1=6,
        // t=1, r=44, b=39, a 38px square with 6px margins left and right.
        if(w > h) {
            l = (w - h)/2F + pad; t = pad;
            r = h + l; b = h + t;
        } else if(w < h) {
            l = pad; t = (h - w)/2F + pad;
            r = w + l; b = w + t;
        } else {
            l = pad; t = pad;
            r = w + l; b = h + t;
        }
        // l, t, r and b are relative to the bounds' origin, so they are offset by left and top
        // here.
        iconBounds.set(left + l, top + t, left + r, top + b); // 結局、このようなRectFを用意
        // タップ時は領域を縮小する
        if(isPressed()) {
            float offset = pad;
            // While pressed, the square shrinks by one more pad on each side, which gives visual
            // press feedback.
            iconBounds.inset(offset, offset);
        }

        /*-------------------------------------------------------------------
         * 色つきアイコンを表示
         *-------------------------------------------------------------------*/
        if (hasMark) {
            drawMark(canvas, matrix, paint, iconBounds, palette, mark);
        } else if (hasIcon) {
            drawIcon(canvas, matrix, paint, iconBounds, palette, icon);
        }
    }

    /**
     * inset無効フラグを設定する
     * @param disabled 無効のときはtrue
     */
    public void setInsetDisabled(boolean disabled) {
        this.insetDisabled = disabled;
    }

    /**
     * 背景描画フラグを設定する
     * @param drawBackground 背景を描画するときはtrue
     */
    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }

    /**
     * 描画するイベントアイコンを設定し、画像の読み込みを要求する。
     *
     * @param icon イベントアイコン (mark = {@code null} としたときのみ有効)
     */
    public void setIcon(EventIcon icon) {
        // Clears the previous key first, so an icon without a preset or custom image does not
        // reuse the old source.
        this.icon = icon;
        this.sourceType = null;
        this.source = null;

        if (icon != null) {
            // アイコン特定のためのURLを設定
            if (source == null && !(icon.presetIcon == null)) {
                // A preset icon wins; the customIcon branch below runs only when no source was set
                // here.
                this.sourceType = ImageSourceType.QUATEFEN_RES;
                this.source = new com.quatefen.sdk_common.image.CacheStore.DrawableResource(icon.presetIcon.resourceId);
            }
            if (source == null && !(icon.customIcon == null)) {
                this.sourceType = ImageSourceType.ONLINE;
                // The custom icon's name is parsed as a URI and fetched as an online image.
                this.source = new com.quatefen.sdk_common.image.CacheStore.CacheRequest(Uri.parse(icon.customIcon.name));
            }
            // The boolean result is ignored; drawIcon only reads whatever has reached BitmapCache.
            requestImageSize(96, 96);
        }
    }

    /**
     * 描画するイベントマークを設定する。
     *
     * @param mark イベントマーク (非アイコン描画時は {@code null} としても良い)
     */
    public void setMark(EventMark mark) {
        // A non-null mark hides any icon; passing null lets the icon draw again.
        this.mark = mark;
    }

    protected void drawMark(Canvas canvas, Matrix matrix, Paint paint, RectF bounds, DimensionConverter palette, EventMark mark) {
        // An empty area, for example a cell that the insets have used up, reports the mark as not
        // rendered and draws nothing.
        if(bounds.width() <= 0 || bounds.height() <= 0 || mark == null) {
            notifyMark(mark, false);
            return;
        }

        /*-------------------------------------------------------------------
         * 各種初期化
         *-------------------------------------------------------------------*/
        paint.setStrokeWidth(palette.dpToPx(1)*1.8F);

        /*-------------------------------------------------------------------
         * マークの描画をイベントマークレンダラに委譲
         *-------------------------------------------------------------------*/
        Context context = contextRef.get();
        // The vertical text offset depends on whether the context's locale is East Asian.
        float textYOffset = context != null ? DensityUtil.getTextOffset(context, paint, LocaleHelper.isEastAsian(context)) : 0;

        // レンダラの初期化/取得
        EventMarkPainter markRenderer = this.markRenderer;
        // Created on the first mark draw and kept for later draws.
        if(markRenderer==null) {
            markRenderer = new EventMarkPainter();
            this.markRenderer = markRenderer;
        }
        final CalendarColorSet palette1 = getColorPalette();
        markRenderer.drawEventMark(canvas, matrix, paint, bounds, palette, palette1, mark, textYOffset, palette1.button_back_color);
    }

    protected void drawIcon(Canvas canvas, Matrix matrix, Paint paint, RectF bounds, DimensionConverter palette, EventIcon icon) {
        // A null source means setIcon found neither a preset nor a custom image.
        if(bounds.width() <= 0 || bounds.height() <= 0 || icon == null || source == null) {
            notifyIcon(icon, false);
            return;
        }

        Bitmap image = BitmapCache.getInstance().getBitmap(sourceType, source);
        // A recycled bitmap counts as missing, because drawing a recycled bitmap throws.
        if(image == null || image.isRecycled()) {
            com.quatefen.sdk_common.image.ImageLoader loader = com.quatefen.sdk_common.image.ImageLoader.getInstance();
            // If the loader already has the image locally, an asynchronous decode is started with
            // this drawable as listener, and its callbacks schedule the redraw that will draw it.
            if(loader.isCached(sourceType, source)) {
                // エントリがダウンロード済みならば、ローカルキャッシュからの読み込みを遅延で試行
                ImageLoader.getInstance().reloadAsync(sourceType, source, Bitmap.Config.ARGB_8888, this);
                // Reported as rendered although nothing has been drawn yet, because a load is
                // under way.
                notifyIcon(icon, true); // 通知して早々に切り上げ
            } else {
                // No local copy: reported as not rendered, and no load is started here.
                notifyIcon(icon, false);
            }
            return;
        }

        try {
            // 画像をBounds内に収めるための拡縮率計算
            int w;
            int h;
            int left;
            int top;
            // The image's shorter side is matched to the box's shorter side, so the longer side
            // can go past the box. Example: a 40x40 box and a 96x48 image give scale 40/48≈0.83,
            // w=80, h=40.
            float scale = Math.min(bounds.width(), bounds.height()) / (float)Math.min(image.getWidth(), image.getHeight());

            w = Math.round(image.getWidth()*scale);
            h = Math.round(image.getHeight()*scale);
            matrix.reset();
            matrix.postScale(scale, scale);

            // 以下、描画位置の決定
            left = Math.round((bounds.width() - w) / 2F);
            top = Math.round(bounds.top + (bounds.height() - h) / 2F);
            matrix.postTranslate(bounds.left+left, top);

            // Canvasに描画
            canvas.drawBitmap(image, matrix, paint);
        } catch (Throwable t) {
            // Any failure while scaling or drawing is reported as not rendered instead of leaving
            // draw with an exception.
            notifyIcon(icon, false);
            if(AppBuildConfig.debugEnabled) {
                Log.d(TAG, String.format("Failed to drawIcon. (group : %s, itemId : %s)",
                        sourceType.value(), source), t);
            }
        }
    }

    private boolean loadImage(int width, int height, ImageListener listener) {
        // Nothing is requested unless at least one dimension is positive.
        if(width > 0 || height > 0) {
            // ImageKeyが任意サイズを許容する場合は設定する (現在のところCacheRequestのみ)
            if(source instanceof com.quatefen.sdk_common.image.CacheStore.CacheRequest) {
                ((com.quatefen.sdk_common.image.CacheStore.CacheRequest)source).setSize(width, height);
            }
            // ローカルキャッシュに無い場合か、オンライン画像の場合のみDLの必要あり
            if(ImageSourceType.ONLINE.equals(sourceType) || !com.quatefen.sdk_common.image.ImageLoader.getInstance().isCached(sourceType, source)) {
                // Online sources always get a request, local ones only when the loader has no
                // copy. The call is chosen by key class, a resource id or a URI, and both decode
                // to ARGB_8888.
                if (this.source instanceof com.quatefen.sdk_common.image.CacheStore.DrawableResource) {
                    int id = ((com.quatefen.sdk_common.image.CacheStore.DrawableResource) source).getId();
                    ImageLoader.getInstance().displayResourceSizedDefault(id, width, height, Bitmap.Config.ARGB_8888, true, listener);
                    // true means a request was handed to the loader, not that the image is ready.
                    return true;
                } else if(this.source instanceof com.quatefen.sdk_common.image.CacheStore.CacheRequest) {
                    Uri uri = ((com.quatefen.sdk_common.image.CacheStore.CacheRequest) source).getUri();
                    ImageLoader.getInstance().displayUriSizedDefault(uri, width, height, Bitmap.Config.ARGB_8888, true, listener);
                    return true;
                }
            }
        }
        // Returned for non-positive sizes, for local images already cached, and for keys of any
        // other class.
        return false;
    }

    public boolean requestImageSize(int width, int height) {
        return loadImage(width, height, this);
    }

    /**
     * 再描画を要求する
     */
    protected void scheduleRedraw() {
        // Merges bursts of loader callbacks into one invalidate: while a post is pending, further
        // calls do nothing.
        if(redrawScheduled) return;

        redrawScheduled = true;

        WeakReference<? extends EventIconDrawable> ref = new WeakReference<EventIconDrawable>(this);
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventIconDrawable ref1 = ref.get();
                if (ref1 != null) {
                    // Asks for a redraw, which reruns draw so that drawIcon reads the newly cached
                    // bitmap.
                    ref1.invalidateSelf();
                }
                // Cleared after the 200ms delay, so a later callback can schedule another redraw.
                redrawScheduled = false;
            }
        }, 200);
    }


    @Override
    public void onLoadingStarted(ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
        // The start of a load is passed on without a redraw, because no image has changed yet.
        ImageListener listener = this.listener;
        if(listener != null) {
            listener.onLoadingStarted(sourceType, imageKey);
        }
    }

    @Override
    public void onLoadingFailed(ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
        // Failure, cancellation, duplicate requests and completion all schedule a redraw before
        // passing the event on, so drawIcon checks the cache again.
        scheduleRedraw();
        ImageListener listener = this.listener;
        if(listener != null) {
            listener.onLoadingFailed(sourceType, imageKey);
        }
    }

    @Override
    public void onLoadingCancelled(ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
        scheduleRedraw();
        ImageListener listener = this.listener;
        if(listener != null) {
            listener.onLoadingCancelled(sourceType, imageKey);
        }
    }

    @Override
    public void onLoadingDuplicated(ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
        scheduleRedraw();
        ImageListener listener = this.listener;
        if(listener != null) {
            listener.onLoadingDuplicated(sourceType, imageKey);
        }
    }

    @Override
    public void onLoadingComplete(ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
        scheduleRedraw();
        ImageListener listener = this.listener;
        if(listener != null) {
            listener.onLoadingComplete(sourceType, imageKey);
        }
    }

    @Override
    public void onLoadingFinished(ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
        ImageListener listener = this.listener;
        // These three events reach the listener only when it implements the matching narrower
        // interface; a plain ImageListener never gets them.
        if(listener instanceof OnCancelledListener) {
            ((OnCancelledListener)listener).onLoadingFinished(sourceType, imageKey);
        }
    }

    @Override
    public void onLoadingDetected(ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
        ImageListener listener = this.listener;
        if(listener instanceof OnCompletedListener) {
            ((OnCompletedListener)listener).onLoadingDetected(sourceType, imageKey);
        }
    }

    @Override
    public void onDetectedChange(ImageSourceType sourceType, CacheStore.ImageKey imageKey) {
        ImageListener listener = this.listener;
        if(listener instanceof OnFailedListener) {
            ((OnFailedListener)listener).onDetectedChange(sourceType, imageKey);
        }
    }

    /**
     * イベントマーク描画完了時のコールバックを実行
     *
     * @param mark イベントマーク
     * @param renderd イベントの描画に成功した場合、{@code true}
     */
    protected void notifyMark(EventMark mark, boolean renderd) {
        // The field is read once, so the null check and the call use the same callback even if
        // setCallback runs in between.
        RenderCallback callback = this.callback;
        if(callback != null) {
            callback.onMarkRendered(mark, renderd);
        }
    }

    /**
     * イベントアイコン描画完了時のコールバックを実行
     *
     * @param icon イベントアイコン
     * @param renderd イベントの描画に成功した場合、{@code true}
     */
    protected void notifyIcon(EventIcon icon, boolean renderd) {
        RenderCallback callback = this.callback;
        if(callback != null) {
            callback.onIconRendered(icon, renderd);
        }
    }

    /*
     * ===================================================================
     * このドローワブルに直接必要なメソッド
     * ===================================================================
     */

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // UNKNOWN: the drawable makes no claim about its transparency.
        return PixelFormat.UNKNOWN;
    }
}
