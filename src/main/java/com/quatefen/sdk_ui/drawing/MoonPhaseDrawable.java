package com.quatefen.sdk_ui.drawing;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.LunarPhaseUtils;

/**
 * The moon as it looks on a day (a Julian day number), drawn with
 * {@link LunarPhaseUtils#drawPhase} in the colours of the current colour set.
 */
public class MoonPhaseDrawable extends Drawable {
    private final int julianDay;
    private final DimensionConverter dimensions;
    private int alpha = 255;

    public MoonPhaseDrawable(int julianDay) {
        this.julianDay = julianDay;
        this.dimensions = new DimensionConverter(Resources.getSystem().getDisplayMetrics());
    }

    /** The Julian day whose moon this draws. */
    public int getJulianDay() {
        return julianDay;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        CalendarColorSet colors = ThemeManager.getInstance().getColorSet();
        // The outline is stroked on the radius, so keep its width inside the bounds.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - dimensions.dpToPx(0.75f);
        int save = alpha < 255 ? canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, alpha) : canvas.save();
        LunarPhaseUtils.drawPhase(canvas, dimensions, colors, radius, bounds.exactCenterX(), bounds.exactCenterY(), julianDay);
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(dimensions.dpToPx(16f));
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(dimensions.dpToPx(16f));
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
