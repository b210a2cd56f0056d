/*
 * Contract for any source that supplies a single icon as a FontFile.
 */
package com.quatefen.sdk_ui.theme2;

import com.quatefen.sdk_ui.theme.FontFile;

/**
 * アイコン定義
 */
public interface IconSource {
    FontFile getIcon();
}
