/*
 * Footer border that adds nothing to BorderView; each constructor only passes its arguments on.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.view.BorderView;

public class JFooterBorder extends BorderView {

	public JFooterBorder(Context context) {
		super(context);
	}
	public JFooterBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public JFooterBorder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
