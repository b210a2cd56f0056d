/*
 * Read-only, position-indexed access to a sequence of link entries.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_ui.theme.BackgroundImageSpec;

/**
 * リンク定義
 */
public interface LinkSource {
    int size();
    BackgroundImageSpec get(int position);
}
