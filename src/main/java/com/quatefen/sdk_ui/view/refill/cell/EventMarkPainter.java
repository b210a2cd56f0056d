/*
 * Draws one event mark into a rectangle: an optional outlined or filled shape in the mark's named
 * theme color, then its name centered on top and shrunk to fit. The caller's Paint is reused and
 * keeps the last style, color, typeface and text size set here.
 */
package com.quatefen.sdk_ui.view.refill.cell;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import com.quatefen.sdk_common.types.MarkerShape;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;

public class EventMarkPainter {
    public void drawEventMark(Canvas canvas, Matrix matrix, Paint paint, RectF rect, DimensionConverter conv, CalendarColorSet colorSet, EventMark eventMark, float lineBase, Integer todayColor) {
        final float density = conv.dpToPx(1);
        final ThemeManager tm = ThemeManager.getInstance();

        // A named color found in the color set drives both the shape and the text; without one,
        // the shape uses line_color and the text uses title_color.
        Integer colorCode = null;
        if (eventMark.colorCode != null && eventMark.colorCode.code != null) {
            colorCode = colorSet.getColorByName(eventMark.colorCode.code);
        }

        paint.setColor((colorCode == null ? colorSet.line_color : colorCode).intValue());
        Integer borderColor = colorCode == null ? colorSet.title_color : colorCode;

        boolean filled = false;
        if (eventMark.colorCode != null && eventMark.colorCode.enabled != null) {
            filled = eventMark.colorCode.enabled.booleanValue();
        }
        paint.setShader(null);
        paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        // A filled shape takes its text color from todayColor instead; with NONE or a null type
        // the text keeps the mark color.
        if (filled && !MarkerShape.NONE.equals(eventMark.type) && eventMark.type != null) {
            borderColor = todayColor;
        }

        // A null type draws no shape. ROUND_BOX uses a 2dp corner radius, CIRCLE takes its
        // diameter from the width alone, and both triangles leave 8% of the height clear at top
        // and bottom.
        MarkerShape shape = eventMark.type != null ? eventMark.type : MarkerShape.NONE;
        switch (shape) {
            case BOX:
                canvas.drawRect(rect, paint);
                break;

            case ROUND_BOX:
                canvas.drawRoundRect(rect, density * 2, density * 2, paint);
                break;

            case CIRCLE:
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, paint);
                break;

            case TRIANGLE:
                Path path = new Path();
                path.moveTo(rect.centerX(), rect.top + rect.height() * 0.08f);
                path.lineTo(rect.left, rect.bottom - rect.height() * 0.08f);
                path.lineTo(rect.right,rect.bottom - rect.height() * 0.08f);
                path.close();
                canvas.drawPath(path, paint);
                break;

            case DOWN_TRIANGLE:
                Path downPath = new Path();
                downPath.moveTo(rect.centerX(), rect.bottom - rect.height() * 0.08f);
                downPath.lineTo(rect.left, rect.top + rect.height() * 0.08f);
                downPath.lineTo(rect.right,rect.top + rect.height() * 0.08f);
                downPath.close();
                canvas.drawPath(downPath, paint);
                break;

            case NONE:
            default:
                break;
        }

        if (!TextUtils.isEmpty(eventMark.name)) {
            // Text is laid out in the top-left square of side area, so in a non-square rect the
            // label is centered on that square rather than on the whole rect.
            float area = Math.min(rect.width(), rect.height());
            float left = rect.left;
            float top = rect.top;
            float halfArea = area / 2;
            float setFontSize;
            // The size is a fraction of area: 0.9 with no shape, 0.45 in a triangle, otherwise
            // 0.7. In a triangle the center also moves 15% of area toward its wide base.
            if (MarkerShape.NONE.equals(eventMark.type)) {
                setFontSize = area * 0.9f;
            } else if (MarkerShape.TRIANGLE.equals(eventMark.type)) {
                setFontSize = area * 0.45f;
                top += area * 0.15f;
            } else if (MarkerShape.DOWN_TRIANGLE.equals(eventMark.type)) {
                setFontSize = area * 0.45f;
                top -= area * 0.15f;
            } else {
                setFontSize = area * 0.7f;
            }

            // Longer names start larger: 2 characters ×1.1, 3 ×1.2, 4 or more ×1.3. A 3-character
            // name in a 20px box starts at 20×0.7×1.2 = 16.8.
            int length = eventMark.name.length();
            if (length <= 1) {
            } else if (length <= 2) {
                setFontSize *= 1.1f;
            } else if (length <= 3) {
                setFontSize *= 1.2f;
            } else {
                setFontSize *= 1.3f;
            }

            float centerX = left + halfArea;
            float centerY = top + halfArea;

            paint.setStyle(Paint.Style.FILL);
            paint.setSubpixelText(true);
            paint.setColor(borderColor.intValue());
            paint.setFakeBoldText(true);
            paint.setTypeface(tm.getTypeface());
            paint.setTextSize(setFontSize);

            // 文字幅が初期フォントサイズに収まるまで縮小する
            float getFontSize = setFontSize;
            float textLength = paint.measureText(eventMark.name);
            // Each step cuts the size by 10% and remeasures. The loop also stops once the size
            // falls below 1, so a very long name can still be wider than the limit.
            while (getFontSize >= 1 && setFontSize < textLength) {
                getFontSize *= 0.9f;
                paint.setTextSize(getFontSize);
                textLength = paint.measureText(eventMark.name);
            }

            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative, so adding half of (-ascent - descent) puts the middle of the
            // glyph box on centerY; lineBase and the theme's offsetY in dp shift it further.
            float baseline = centerY + (-fm.ascent - fm.descent) / 2 + lineBase;

            FontSpec font = tm.getFont();
            if (font != null && font.offsetY != null) {
                baseline += conv.dpToPx(font.offsetY.floatValue());
            }

            // Subtracting half the measured width centers the text when the paint is left-aligned.
            canvas.drawText(eventMark.name, centerX - textLength / 2, baseline, paint);
        }
    }
}
