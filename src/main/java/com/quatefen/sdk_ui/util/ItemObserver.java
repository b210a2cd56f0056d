package com.quatefen.sdk_ui.util;

import android.content.Context;

/**
 * 通知オブザーバー
 */
public abstract class ItemObserver {
	/**
	 * Delivers an event to the registered subscribers.
	 * @param item event
	 */
	public abstract void post(Object item);

	/**
	 * Registers a subscriber (its @Subscribe methods).
	 * @param item subscriber
	 */
	public abstract void register(Object item);

	/**
	 * Unregisters a subscriber.
	 * @param item subscriber
	 */
	public abstract void unregister(Object item);

	/**
	 * ファクトリ
	 */
	public interface Factory {
		ItemObserver build(Context con);
	}

	/**
	 * ファクトリ作成
	 */
	public static Factory builder() {
		// Each call creates a new factory, and observers come from its create(Context).
		return new GuavaEventDispatcher.GuavaEventDispatcherFactory();
	}
}
