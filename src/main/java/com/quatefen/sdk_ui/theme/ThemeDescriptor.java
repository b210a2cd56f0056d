package com.quatefen.sdk_ui.theme;

import com.quatefen.sdk_common.market.content.item.CalendarStyle;

/**
 * テーマ情報を提供するインターフェイス
 */
public interface ThemeDescriptor extends Theme {
	/**
	 * Layout情報を取得
	 * @return Layout
	 */
	ThemeSource2 getLayout();
	/**
	 * カラーセット内の色数を取得
	 * @return カラーセット内の色数
	 */
	int getColorCount();
	/**
	 * カラーセット情報を取得
	 * @return カラーセット
	 */
	CalendarStyle getColorSet();
	/**
	 * 指定した色の透過指定を取得
	 * @return 透過指定
	 */
	float getColorAlpha(int index);
}
