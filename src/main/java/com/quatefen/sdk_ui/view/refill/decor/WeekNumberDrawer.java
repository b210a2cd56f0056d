/*
 * Draws the week-of-year number in cells the layout marks with day flag 1, when week numbers are
 * enabled. The Julian day is converted through CalendarTime, and the number is drawn with the
 * layout's shared badge paint, centred on the bottom edge in compact cells or in the badge column
 * otherwise.
 */
package com.quatefen.sdk_ui.view.refill.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;

/**
 * 週数描画
 */
public class WeekNumberDrawer implements CellDrawer {

    @Override
    public boolean draw(Context context, Canvas canvas, DayBucket day, CalendarLayout layout, RectF rect, int julianDay) {
        // 週数表示
        if (!layout.isWeekNumberEnabled()) return false;

        int dateFlag = layout.getDayFlag(julianDay);
        // Every flag other than 1 returns false without drawing.
        if (dateFlag != 1) return false;
        final Paint badgePaint = layout.badgePaint;
        CalendarTime cal = new CalendarTime();
        cal.setJulianDay(julianDay);

        // The badge paint is shared with EventCountDrawer, so the colour set here stays on it for
        // later drawers.
        badgePaint.setColor(layout.colorSet.week_number_text_color);
        badgePaint.setTextSize(badgePaint.getTextSize());
        String text = String.valueOf(cal.getWeekOfYear());
        if (layout.compactCells) {
            badgePaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, rect.left + rect.width() / 2f
                    , rect.bottom - (float) layout.metrics.dpToPx(2), badgePaint);
        } else {
            // x is the middle of the badge column, and the baseline is 10dp below the cell top.
            canvas.drawText(text, rect.right - (layout.badgeWidth / 2f)
                    , rect.top + layout.metrics.dpToPx(10), badgePaint);
        }

        badgePaint.setTextSize(badgePaint.getTextSize());
        return true;
    }
}
