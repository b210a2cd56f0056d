/*
 * Footer layout whose background is the palette's footer color, with bgAlpha applied as alpha when
 * set. In a dark design that has an image from getViewImage, the background becomes a
 * FitOrTileDrawable over that color, and the image size is reapplied on each size change and
 * layout request; otherwise a plain color is used. onEventChanged updates the existing background
 * in place instead of rebuilding it.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

public class JFooterLayout extends AbstractWinLinearLayout {
    private static final String TAG = "JFooterLayout";

    public JFooterLayout(Context context) {
        super(context);
    }

    public JFooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JFooterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int resolveColor(ThemeSource design) {
        // A null design falls back to getDesign(), so callers may pass null.
        if(design == null) {
            design = getDesign();
        }

        // カラーパレット
        ThemeColors colorPalette = design.getPaletteHolder();

        int backgroundColor;
        if(bgAlpha != null) {
            // 背景色にα値を設定する場合はこちらを使用。
            backgroundColor = ThemeColors.withAlpha(colorPalette.getFooterBackColor(), bgAlpha);
        } else {
            // 背景色もこっち
            backgroundColor = colorPalette.getFooterBackColor();
        }
        return backgroundColor;
    }

    @Override
    protected int getDefaultColor() {
        return resolveColor(getDesign());
    }

    @Override
    protected void applyDimensions(int w, int h) {
        FontResource drawable = getViewImage(this);
        if(isDesignDark()
                && drawable != null
        ) {
            // When applyImageSize reports a change, the theme layout found from this view is asked
            // to lay out again.
            if(applyImageSize(this, getImageSize(this, drawable, w, h))) {
                View v = findThemeLayout(this);
                if(v != null) {
                    v.requestLayout();
                }
            }
            FitOrTileDrawable d = new FitOrTileDrawable(drawable, getDefaultColor());
            setBackgroundDrawable(d);
        } else {
            setBackgroundColor(getDefaultColor());
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Every layout request reapplies the background using the current size, which is zero
        // before the first layout pass.
        applyDimensions(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyDimensions(w, h);
    }

    @Override
    public void onEventChanged(ThemeSource design) {
        // テーマを保持
        setDesign(design);

        // 画像を差し替える場合は対応
        Drawable oldDrawable = getBackground();
        // The EventHandler test comes first, so a drawable that handles events itself receives the
        // design; a FitOrTileDrawable only gets its color updated and is enabled in dark designs,
        // disabled otherwise.
        if(oldDrawable instanceof EventHandler) {
            ((EventHandler) oldDrawable).onEventChanged(design);
        } else if(oldDrawable instanceof FitOrTileDrawable) {
            FitOrTileDrawable d = ((FitOrTileDrawable) oldDrawable);
            d.setBackgroundColor(resolveColor(design));
            if(isDesignDark()) {
                d.enable();
            } else {
                d.disable();
            }
            oldDrawable.invalidateSelf();
        } else {
            // 背景色
            setBackgroundColor(resolveColor(design));
        }
    }
}
