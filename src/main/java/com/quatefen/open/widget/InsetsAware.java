package com.quatefen.open.widget;

/**
 * Views that receive insets through WindowInsetsHelper.InsetsListener. renderInsets is a
 * WindowInsets.
 */
interface InsetsAware {
    /**
     * 子viewに適用するWindowInsetsを設定します
     * @param renderInsets WindowInsets
     * @param fitSystemWindows 上端のインセットがある場合はtrue
     */
    void setChildInsets(Object renderInsets, boolean fitSystemWindows);
}
