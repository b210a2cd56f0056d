package com.quatefen.sdk_ui.widget;

/**
 * 適正なレイアウト高さを提供するアダプタインターフェース。
 */
public interface HeightProvider {

    /**
     * 適正なレイアウト高さを返す。
     * 負の値の場合は計測済みの高さが使われる。
     * @return 適正なレイアウト高さ
     */
    int getPreferredHeight();
}
