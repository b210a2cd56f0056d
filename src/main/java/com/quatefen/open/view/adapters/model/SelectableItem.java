/*
 * Holds one option of a selection menu: a string value plus either a position with no label, or a
 * label with no position, and an optional icon resource id. MenuEventListener receives the chosen
 * item. enabled starts true and is read through isEnabled.
 */
package com.quatefen.open.view.adapters.model;

import com.quatefen.sdk_common.market.content.kind.MenuItem2;

/**
 * 選択項目を持ったBean
 *
 */
public class SelectableItem {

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

    /**
     * 有効フラグ
     */
    private boolean enabled = true;

	public SelectableItem(String value, int position, Integer icon) {
		this.value = value;
		this.position = position;
		this.label = null;
		this.icon = icon;
	}

	public SelectableItem(String value, String label, Integer icon) {
		this.value = value;
		this.position = null;
		this.label = label;
		this.icon = icon;
	}

	/**
	 * Only the menu item's value is kept; the label stays null.
	 */
	public SelectableItem(MenuItem2 menuItem, int position, Integer icon) {
		this(menuItem.value(), position, icon);
	}

    public boolean isEnabled() {
        return enabled;
    }

    /**
	 * 選択イベントリスナー
	 */
	public interface MenuEventListener {
		void onSelected(final SelectableItem item);
	}
}
