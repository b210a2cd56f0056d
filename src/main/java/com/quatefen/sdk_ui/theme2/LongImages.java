/*
 * Supplies the horizontal and vertical long images of a decoration.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_ui.theme.FontCallback;
import com.quatefen.sdk_ui.theme.FontResource;

/**
 * 共通画像
 */
public interface LongImages extends FontCallback {
    FontResource getXLong();
    FontResource getYLong();
}
