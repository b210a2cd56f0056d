/*
 * Draws a calendar header cell as a centred square with rounded corners, filled with the header
 * background color, outlined in the theme's section text color and given a check mark when
 * checked. It replaces the vector drawing of CellDrawable2 and turns off the cached-image path, so
 * the base draw method always ends up here.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.util.ThemeColors;

public class CalendarCellDrawable extends CellDrawable2 {
    /**
     * The Context constructor leaves settings null, so getSettings falls back to ThemeManager; the
     * color set given here is then used by getColors, which also falls back to ThemeManager when
     * it is null.
     */
    public CalendarCellDrawable(Context context, CalendarColorSet colors) {
        super(context);
        setColors(colors);
    }

    @Override
    protected void drawCellBackground(Canvas canvas, Paint paint, Rect bounds, boolean pressed, boolean focused, boolean checked, boolean enabled) {
        // カレンダーの背景を角丸矩形の塗りつぶしと線描画で描きます。
        float width = bounds.width(), height = bounds.height();
        float left = bounds.left, top = bounds.top;
        float start = 0.0f, x = 0.0f, y = 0.0f;
        // Fits a square of the shorter side inside the bounds and centres it; for 120x80 bounds x
        // becomes 20 and the square is 80x80.
        if (width > height) {
            x = start + (width - height) / 2.0f;
            width = height;
            height = width;
        } else if (width < height) {
            y = start + (height - width) / 2.0f;
            height = width;
        }
        float radius = sizer.dpToPx(3.0f);
        float adjust = pressed ? sizer.dpToPx(1.0f) : 0.0f;
        RectF roundedRect = new RectF(left + x + adjust, top + y + adjust, left + width + x - adjust, top + height + y - adjust);

        int color = 0x00000000;

        CalendarColorSet colors = getColors();
        ThemeColors resolver = new ThemeColors(getSettings(), colors);

        // Uses the calendar-specific header color when one is set, else the general header back
        // color; a pressed cell later swaps this for the selected-cell color.
        color = colors.calendar_header_back_color != null ? colors.calendar_header_back_color : colors.header_back_color;
        if (pressed || focused) {
            paint.setStrokeWidth(sizer.dpToPx(2.5f));
        } else {
            if (checked) {
                paint.setStrokeWidth(sizer.dpToPx(1.8f));
            } else {
                paint.setStrokeWidth(sizer.dpToPx(0.8f));
            }
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int headerBackColor = resolver.getSectionTextColor();
        color = pressed ? colors.cell_back_color_selected : color; // 押下時は選択色で塗る
        int index = 0xff;
        // A disabled cell is filled with the section text color at alpha 38 (0xff * 0.15) instead
        // of the background color.
        if (!enabled) {
            paint.setColor(Color.argb((int)((double)(0xff * 0.15)), Color.red(headerBackColor), Color.green(headerBackColor), Color.blue(headerBackColor)));
        } else {
            paint.setColor(Color.argb(index, Color.red(color), Color.green(color), Color.blue(color)));
        }
        canvas.drawRoundRect(roundedRect, radius, radius, paint); // 背景描画

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);

        // Border alpha is 255 when enabled and 100 when disabled, reduced to 191 or 75 when the
        // cell is neither checked, pressed nor focused.
        index = enabled ? index : 100;
        index = checked || pressed || focused ? index : (int)((double)index * 0.75);
        paint.setColor(Color.argb(index, Color.red(headerBackColor), Color.green(headerBackColor), Color.blue(headerBackColor)));
        canvas.drawRoundRect(roundedRect, radius, radius, paint);

        // チェック時のチェックマーク描画
        if (checked) {
            drawCheckMark(canvas, roundedRect, checked, paint.getColor());
        }
    }

    @Override
    protected boolean drawCachedImage(Canvas canvas, Paint paint, Matrix matrix, Rect bounds, boolean pressed, boolean focused, boolean checked, boolean enabled) {
        return false;
    }
}
