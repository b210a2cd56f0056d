package com.quatefen.sdk_ui.util;

import android.content.Context;

/**
 * 通知オブザーバー
 */
public abstract class ItemObserver {
	/**
	 * インサート時
	 * @param item 追加アイテム
	 */
	public abstract void onAdded(Object item);

	/**
	 * アップデート時
	 * @param item 更新アイテム
	 */
	public abstract void onUpdated(Object item);

	/**
	 * リムーブ時
	 * @param item 削除アイテム
	 */
	public abstract void onRemoved(Object item);

	/**
	 * ファクトリ
	 */
	public interface Factory {
		ItemObserver create(Context con);
	}

	/**
	 * ファクトリ作成
	 */
	public static Factory newFactory() {
		// Each call creates a new factory, and observers come from its create(Context).
		return new GuavaEventDispatcher.GuavaEventDispatcherFactory();
	}
}
