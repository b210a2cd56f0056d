/*
 * Static builders for Android Paint objects. Text paints start from createBasePaint, which turns
 * on anti-aliasing and subpixel text and applies the typeface and the font's synthesized bold when
 * given; stroke and fill paints are built without these.
 */
package com.quatefen.sdk_ui.view.refill.cell;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.quatefen.sdk_ui.theme.FontSpec;

public class PaintFactory {

    /**
     * Gives the same result as createAlignedTextPaint.
     */
    public static Paint createAlignedPaint(float textSize, Paint.Align align, FontSpec font, Typeface typeface) {
        Paint paint = createBasePaint(font, typeface);
        paint.setTextSize(textSize);
        paint.setTextAlign(align);
        return paint;
    }

    public static Paint createAlignedTextPaint(float textSize, Paint.Align align, FontSpec font, Typeface typeface) {
        Paint paint = createTextPaint(textSize, font, typeface);
        paint.setTextAlign(align);
        return paint;
    }

    /**
     * Gives the same result as createSizedPaint.
     */
    public static Paint createTextPaint(float textSize, FontSpec font, Typeface typeface) {
        Paint paint = createBasePaint(font, typeface);
        paint.setTextSize(textSize);
        return paint;
    }

    /**
     * font must be non-null here, since its typeface is looked up from it first.
     */
    public static Paint createTextPaintForContext(Context context, float textSize, FontSpec font) {
        return createSizedPaint(textSize, font, font.getTypeface(context));
    }

    public static Paint createSizedPaint(float textSize, FontSpec font, Typeface typeface) {
        Paint paint = createBasePaint(font, typeface);
        paint.setTextSize(textSize);
        return paint;
    }

    /**
     * A null typeface leaves the Paint default, and a null font leaves fake bold off.
     */
    public static Paint createBasePaint(FontSpec font, Typeface typeface) {
        Paint paint = new Paint();
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        if (font != null) {
            paint.setFakeBoldText(font.synthesizeBold);
        }
        return paint;
    }

    /**
     * No color is set, so the stroke draws in the Paint default of opaque black.
     */
    public static Paint createStrokePaint(float strokeWidth, boolean antiAlias) {
        Paint paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(antiAlias);
        return paint;
    }

    public static Paint createDefaultStrokePaint(float strokeWidth) {
        return createStrokePaint(strokeWidth, true);
    }

    public static Paint createFillPaint(boolean antiAlias) {
        Paint paint = new Paint();
        paint.setAntiAlias(antiAlias);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }
}
