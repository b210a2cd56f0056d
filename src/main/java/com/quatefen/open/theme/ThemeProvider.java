package com.quatefen.open.theme;

import com.quatefen.sdk_ui.theme.Terminable;

/**
 * テーマプロバイダ
 */
public interface ThemeProvider extends Terminable {
    /**
     * テーマ情報を返す。
     */
    ThemeSource getTheme();
}
