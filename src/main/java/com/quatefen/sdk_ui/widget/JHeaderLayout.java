/*
 * Header container whose background follows the current theme: the palette's header color, with
 * alpha when bgAlpha is set, or, in a dark design that has a view image, a FitOrTileDrawable of
 * that image over the same color. Size changes and layout requests run applyDimensions again, and
 * onEventChanged updates the existing background in place where it can.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quatefen.sdk_ui.theme.FontResource;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * 独自オブジェクト： ヘッダレイアウト
 */
public class JHeaderLayout extends AbstractWinLinearLayout {
	private static final String LOG_TAG = "JHeaderLayout";

	/**
	 * ヘッダレイアウト
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public JHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * ヘッダレイアウト
	 * @param context
	 * @param attrs
	 */
	public JHeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * ヘッダレイアウト
	 * @param context
	 */
	public JHeaderLayout(Context context) {
		super(context);
	}

	@Override
	protected int resolveColor(ThemeSource design) {
		// A null argument falls back to the view's own design; when bgAlpha is set, that alpha is
		// applied to the header color through ThemeColors.withAlpha.
		ThemeColors palette = (design == null ? getDesign() : design).getPaletteHolder();
		if(bgAlpha != null)
			return ThemeColors.withAlpha(palette.getHeaderBackColor(), bgAlpha.intValue());
		else
			return palette.getHeaderBackColor();
	}

	@Override
	protected int getDefaultColor() {
		return resolveColor(getDesign());
	}

	@Override
	protected void applyDimensions(int width, int height) {
		FontResource image = getViewImage(this);
		if (isDesignDark() && image != null) {
			// When applyImageSize reports a change, the enclosing theme layout is asked to lay out
			// again so the new image size takes effect.
			if(applyImageSize(this, getImageSize(this, image, width, height))) {
				View parent = findThemeLayout(this);
				if (parent != null) {
					parent.requestLayout();
				}
			}
			setBackgroundDrawable(new FitOrTileDrawable(image, getDefaultColor()));
		} else {
			setBackgroundColor(getDefaultColor());
		}
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
		// The background is re-applied with the current size on every layout request, not only
		// when the size changes.
		applyDimensions(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyDimensions(w, h);
	}

	@Override
	public void onEventChanged(ThemeSource data) {
		setDesign(data);
		Drawable background = getBackground();
		// A background that handles theme events gets the new data. A FitOrTileDrawable is updated
		// in place with the new color and enabled or disabled by darkness. Any other background is
		// replaced by the plain color.
		if (background instanceof EventHandler) {
			((EventHandler) background).onEventChanged(data);
		} else if (background instanceof FitOrTileDrawable) {
			FitOrTileDrawable fitOrTile = (FitOrTileDrawable) background;
			fitOrTile.setBackgroundColor(resolveColor(data));
			if (isDesignDark()) {
				fitOrTile.enable();
			} else {
				fitOrTile.disable();
			}
			background.invalidateSelf();
		} else {
			setBackgroundColor(resolveColor(data));
		}
	}
}
