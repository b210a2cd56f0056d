package com.quatefen.open.view.adapter;

/**
 * Fragment連携時のライフサイクルに応じて連携を行うためのリスナー
 */
public interface ListLifecycle {
    /**
     * 再読み込み
     */
    void reload();

    /**
     * フラグメントをリジューム
     */
    void onResume();

    /**
     * フラグメントを一時停止
     */
    void onPause();
}
