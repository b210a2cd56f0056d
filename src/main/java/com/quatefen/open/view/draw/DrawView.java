/*
 * Base view that sizes itself from the parent's measure spec and a content height plus padding set
 * by the subclass, and hands drawing to drawContent. Construction loads a dp converter, the
 * theme's color set and the pixel size of one dp for subclasses to use.
 */
package com.quatefen.open.view.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;

/**
 * 描画ビューのベースクラス
 */
abstract public class DrawView extends View {

    /**
     * Subclasses must set contentHeight and padding before measuring; both default to 0, so a
     * height that is not fixed by the parent would measure as 0.
     */
    protected float contentHeight;
    protected float padding;
    protected DimensionConverter dpHelper;
    protected CalendarColorSet palette;
    /**
     * Pixels per dp, obtained by converting 1 dp.
     */
    protected float density;

    public DrawView(final Context context) {
        super(context);
        init(context);
    }

    public DrawView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        dpHelper = new DimensionConverter(context);
        palette = ThemeManager.getInstance().getColorSet();
        density = dpHelper.dpToPx(1.0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = measureWidth(widthMeasureSpec);
        int desiredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Under EXACTLY or AT_MOST the full offered width is used; under UNSPECIFIED the width is 0.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // 親ビューでのサイズ指定あり
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // 親ビューでのサイズ指定あり（最大幅指定）
            result = specSize;
        } else {
            // 親ビューでのサイズ指定なし
        }
        return result;
    }

    /**
     * Height is contentHeight plus padding on both sides, capped by the spec under AT_MOST and
     * truncated to int. With contentHeight 100, padding 8 and AT_MOST 90, min(116, 90) gives 90.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // 親ビューでのサイズ指定あり
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // 親ビューでのサイズ指定あり（最大高さ指定）
            result = Math.min((int) (contentHeight + padding * 2), specSize);
        } else {
            // 親ビューでのサイズ指定なし
            result = (int) (contentHeight + padding * 2);
        }
        return result;
    }

    public abstract void drawContent(final Canvas canvas);

    public abstract void setMargin(final float margin);

    /**
     * Drawing is left entirely to the subclass through drawContent.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
    }
}
