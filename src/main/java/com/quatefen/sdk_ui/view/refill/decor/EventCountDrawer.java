/*
 * Draws an event-count badge in the top-right corner of a cell. The badge is an L-shaped pair of
 * lines that marks off a badgeWidth by badgeHeight box, with the count written inside it. The line
 * and badge paints belong to the layout and are reconfigured on every call.
 */
package com.quatefen.sdk_ui.view.refill.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;

/**
 * イベント数描画
 */
public class EventCountDrawer implements CellDrawer {

    @Override
    public boolean draw(Context context, Canvas canvas, DayBucket day, CalendarLayout layout, RectF rect, int julianDay) {
        // Draws nothing and returns false when there is no bucket for the day or the layout hides
        // a count of day.eventRowCount.
        if (day == null || !layout.isCountVisible(day.eventRowCount)) return false;

        // This paint is shared through the layout, so the settings below stay on it for any later
        // drawer that uses it.
        final Paint linePaint = layout.linePaint;
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(layout.getStrokeScale());
        linePaint.setColor(layout.colorSet.line_color);
        linePaint.setAlpha(layout.lineAlpha);

        int currentDayNumberColor = linePaint.getColor();
        boolean lineFlag = layout.lineFlag;


        float startX, stopX;
        float startY, stopY;
        // Vertical line on the left edge of the badge box, from the cell top down to badgeHeight.
        startX = rect.right - layout.badgeWidth;
        startY = rect.top;
        stopX = rect.right - layout.badgeWidth;
        stopY = rect.top + layout.badgeHeight;

        canvas.drawLine(startX, startY, stopX, stopY,
                linePaint);

        // Horizontal line along the bottom of the badge box, reaching the cell's right edge.
        startX = rect.right - layout.badgeWidth;
        startY = rect.top + layout.badgeHeight;
        stopX = rect.right;
        stopY = rect.top + layout.badgeHeight;

        canvas.drawLine(startX, startY, stopX, stopY,
                linePaint);

        final Paint badgePaint = layout.badgePaint;
        badgePaint.setColor(layout.colorSet.count_text_color);
        // The x coordinate is the middle of the badge box, and the baseline is 9dp below the cell
        // top.
        canvas.drawText(String.valueOf(day.eventRowCount), rect.right - layout.badgeWidth / 2f, rect.top + layout.metrics.dpToPx(9), badgePaint);
        return true;
    }
}
