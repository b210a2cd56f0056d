/*
 * Renders a calendar cell for its pressed, focused, checked and enabled states, read from getState
 * on each draw. draw first tries drawCachedImage, which picks a state image from the theme's
 * holiday style and draws it scaled if its bitmap is already in BitmapCache; otherwise
 * drawCellBackground paints a rounded square with a border and, when checked, a check mark.
 * Missing bitmaps are requested asynchronously with this drawable as listener, and a finished load
 * calls invalidateSelf so a later draw finds the cached bitmap. Settings and colors left null fall
 * back to the ThemeManager singleton.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.theme2.StateImages;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ImageLoader;

import java.io.File;

/**
 * セル用Drawableクラス
 *
 */
public class CellDrawable2 extends StateDrawable implements ImageLoader.ImageListener {
    /**
     * Either field may stay null; getSettings and getColors then supply the ThemeManager values.
     */
    private ThemeSource settings;
    private CalendarColorSet colors;
    /**
     * Created on the first draw and reused afterwards, so stroke width, style and alpha left by
     * one draw stay set until the next draw changes them.
     */
    protected Paint paint;
    protected Matrix matrix;
    /**
     * Converts dp to pixels using the display metrics passed to the constructor.
     */
    protected final DimensionConverter sizer;

    public CellDrawable2(Context context) {
        // Passes null settings, so theme values come from ThemeManager unless setSettings is
        // called later.
        this(null, context.getResources().getDisplayMetrics());
    }
    public CellDrawable2(ThemeSource settings, DisplayMetrics dm) {
        this(settings, null, dm);
    }
    public CellDrawable2(ThemeSource settings, CalendarColorSet colors, DisplayMetrics dm) {
        this.settings = settings;
        // When no color set is passed, it is taken from the settings, if any.
        this.colors = colors==null && settings!=null ? settings.getColorSet() : colors;
        this.sizer = new DimensionConverter(dm);
    }

    public void setSettings(ThemeSource settings) {
        this.settings = settings;
    }
    public void setColors(CalendarColorSet colors) {
        this.colors = colors;
    }
    protected ThemeSource getSettings() {
        return this.settings != null ? this.settings : ThemeManager.getInstance().getThemeSource();
    }
    protected CalendarColorSet getColors() {
        // Lookup order is the explicit color set, then the settings' color set, then
        // ThemeManager's color set.
        return this.colors != null ? this.colors :
                this.settings != null ? this.settings.getColorSet() != null ? this.settings.getColorSet() :
                        ThemeManager.getInstance().getColorSet() : ThemeManager.getInstance().getColorSet();
    }

