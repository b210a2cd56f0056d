/*
 * Paints a rounded cell or button background in layers: a filled body with an optional top
 * gradient, a border whose width and alpha follow the drawable state, an optional down-pointing
 * triangle at the right, and an optional tiled theme image on top. Colors come from a
 * CalendarColorSet. The lookup tries the explicit palette first, then the ThemeSource, then the
 * ThemeManager singleton, and per-instance overrides and the ok, action and cancel variants take
 * precedence over the generic palette fields. draw prepares one reused Paint, calls drawCellBody,
 * then drawBackgroundImage unless skipped. The theme image is fetched asynchronously through
 * ImageLoader with this object as listener, and a finished load invalidates the drawable so a
 * later draw can take the bitmap from BitmapCache.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.image.BitmapCache;
import com.quatefen.sdk_common.image.CacheStore.CacheRequest;
import com.quatefen.sdk_common.image.CacheStore.DrawableResource;
import com.quatefen.sdk_common.image.CacheStore.ImageKey;
import com.quatefen.sdk_common.image.CacheStore.ImageSourceType;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.theme2.StateImages;
import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.util.ThemeColors;

import java.io.File;

/**
 * セルを描画するDrawable
 */
public class CellDrawable extends StateDrawable implements ImageLoader.ImageListener {
    /**
     * Converts dp to pixels for the density given to the constructor; every size in this class
     * passes through it.
     */
    protected final DimensionConverter displayScale;
    /**
     * Fixed insets of 4dp left and right and 7dp top and bottom; getPadding adds the arrow area on
     * the right when asked, so it is never stored here.
     */
    protected final Rect padding;
    /**
     * Created on the first draw and reused, so its style, alpha and shader carry over between
     * draws unless reset.
     */
    protected Paint cellPaint = null;
    /**
     * When true, the body corner radius drops from 3dp to 1 pixel.
     */
    protected boolean compact = false;
    /**
     * Set by setPressed, apart from the inherited pressed state. It turns the fill into a faint
     * border-colored tint, removes the gradient and uses a 1.3dp line.
     */
    protected boolean pressed = false;
    protected boolean header = false;
    /**
     * Like header, makes the theme image a plain rectangle instead of following the rounded
     * border.
     */
    protected boolean highlight = false;
    /**
     * Makes the gradient head color equal to the back color, so the normal-state gradient is flat.
     */
    protected boolean plain = false;
    /**
     * Button variants: when several are set, ok wins over action and action over cancel in every
     * color lookup.
     */
    protected boolean okButton = false;
    protected boolean actionButton = false;
    protected boolean cancelButton = false;
    protected boolean showArrow = false;
    protected boolean skipBackground = false;
    /**
     * Non-null values replace the palette's border, back and pressed-back colors; null means the
     * palette is consulted.
     */
    protected Integer borderColorOverride = null;
    protected Integer backColorOverride = null;
    protected Integer backColorPressedOverride = null;
    /**
     * Applied last to the border paint and fill paint, replacing any state-based alpha; null keeps
     * the state values.
     */
    protected Integer strokeAlpha = null;
    protected Integer fillAlpha = null;
    /**
     * Multiplier on the state-based border width; null leaves the width unchanged.
     */
    protected Float strokeScale = null;

    public void setBorderColor(Integer borderColor) {
        this.borderColorOverride = borderColor;
    }

    public void setBackColor(Integer backColor) {
        this.backColorOverride = backColor;
    }

    private ThemeSource theme;
    private CalendarColorSet colorPalette;

    public CellDrawable(Context context) {
        this(null, context.getResources().getDisplayMetrics());
    }

    public CellDrawable(ThemeSource theme, DisplayMetrics dm) {
        this(theme, null, dm);
    }

