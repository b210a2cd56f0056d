/*
 * Fills its clip area with a rounded rectangle of 2dp corner radius. The color is either one fixed
 * at construction or a theme color passed through ThemeColors.withAlpha with 128, read from
 * ThemeManager on each draw. The drawable alpha is applied on top of whichever color is chosen.
 */
package com.quatefen.sdk_ui.drawing;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * 角丸四角形を描画するDrawable.
 */
public class TodayMarkDrawable extends Drawable {
	/** 描画属性 */
	private Paint paint = null;

	/** 描画マトリクス */
	private Matrix matrix = null;

	/** 描画領域 */
	private Rect clipRect = null;

	/**
	 * Null means the color is chosen from the theme at draw time.
	 */
	private Integer color = null;

	/** 描画アルファ値 */
	private int alpha = 255;

	/**
	 * Drawableの初期化を行います。
	 */
	public TodayMarkDrawable() {
		super();
	}

	public TodayMarkDrawable(Integer color) {
		super();
		this.color = color;
	}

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
		Paint p = getPaint();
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
		// The color set is fetched even when a fixed color exists. The fixed color is used as
		// given; otherwise button_back_color_action is used when non-null, else today_mark_color.
		CalendarColorSet colors = ThemeManager.getInstance().getColorSetHolder().getColorSet();

		// 四角形を描画
		if(color != null) {
			p.setColor(color);
		} else {
			if(colors.button_back_color_action != null) {
				p.setColor(ThemeColors.withAlpha(colors.button_back_color_action, 128));
			} else {
				p.setColor(ThemeColors.withAlpha(colors.today_mark_color, 128));
			}
		}
		// setColor reset the Paint's alpha, so this scales the chosen color's alpha once; e.g. a
		// color of alpha 128 with drawable alpha 128 gives 128*128/255 = 64 in integer math.
		p.setAlpha(p.getAlpha() * alpha / 255);
		// A new RectF is built from the clip bounds on each draw, and the corner radius comes from
		// the shared DimensionConverter, e.g. 4px at density 2.
		canvas.drawRoundRect(new RectF(r), palette.dpToPx(2), palette.dpToPx(2), p);
	}
}
