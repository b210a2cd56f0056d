/*
 * Spacer view whose size follows the font text scale: when its height is MATCH_PARENT it scales
 * its width, otherwise it scales its height. The first size seen is kept as a base, so each later
 * call multiplies the base rather than the current size. The design stored by onEventChanged is
 * used from then on; before that, the ThemeManager's theme is used.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;

/**
 * テーマに対応したマージンを提供します。
 */
public class JFontMargin extends View implements EventHandler{

	// テーマ
	private ThemeSource design = null;
	/**
	 * 基準とする高さ
	 */
	private Integer baseHeight;
	/**
	 * 基準とする幅
	 */
	private Integer baseWidth;

	public JFontMargin(Context context) {
		super(context);
	}
	public JFontMargin(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Only this constructor applies the style on creation; if no layout params are attached yet,
	 * setStyle leaves the view as it is.
	 */
	public JFontMargin(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// スタイルを適用
		initStyle();
	}

	/**
	 * マージンのサイズを指定します。
	 *
	 * @param design テーマ
	 */
	private void setStyle(ThemeSource design){
		// テーマからサイズを取得
		Float mrgn = getMarginRatio();

		// 基準のサイズを算出
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		if(layoutParams != null){
			if(layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				if(this.baseWidth == null) {
					this.baseWidth = layoutParams.width;
				}
				if(this.baseWidth != null) {
					// Example: base width 20 and textScale 1.5 give 30; a later scale of 1.0
					// returns it to 20 because the base is never overwritten.
					int width =  (int)(this.baseWidth * mrgn);
					// setLayoutParams, which triggers a new layout, is called only when the size
					// actually changes.
					if(layoutParams.width != width) {
						layoutParams.width = width;
						setLayoutParams(layoutParams);
					}
				}
			} else {
				if(this.baseHeight == null) {
					this.baseHeight = layoutParams.height;
				}
				if(this.baseHeight != null) {
					int height =  (int)(this.baseHeight * mrgn);
					if(layoutParams.height != height) {
						layoutParams.height = height;
						setLayoutParams(layoutParams);
					}
				}
			}
		}
	}
	/**
	 * スタイルを初期化します。
	 *
	 */
	private void initStyle(){
		// デザインを取得
		ThemeSource design = getDesign();
		// デザインからマージンを取得します。
		setStyle(design);
	}

	/**
	 * マージンのサイズを取得します。
	 *
	 * @return マージンのサイズ
	 */
	private float getMarginRatio(){
		// Reads the font from getDesign() rather than from setStyle's argument; onEventChanged
		// stores its design first so the two agree.
		FontSpec fs = getDesign().getFont();
		// Without a font or text scale the ratio is 1, so the size stays at its base.
		return fs != null && fs.textScale != null ? fs.textScale : 1.0f;
	}

	/**
	 * テーマを設定します。
	 *
	 * @param design テーマ
	 */
	public void setDesign(ThemeSource design){
		this.design = design;
	}

	/**
	 * テーマを取得します
	 *
	 * @return テーマ
	 */
	protected ThemeSource getDesign(){
		return this.design != null ? this.design : ThemeManager.getInstance().getThemeSource();
	}

	@Override
	public void onEventChanged(ThemeSource design) {
		// デザインを取得
		setDesign(design);

		// マージンを取得します。
		setStyle(design);
	}
}