    public CellDrawable(ThemeSource theme, CalendarColorSet colorPalette, DisplayMetrics dm) {
        this.theme = theme;
        // An explicit palette wins; otherwise the theme's palette is captured now, and
        // getColorPalette looks again at draw time if this stays null.
        this.colorPalette = colorPalette!=null ? colorPalette : (theme!=null ? theme.getColorSet() : null);
        this.displayScale = new DimensionConverter(dm);
        // Padding is fixed in pixels at construction from the given DisplayMetrics.
        this.padding = new Rect((int)displayScale.dpToPx(4f), (int)displayScale.dpToPx(7f), (int)displayScale.dpToPx(4f), (int)displayScale.dpToPx(7f));
    }

    public void setTheme(ThemeSource theme) {
        this.theme = theme;
    }

    public void setColorPalette(CalendarColorSet colorPalette) {
        this.colorPalette = colorPalette;
    }

    /**
     * A null theme falls back to the ThemeManager singleton on every call, so a change there is
     * picked up at the next draw.
     */
    protected ThemeSource getTheme() {
        if(this.theme!=null) {
            return this.theme;
        }
        return ThemeManager.getInstance().getThemeSource();
    }

    protected CalendarColorSet getColorPalette() {
        if(this.colorPalette!=null) {
            return this.colorPalette;
        }
        if(this.theme!=null) {
            CalendarColorSet ret = this.theme.getColorSet();
            if(ret!=null) {
                return ret;
            }
        }
        return ThemeManager.getInstance().getColorSet();
    }

    @Override
    public boolean getPadding(Rect padding) {
        // With the arrow shown, the right padding grows by twice the base right padding plus 10dp.
        // At density 2 that is 8 + 16 + 20 = 44 pixels, reserving room for the divider and
        // triangle drawn in drawCellBody.
        padding.set(this.padding.left, this.padding.top,
                this.padding.right + (this.showArrow ? this.padding.right * 2 + (int)displayScale.dpToPx(10): 0),
                this.padding.bottom);
        return true;
    }

    /**
     * fillの透明度を設定する
     * @param alpha fillの透明度
     */
    public void setFillAlpha(Integer alpha) {
        fillAlpha = alpha;
    }

    /**
     * strokeの透明度を設定する
     * @param alpha strokeの透明度
     */
    public void setStrokeAlpha(Integer alpha) {
        strokeAlpha = alpha;
    }

    /**
     * strokeの幅の補正を行う
     * @param scale strokeの幅に掛ける倍率
     */
    public void setStrokeScale(Float scale) {
        strokeScale = scale;
    }

    /**
     * 指定の色{@code src}が比較色{@code dst}より暗いか否かを返す
     *
     * @param src 判定色
     * @param dst 比較色
     * @return 暗い（または同じ明るさの）場合はtrue、そうでない場合はfalse
     */
    protected boolean isDarkerThan(int src, int dst) {
        // Uses the plain sum of RGB channel differences, with no perceptual weighting and alpha
        // ignored. For example, src (100,100,100) against dst (120,90,90) gives -20 + 10 + 10 = 0,
        // which counts as darker.
        int a = (Color.red(src) - Color.red(dst)) +
                (Color.green(src) - Color.green(dst)) +
                (Color.blue(src) - Color.blue(dst));
        return a <= 0;
    }

    protected Integer getBorderColor() {
        if (this.borderColorOverride != null) {
            return this.borderColorOverride;
        } else {
            CalendarColorSet colorMap = getColorPalette();
            // May return null when the chosen palette field is null; drawCellBody then falls back
            // to title_color.
            Integer borderColor = colorMap.button_border_color;
            if (this.okButton) {
                borderColor = colorMap.button_border_color_ok;
            } else if (this.actionButton) {
                borderColor = colorMap.button_border_color_action;
            } else if (this.cancelButton) {
                borderColor = colorMap.button_border_color_cancel;
            }
            return borderColor;
        }
    }

