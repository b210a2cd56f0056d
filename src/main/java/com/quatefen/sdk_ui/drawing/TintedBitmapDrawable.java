/*
 * Draws a bitmap scaled to fit inside the bounds, centred horizontally and top-aligned, and can
 * tint it by multiplying it with a color. The source is a file, a resource id or both; loadBitmap
 * looks each one up in BitmapCache, decodes and caches it on a miss, and tries the file before the
 * resource. Resource images are always tinted, and file images only when flagged tintable. The
 * tint comes from the pressed and selected overrides, then a named color from the color scheme,
 * then a default, then the theme's toolbar text color; untinted draws use the color filter set
 * from outside.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * ビットマップに色調を適用して描画する。
 *
 *
 */
public class TintedBitmapDrawable extends StateDrawable implements EventHandler {
    /**
     * このDrawableを描画するリソースへの参照
     */
    private final WeakReference<Resources> resourcesRef;
    /**
     * このDrawableを使用するテーマ
     * 指定しない場合は、任意のコンテキストのテーマになる。
     */
    private ThemeSource theme;
    /**
     * このDrawableを使用するカラースキーム
     * 指定しないが{@link #theme}の指定がある場合は、{@link #theme}に対応するカラースキームを使用する。
     * {@link #theme}の指定もない場合、Drawable描画時の評価時点で任意のコンテキストのカラースキームを使用する。
     */
    private CalendarColorSet colorScheme;
    /**
     * dpi換算器
     */
    private final DimensionConverter dpScaler;
    /**
     * 描画に用いるPaint。初回の描画または設定時に実体化する
     */
    private Paint paint = null;
    /**
     * 外部から設定されたColorFilter
     */
    private ColorFilter colorFilter = null;
    /**
     * 描画に用いるMatrix。初回の描画に実体化する
     */
    private Matrix matrix = null;
    /**
     * 初回の描画に実体化するBounds
     */
    private Rect bounds = null;
    /**
     * アイコン描画時のパディング
     */
    private Rect padding;
    /**
     * アイコン源として描画するリソースID
     * {@link #file}から画像を読み込めない場合に用いられる。
     */
    private Integer resourceId = null;
    /**
     * アイコン源として描画するFile
     */
    private File file = null;
    /**
     * アイコンの着色に用いる色名
     */
    private String colorName;
    /**
     * アイコン描画色の上書き色(タップ時)
     */
    private Integer tintColor;
    /**
     * アイコン描画色の上書き色(選択時)
     */
    private Integer colorOverride;
    /**
     * アイコンを着色するかどうか
     */
    private boolean tintable = false;
    /**
     * 描画色に用いるデフォルトの色。{@link #colorName colorName}を対応色にできない場合に限り評価される
     */
    private Integer defaultColor;
    /**
     * 描画しないかどうか
     */
    private boolean hidden;


    /**
     * 任意の{@link Context}に対するTintedBitmapDrawableインスタンスを構築する。
     *
     * @param resources 描画に用いるリソース
     * @param theme 描画に用いるテーマ
     * @param colorScheme 描画に用いるカラースキーム。{@code null}の場合、{@code theme} についてのカラースキームを用いる
     * @param displayMetrics スクリーン解像度
     */
    public TintedBitmapDrawable(Resources resources, ThemeSource theme, CalendarColorSet colorScheme, DisplayMetrics displayMetrics) {
        // Resources are held weakly; once they are collected, resource images that are not already
        // cached can no longer be decoded.
        this.resourcesRef = new WeakReference<Resources>(resources);
        this.theme = theme;
        if(colorScheme == null) {
            // A null scheme falls back to the theme's set here; if both are null, getColorScheme
            // picks one from ThemeManager at draw time.
            colorScheme = theme != null ? theme.getColorSet() : null;
        }
        this.colorScheme = colorScheme;
        this.dpScaler = new DimensionConverter(displayMetrics);
        // Padding stays zero, because only this constructor assigns it.
        this.padding = new Rect(0, 0, 0, 0);
    }

