/*
 * Builds a single image from a path and a transparency value, wrapped in an ImageStyle and used
 * for both orientations.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_common.market.content.item.ImageStyle;
import com.quatefen.sdk_ui.theme.FontResource;

import java.io.File;

/**
 * 透明画像
 */
public class TransparentImage implements LongImages {
    private final FontResource image;
    public TransparentImage(File themePath, Float transparency, String imagePath) {
        ImageStyle style = new ImageStyle();
        style.align = 5;
        style.transparency = transparency;
        style.path = imagePath;
        // One resource in the X_LONG slot. Both getters return it, so the same image serves
        // horizontal and vertical use.
        this.image = new FontResource(themePath, style, ImageSlot.X_LONG);
    }
    @Override
    public FontResource getXLong() {
        return image;
    }
    @Override
    public FontResource getYLong() {
        return image;
    }
}