    protected Integer getTextColorPressed() {
        CalendarColorSet colorMap = getColorPalette();
        Integer color = null;
        if (this.okButton) {
            color = colorMap.button_text_color_press_ok;
        } else if (this.actionButton) {
            color = colorMap.button_text_color_press_action;
        } else if (this.cancelButton) {
            color = colorMap.button_text_color_press_cancel;
        }
        // Tries the variant's pressed text color, then the generic one, then title_color.
        // drawCellBody uses the result as the border color of pressed or selected cells, not for
        // text.
        return color != null ? color : colorMap.button_text_color_press != null ? colorMap.button_text_color_press : colorMap.title_color;
    }

    /**
     * Same precedence as getBorderColor; a null result makes drawCellBody use the palette's
     * back_color.
     */
    protected Integer getBackColor() {
        if (this.backColorOverride != null) {
            return this.backColorOverride;
        } else {
            CalendarColorSet colorMap = getColorPalette();
            Integer backColor = colorMap.button_back_color;
            if (this.okButton) {
                backColor = colorMap.button_back_color_ok;
            } else if (this.actionButton) {
                backColor = colorMap.button_back_color_action;
            } else if (this.cancelButton) {
                backColor = colorMap.button_back_color_cancel;
            }
            return backColor;
        }
    }

    /**
     * A null result makes drawCellBody use cell_back_color_selected.
     */
    protected Integer getBackColorPressed() {
        if (this.backColorPressedOverride != null) {
            return this.backColorPressedOverride;
        } else {
            CalendarColorSet colorMap = getColorPalette();
            Integer backColor = colorMap.button_back_color_press;
            if (this.okButton) {
                backColor = colorMap.button_back_color_press_ok;
            } else if (this.actionButton) {
                backColor = colorMap.button_back_color_press_action;
            } else if (this.cancelButton) {
                backColor = colorMap.button_back_color_press_cancel;
            }
            return backColor;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The Paint is created once and reused for every draw; drawCellBody sets its shader anew
        // each time.
        final Paint p1 = (this.cellPaint != null ? this.cellPaint : (this.cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG  | Paint.DITHER_FLAG)));
        // The stroke width and inset are passed on, but drawCellBody uses the inset only to size
        // the gradient; the body itself covers the full bounds.
        final Rect bounds = getBounds();
        final float strokeWidth = displayScale.dpToPx(1f);
        final float inset = displayScale.dpToPx(1f);
        final float radius = displayScale.dpToPx(3f);

        // State is read once so the body and the image use the same state in this pass.
        final boolean pressedState = isPressed(), focusedState = isFocused(), selectedState = isSelected(), enabledState = isEnabled();
        drawCellBody(canvas, p1, bounds, strokeWidth, inset, radius, pressedState, focusedState, selectedState, enabledState);
        if(!skipBackground) {
            drawBackgroundImage(canvas, p1, bounds, strokeWidth, inset, radius, pressedState, focusedState, selectedState, enabledState);
        }
    }

