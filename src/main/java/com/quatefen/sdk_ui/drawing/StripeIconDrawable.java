/*
 * Draws a three-stripe list icon of rounded bars centered in the largest square that fits its
 * bounds. The bars use the toolbar back color when isChecked() is true and the toolbar text color
 * otherwise. A dot is added at the right end of the first bar when the checked field is set.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * リストアイコン用Drawable
 */
public class StripeIconDrawable extends CellDrawable {
	private boolean checked;
	
	/**
	 * Drawableの初期化を行います。
	 * @param context コンテキスト
	 */
	public StripeIconDrawable(Context context) {
		super(context);
		this.checked = false;
	}

	@Override
	public void draw(Canvas canvas) {
		final Rect bounds = getBounds();
		final RectF bRect = new RectF(bounds);
		// 描画領域を正方形に調整
		if(bRect.height() < bRect.width()) {
			float dW = (bRect.width() - bRect.height()) / 2f;
			bRect.left += dW;
			bRect.right -= dW;
		} else {
			float dH = (bRect.height() - bRect.width()) / 2f;
			bRect.top += dH;
			bRect.bottom -= dH;
		}

		float cornerRadius = displayScale.dpToPx(1.5f);
		float padding = bRect.width() * 0.08f;
		// The three bars and two gaps take 61% of the side (3 x 9% + 2 x 17%), so the first bar
		// starts 19.5% down; e.g. a 100px square puts bars at 19.5, 45.5 and 71.5, each 9px tall.
		float stripeHeight = bRect.height() * 0.09f;
		float stripeSpace = bRect.height() * 0.17f;

		// 3本の線を縦方向中央に配置
		bRect.top += (bRect.height() - 3 * stripeHeight - stripeSpace * 2) / 2f;
		bRect.left += padding;
		bRect.right -= padding;
		bRect.bottom = bRect.top + stripeHeight;

		float circleY = bRect.top + stripeHeight / 2f;
		float circleX = bRect.right - stripeHeight / 1.5f;

		final ThemeColors mColorHolder = getTheme().getPaletteHolder();
		Paint geo = new Paint();
		geo.setAntiAlias(true);
		if (isChecked()) {
			geo.setColor(mColorHolder.getToolbarBackColor());
		} else {
			geo.setColor(mColorHolder.getToolbarTextColor());
		}

		for(int j = 0 ; j < 3 ; j++) {
			canvas.drawRoundRect(bRect, cornerRadius, cornerRadius, geo);

			float step = stripeHeight + stripeSpace;
			bRect.top += step;
			bRect.bottom += step;
		}

		if(checked) {
			canvas.drawCircle(circleX, circleY, stripeHeight * 0.9f, geo);
		}
	}
}
