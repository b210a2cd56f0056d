/*
 * Fills its bounds with a color looked up by name in a calendar color set, optionally forcing the
 * alpha channel, then scaled by the alpha given to setAlpha. The color is resolved in the
 * constructor and again on every draw, so the drawn color follows changes to the color set; with
 * no scheme given, ThemeManager's set is used.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class NamedColorDrawable extends ColorDrawable {
    private Paint paint;
    /**
     * Held through a WeakReference, so this drawable does not by itself keep the Context
     * reachable.
     */
    private Reference<Context> contextRef;
    private String colorName;
    /**
     * When non-null, its low byte replaces the alpha channel of the named color.
     */
    private Long alpha;
    private CalendarColorSet colorScheme;

    private int color;
    private int alphaColor;
    /**
     * Last value passed to setAlpha, applied on top of the color's own alpha.
     */
    private int drawAlpha = 255;

    private Rect bounds = null;

    public NamedColorDrawable(Context context, String colorName, Long alpha, CalendarColorSet colorScheme) {
        super();
        this.paint = new Paint();
        this.contextRef = new WeakReference<Context>(context);
        this.colorName = colorName;
        this.alpha = alpha;
        this.colorScheme = colorScheme;

        resolveColor();
    }

    protected CalendarColorSet getColors() {
        return this.colorScheme != null ? this.colorScheme : ThemeManager.getInstance().getColorSet();
    }

    public void draw(Canvas canvas) {
        if (this.bounds == null) {
            this.bounds = new Rect();
        }
        copyBounds(this.bounds);
        // With empty bounds it fills the canvas clip bounds instead, and draws nothing if those
        // are empty too.
        if (this.bounds.width() <= 0 || this.bounds.height() <= 0) {
            canvas.getClipBounds(this.bounds);
        }
        if (this.bounds.width() <= 0 || this.bounds.height() <= 0) {
            return;
        }
        if (resolveColor()) {
            paint.setColor(this.alphaColor);
            canvas.drawRect(this.bounds, paint);
        }
    }

    public void setAlpha(int alpha) {
        this.drawAlpha = alpha;
        int baseAlpha = this.color >>> 24;
        int drawingAlpha = alpha;
        // Maps 0..255 to 0..256 so that 255 leaves the color's alpha unchanged; base alpha 255
        // with setAlpha(128) gives 255 * 129 >> 8 = 128.
        drawingAlpha += drawingAlpha >> 7;
        baseAlpha = baseAlpha * drawingAlpha >> 8;

        int originalAlpha = this.alphaColor;
        // Keeps the RGB bits of color and replaces only the alpha byte; a redraw is requested only
        // when the result changed.
        this.alphaColor = baseAlpha << 24 | (this.color << 8) >>> 8;

        if (originalAlpha != this.alphaColor) {
            this.invalidateSelf();
        }
    }

    public void setColorFilter(ColorFilter filter) {
    }


    @Override
    public int getOpacity() {
        switch (this.alphaColor >>> 24) {
            case 255: return PixelFormat.OPAQUE;
            case 0: return PixelFormat.TRANSPARENT;
        }
        return PixelFormat.TRANSLUCENT;
    }

    private boolean resolveColor() {
        CalendarColorSet colorScheme = getColors();
        // Returns false only when no color set is available; an unknown name is logged in debug
        // builds, the previous color is kept and true is still returned.
        if (colorScheme == null) {
            return false;
        }
        try {
            Integer color = colorScheme.getColorByName(this.colorName);
            if (color == null) {
                throw new IllegalArgumentException("Specified color is null.");
            }
            if (this.alpha == null) {
                this.color = this.alphaColor = color.intValue();
            } else {
                // For example alpha 0x80 with color 0xFF336699 gives 0x80336699.
                this.color = this.alphaColor = color & 0x00ffffff | (this.alpha == null ? 0 : (int)((this.alpha << 24) & 0xff000000));
            }
            int drawingAlpha = this.drawAlpha + (this.drawAlpha >> 7);
            this.alphaColor = ((this.color >>> 24) * drawingAlpha >> 8) << 24 | (this.color << 8) >>> 8;
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.e(this.getClass().getSimpleName(), String.format("Undefined color? [%s]", this.colorName), e);
            }
        }
        return true;
    }
}
