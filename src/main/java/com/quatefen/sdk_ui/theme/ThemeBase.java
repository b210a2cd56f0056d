/*
 * Base for themes: it keeps the application context weakly and derives the image, string and
 * colour-set directories under the root given by the CacheDirProvider. It also hashes names into
 * short base-36 tokens.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;

import com.quatefen.sdk_common.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;

/**
 * Theme情報管理。
 */
public abstract class ThemeBase implements Theme {
    private final WeakReference<Context> contextRef;
    private final CacheDirProvider provider;

    /**
     * Constructor.
     */
    public ThemeBase(Context context, CacheDirProvider provider) {
        // Only the application context is held, and only weakly, so getContext can return null
        // once it has been collected.
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.provider = provider;
    }

    /**
     * コンテキストを取得します。
     */
    protected Context getContext() {
        return contextRef.get();
    }

    /**
     * ストレージプロバイダを取得します。
     */
    protected CacheDirProvider getProvider() {
        return provider;
    }

    /**
     * 画像格納ディレクトリを取得。
     * @return rootDir/theme_res/images
     */
    protected File getImagesDir() {
        return new File(getRoot(), "theme_res/images");
    }

    /**
     * 文字列格納ディレクトリを取得。
     * @return rootDir/theme_res/strings
     */
    protected File getStringsDir() {
        return new File(getRoot(), "theme_res/strings");
    }

    /**
     * 配色格納ディレクトリを取得。
     * @return rootDir/colorsets
     */
    protected File getColorsetsDir() {
        return new File(getRoot(), "colorsets");
    }

    /**
     * 展開パッケージのルートディレクトリを取得します。
     */
    public File getRoot() {
        // The provider is asked on every call, so every derived directory follows its current
        // cache dir.
        return provider.getCacheDir();
    }

    /**
     * 文字列をエンコードします。
     */
    protected String encodeName(String source) {
        byte[] encoded = AppUtils.md5(source.getBytes());
        // The MD5 digest is read as a signed big-endian number, made non-negative, then written in
        // base 36.
        return new BigInteger(encoded).abs().toString(36);
    }
}