    /**
     * 任意の{@link Context}に対するTintedBitmapDrawableインスタンスを構築する。
     *
     * @param context コンテキスト
     */
    public TintedBitmapDrawable(Context context) {
        // Without a theme or scheme, colors come from ThemeManager's current ones on each draw.
        this(context.getResources(), null, null, context.getResources().getDisplayMetrics());
    }

    /**
     * 色を上書きする(タップ時)
     * @param tintColor 色
     */
    public void setTintColor(final Integer tintColor) {
        // Beats colorOverride when both apply, because drawTinted checks it later.
        this.tintColor = tintColor;
    }


    /**
     * 色を上書きする(選択状態時)
     * @param colorOverride 色
     */
    public void setColorOverride(final Integer colorOverride) {
        // Used only while selected, and only when a pressed tintColor does not replace it; null
        // turns it off.
        this.colorOverride = colorOverride;
    }

    /**
     * 非表示
     * @param hidden 描画しない場合、true
     */
    public void setHidden(final boolean hidden) {
        // A hidden drawable returns from draw before loading anything.
        this.hidden = hidden;
    }

    /**
     * 描画に用いるテーマを参照する
     *
     * @return テーマ
     */
    protected ThemeSource getTheme() {
        if(theme != null) {
            return theme;
        } else {
            return ThemeManager.getInstance().getThemeSource();
        }
    }

    /**
     * 描画に用いるカラースキームを参照する
     *
     * @return カラースキーム
     */
    protected CalendarColorSet getColorScheme() {
        // The order is the explicit scheme, then the theme's set, then ThemeManager's current set.
        if(colorScheme != null) {
            return colorScheme;
        } else {
            ThemeSource theme = this.theme;
            if(theme != null) {
                // 対応するカラースキームを参照
                CalendarColorSet scheme = theme.getColorSet();
                if(scheme != null) {
                    return scheme;
                }
            }
            return ThemeManager.getInstance().getColorSet();
        }
    }

    /*
     * ===================================================================
     * このドローワブルに直接必要なメソッド
     * ===================================================================
     */

