/*
 * Interface for a billing session. Listeners receive the session on each state change, release
 * discards it, and getState reports an int state.
 */
package com.quatefen.open.billing2;

import com.quatefen.sdk_common.AppBuildConfig;

/**
 * 課金処理セッション インターフェース
 */
public interface BillingSession {
	boolean debug = AppBuildConfig.debugEnabled;

	/** リスナーを追加する */
	void addListener(SessionListener listener);

	/**
	 * セッションの状態変化を受け取るリスナー
	 */
	public static interface SessionListener {
		/**
		 * セッションの状態変化時の呼び出し
		 */
		void onSessionChanged(BillingSession session);
	}

	/** オブジェクトを破棄する */
	void release();

	/** セッションの状態を取得する */
	public int getState();
}
