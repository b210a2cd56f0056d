/*
 * Measures itself as a square, taking the side from the height when the adjust mode is HEIGHT and
 * from the width otherwise. Every image setter without a boolean argument forwards to its full
 * overload with true and, where none is given, a null listener.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.quatefen.sdk_ui.util.ImageLoader.ImageListener;

import java.io.File;

/**
 * 正方形画像を扱うView.
 */
public class SquareImageView extends UniversalImageView {

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SquareImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			// For example, a width of 300 and a height of 500 with a mode other than HEIGHT give a
			// 300 by 300 view.
			int size = ScaleMode.HEIGHT.equals(getAdjust()) ? h : w;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		} finally {
			// Runs even if building the square specs throws, and then it uses the specs as they
			// were passed in.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

    @Override
    public void setImageResource(int resId) {
        setImageResource(resId, null, true);
    }

	@Override
	public void setImageURI(Uri uri) {
		setImageURI(uri, null, true);
	}

	@Override
	public void setImageFile(File file) {
		setImageFile(file, null, true);
	}

    @Override
    public void setImageResource(int resId, ImageListener imageListener) {
        setImageResource(resId, imageListener, true);
    }

	@Override
	public void setImageURI(Uri uri, ImageListener imageListener) {
		setImageURI(uri, imageListener, true);
	}

	@Override
	public void setImageFile(File file, ImageListener imageListener) {
		setImageFile(file, imageListener, true);
	}

}
