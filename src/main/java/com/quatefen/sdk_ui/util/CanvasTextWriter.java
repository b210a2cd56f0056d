package com.quatefen.sdk_ui.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.quatefen.sdk_ui.theme.FontSpec;

/**
 * Writes text pieces one after another on a canvas, like a pen: each piece starts where the last
 * one ended, and the pen can be moved between pieces. With drawing off it only measures, so the
 * same calls give the width of a row.
 */
public class CanvasTextWriter {
    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final FontSpec font;
    private final Typeface typeface;
    private boolean drawing = true;
    private float x;
    private float y;

    public CanvasTextWriter(Canvas canvas) {
        this(canvas, null, null);
    }

    /**
     * @param font the font the text is drawn in (may be null)
     * @param typeface its loaded typeface; null means the system typeface
     */
    public CanvasTextWriter(Canvas canvas, FontSpec font, Typeface typeface) {
        this.canvas = canvas;
        this.font = font;
        this.typeface = typeface != null ? typeface : Typeface.DEFAULT;
        useNormalTypeface();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
    }

    /** Whether the pieces are drawn (true) or only measured. */
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    /** Puts the pen at x and the text baseline at y. */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void moveX(float dx) {
        x += dx;
    }

    public void moveY(float dy) {
        y += dy;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float measureText(String text) {
        return text == null ? 0 : paint.measureText(text);
    }

    /** Draws the text at the pen and moves the pen past it. */
    public void drawText(String text) {
        if (text == null) {
            return;
        }
        if (drawing && canvas != null) {
            canvas.drawText(text, x, y, paint);
        }
        x += paint.measureText(text);
    }

    public void useBoldTypeface() {
        Typeface bold = Typeface.create(typeface, Typeface.BOLD);
        paint.setTypeface(bold);
        // A typeface without a bold face is emboldened by the paint.
        paint.setFakeBoldText((bold.getStyle() & Typeface.BOLD) == 0);
    }

    public void useNormalTypeface() {
        paint.setTypeface(typeface);
        // A font that asks for bold strokes keeps them (FontSpec.bold is its fake-bold flag).
        paint.setFakeBoldText(font != null && font.bold);
    }
}
