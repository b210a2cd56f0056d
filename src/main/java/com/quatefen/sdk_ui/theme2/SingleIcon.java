/*
 * Wraps one icon file reference, resolved against the theme directory in the given color mode.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_common.market.content.item.FileRef;
import com.quatefen.sdk_common.market.content.kind.ColorSetMode;
import com.quatefen.sdk_ui.theme.FontFile;

import java.io.File;

/**
 * アイコン指定
 */
public class SingleIcon implements IconSource {
    private final FontFile icon;
    /**
     * The FontFile is created even when the reference cannot be used; isValid reports whether it
     * is present.
     */
    public SingleIcon(File themePath, FileRef icon, ColorSetMode colorSetMode) {
        this.icon = new FontFile(themePath, icon, colorSetMode);
    }
    public boolean isValid() {
        return this.icon.isPresent();
    }
    @Override
    public FontFile getIcon() {
        return icon;
    }
}
