/*
 * Draws three evenly spaced, round-cornered horizontal bars, centered in the largest square that
 * fits the view. The bars use the theme's section text color at alpha 220. Every size except the
 * corner radius is a fraction of the square, so the icon scales with the view.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * 正方形の領域に3本の角丸の横線を描画する
 */
public class SliderView extends View {
    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DimensionConverter dc = new DimensionConverter(getContext());
        ThemeColors colors = ThemeManager.getInstance().getColorSetHolder();

        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

        // The longer side is trimmed equally at both ends. For example, a 120x80 canvas becomes a
        // square from x=20 to x=100.
        if(rect.height() < rect.width()) {
            float w = (rect.width() - rect.height()) / 2;
            rect.left += w;
            rect.right -= w;
        } else {
            float h = (rect.height() - rect.width()) / 2;
            rect.top += h;
            rect.bottom -= h;
        }

        // The corner radius is a fixed 1.5 dp, whatever the square's size.
        final float barRadius = dc.dpToPx(1.5f);
        final float barMarginH = rect.width() * 0.08f;
        final float barHeight = rect.height() * 0.09f;
        final float barMarginV = rect.height() * 0.17f;

        final float barCount = 3f;
        // Centers the stack of bars vertically. For an 80 px square, each bar is 7.2 px high and
        // each gap is 13.6 px, so the stack is 48.8 px tall and starts 15.6 px down.
        float offset = (rect.height() - (barHeight * barCount) - (barMarginV * (barCount - 1f))) / 2f;
        rect.top += offset;
        rect.left += barMarginH;
        rect.right -= barMarginH;
        rect.bottom = rect.top + barHeight;

        float y = rect.top;
        float yo = rect.right;

        Paint fill = new Paint();
        fill.setAntiAlias(true);
        fill.setColor(colors.getSectionTextColor());
        fill.setAlpha(220);

        // Each pass draws the current bar, then moves the rectangle down by one bar height plus
        // one gap.
        for(int i = 0; i < barCount; i++) {
            canvas.drawRoundRect(rect, barRadius, barRadius, fill);
            rect.top += (barHeight + barMarginV);
            rect.bottom += (barHeight + barMarginV);
        }
    }
}
