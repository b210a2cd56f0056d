/*
 * Draws an open bracket along the bottom edge of its clip area: short upward ticks at both ends
 * joined by a horizontal line, in the title color. draw reads the current state set, and drawFrame
 * thickens the line when pressed, focused or checked. Colors come from an explicit color scheme,
 * then the theme's color set, then the ThemeManager singleton; the theme likewise falls back to
 * ThemeManager. The Paint and Rect are created lazily and reused, so the stroke style and width
 * set in drawFrame stay on the Paint between draws.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * 下端に枠線を描画するDrawable.
 * 押下・フォーカス・選択状態では太線で描画します。
 */
public class FrameDrawable extends StateDrawable {
	private static final String TAG = "h";

	/** 描画属性 */
	private Paint paint = null;

	/** 描画マトリクス */
	private Matrix matrix = null;

	/** 描画領域 */
	private Rect clipRect = null;

	private Rect stateRect = null;

	/** 描画アルファ値 */
	private int alpha = 255;

	private ThemeSource theme;
	private CalendarColorSet colorScheme;
	private final DimensionConverter scaler;

	/**
	 * Drawableの初期化を行います。
	 * @param context コンテキスト
	 */
	public FrameDrawable(Context context) {
		this(null, context.getResources().getDisplayMetrics());
	}
	/**
	 * When no color scheme is given, the theme's color set is captured here; a later setTheme does
	 * not replace this captured value, which getColorScheme checks first.
	 */
	public FrameDrawable(ThemeSource theme, CalendarColorSet colorScheme, DisplayMetrics metrics) {
		super();
		this.theme = theme;
		if (colorScheme == null && theme != null) {
			this.colorScheme = theme.getColorSet();
		} else {
			this.colorScheme = colorScheme;
		}
		scaler = new DimensionConverter(metrics);
	}

	public FrameDrawable(ThemeSource theme, DisplayMetrics metrics) {
		this(theme, null, metrics);
	}

	/**
	 * 描画属性を取得します。
	 * @return {@link android.graphics.Paint Paint}
	 */
	protected Paint getPaint() {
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
	protected Matrix getMatrix() {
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
	protected Rect getClipRect() {
		Rect ret = this.clipRect;
		if(ret == null) {
			ret = new Rect();
			this.clipRect = ret;
		}
		return ret;
	}

	public void setTheme(ThemeSource value) {
		theme = value;
	}
	public void setColorScheme(CalendarColorSet value) {
		colorScheme = value;
	}
	protected ThemeSource getTheme() {
		if (theme != null) {
			return theme;
		}
		return ThemeManager.getInstance().getThemeSource();
	}
	/**
	 * Called on each draw, so when neither a scheme nor a theme is set, a change to the
	 * ThemeManager colors shows on the next redraw.
	 */
	protected CalendarColorSet getColorScheme() {
		if (colorScheme != null) {
			return colorScheme;
		} else if (theme != null) {
			CalendarColorSet colorSet = theme.getColorSet();
			if (colorSet != null) {
				return colorSet;
			}
		}
		return ThemeManager.getInstance().getColorSet();
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setAlpha(int)
	 */
	@Override
	public void setAlpha(int alpha) {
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

		// 状態別に描画
		int[] currStates = getState();
		boolean bPressed = hasPressedState(currStates);
		boolean bFocused= hasFocusedState(currStates);
		boolean bChecked= hasSelectedState(currStates);
		boolean bEnabled= hasEnabledState(currStates);
		drawFrame(canvas, p, r, bPressed, bFocused, bChecked, bEnabled);
	}

	/**
	 * 枠線を描画します。
	 * @param canvas {@link android.graphics.Canvas Canvas}
	 * @param paint {@link android.graphics.Paint Paint}
	 * @param bounds 描画領域
	 * @param pressed 押下状態
	 * @param focused フォーカス状態
	 * @param checked チェック状態
	 * @param enabled 構成状態
	 */
	private void drawFrame(Canvas canvas, Paint paint, Rect bounds, boolean pressed, boolean focused, boolean checked, boolean enabled) {
		final float RIF_THICK = 1.6f;
		final float NORMAL_THICK = 0.8f;

		CalendarColorSet colors = getColorScheme();
		ThemeColors theme = new ThemeColors(getTheme(), colors);
		float thick;

		// 線の太さを指定(クリア状態のときは細線)
		if(pressed || focused || checked) {
			// The thick line is 1.6dp and the thin one 0.8dp; e.g. at density 2 that is 3.2px
			// against 1.6px.
			thick = scaler.dpToPx(RIF_THICK);
		} else {
			thick = scaler.dpToPx(NORMAL_THICK);
		}
		paint.setStrokeWidth(thick);
		paint.setAntiAlias(true);

		// 指定枠線の描画
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(colors.title_color);
		// setColor resets the Paint's alpha to the color's own, so the drawable alpha scales it
		// freshly on every draw.
		paint.setAlpha(paint.getAlpha() * alpha / 255);

		int start, end;
		float y;

		// Each end is pulled in by the full stroke width while the stroke is centered on the path,
		// which keeps the line inside the bounds. E.g. bounds 0..100 by 0..50 at density 2, not
		// pressed: thick 1.6, start 2, end 98, y 48.
		start = Math.round(bounds.left + thick);
		end = Math.round(bounds.right - thick);
		y = Math.round(bounds.bottom - thick);

		// The end ticks rise 4dp above the bottom line; in the example above h is 8 and bs is 40.
		float h = scaler.dpToPx(4);
		int bs = Math.round(y - h);

		// 座標パスを設定(枠線描画)
		Path path = new Path();
		// The path runs from the top of the left tick down, across the bottom and up the right
		// tick, and is left open so no top edge is drawn.
		path.moveTo(start, bs);
		path.lineTo(start, y);
		path.lineTo(end, y);
		path.lineTo(end, bs);

		canvas.drawPath(path, paint);
	}
}
