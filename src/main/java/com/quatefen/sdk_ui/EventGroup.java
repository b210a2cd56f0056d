/*
 * Contract for a set of event renderers: list, find by item type, count, refresh.
 */
package com.quatefen.sdk_ui;

import java.util.List;

/**
 * イベント描画用レンダラグループインターフェース
 */
public interface EventGroup {
	public List<EventViewRenderer> getItems();
	public EventViewRenderer findItem(String itemType);
	public int size();
	public void refresh();
}
