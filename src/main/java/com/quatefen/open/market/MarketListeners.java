package com.quatefen.open.market;

/**
 * マーケットで使用するリスナー群
 */
public interface MarketListeners {

	/**
	 * データの提供元
	 * マーケットがどこのデータを提供元としているかを表す
	 */
	public static enum MarketSource {
		/**
		 * Google Play
		 */
		GOOGLE_PLAY,
		/**
		 * JORTEそのもの
		 */
		QUATEFEN
	}

	/**
	 * リストビューアイテムアクションリスナー<br>
	 * 提供元を見て、アイテムに対して何らかのアクションを実行する
	 */
	interface OnItemActionListener {
		/**
		 * 提供元に対するアイテムのアクション時に発行される
		 * @param source MarketSource
		 * @param item アイテムオブジェクト
		 * @see MarketSource
		 */
		void onItemAction(MarketSource source, Object item);
	}

	/**
	 * ログインリスナー<br>
	 * ログイン操作が必要な場合の通知
	 */
	interface OnLoginListener {
		/**
		 * ログインを試みる。
		 * @param source MarketSource
		 */
		void onLogin(MarketSource source);
	}

	/**
	 * 復帰リスナー<br>
	 * データの復帰をリクエストする。
	 */
	interface OnRestoreListener {
		/**
		 * 復帰処理を実行
		 * @param source データ復帰処理対象のソース
		 */
		void onRestore(MarketSource source);
	}

	/**
	 * 検索リスナー
	 */
	interface OnQueryListener {
		/**
		 * クエリが受け付けられた
		 * @param query クエリ
		 */
		void onQuery(String query);
	}

	/**
	 * キャンセルリスナー
	 */
	interface OnCancelListener {
		/**
		 * キャンセルされた
		 */
		void onCancel();
	}

	/**
	 * ダイアログリスナー
	 */
	interface OnDialogListener {
		/**
		 * ダイアログでYESを選択した
		 */
		void onPositive();
		/**
		 * ダイアログでNOを選択した
		 */
		void onNegative();
	}
	/**
	 * セクションリスナー
	 */
	interface OnSectionListener {
		/**
		 * 開始した
		 */
		void onBegin();
		/**
		 * 終了した
		 */
		void onEnd();
	}

}
