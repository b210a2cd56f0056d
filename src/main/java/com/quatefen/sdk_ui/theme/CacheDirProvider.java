/*
 * Abstracts the cache directory lookup that theme factories receive when they build themes.
 */
package com.quatefen.sdk_ui.theme;

import java.io.File;

public interface CacheDirProvider {
    File getCacheDir();
}
