/*
 * Minimal contract for drawing a calendar cell and its background at a location, with a dirty
 * state read by isClean and reset by clearDirty, and a visibility check that can be interrupted.
 */
package com.quatefen.sdk_ui.view.refill.cell;

import android.graphics.Canvas;

import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;

/**
 * セル描画クラスのインタフェースです。
 */
public interface CellRenderer {
    void drawCell(Canvas canvas, CalendarLayout layout, Point2 location, boolean withFrame, DayBucket work);
    void drawCellBackground(Canvas canvas, CalendarLayout layout, Point2 location, boolean withFrame, DayBucket work);
    boolean isClean();
    void clearDirty();
    boolean isVisible(CalendarLayout layout) throws InterruptedException;
}
