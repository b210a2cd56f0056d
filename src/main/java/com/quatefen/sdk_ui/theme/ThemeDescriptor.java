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
	 * 画像の基準サイズを取得
	 * @return 画像の基準サイズ (px)
	 */
	int getBaseImageSize();
	/**
	 * カラーセット情報を取得
	 * @return カラーセット
	 */
	CalendarStyle getColorSet();
	/**
	 * 画像の基準サイズに対する比率を取得
	 * @return 比率
	 */
	float getBaseImageRatio(int size);
}
