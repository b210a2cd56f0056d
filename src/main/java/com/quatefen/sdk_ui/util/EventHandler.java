/*
 * Single-method listener that receives the ThemeSource of a changed event.
 */
package com.quatefen.sdk_ui.util;

import com.quatefen.sdk_ui.theme.ThemeSource;

public interface EventHandler {
    void onEventChanged(ThemeSource event);
}
