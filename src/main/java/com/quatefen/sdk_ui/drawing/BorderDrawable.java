/*
 * Paints a one-dp frame in the current theme's colors. The whole clip area is first filled with
 * the line color. A rectangle inset by 1dp per side is then filled with ThemeColors.blend of the
 * title and back colors, so only an outer band of line color stays visible. Colors and dp scaling
 * are read from the ThemeManager singleton on every draw.
 */
package com.quatefen.sdk_ui.drawing;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * 罫線付きの四角形を描画するDrawable.
 * テーマの色で四角形の罫線を描画します。
 */
public class BorderDrawable extends Drawable {
	/** 描画属性 */
	private Paint paint = null;

	/** 描画マトリクス */
	private Matrix matrix = null;

	/** 描画領域 */
	private Rect clipRect = null;

	/** 描画アルファ値 */
	private int alpha = 255;

	/**
	 * 描画属性を取得します。
	 * @return {@link android.graphics.Paint Paint}
	 */
	private Paint getPaint() {
		Paint ret = this.paint;
		if(ret == null) {
			ret = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			this.paint = ret;
		}
		return ret;
	}

	/**
	 * 描画マトリクスを取得します。
	 * @return {@link android.graphics.Matrix Matrix}
	 */
	private Matrix getMatrix() {
		Matrix ret = this.matrix;
		if(ret == null) {
			ret = new Matrix();
			this.matrix = ret;
		}
		return ret;
	}

	/**
	 * 描画サイズを取得します。
	 * @return {@link android.graphics.Rect Rect}
	 */
	private Rect getClipRect() {
		Rect ret = this.clipRect;
		if(ret == null) {
			ret = new Rect();
			this.clipRect = ret;
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setAlpha(int)
	 */
	@Override
	public void setAlpha(int alpha) {
		// Only a changed value triggers a redraw; the stored alpha is applied to the Paint inside
		// draw, not here.
		if(alpha != this.alpha) {
			this.alpha = alpha;
			invalidateSelf();
		}
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
		getPaint().setColorFilter(cf);
		invalidateSelf();
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		Paint p = getPaint();
		Matrix m = getMatrix();
		Rect r = getClipRect();

		// 描画座標を取得
		canvas.getClipBounds(r);

		DimensionConverter palette = ThemeManager.getInstance().getDimensionConverter();
		CalendarColorSet colors = ThemeManager.getInstance().getColorSetHolder().getColorSet();

		// setColor also replaces the Paint's alpha with the color's own, so the scaling below
		// starts fresh for each fill and never compounds; e.g. color alpha 255 with drawable alpha
		// 128 gives 255*128/255 = 128.
		p.setColor(colors.line_color);
		p.setAlpha(p.getAlpha() * alpha / 255);
		canvas.drawRect(r, p);
		// Shrinks the same Rect in place by 1dp rounded to whole pixels, e.g. 2px per side at
		// density 2, which sets the width of the visible border.
		r.inset(Math.round(palette.dpToPx(1)), Math.round(palette.dpToPx(1)));
		p.setColor(ThemeColors.blend(colors.title_color, colors.back_color, 1, 9));
		p.setAlpha(p.getAlpha() * alpha / 255);
		canvas.drawRect(r, p);
	}
}
