/*
 * Exposes four images as FontResources: short horizontal, large horizontal, short vertical and
 * tile.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_ui.theme.FontCallback;
import com.quatefen.sdk_ui.theme.FontResource;

/**
 * 4象限画像
 */
public interface QuadrantImages extends FontCallback {
    FontResource getXShort();
    FontResource getXLarge();
    FontResource getYShort();
    FontResource getTile();
}
