package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.view.BorderView;

/**
 * 公開用API： ヘッダ部分境界線
 */
public class JHeaderBorder extends BorderView {

	/**
	 * ヘッダ部分境界線
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public JHeaderBorder(Context context, AttributeSet attrs, int defStyle) {
		// All three constructors only forward to BorderView; this class adds no state or drawing
		// of its own.
		super(context, attrs, defStyle);
	}

	/**
	 * ヘッダ部分境界線
	 * @param context
	 * @param attrs
	 */
	public JHeaderBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * ヘッダ部分境界線
	 * @param context
	 */
	public JHeaderBorder(Context context) {
		super(context);
	}
}