    private void drawCellBody(Canvas canvas, Paint p1, Rect bounds, float strokeWidth, float inset, float radius, boolean pressedState, boolean focusedState, boolean selectedState, boolean enabledState) {
        final float w = bounds.width();
        final float h = bounds.height();

        // Pressed and focused cells drop the inset, so h2 is the full height; otherwise h2 = h -
        // 2dp, and the gradient ends at half of it.
        final float y = (pressedState || focusedState ? 0 : inset);
        final float r = (this.compact ? 1f : radius);
        final float h2 = h - (y * 2);

        final RectF r1 = new RectF(bounds);
        final CalendarColorSet colorMap = getColorPalette();
        new ThemeColors(getTheme(), colorMap);

        final Integer backColor   = this.getBackColor();
        final Integer pressColor  = this.getBackColorPressed();
        final Integer borderColor = this.getBorderColor();
        final Integer textColor   = this.getTextColorPressed();

        final int     cellBack  = backColor  != null ? backColor   : colorMap.back_color;
        final int     cellPress = pressColor != null ? pressColor  : colorMap.cell_back_color_selected;
        final int     cellLine  = borderColor != null ? borderColor  : colorMap.title_color;
        final int     cellText  = textColor != null ? textColor : colorMap.title_color;
        // The head color is 19 parts back color to 1 part day_number_color_base. For example, back
        // red 200 with base red 0 gives (3800 + 0) / 20 = 190. Integer division truncates each
        // channel, and alpha is dropped.
        int           cellHead  = Color.rgb((Color.red(cellBack) * 19 + Color.red(colorMap.day_number_color_base)) / 20,
                                            (Color.green(cellBack) * 19 + Color.green(colorMap.day_number_color_base)) / 20,
                                            (Color.blue(cellBack) * 19 + Color.blue(colorMap.day_number_color_base)) / 20);
        if (plain) {
            cellHead = cellBack;
        }
        // The focused fill mixes back and press colors 2:1: back 255 with press 0 gives 510 / 3 =
        // 170 per channel.
        final int     cellFoot  = Color.rgb((Color.red(cellBack) * 2 + Color.red(cellPress)) / 3,
                                            (Color.green(cellBack) * 2 + Color.green(cellPress)) / 3,
                                            (Color.blue(cellBack) * 2 + Color.blue(cellPress)) / 3);

        Shader            shader = null;
        // Picks cellHead and, only in the normal non-header state, a vertical gradient; the header
        // branch's cellHead feeds the header fill further down.
        if(pressedState || focusedState) {
            // Pressed or Focused
            cellHead = cellPress;
        } else if(selectedState) {
            // Selected
            if (!this.highlight && !this.pressed) {
                cellHead = this.header ? colorMap.cell_back_color : cellBack;
            } else {
                cellHead = cellBack;
            }
        } else if(!this.header) {
            // Normal
            if(isDarkerThan(cellBack, colorMap.day_number_color_base)) {
                shader = new LinearGradient(0, 0, 0, h2 * 0.5f,
                        new int[]{
                                cellHead,
                                cellBack
                        },
                        null,
                        Shader.TileMode.CLAMP);
            } else {
                shader = new LinearGradient(0, 0, 0, h2 * 0.5f,
                        new int[]{
                                cellBack,
                                cellHead
                        },
                        null,
                        Shader.TileMode.CLAMP);
            }
        } else {
            // Header
            cellHead = ThemeColors.withAlpha(backColor != null ? backColor : colorMap.header_back_color, 16);
        }
        // Disabled cells get no gradient. While a shader is set it replaces the paint color's RGB,
        // but the paint alpha still applies.
        p1.setShader(enabledState ? shader : null);

        // Draw cell
        float lineWidth;
        // Border width by state: 2.5dp when pressed or focused, 2dp when selected, 1.3dp with the
        // pressed flag, 0.8dp otherwise, then scaled by strokeScale. At density 2 with scale 1.5,
        // a normal cell gets 0.8 * 2 * 1.5 = 2.4 pixels.
        if(pressedState || focusedState) {
            lineWidth = displayScale.dpToPx(2.5f);
        } else {
            if (selectedState) {
                lineWidth = displayScale.dpToPx(2f);
            } else {
                if (this.pressed) {
                    lineWidth = displayScale.dpToPx(1.3f);
                } else {
                    lineWidth = displayScale.dpToPx(0.8f);
                }
            }
        }
        if(strokeScale!=null) {
            lineWidth = lineWidth * strokeScale;
        }
        p1.setStrokeWidth(lineWidth);
        p1.setAntiAlias(true);
        // FILL_AND_STROKE makes the body reach half the line width past the rounded rect, so the
        // fill extends under the whole border drawn next.
        p1.setStyle(Paint.Style.FILL_AND_STROKE);
        // Fill color priority is selected, then inherited pressed, then focused, then header, then
        // normal. A disabled normal cell uses cellHead instead of cellBack.
        if (selectedState) {
            if (this.header) {
                p1.setColor(colorMap.cell_back_color);
            } else if (pressColor != null) {
                p1.setColor(pressColor);
            } else if (!this.highlight && !this.pressed) {
                p1.setColor(cellBack);
            } else {
                p1.setColor(cellBack);
            }
        } else if (pressedState) {
            p1.setColor(cellPress);
        } else if (focusedState) {
            p1.setColor(cellFoot);
        } else if (this.header) {
            if (backColor != null) {
                p1.setColor(ThemeColors.withAlpha(cellHead, 16));
            } else {
                p1.setColor(ThemeColors.withAlpha(colorMap.header_back_color, 16));
            }
        } else {
            p1.setColor(enabledState ? cellBack : cellHead);
        }
        // The pressed flag overrides every state color chosen above with the border color through
        // withAlpha 24, and drops the gradient.
        if (this.pressed) {
            p1.setShader(null);
            p1.setColor(ThemeColors.withAlpha(cellLine, 24));
        }
        // setAlpha after setColor replaces only the alpha byte, so fillAlpha keeps the chosen RGB.
        if(fillAlpha!=null) {
            p1.setAlpha(fillAlpha);
        }
        canvas.drawRoundRect(r1, r, r, p1);

        // The fill's shader must be cleared, or the border would be painted with the gradient.
        p1.setShader(null);
        p1.setStyle(Paint.Style.STROKE);
        if(enabledState) {
            // Border RGB comes from the pressed text color for pressed or selected cells and from
            // the border color otherwise. Alpha is 200, or 100 when disabled, then 160 with the
            // pressed flag, then strokeAlpha if set.
            if (pressedState || selectedState) {
                p1.setColor(Color.argb(200, Color.red(cellText), Color.green(cellText), Color.blue(cellText)));
            } else {
                p1.setColor(Color.argb(200, Color.red(cellLine), Color.green(cellLine), Color.blue(cellLine)));
            }
        } else {
            p1.setColor(Color.argb(100, Color.red(cellLine), Color.green(cellLine), Color.blue(cellLine)));
        }
        if(this.pressed) {
            p1.setAlpha(160);
        }
        if(strokeAlpha!=null) {
            p1.setAlpha(strokeAlpha);
        }
        if(r == 0f) {
            canvas.drawRect(r1, p1);
        } else {
            canvas.drawRoundRect(r1, r, r, p1);
        }

        if(this.showArrow) {
            // A separate Paint keeps the arrow from inheriting p1's border alpha and stroke width.
            Paint p2 = new Paint();
            p2.setAntiAlias(true);
            if(enabledState) {
                p2.setColor(Color.argb(100, Color.red(cellLine), Color.green(cellLine), Color.blue(cellLine)));
            } else {
                p2.setColor(Color.argb(50, Color.red(cellLine), Color.green(cellLine), Color.blue(cellLine)));
            }

            Rect tempPadding = new Rect();
            // getPadding supplies the enlarged right padding, which is the width of the arrow
            // area. At density 2 the area starts 44 pixels from the right edge and the divider
            // sits 8 pixels into it. The remaining 36-pixel box holds a 20-pixel triangle starting
            // 8 pixels from its left.
            getPadding(tempPadding);
            RectF boxRect = new RectF();
            boxRect.left = bounds.right - tempPadding.right;
            boxRect.top = bounds.top;
            boxRect.right = bounds.right;
            boxRect.bottom = bounds.bottom;
            // Width 1 is in pixels, not dp, so the divider stays a hairline at every density.
            p2.setStrokeWidth(1);
            canvas.drawLine(boxRect.left + this.padding.right,
                    boxRect.top + displayScale.dpToPx(1),
                    boxRect.left + this.padding.right,
                    boxRect.bottom - displayScale.dpToPx(1),
                    p2);

            boxRect.left += (float)this.padding.right;
            float arrowWidth = displayScale.dpToPx(10);
            p2.setStyle(Paint.Style.FILL_AND_STROKE);
            Path p = new Path();
            // The triangle points down: its top edge is arrowWidth long and its tip lies
            // arrowWidth * 0.866 below, giving an equilateral shape. The top is placed as if
            // centering an arrowWidth square, so the triangle sits slightly above the vertical
            // center.
            p.moveTo(boxRect.left + (boxRect.width()-arrowWidth)/2, boxRect.top + (boxRect.height()-arrowWidth)/2);
            p.lineTo(boxRect.left + (boxRect.width()-arrowWidth)/2 + arrowWidth, boxRect.top + (boxRect.height()-arrowWidth)/2);
            p.lineTo(boxRect.left + (boxRect.width()-arrowWidth)/2 + arrowWidth/2, boxRect.top + (boxRect.height()-arrowWidth)/2 + (float)(arrowWidth * 0.86602540378d));
            p.lineTo(boxRect.left + (boxRect.width()-arrowWidth)/2, boxRect.top + (boxRect.height()-arrowWidth)/2);
            canvas.drawPath(p, p2);
        }
    }

