package com.quatefen.sdk_ui.theme;

/**
 * Binds a Theme above the overlay and base themes; reset unbinds it.
 */
public interface ThemeBinder {

    /**
     * Jorteテーマをバインドする
     * @param provider テーマ
     */
    void setThemeProvider(Theme provider);

    /** 設定をリセットする */
    void reset();

}
