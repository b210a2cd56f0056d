/*
 * Draws a lunar month.day text from InfoTextFormatter into a cell when the layout enables it. In
 * compact cells the text is centred on the bottom edge. In other cells it goes near the top-right
 * corner, using the layout's shared small paint.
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
 * 年間情報表示
 */
public class InfoTextDrawer implements CellDrawer {

    @Override
    public boolean draw(Context context, Canvas canvas, DayBucket day, CalendarLayout layout, RectF rect, int julianDay) {
        // 年間情報右側表示
        if (!layout.isInfoTextEnabled()) return false;

        // This paint is shared. The colour set here and the CENTER alignment set in compact mode
        // stay on the paint after this call.
        final Paint textPaint = layout.smallRightPaint;
        textPaint.setColor(layout.colorSet.oldcal_text_color);
        String text = InfoTextFormatter.formatInfo(context, julianDay);
        // A null or empty result, for example when the date cannot be converted, draws nothing.
        if (TextUtils.isEmpty(text)) return false;

        if (layout.compactCells) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, rect.left + rect.width() / 2f
                    , rect.bottom - (float) layout.metrics.dpToPx(2), textPaint);
        } else {
            // The baseline is one text height plus 1dp below the top, and x is 2dp inside the
            // right edge.
            canvas.drawText(text, rect.right - (float) layout.metrics.dpToPx(2)
                    , rect.top + textPaint.getTextSize() + (float) layout.metrics.dpToPx(1)
                    , textPaint);
        }
        return true;
    }
}
