/*
 * Grid view that reacts to theme changes by turning off the scrolling cache, installing a fresh
 * CellStateDrawable selector and asking a BaseAdapter to redraw its cells. Construction only runs
 * readAttributes, which reads nothing.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;

public class JGridView extends GridView implements EventHandler {

	public JGridView(Context context) {
		super(context);
		init(context, null, 0);
	}
	public JGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	public JGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * ビューを初期化します。
	 *
	 * @param context コンテキスト
	 * @param attrs 属性
	 * @param defStyle デフォルト
	 */
	protected void init(final Context context, final AttributeSet attrs, final int defStyle){
		// カスタム属性を読み込みます。
		readAttributes(context, attrs);
	}

	@Override
	public void onEventChanged(ThemeSource theme) {
		setScrollingCacheEnabled(false);
		// A new selector is built on each call rather than reused.
		setSelector(new CellStateDrawable(getContext()));

		// アダプタに再描画を通知します
		ListAdapter adp = this.getAdapter();
		// A null adapter, or one that is not a BaseAdapter subclass, is not notified.
		if(adp instanceof BaseAdapter){
			((BaseAdapter)adp).notifyDataSetChanged();
		}
	}

	/**
	 * 属性を読み込みます。
	 *
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	protected void readAttributes(final Context context, final AttributeSet attrs){
		if(attrs == null) return;
	}
}
