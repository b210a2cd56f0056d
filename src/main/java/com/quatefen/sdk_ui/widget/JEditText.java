/*
 * Themed text field: onEventChanged sets the theme typeface, optional bold, the color set's title
 * color and a themed header drawable as background. Text password input types get the system
 * typeface instead of the theme one. No constructor here calls onEventChanged; init only runs
 * readAttributes, which returns without reading anything, so styling happens only when
 * onEventChanged is invoked.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * テーマに対応したフィールド入力を提供します。
 */
public class JEditText extends EditText implements EventHandler {

	public JEditText(final Context context) {
		super(context);
		init(context, null, 0);
	}
	public JEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	public JEditText(final Context context, final AttributeSet attrs, final int defStyle) {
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
	public void onEventChanged(ThemeSource design) {

		// カラーパレット。背景色とそれ以外の色を提供します。
		ThemeColors colorPalette = design.getPaletteHolder();
		// 現在有効なカラーセット。前景色を提供します。
		CalendarColorSet colors = design.getColorSet();
		// 標準のタイプフェイス。
		Typeface type = design.getTypeface();

		// 入力タイプを取得。
		int inputType = this.getInputType();

		// フォントパディングを削除
		setIncludeFontPadding(false);

		// パスワード入力の場合はシステムのタイプフェイスを使用する。
		int variation = inputType & ( InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION );
		// Masking to class and variation drops flag bits, so a text password with
		// TYPE_TEXT_FLAG_NO_SUGGESTIONS still matches; number passwords have another class and
		// keep the theme typeface.
		if ( variation == ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD )
				|| variation == ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD )
				|| variation == ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ) ){
			setTypeface(FontSpec.getSystemTypeface());
		}
		else{
			// タイプフェイスの更新
			setTypeface(type);
		}

		// サブピクセルに合わせます
		getPaint().setSubpixelText(true);

		// 文字スタイルの更新(太字)
		FontSpec fs = design.getFont();
		// A theme without a font spec leaves fake bold unchanged.
		if(fs != null){
			getPaint().setFakeBoldText(fs.bold);
		}

		// 前景色の更新
		setTextColor(colors.title_color);

		// 背景。ストロークの色も設定します。
		setBackgroundDrawable(DrawableFactory.createHeaderDrawable(this.getContext(), design, null));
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
