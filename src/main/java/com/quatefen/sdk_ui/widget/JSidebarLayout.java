/*
 * Sidebar layout whose background is normally the palette header color. When the design is dark
 * and a view image exists, the background is instead a FitOrTileDrawable drawn over that color and
 * sized to the view. The background is rebuilt on every size change and layout request. Theme
 * changes update the existing drawable in place instead of rebuilding it.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

public class JSidebarLayout extends AbstractWinLinearLayout {
private static final String TAG = "JSidebarLayout";

    public JSidebarLayout(Context context) {
        super(context);
    }

    public JSidebarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSidebarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int resolveColor(ThemeSource theme) {
        ThemeColors colors = theme!=null ? theme.getPaletteHolder() : getDesign().getPaletteHolder();
        CalendarColorSet set = colors.getPalette();
        // No alpha is applied; the header color is returned as stored.
        return set.header_back_color;
    }

    @Override
    protected int getDefaultColor() {
        return resolveColor(getDesign());
    }

    @Override
    protected void applyDimensions(int width, int height) {
        //背景フォルダを取得する
        FontResource res = getViewImage(this);
        // The image path is taken only for a dark design with an image; otherwise the background
        // is a plain color.
        if(isDesignDark() && res!=null) {
            if(applyImageSize(this,
                    getImageSizeFallback(this, res, width, height)
            )) {
                // When applyImageSize reports a change, the enclosing theme layout is asked to lay
                // out again so it picks up the new size.
                View parent = findThemeLayout(this);
                if(parent!=null) {
                    parent.requestLayout();
                }
            }
            setBackgroundDrawable(new FitOrTileDrawable(res, getDefaultColor()));
        } else {
            setBackgroundColor(getDefaultColor());
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Re-applies the background at the current size. Before the first layout, getWidth and
        // getHeight are 0.
        applyDimensions(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyDimensions(w, h);
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        Drawable background = getBackground();
        if(background instanceof EventHandler) {
            ((EventHandler)background).onEventChanged(theme);
        } else if(background instanceof FitOrTileDrawable) {
            FitOrTileDrawable draw = (FitOrTileDrawable)background;
            draw.setBackgroundColor(resolveColor(theme));
            // The dark check uses the design already stored, since this method does not call
            // setDesign.
            if(isDesignDark()) {
                draw.enable();
            } else {
                draw.disable();
            }
            // Asks the drawable to redraw with its new color and enabled state.
            background.invalidateSelf();
        } else {
            setBackgroundColor(resolveColor(theme));
        }
    }
}
