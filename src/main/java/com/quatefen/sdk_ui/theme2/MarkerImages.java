package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_ui.theme.FontCallback;

/**
 * 背景画像
 */
public interface MarkerImages extends FontCallback {
}
