/*
 * Contract for a paged calendar grid view: it lays out and redraws cells, reloads data, moves
 * between pages, and tracks a selection set by x and y. It also reports grid size and the loading,
 * editable and multi-select states.
 */
package com.quatefen.sdk_ui.view.refill;

import android.content.Context;

import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_common.pair.LongLongPair;

public interface RefillView2 {
    void refreshLayout();
    void invalidateCells();

    void reloadData();
    void onPageChanged();
    void scrollToToday();

    void clearSelection();

    int getColumnCount();
    int getRowCount();

    CalendarDate2 getSelectedDate();

    LongLongPair createStyle(Context context);

    void setSelection(int x, int y);
    boolean hasSelection();

    boolean isDayVisible(int index);
    boolean isSelectedDate(CalendarDate2 date);

    ViewMode getEventStore();

    boolean isLoading();

    boolean isEditable();
    boolean isMultiSelect();
}