    private void drawBackgroundImage(Canvas canvas, Paint p1, Rect bounds, float strokeWidth, float inset, float radius, boolean pressedState, boolean focusedState, boolean selectedState, boolean enabledState) {
        ThemeSource theme = getTheme();
        if(!theme.hasTheme()) {
            // テーマが存在しない場合は何もしない
            return;
        }
        StateImages images = theme.getWeekStyle();
        FontResource fontResource = null;
        // Disabled cells use the focused image and pressed cells the pressed image. Any other
        // state, or a missing state image, falls back to the fixed image.
        if(!enabledState) {
            fontResource = images != null ? images.getFocused() : null;
        } else if(pressedState) {
            if(images != null) {
                fontResource = images.getPressed();
            }
        }
        if(fontResource == null) {
            fontResource = images != null ? images.getFixed() : null;
        }
        File file = fontResource != null ? fontResource.getFile() : null;
        if(fontResource == null || file == null || !file.exists()) {
            // ファイルが存在しない場合は何もしない
            return;
        }

        final float strokeWidth2 = displayScale.dpToPx(1f);
        // Only images flagged as transparent set the paint alpha here.
        if(fontResource.hasTransparency()) {
            p1.setAlpha(fontResource.getAlpha());
        }
        ImageSourceType groupKey = ImageSourceType.LOCAL_FILE;
        ImageKey itemId = new CacheRequest(fontResource.getFile(), 0, 0);
        // requestImage starts a load only when no cache file exists, and loadCachedBitmap reloads
        // an existing cache file that is not in memory. Until the bitmap is in BitmapCache this
        // pass skips the image, and onLoadingComplete invalidates so a later draw can pick it up.
        requestImage(this, groupKey, itemId, Bitmap.Config.ARGB_8888);
        Bitmap bitmap = loadCachedBitmap(groupKey, itemId);
        if(bitmap == null || bitmap.isRecycled()) {
            // ビットマップ無し
            return;
        }
        // REPEAT tiles the image from the canvas origin, not from the corner of the bounds.
        Shader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        p1.setShader(shader);
        p1.setStyle(Paint.Style.FILL_AND_STROKE);

        // キャンバスの状態を保存
        canvas.save();
        try {
            // The image is inset 1dp on every side so the border drawn earlier stays visible; the
            // rounded variant uses a 2dp radius.
            if (this.header || highlight) {
                // Headerはボーダに沿わせない
                canvas.drawRect(
                        bounds.left + strokeWidth2,
                        bounds.top  + strokeWidth2,
                        bounds.right - strokeWidth2,
                        bounds.bottom - strokeWidth2,
                        p1);
            } else {
                // それ以外はボーダに沿わせる
                final RectF r1 = new RectF(bounds.left + strokeWidth2, bounds.top + strokeWidth2, bounds.right - strokeWidth2, bounds.bottom - strokeWidth2);
                canvas.drawRoundRect(r1, strokeWidth2*2f, strokeWidth2*2f, p1);
            }
        } finally {
            // restore pairs with save even if drawing throws.
            canvas.restore();
        }
    }

