/*
 * Holds one value option with a position and an optional icon resource id. label is always null
 * because both constructors set it so, and ItemSelectListener hands the pressed item to onSync.
 */
package com.quatefen.open.view.adapters.model;

import com.quatefen.sdk_common.market.content.kind.MenuItem2;

/**
 * 値を持ったBean
 *
 */
public class ValueItem {

	/**
	 * 値
	 */
	public final String value;

	/**
	 * 値表示名
	 */
	public final String label;

	/**
	 * アイコンリソースID
	 */
	public final Integer icon;

	/**
	 * 位置
	 */
	public final Integer position;

	public ValueItem(String value, int position, Integer icon) {
		this.value = value;
		this.position = position;
		this.label = null;
		this.icon = icon;
	}

	/**
	 * Delegates with the menu item's value, so nothing else from MenuItem2 is kept.
	 */
	public ValueItem(MenuItem2 menuItem, int position, Integer icon) {
		this(menuItem.value(), position, icon);
	}

	/**
	 * 押下イベントリスナー
	 */
	public interface ItemSelectListener {
		void onSync(final ValueItem item);
	}
}
