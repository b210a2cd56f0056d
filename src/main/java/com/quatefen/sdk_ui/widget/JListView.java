/*
 * ListView that restyles itself when theme data arrives. The selector, divider drawable and
 * divider height come from the theme, and a BaseAdapter is told its data changed so visible cells
 * redraw in the new colors. Construction runs only applyAttributes and applies no theme, so
 * styling starts with the first onEventChanged call.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * 公開用API： リストView
 */
public class JListView extends ListView implements EventHandler {

	public JListView(Context context) {
		super(context);
		initView(context, null, 0);
	}

	public JListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs, 0);
	}

	public JListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	protected void initView(Context context, AttributeSet attrs, int defStyle) {
		// 属性の適用
		applyAttributes(context, attrs);
	}

	@Override
	public void onEventChanged(ThemeSource data) {
		ThemeColors palette = data.getPaletteHolder();
		CalendarColorSet color = data.getColorSet();

		// The scrolling cache is turned off, and each call replaces the selector with a new one
		// built from the color set.
		setScrollingCacheEnabled(false);
		setSelector(new CellStateDrawable(getContext(), color));
		setDivider(palette.getListLineDrawable());
		setDividerHeight(palette.getScaledLineHeight());
		// テーマ適用に伴いカラーが変更されるカスタムセルを更新させる
		ListAdapter adapter = getAdapter();
		if(adapter instanceof BaseAdapter) {
			((BaseAdapter)adapter).notifyDataSetChanged();
		}
	}

	/**
	 * 属性適用
	 * @param context
	 * @param attrs
	 */
	protected void applyAttributes(Context context, AttributeSet attrs) {
		if(attrs == null) {
			return;
		}
	}

}
