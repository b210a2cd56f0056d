/*
 * Supplies a horizontal long image, a vertical long image and a tile.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_ui.theme.FontCallback;
import com.quatefen.sdk_ui.theme.FontResource;

/**
 * 3象限画像
 */
public interface TripleImages extends FontCallback {
    FontResource getXLong();
    FontResource getYLong();
    FontResource getTile();
}