    /**
     * Returns the in-memory bitmap when it is usable. Otherwise, if a disk cache file exists, it
     * schedules an asynchronous reload reporting to this drawable, and returns null for now.
     */
    protected Bitmap loadCachedBitmap(ImageSourceType groupKey, ImageKey itemId) {
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(groupKey, itemId);
        if(bitmap!=null && !bitmap.isRecycled()) {
            return bitmap;
        }
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        if(com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(groupKey, itemId)) {
            ImageLoader.getInstance().reloadAsync(groupKey, itemId, config, this);
        }
        return null;
    }

    /**
     * Skips loading when a cache file already exists, because loadCachedBitmap reloads that file
     * itself. The scale, taken from the theme's base image ratio for the screen's long side,
     * applies only to URI requests. Resource requests load at default size, and any other key type
     * loads nothing.
     */
    protected void requestImage(Drawable drawable, ImageSourceType groupKey, ImageKey itemId, Bitmap.Config config) {
        if(drawable==null) {
            return;
        }
        Theme selectedTheme = getTheme().getCurrentTheme();
        // Images are requested only for a ThemeDescriptor theme whose package properties were read. Otherwise
        // nothing loads and no background is drawn.
        if(!(selectedTheme instanceof ThemeDescriptor) || ((ThemeDescriptor) selectedTheme).getColorSet() == null) {
            return;
        }
        if(com.quatefen.sdk_common.image.ImageLoader.getInstance().hasCacheFile(groupKey, itemId)) {
            // キャッシュファイル有り
            if (AppBuildConfig.debugEnabled) {
                Log.v(getClass().getSimpleName(), String.format("Skip image loading. exists image cache file. (groupKey : %s, itemId : %s)", groupKey, itemId));
            }
            return;
        }
        int longSide = ThemeManager.getInstance().getScreenLongSide();
        ThemeManager.getInstance().getScreenShortSide();
        ((ThemeDescriptor)selectedTheme).getBaseImageSize();
        float scale = ((ThemeDescriptor)selectedTheme).getBaseImageRatio(longSide);
        if(itemId instanceof DrawableResource) {
            // リソースからイメージをロードする
            ImageLoader.getInstance().displayResourceDefault(((DrawableResource) itemId).getResourceId(), config, true, this);
        } else if(itemId instanceof CacheRequest) {
            // イメージをリクエストからロードする
            ImageLoader.getInstance().displayUriScaledDefault(((CacheRequest) itemId).getUri(), scale, config, true, this);
        }
    }

