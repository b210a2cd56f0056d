/*
 * Extends LightThemeFactory so that sources of this app's ThemeSource type get a ThemeInstaller,
 * which copies and unpacks the theme archive. Any other ThemeSource2 falls back to the parent
 * factory's descriptor.
 */
package com.quatefen.open.theme;

import android.content.Context;

import com.quatefen.sdk_ui.theme.CacheDirProvider;
import com.quatefen.sdk_ui.theme.LightThemeFactory;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeSource2;

/**
 * テーマプロバイダファクトリ
 */
public class ThemeProviderFactory extends LightThemeFactory {
    private static final String TAG = "d";

    /**
     * テーマプロバイダを生成
     * @param context コンテキスト
     * @param source テーマソース
     * @param cache 関連付けるキャッシュのプロバイダ
     * @return テーマプロバイダ
     */
    @Override
    public ThemeDescriptor createStyle(Context context, ThemeSource2 source, CacheDirProvider cache) {
        if (source instanceof ThemeSource) {
            // The same object is passed twice: as ThemeSource for archive extraction and as
            // ThemeSource2 for the base ThemeManager2.
            return new ThemeInstaller(context, (ThemeSource)source, source, cache);
        }
        return super.createStyle(context, source, cache);
    }
}
