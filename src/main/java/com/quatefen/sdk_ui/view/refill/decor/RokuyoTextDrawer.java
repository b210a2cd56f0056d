/*
 * Draws the day-cycle name from RokuyoCalculator in a cell when the layout enables it. It uses the
 * layout's shared day-cycle paint, centred on the bottom edge in compact cells and placed near the
 * top-right corner in other cells.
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
 * 六曜テキスト描画
 */
public class RokuyoTextDrawer implements CellDrawer {

    @Override
    public boolean draw(Context context, Canvas canvas, DayBucket day, CalendarLayout layout, RectF rect, int julianDay) {
        // 六曜表示
        if (!layout.isRokuyoEnabled()) return false;

        // This paint is shared. Its colour, and the CENTER alignment set in compact mode, stay on
        // it after this call.
        final Paint rokuyoTextPaint = layout.rokuyoPaint;
        rokuyoTextPaint.setColor(layout.colorSet.rokuyo_text_color);
        String text = RokuyoCalculator.getRokuyoName(context, julianDay);
        // A null name, for example a cycle value of 6 or more, draws nothing.
        if (TextUtils.isEmpty(text)) return false;

        if (layout.compactCells) {
            rokuyoTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, rect.left + rect.width() / 2f
                    , rect.bottom - layout.metrics.dpToPx(2), rokuyoTextPaint);
        } else {
            // The baseline is one text height plus 1dp below the top, and x is 2dp inside the
            // right edge.
            canvas.drawText(text, rect.right - layout.metrics.dpToPx(2)
                    , rect.top + rokuyoTextPaint.getTextSize() + layout.metrics.dpToPx(1)
                    , rokuyoTextPaint);
        }
        return true;
    }
}