    /**
     * Drawable-level alpha is ignored; transparency is set through setFillAlpha and setStrokeAlpha
     * instead.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    /**
     * Color filters are ignored as well.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    /**
     * Reports UNKNOWN opacity whatever colors are in use.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }


    /**
     * Changes the reported right padding as well as drawing the arrow.
     */
    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    /**
     * None of these setters invalidates the drawable, so a change shows only at the next draw.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public void setOkButton(boolean ok) {
        this.okButton = ok;
    }

    public void setActionButton(boolean action) {
        this.actionButton = action;
    }

    public void setCancelButton(boolean cancel) {
        this.cancelButton = cancel;
    }

    /**
     * Skipping removes only the theme image; the body, border and arrow still draw.
     */
    public void setSkipBackground(boolean skipBackground) {
        this.skipBackground = skipBackground;
    }

    @Override
    public void onLoadingStarted(ImageSourceType groupKey, ImageKey itemId) {

    }

    @Override
    public void onLoadingCancelled(ImageSourceType groupKey, ImageKey itemId) {

    }

    /**
     * A finished load triggers a redraw, so the next draw can read the bitmap from BitmapCache.
     */
    @Override
    public void onLoadingComplete(ImageSourceType groupKey, ImageKey itemId) {
        invalidateSelf();
    }

    /**
     * Treated like completion: the drawable redraws and checks the cache again.
     */
    @Override
    public void onLoadingDuplicated(ImageSourceType groupKey, ImageKey itemId) {
        invalidateSelf();
    }

    /**
     * Failures and cancellations leave the cell without an image; the next draw issues the request
     * again if no cache file exists.
     */
    @Override
    public void onLoadingFailed(ImageSourceType groupKey, ImageKey itemId) {

    }
}
