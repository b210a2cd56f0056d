/*
 * Groups small callback interfaces for the refill views: an empty marker type, a size-change
 * listener and a query for drawing and cache state.
 */
package com.quatefen.sdk_ui.view.refill;

/**
 * ビューに対するコンテキストインタフェース群
 */
public interface RefillCallbacks {

    interface Marker {
    }

    /**
     * ビューのサイズ情報を取得する
     */
    interface SizeListener {

        /**
         * サイズの変更を通知する
         */
        public void onSizeChanged(int width, int height);
    }

    /**
     * ステータス取得可能にするインタフェース
     */
    interface StateQuery {

        /** 描画中はtrueを返す */
        public boolean isActive();

        /** 既にデータキャッシュされていればtrueを返す */
        public boolean isEnabledState();
    }
}
