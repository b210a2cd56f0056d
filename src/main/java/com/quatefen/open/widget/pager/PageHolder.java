package com.quatefen.open.widget.pager;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ページ保持用クラス。
 */
public final class PageHolder<T> {
	/** ページのコンテナ */
	private ViewGroup parent;
	/** 任意のタグ */
	private T tag;
	/** ページに付随するビュー：コンストラクタでParentが保持していたビューのリスト。動的に変更可能 */
	private List<View> childViews;

	/**
	 * Takes a snapshot of the views parent holds at construction. Later changes to parent show up
	 * in the list only through addPage or removeAll.
	 */
	public PageHolder(final ViewGroup parent, final T tag) {
		this.parent = parent;
		this.tag = tag;

		final int count = parent.getChildCount();
		this.childViews = new ArrayList<View>(count);
		for(int i=0; i<count; i++) {
			this.childViews.add(parent.getChildAt(i));
		}
	}

	/**
	 * 子ビューを保持しているかどうかを返す。
	 * @return 子ビューリストが空でない場合にtrue
	 */
	public boolean hasChildViews() {
		// The constructor always creates the list, so the null check never triggers for a
		// constructed holder.
		return this.childViews != null && this.childViews.size() != 0;
	}

	/**
	 * 子ビューリストをクリアするメソッド。
	 */
	private void clearChildViews() {
		if(hasChildViews()) {
			this.childViews.clear();
		}
	}

	/**
	 * スクリーンに付随する子ビューのリストを取得する。
	 * @return 子ビューのリスト（空あり）
	 */
	public List<View> getChildViews() {
		// Returns the live list, not a copy, so changes made by the caller change this holder.
		return this.childViews;
	}

	/**
	 * すべての子ビューを削除する。
	 */
	public void removeAll() {
		// Views are detached from parent before the list is emptied, so both end up empty
		// together.
		this.parent.removeAllViews();
		clearChildViews();
	}

	/**
	 * Viewをページとして追加する。
	 * 追加された子ビューはchildViewsに記録される。
	 * @param view 追加するスクリーンビュー
	 */
	public void addPage(View view) {
		// Parent is updated first, so if addView throws the list stays as it was.
		addView(view);
		this.childViews.add(view);
	}

	/**
	 * Viewを親ビュー-から削除する。
	 * 親ビューから削除されたViewは子ビューリストから直接削除する必要があるので注意。
	 * @param view 削除するView
	 */
	public void removeView(View view) {
		this.parent.removeView(view);
	}

	/**
	 * 単にParentへViewを追加する。
	 * @param view 追加するView
	 */
	public void addView(View view) {
		this.parent.addView(view);
	}

	/**
	 * ページ親ビューを取得する。
	 * @return ページ親ビュー
	 */
	public ViewGroup getParent() {
		return parent;
	}

	/**
	 * ページに設定されたユーザタグを取得する。
	 * @return ページに設定されたタグ
	 */
	public T getTag() {
		return tag;
	}

	/**
	 * ページに任意のユーザタグを設定する。
	 * @param tag 設定するユーザタグ
	 */
	public void setTag(final T tag) {
		this.tag = tag;
	}

}
