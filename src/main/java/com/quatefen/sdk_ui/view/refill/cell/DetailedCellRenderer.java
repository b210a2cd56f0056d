/*
 * Adds to the cell contract separate steps, each of which can be interrupted, for a cell's header,
 * footer, icon, badge and mark.
 */
package com.quatefen.sdk_ui.view.refill.cell;

import android.graphics.Canvas;

import com.quatefen.sdk_ui.view.refill.CalendarLayout;

/**
 * セル描画クラスのインタフェースです。
 */
public interface DetailedCellRenderer extends CellRenderer {
    void drawHeader(Canvas canvas, CalendarLayout layout) throws InterruptedException;
    void drawFooter(Canvas canvas, CalendarLayout layout) throws InterruptedException;
    void drawIcon(Canvas canvas, CalendarLayout layout) throws InterruptedException;
    void drawBadge(Canvas canvas, CalendarLayout layout) throws InterruptedException;
    void drawMark(Canvas canvas, CalendarLayout layout) throws InterruptedException;
}