    @Override
    public int getIntrinsicWidth() {
        // Reports a fixed 35dp, converted to pixels, for both sides.
        return (int)sizer.dpToPx(35);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int)sizer.dpToPx(35);
    }

    /**
     * Alpha and color filters from outside are ignored; each drawing path sets the paint alpha
     * itself.
     */
    @Override
    public void setAlpha(int alpha) {
        // do nothing.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // do nothing.
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void draw(Canvas canvas) {
        this.paint = this.paint != null ? this.paint : new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        this.matrix = this.matrix != null ? this.matrix : new Matrix();

        final int[] state = getState();
        final boolean pressed = hasPressedState(state);
        final boolean focused = hasFocusedState(state);
        final boolean checked = hasCheckedState(state);
        final boolean enabled = hasEnabledState(state);
        final Rect bounds = getBounds();
        // A drawn state image takes precedence; the vector background is drawn only when no image
        // was drawn.
        if (!drawCachedImage(canvas, paint, matrix, bounds, pressed, focused, checked, enabled)) {
            drawCellBackground(canvas, paint, bounds, pressed, focused, checked, enabled);
        }
    }

    /**
     * セルの背景を角丸矩形で塗りつぶす
     */
    protected void drawCellBackground(Canvas canvas, Paint paint, Rect bounds, boolean pressed, boolean focused, boolean checked, boolean enabled) {
        // 角丸矩形で背景を塗りつぶします。
        CalendarColorSet cs = getColors();
        Integer backColor = cs.back_color;

        // Centres a square of the shorter side inside the bounds; for 80x120 bounds y becomes 20
        // and the square is 80x80.
        float width = bounds.width(), height = bounds.height();
        float left = bounds.left, top = bounds.top;
        float x = 0.0f, y = 0.0f, gapLeft = 0.0f, gapBottom = 0.0f;
        float start = 0.0f;
        if (width > height) {
            gapLeft = (width - height) / 2.0f;
            x = start + gapLeft;
            width = height;
            height = width;
        } else if (width < height) {
            gapBottom = (height - width) / 2.0f;
            y = start + gapBottom;
            height = width;
        }
        float radius = sizer.dpToPx(2.0f);
        // A pressed cell is inset by 1dp on every side, so it draws slightly smaller.
        float adjust = pressed ? sizer.dpToPx(1.0f) : 0.0f;
        RectF rect = new RectF(left + x + adjust, top + y + adjust, left + width + x - adjust, top + height + y - adjust);

        int backBaseColor = cs.back_color;
        if (backColor != null) {
            backBaseColor = backColor;
        }
        // Starting alphas for fill and border, reduced below according to state.
        int backBaseAlpha = 200;
        int strokeAlpha = 200;

        int blendRatio = 3;
        Color.rgb(
                (Color.red(backBaseColor) * (blendRatio - 1) + Color.red(cs.cell_back_color_selected)) / blendRatio,
                (Color.green(backBaseColor) * (blendRatio - 1) + Color.green(cs.cell_back_color_selected)) / blendRatio,
                (Color.blue(backBaseColor) * (blendRatio - 1) + Color.blue(cs.cell_back_color_selected)) / blendRatio);

        if (pressed || focused) {
            paint.setStrokeWidth(sizer.dpToPx(2.5f));
        } else {
            if (checked) {
                paint.setStrokeWidth(sizer.dpToPx(1.8f));
            } else {
                paint.setStrokeWidth(sizer.dpToPx(1.0f));
            }
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int color = cs.title_color;

        backBaseColor = pressed ? cs.cell_back_color_selected : backBaseColor; // 押下時は選択色で塗る
        // Fill alpha is 200 for a checked, pressed or focused cell and 160 otherwise; a disabled
        // cell instead uses title_color at 15% of that, giving 30 or 24.
        backBaseAlpha = checked || pressed || focused ? backBaseAlpha : (int)((double)backBaseAlpha * 0.80); // アルファ値でぼかす
        if (!enabled) {
            paint.setColor(Color.argb((int)((double)backBaseAlpha * 0.15), Color.red(color), Color.green(color), Color.blue(color)));
        } else {
            paint.setColor(Color.argb(backBaseAlpha, Color.red(backBaseColor), Color.green(backBaseColor), Color.blue(backBaseColor)));
        }
        canvas.drawRoundRect(rect, radius, radius, paint); // 背景描画

        // 続けて枠線を描く
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // Border alpha is 200 when enabled or 100 when disabled, then 150 or 75 for an idle cell.
        strokeAlpha = enabled ? strokeAlpha : 100;
        strokeAlpha = checked || pressed || focused ? strokeAlpha : (int)((double)strokeAlpha * 0.75); // アルファ値でぼかす
        // This border color, alpha included, is also the color drawCheckMark receives.
        paint.setColor(Color.argb(strokeAlpha, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawRoundRect(rect, radius, radius, paint);

        // チェック時のチェックマーク描画
        drawCheckMark(canvas, rect, checked, paint.getColor());
    }

    /**
     * チェック時のチェックマーク（小さいチェックの記号）を描く
     */
    protected void drawCheckMark(Canvas canvas, RectF rect, boolean checked, int color) {

        // チェック状態なら小さいチェック記号を塗りつぶしで描く
        Paint pp = new Paint();
        pp.setColor(color);
        pp.setAntiAlias(true);

        if (checked) {
            pp.setStyle(Paint.Style.FILL);
            // Coordinates are in quarters of the rect height measured from its top-left corner;
            // for an 80px square one unit is 20px and the lowest point of the mark sits near (40,
            // 66.7).
            float unit = rect.height() / 4.0f;

            pp.setStrokeWidth(sizer.dpToPx(1.0f));

            Path path = new Path();
            path.moveTo(rect.left		+ unit * 7 / 10.0f,	rect.top	+ unit * 2);
            path.lineTo(rect.left		+ unit * 7 / 10.0f	+ unit / 8.0f,	rect.top	+ unit * 2			- unit / 4.0f);
            path.lineTo(rect.left 		+ unit * 2			- unit / 5.0f / 2, 				rect.top	+ unit * 3			- unit / 2);
            path.lineTo(rect.left		+ unit * 3.3f		- unit / 6.0f,		rect.top	+ unit * 1 	- unit / 4.0f );
            path.lineTo(rect.left		+ unit * 3.3f,	rect.top	+ unit * 1);
            path.lineTo(rect.left		+ unit * 2,			rect.top	+ unit * 3 + unit / 3);
            path.close();

            pp.setDither(true);
            pp.setStrokeJoin(Paint.Join.ROUND);
            pp.setStrokeCap(Paint.Cap.ROUND);
            // The corner effect rounds the joints of the path by 2dp, softening the tips of the
            // mark.
            pp.setPathEffect(new CornerPathEffect(sizer.dpToPx(2.0f)));
            pp.setAntiAlias(true);

            canvas.drawPath(path, pp);
        } else {
            // When unchecked only this local paint is changed and nothing is drawn.
            int alpha = pp.getAlpha();
            pp.setAlpha((int)(alpha * 0.25));
            pp.setStyle(Paint.Style.STROKE);
        }

    }

    protected boolean drawCachedImage(Canvas canvas, Paint paint, Matrix matrix, Rect bounds, boolean pressed, boolean focused, boolean checked, boolean enabled) {
        ThemeSource settings = getSettings();
        // Without a theme the cell is always drawn as vectors.
        if (!settings.hasTheme()) {
            return false;
        }

        FontResource resource = null;
        StateImages stateImages = settings.getHolidayStyle();
        File file = null;
        // Images are chosen in this order: disabled and pressed uses the disabled image, other
        // disabled cells the focused image, checked and pressed the checked image, checked the
        // selected image, pressed the pressed image; any other state, or a missing image, uses the
        // fixed image.
        if (!enabled && pressed) {
            resource = stateImages != null ? stateImages.getDisabled() : null;
        } else if (!enabled) {
            resource = stateImages != null ? stateImages.getFocused() : null;
        } else if (checked && pressed) {
            resource = stateImages != null ? stateImages.getChecked() : null;
        } else if (checked) {
            resource = stateImages != null ? stateImages.getSelected() : null;
        } else if (pressed) {
            resource = stateImages != null ? stateImages.getPressed() : null;
        }
        resource = resource != null ? resource : stateImages != null ? stateImages.getFixed() : null;
        file = resource != null ? resource.getFile() : null;
        // The image is used only when its file exists on disk; requestImage may start a load, then
        // loadBitmap reads the in-memory cache.
        if (resource != null && file != null && file.exists()) {
            CacheStore.ImageSourceType groupKey = CacheStore.ImageSourceType.LOCAL_FILE;
            CacheStore.CacheRequest itemId = new CacheStore.CacheRequest(resource.getFile(), 0, 0);
            requestImage(this, groupKey, itemId, Bitmap.Config.ARGB_8888);
            Bitmap source = loadBitmap(groupKey, itemId);
            if (source != null && !source.isRecycled()) {
                float width = bounds.width(), height = bounds.height();
                float left = bounds.left, top = bounds.top;
                float x = 0.0f, y = 0.0f, gapLeft = 0.0f, gapBottom = 0.0f;
                float start = 0.0f;
                if (width > height) {
                    gapLeft = (width - height) / 2.0f;
                    x = start + gapLeft;
                    width = height;
                    height = width;
                } else if (width < height) {
                    gapBottom = (height - width) / 2.0f;
                    y = start + gapBottom;
                    height = width;
                }
                // Scales the bitmap's longer side to the square side; an 80px square and a 160x120
                // bitmap give scale 0.5, drawn as 80x60 at the square's top-left corner.
                float scale = Math.min(width, height) / Math.max(source.getWidth(), source.getHeight());

                // Disabled cells draw the image at half alpha.
                paint.setAlpha(enabled ? 0xff : 0x80);
                matrix.reset();
                matrix.postScale(scale, scale);
                matrix.postTranslate(left + x, top + y);
                canvas.drawBitmap(source, matrix, paint);
                return true;
            }
        }
        // Also reached while a bitmap is still loading, so the vector background shows until a
        // finished load triggers a redraw.
        return false;
    }

    protected Bitmap loadBitmap(ImageSourceType groupKey, ImageKey itemId) {
        // On a miss or a recycled bitmap, a reload is scheduled only if a cache file exists on
        // disk, and null is returned at once; the reload reports back to this drawable.
        Bitmap source = BitmapCache.getInstance().getBitmap(groupKey, itemId);
        if (source == null || source.isRecycled()) {
            Bitmap.Config desiredConfig = Bitmap.Config.ARGB_8888;
            //キャッシュファイルがあれば読み込み直す
            if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(groupKey, itemId)) {
                ImageLoader.getInstance().reloadAsync(groupKey, itemId, desiredConfig, this);
            }
            return null;
        }
        return source;
    }

    protected void requestImage(Drawable drawable, ImageSourceType groupKey, ImageKey itemId, Bitmap.Config desiredConfig) {
        if (drawable == null) {
            return;
        }

        Theme theme = this.getSettings().getCurrentTheme();
        // Loading is skipped unless the current theme is a ThemeDescriptor with a color set.
        if (!(theme instanceof ThemeDescriptor) || ((ThemeDescriptor) theme).getColorSet() == null) {
            return;
        }

        // An existing cache file means loadBitmap can reload from disk, so no new load is started.
        if (com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(groupKey, itemId)) {
            // キャッシュファイルが存在していれば何もしない
            if (AppBuildConfig.debugEnabled) {
                Log.v(this.getClass().getSimpleName(),
                        String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)",
                                groupKey, itemId));
            }
            return;
        }
        int longSide = ThemeManager.getInstance().getScreenLongSide();
        ThemeManager.getInstance().getScreenShortSide();
        ThemeDescriptor descriptor = (ThemeDescriptor)theme;
        descriptor.getBaseImageSize();
        // URI images are loaded scaled by the theme's base image ratio for the screen's long side;
        // resource images take no scale here, and other key types start no load.
        float scale = descriptor.getBaseImageRatio(longSide);
        if (itemId instanceof CacheStore.DrawableResource) {
            ImageLoader.getInstance().displayResourceDefault(((CacheStore.DrawableResource)itemId).getResourceId(), desiredConfig, true, this);
        } else if (itemId instanceof CacheStore.CacheRequest) {
            android.net.Uri imageUrl = ((CacheStore.CacheRequest)itemId).getUri();
            ImageLoader.getInstance().displayUriScaledDefault(imageUrl, scale, desiredConfig, true, this);
        }
    }

    /**
     * Start, failure and cancellation are ignored, so a failed load leaves the cell drawn as
     * vectors.
     */
    @Override
    public void onLoadingStarted(ImageSourceType groupKey, ImageKey itemId) {

    }

    @Override
    public void onLoadingFailed(ImageSourceType groupKey, ImageKey itemId) {

    }

    /**
     * Both a duplicate request and a finished load redraw the drawable, so the next draw can find
     * the bitmap in the cache.
     */
    @Override
    public void onLoadingDuplicated(ImageSourceType groupKey, ImageKey itemId) {
        invalidateSelf();
    }

    @Override
    public void onLoadingComplete(ImageSourceType groupKey, ImageKey itemId) {
        invalidateSelf();
    }

    @Override
    public void onLoadingCancelled(ImageSourceType groupKey, ImageKey itemId) {

    }

}
