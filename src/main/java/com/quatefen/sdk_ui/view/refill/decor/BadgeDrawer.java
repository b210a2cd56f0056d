/*
 * Draws a moon-phase badge into one calendar cell, taking the phase from the day bucket's scale
 * value or, when the layout shows moon age, from the Julian day. The centre and radius come from
 * the layout first, and then LunarPhaseUtils.drawPhase draws the badge.
 */
package com.quatefen.sdk_ui.view.refill.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.quatefen.sdk_ui.util.LunarPhaseUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;

/**
 * 月相描画
 */
public class BadgeDrawer implements CellDrawer {

    @Override
    public boolean draw(Context context, Canvas canvas, DayBucket day, CalendarLayout layout, RectF rect, int julianDay) {
        // Returns false when the day has no scale value and moon-age display is off.
        if ((day == null || day.scale == null) && !layout.showMoonAge) return false;

        float badgeScale = 0.8f;
        float centerRadius;
        float centerX;
        float centerY;
        if (layout.compactCells) {
            centerRadius = layout.cellSizeBase * 0.1f;
            centerX = rect.left + rect.width() / 2f;
            centerY = rect.bottom - (float) layout.metrics.dpToPx(2) - centerRadius * 0.5f;
        } else {
            // Outside compact mode the badge sits top-right. Its radius is half of 80% of
            // badgeWidth, so a badgeWidth of 20 gives radius 8, centred 2dp in from the right edge
            // and 8dp down.
            centerRadius = (layout.badgeWidth * badgeScale) / 2f;
            centerX = rect.right - centerRadius - (float) layout.metrics.dpToPx(2);
            centerY = rect.top + (float) layout.metrics.dpToPx(8);
        }
        // When both are available, the scale value takes precedence over the Julian day.
        if (day != null && day.scale != null) {
            // ハイライト+月相
            LunarPhaseUtils.drawPhase(canvas, layout.metrics, layout.colorSet, centerRadius, centerX, centerY, day.scale.floatValue());
            return true;
        } else if (layout.showMoonAge) {
            // 月相のみ
            LunarPhaseUtils.drawPhase(canvas, layout.metrics, layout.colorSet, centerRadius, centerX, centerY, julianDay);
            return true;
        } else {
            return false;
        }
    }
}
