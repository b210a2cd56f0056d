/*
 * Turns theme keys and names into their encoded form and into files under the images or colorsets
 * directories. Each lookup returns null for a null or empty argument instead of encoding it or
 * building a path.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * ファイルキャッシュ管理関連の機能を備えた、ライトカレンダープロバイダの分離されたベースクラス。
 */
public abstract class AbstractThemeFileStore extends ThemeBase implements FontLoadListener {

    public AbstractThemeFileStore(Context appContext, CacheDirProvider cacheProvider) {
        super(appContext, cacheProvider);
    }

    /**
     * キーの表記を返します。
     * @param name
     * @return
     */
    protected String getKey(String name) {
        // Key and name lookups both pass the input through encodeName, so the same input gives the
        // same result either way; an empty or null argument stops at the TextUtils check before
        // any encoding.
        return TextUtils.isEmpty(name) ? null : encodeName(name);
    }

    /**
     * 名の表記を返します。
     * @param key
     * @return
     */
    protected String getName(String key) {
        return TextUtils.isEmpty(key) ? null : encodeName(key);
    }

    /**
     * イメージディレクトリ内のパスを返します。
     *
     * @param key
     * @return
     */
    protected File getDirFile(String key) {
        // The file name is the encoded key rather than the raw key, so a file is found only when
        // the same key was used to write it.
        return TextUtils.isEmpty(key) ? null : new File(getImagesDir(), encodeName(key));
    }

    /**
     * イメージディレクトリ内のファイルを返します。
     *
     * @param key
     * @return
     */
    protected File getFileInDir(String key) {
        return TextUtils.isEmpty(key) ? null : new File(getImagesDir(), encodeName(key));
    }

    /**
     * カラーセットディレクトリ内のファイルを返します。
     * @param key
     * @return
     */
    protected File getCacheFile(String key) {
        // Same null rule as the image lookups, but the path is rooted in the colorsets directory.
        return TextUtils.isEmpty(key) ? null : new File(getColorsetsDir(), encodeName(key));
    }

    /**
     * カラーセットディレクトリ内のパスを返します。
     * @param key
     * @return
     */
    protected File getCacheDirFile(String key) {
        return TextUtils.isEmpty(key) ? null : new File(getColorsetsDir(), encodeName(key));
    }
}
