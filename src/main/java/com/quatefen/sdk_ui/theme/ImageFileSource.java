/*
 * Supplies image data as two files, a downloaded one and a cached one.
 */
package com.quatefen.sdk_ui.theme;

import java.io.File;

/**
 * {@link File}としてのイメージデータを提供するインターフェイス
 */
public interface ImageFileSource {
	File getDownloadedFile();
	File getCachedFile();
}
