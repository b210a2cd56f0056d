package com.quatefen.open.view.adapter;

import android.view.View;

/**
 * ヘッダーとなるビューを受け取るためのインタフェースフェース
 */
public interface HeaderViewAware {
    /**
     * ヘッダーとなるビューをセットする
     * @param headerView ヘッダーとなるビュー
     */
    void setHeaderView(View headerView);
}
