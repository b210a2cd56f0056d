package com.quatefen.open.view.adapter;

/**
 * Viewの表示状態変化を{@link Adapter}に通知するするためのリスナー
 */
public interface VisibilityListener {
    /**
     * Viewが表示された
     */
    void onShown();

    /**
     * Viewが非表示になった
     */
    void onHidden();
}
