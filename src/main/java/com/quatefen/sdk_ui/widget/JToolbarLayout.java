/*
 * Gives a toolbar layout a background from the theme. Outside a dark design it is the palette's
 * toolbar color. In a dark design it is an image sized to the layout, drawn by a FitOrTileDrawable
 * over that color. Size changes and layout requests rebuild the background. Theme events recolor
 * and enable or disable the existing drawable.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * ツールバーLayout
 */
public class JToolbarLayout extends AbstractWinLinearLayout {
    private static final String TAG = "JToolbarLayout";

    public JToolbarLayout(Context context) {
        super(context);
    }
    public JToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public JToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int resolveColor(ThemeSource theme) {
        if(theme == null) {
            // A null theme falls back to the design held by the layout.
            theme = getDesign();
        }
        ThemeColors colors = theme.getPaletteHolder();
        colors.getPalette();
        return colors.getToolbarColor();
    }

    @Override
    protected int getDefaultColor() {
        return resolveColor(getDesign());
    }

    @Override
    protected void applyDimensions(int w, int h) {
        // Without a dark design no image is loaded and only the toolbar color is set.
        if(!isDesignDark()) {
            setBackgroundColor(getDefaultColor());
            return;
        }
        FontResource image = getImage(this, w, h);
        setViewImage(this, image);
        loadBackgroundImage(this, image, Bitmap.Config.RGB_565);

        // A missing image falls back to the plain toolbar color.
        if(image == null) {
            setBackgroundColor(getDefaultColor());
            return;
        }

        applyImageSize(this, getImageSize(this, image, w, h));

        FitOrTileDrawable bgDrawable = new FitOrTileDrawable(image,
                getDefaultColor());
        setBackgroundDrawable(bgDrawable);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        applyDimensions(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        applyDimensions(w, h);
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        setDesign(theme);
        Drawable bgDrawable = getBackground();
        if(bgDrawable instanceof EventHandler) {
            ((EventHandler)bgDrawable).onEventChanged(theme);
        } else if(bgDrawable instanceof FitOrTileDrawable) {
            ((FitOrTileDrawable)bgDrawable).setBackgroundColor(resolveColor(theme));
            // The drawable is kept but switched by design, so a theme change recolors it without
            // reloading the image.
            if(isDesignDark()) {
                ((FitOrTileDrawable)bgDrawable).enable();
            } else {
                ((FitOrTileDrawable)bgDrawable).disable();
            }
            // Invalidated so the new color and enabled state are drawn right away.
            bgDrawable.invalidateSelf();
        } else {
            setBackgroundColor(resolveColor(theme));
        }
    }
}
