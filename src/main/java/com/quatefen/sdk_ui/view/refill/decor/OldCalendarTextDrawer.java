/*
 * Draws the day-of-month label from CalendarDateUtil in a cell when the layout enables it. The
 * layout's shared small paint is enlarged for the draw and restored afterwards. In compact cells
 * the text is centred on the bottom edge, and in other cells it goes near the top-right corner.
 */
package com.quatefen.sdk_ui.view.refill.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;

/**
 * 和暦テキスト描画
 */
public class OldCalendarTextDrawer implements CellDrawer {

    @Override
    public boolean draw(Context context, Canvas canvas, DayBucket day, CalendarLayout layout, RectF rect, int julianDay) {
        // 和暦日付表示
        if (!layout.isOldCalendarEnabled(context)) return false;

        final Paint textPaint = layout.smallRightPaint;
        textPaint.setColor(layout.colorSet.oldcal_text_color);
        String text = CalendarDateUtil.formatDateLabel(context, julianDay);
        if (TextUtils.isEmpty(text)) return false;
        float textSize = textPaint.getTextSize();
        // The shared paint is enlarged by 1.35 (10 px becomes 13.5 px) and reset below. This keeps
        // the original size for other drawers that use the same paint.
        textPaint.setTextSize(textSize * 1.35f);
        if (layout.compactCells) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, rect.left + rect.width() / 2f
                    , rect.bottom - layout.metrics.dpToPx(2), textPaint);
        } else {
            // The baseline uses the enlarged text size, so the larger text still clears the top
            // edge.
            canvas.drawText(text, rect.right - layout.metrics.dpToPx(2)
                    , rect.top + textPaint.getTextSize() + layout.metrics.dpToPx(1)
                    , textPaint);
        }
        textPaint.setTextSize(textSize);
        return true;
    }
}
