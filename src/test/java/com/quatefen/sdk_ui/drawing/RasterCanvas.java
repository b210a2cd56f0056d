/*
 * A Canvas subclass that keeps its own row-major ARGB pixel array and writes paint colours into it
 * for the overridden drawing calls. Translation is kept as an offset pair with a stack of saved
 * offsets for save and restore. Shapes are filled by testing each pixel's centre. Stroke paints
 * draw nothing, and each hit pixel takes the paint colour as is, with no blending.
 */
package com.quatefen.sdk_ui.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A canvas that fills its own pixel grid for the shapes the drawables use (filled ovals, arcs,
 * circles and rectangles, with translate/save/restore), so drawings can be checked without native
 * graphics.
 */
class RasterCanvas extends Canvas {
    final int width;
    final int height;
    /**
     * Index y * width + x; every entry starts at 0.
     */
    final int[] pixels;
    private float dx;
    private float dy;
    /**
     * Each entry is a saved {dx, dy} pair; the stack depth is the save count.
     */
    private final Deque<float[]> saved = new ArrayDeque<>();

    RasterCanvas(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    int pixel(int x, int y) {
        return pixels[y * width + x];
    }

    @Override
    public int save() {
        saved.push(new float[]{dx, dy});
        // Returns the depth after the push, so the first save returns 1.
        return saved.size();
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha) {
        // The alpha and bounds are dropped; this acts as a plain save.
        return save();
    }

    @Override
    public void restore() {
        float[] t = saved.pop();
        dx = t[0];
        dy = t[1];
    }

    @Override
    public void restoreToCount(int count) {
        // Pops while depth is at least count: with three saved and count 2, depth goes 3, 2, 1 and
        // stops, undoing that save and every later one.
        while (saved.size() >= count) {
            restore();
        }
    }

    @Override
    public void translate(float x, float y) {
        dx += x;
        dy += y;
    }

    @Override
    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        // useCenter is not read; every arc is filled as a pie slice.
        fillOval(oval, startAngle, sweepAngle, paint);
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        fillOval(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), 0, 360, paint);
    }

    @Override
    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        // Corners are not rounded; the whole rectangle is filled.
        drawRect(rect, paint);
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        if (paint.getStyle() == Paint.Style.STROKE) {
            return;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel centres are moved back by the translation and tested half-open, so a rect
                // from 0 to 100 covers columns 0 to 99.
                float px = x + 0.5f - dx, py = y + 0.5f - dy;
                if (px >= rect.left && px < rect.right && py >= rect.top && py < rect.bottom) {
                    pixels[y * width + x] = paint.getColor();
                }
            }
        }
    }

    private void fillOval(RectF oval, float start, float sweep, Paint paint) {
        // Empty ovals are skipped, which also keeps a and b from being zero in the divisions
        // below.
        if (paint.getStyle() == Paint.Style.STROKE || oval.width() <= 0 || oval.height() <= 0) {
            return;
        }
        float cx = oval.centerX(), cy = oval.centerY(), a = oval.width() / 2, b = oval.height() / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float px = x + 0.5f - dx - cx, py = y + 0.5f - dy - cy;
                // Ellipse test on normalised distance; points exactly on the edge, where the sum
                // is 1, are filled.
                if ((px * px) / (a * a) + (py * py) / (b * b) > 1) {
                    continue;
                }
                // Angles run clockwise from 3 o'clock, as on the screen (y grows downwards).
                double angle = (Math.toDegrees(Math.atan2(py, px)) + 360) % 360;
                // Brings the start into 0 to 360, so -90 becomes 270.
                double from = ((start % 360) + 360) % 360;
                // With start 270 and sweep 90, a pixel at 300 degrees gives 30 and is filled; one
                // at 10 degrees gives 100 and is not.
                if (sweep >= 360 || (angle - from + 360) % 360 < sweep) {
                    pixels[y * width + x] = paint.getColor();
                }
            }
        }
    }
}
