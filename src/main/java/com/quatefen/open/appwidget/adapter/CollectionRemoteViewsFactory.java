package com.quatefen.open.appwidget.adapter;

import android.content.Context;
import android.widget.RemoteViewsService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * {@link RemoteViewsService.RemoteViewsFactory} 実装に必要な共通処理を備えた基本クラス。
 *
 * @param <E> アイテム型
 */
public abstract class CollectionRemoteViewsFactory<E>
		implements RemoteViewsService.RemoteViewsFactory {

	private final WeakReference<Context> contextRef;
	private final List<E> items;

	/**
	 * コンストラクタ。
	 *
	 * @param context {@link Context}
	 */
	public CollectionRemoteViewsFactory(Context context) {
		this(context, new ArrayList<E>());
	}

	/**
	 * コンストラクタ。
	 *
	 * @param context {@link Context}
	 * @param items   {@link List}
	 */
	public CollectionRemoteViewsFactory(Context context, List<E> items) {
		// The context is held weakly so this factory does not keep it alive. Callers must allow
		// getContext() to return null.
		this.contextRef = new WeakReference<Context>(context);
		// The list is kept as given, not copied, so changes the caller makes later show up in
		// getCount() and getItem().
		this.items = items;
	}

	/**
	 * コンテキストを取得する。
	 *
	 * @return コンテキスト。
	 * GC されていれば <code>null</code>
	 */
	protected Context getContext() {
		return this.contextRef.get();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public int getViewTypeCount() {
		// Every row must use the same layout type.
		return 1;
	}

	/**
	 * インデックスで指定された領域のアイテムオブジェクトを取得する。
	 *
	 * @param index インデックス
	 * @return アイテムオブジェクト。無ければ <code>null</code>
	 */
	protected E getItem(int index) {
		// An empty list or an out-of-range index gives null instead of throwing.
		if (this.items.isEmpty() || index < 0 || this.items.size() <= index) {
			return null;
		}
		return this.items.get(index);
	}

	/**
	 * アイテムオブジェクトを追加する。
	 *
	 * @param items アイテムオブジェクト
	 * @return 明細に追加できたら <code>true</code>
	 */
	public boolean addItems(Collection<? extends E> items) {
		return this.items.addAll(items);
	}

	/**
	 * 明細クリア。
	 */
	public void clear() {
		this.items.clear();
	}

	@Override
	public long getItemId(int index) {
		// The id is just the position, so it changes when items are cleared or re-added in another
		// order.
		return index;
	}
}
