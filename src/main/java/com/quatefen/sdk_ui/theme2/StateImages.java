/*
 * Supplies the image for each control state: fixed, pressed, focused, selected, checked and
 * disabled.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_ui.theme.FontCallback;
import com.quatefen.sdk_ui.theme.FontResource;

/**
 * 状態画像
 */
public interface StateImages extends FontCallback {
    FontResource getFixed();
    FontResource getPressed();
    FontResource getFocused();
    FontResource getSelected();
    FontResource getChecked();
    FontResource getDisabled();
}