    /**
     * アイコン描画時のパディングを参照する
     *
     * @param padding 参照を格納するRect
     * @return 常に{@code true}
     */
    @Override
    public boolean getPadding(Rect padding) {
        // Copies the values instead of handing out the internal Rect, so callers cannot change it.
        padding.set(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
        return true;
    }

    /**
     * 描画に用いるColorFilterを設定する。
     * @param colorFilter 設定したいColorFilter
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The Paint is created here if the first draw has not yet done so, so the filter is kept.
        // When the source is masked, drawTinted replaces the filter with its own tint.
        this.colorFilter = colorFilter;
        if(paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        }
        // Kept both in the field and in the Paint, because drawTinted restores the Paint's filter
        // from the field whenever the image is not masked.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * 描画に用いるalphaを設定する。
     * @param alpha 設定したいalpha値
     */
    @Override
    public void setAlpha(int alpha) {
        // Like setColorFilter, this creates the Paint if the first draw has not yet done so.
        // Setting the current alpha again skips the invalidate.
        if(paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        }
        if(alpha != paint.getAlpha()) {
            // The alpha is stored only in the Paint, which drawTinted reuses, so it applies to
            // every later draw.
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /*
     * ===================================================================
     * アイコン設定関連のメソッド
     * ===================================================================
     */

    /**
     * アイコンのソースをクリアする。内部メソッド。
     */
    private void clearSource() {
        // Only the sources are reset; tintable, defaultColor and colorName keep their old values
        // unless the calling setter replaces them.
        this.resourceId = null;
        this.file = null;
    }

    /**
     * アイコンのソースリソースID と File(アイコンが Quatefen にキャッシュ済みの場合) を設定する
     *
     * @param resourceId 設定したいドローワブルのリソースID (アイコンが Quatefen に同梱される場合)
     * @param file 設定したいアイコン File (アイコンが Quatefen にキャッシュされている場合)
     * @param tintable 描画をアプリの色名で着色する場合、true
     * @param defaultColor 描画色が決まらない場合に用いる色
     */
    public void setResourceAndFile(final int resourceId, final File file, final boolean tintable, final Integer defaultColor) {
        clearSource();
        // With both set, the file is tried first and the resource is used when the file gives no
        // bitmap.
        this.resourceId = resourceId;
        this.file = file;
        this.tintable = tintable;
        this.defaultColor = defaultColor;
        invalidateSelf();
    }

    /**
     * アイコンのソースリソースIDを設定する(Jorteにリソース同梱済みの場合)
     *
     * @param resourceId 設定したいドローワブルのリソースID
     * @param defaultColor 描画色が決まらない場合に用いる色
     */
    public void setResourceId(final int resourceId, final Integer defaultColor) {
        clearSource();
        this.resourceId = resourceId;
        // loadBitmap always tints resource images whatever this flag says; the flag only decides
        // it for file images.
        this.tintable = true;
        this.defaultColor = defaultColor;
        invalidateSelf();
    }

    /**
     * アイコンのソースFileを設定する(Jorteにキャッシュされている場合)
     *
     * @param file 設定したいアイコン File
     * @param tintable 描画をアプリの色名で着色する場合、true
     * @param defaultColor 描画色が決まらない場合に用いる色
     */
    public void setFileSource(final File file, final boolean tintable, final Integer defaultColor) {
        clearSource();
        this.file = file;
        this.tintable = tintable;
        this.defaultColor = defaultColor;
        invalidateSelf();
    }

    /**
     * 描画に用いるアイコンリソースIDと、アイコンカラーの名称を設定する
     *
     * @param resourceId 設定したいドローワブルのリソースID
     * @param colorName アイコンの描画カラー
     */
    public void setResourceWithColorName(int resourceId, String colorName) {
        clearSource();
        this.resourceId = resourceId;
        this.tintable = true;
        // defaultColor is left as it was, so a value from an earlier setter is still the fallback.
        this.colorName = colorName;
        invalidateSelf();
    }


    /*
     * ===================================================================
     * アイコン表示関連のメソッド
     * ===================================================================
     */

    /**
     * 現在のソース設定からアイコン画像をロードする。内部メソッド。
     *
     * @return {@link Pair#first ビットマップ}、{@link Pair#second マスクフラグ}。ロードに失敗した場合は{@code null}
     */
    private Pair<Bitmap, Boolean> loadBitmap() {
        if (file != null) {
            // The cache key is the file's URI as a LOCAL_FILE source, so the same file is decoded
            // only once while its entry stays cached.
            Bitmap bitmap = BitmapCache.getInstance().getBitmap(CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(Uri.fromFile(file)));
            if(bitmap == null || bitmap.isRecycled()) {
                try {
                    // Decoded at full size during draw; an OutOfMemoryError leaves bitmap null,
                    // and the resource is tried next.
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                } catch (OutOfMemoryError e) {
                    // メモリ不足の場合は読み込みを諦める
                } finally {
                    // Only a successful decode is cached, so a failed one is tried again on the
                    // next draw.
                    if(bitmap != null) {
                        BitmapCache.getInstance().putBitmap(CacheStore.ImageSourceType.LOCAL_FILE, new CacheStore.CacheRequest(Uri.fromFile(file)), bitmap);
                    }
                }
            }
            if(bitmap != null && !bitmap.isRecycled()) {
                // A file image's mask flag is the tintable flag.
                return new Pair<Bitmap, Boolean>(bitmap, tintable);
            }
        }
        if (resourceId != null) {
            Bitmap bitmap = BitmapCache.getInstance().getBitmap(CacheStore.ImageSourceType.QUATEFEN_RES, new CacheStore.DrawableResource(resourceId));
            if(bitmap == null || bitmap.isRecycled()) {
                try {
                    // Without live Resources nothing is decoded, and null is returned unless the
                    // file already succeeded.
                    Resources resources = resourcesRef == null ? null : resourcesRef.get();
                    if (resources != null) {
                        bitmap = BitmapFactory.decodeResource(resources, resourceId);
                    }
                } catch (OutOfMemoryError e) {
                    // メモリ不足の場合は読み込みを諦める
                } finally {
                    if(bitmap != null) {
                        BitmapCache.getInstance().putBitmap(CacheStore.ImageSourceType.QUATEFEN_RES, new CacheStore.DrawableResource(resourceId), bitmap);
                    }
                }
            }
            if(bitmap != null && !bitmap.isRecycled()) {
                // Resource images are always marked for tinting.
                return new Pair<Bitmap, Boolean>(bitmap, true);
            }
        }
        return null;
    }

    /**
     * アイコンを描画する。
     *
     * @see com.quatefen.sdk_ui.drawing.TintedBitmapDrawable#drawTinted(Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        if(hidden) return;
        drawTinted(canvas);
    }

    /**
     * 色調付きでアイコンを描画する。
     * アイコンのソースは{@link #file}が{@link #resourceId}より優先される。
     *
     * @see #resourceId
     * @see #file
     */
    public void drawTinted(final Canvas canvas) {
        boolean pressed = isPressed();
        boolean selected = isSelected();

        // 変数の実体化
        Paint paint = this.paint;
        if(paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            this.paint = paint;
        }
        Matrix matrix = this.matrix;
        if(matrix == null) {
            matrix = new Matrix();
            this.matrix = matrix;
        }
        if(this.bounds == null) {
            this.bounds = new Rect();
        }

        // Reset on every draw, because the scale and the translation below are appended with post
        // calls.
        matrix.reset();
        Pair<Bitmap, Boolean> bitmap = loadBitmap();
        if(bitmap == null) {
            // When neither source gives a bitmap, nothing is drawn and nothing is reported.
            return;
        }

        // 対象データの参照
        Bitmap image = bitmap.first;
        boolean mask = bitmap.second;
        if(image == null || image.isRecycled()) {
            return;
        }

        CalendarColorSet colorScheme = getColorScheme();
        ThemeColors colorSet = new ThemeColors(getTheme(), colorScheme);
        Rect rect = getBounds();

        // 画像をBounds内に収めるための拡縮率計算
        int bw = rect.width();
        int bh = rect.height();
        int w;
        // Fits the whole image by mapping its longer side onto the shorter side of the bounds.
        // Example: 48x32 bounds and a 64x64 image give scale 32/64=0.5, w=32, left=(48-32)/2=8,
        // drawn at (rect.left+8, rect.top).
        float scale = Math.min(bw, bh) / (float)Math.max(image.getWidth(), image.getHeight());
        w = (int)(image.getWidth()*scale);
        matrix.postScale(scale, scale);

        // 以下、描画位置の決定 (横方向は中央寄せ)
        int left = (int)((rect.width() - w) / 2F);
        // Centred only horizontally; the image stays top-aligned, so any spare height is left
        // below it.
        matrix.postTranslate(rect.left+left, rect.top);

        // 必要であれば色を変更
        if(mask) {
            Integer color = null;
            if(selected && colorOverride != null) color = colorOverride; // 選択時上書き
            if(pressed && tintColor != null) color = tintColor; // タップ時上書き
            // colorName is looked up only when neither state override applied.
            if(color == null && !TextUtils.isEmpty(colorName)) color = colorScheme.getColorByName(colorName); // 指定色名から色を割り出し
            if(color == null && defaultColor != null) color = defaultColor; // デフォルト色
            // The toolbar text color is the last fallback, so a masked image always gets a tint.
            int tint = color != null ? color : colorSet.getToolbarTextColor(); // 終端

            // With an opaque tint, MULTIPLY keeps the bitmap's alpha and scales each channel, so
            // white areas take the tint color and black stays black.
            paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
        } else {
            // Untinted images use the filter set from outside, which replaces any tint left in the
            // Paint by an earlier masked draw.
            paint.setColorFilter(this.colorFilter);
        }

        // Canvasに描画
        canvas.drawBitmap(image, matrix, paint);
    }

    /*
     * ===================================================================
     * イベント処理関連のメソッド
     * ===================================================================
     */

    @Override
    public void onEventChanged(ThemeSource theme) {

    }
}
