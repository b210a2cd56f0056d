package com.quatefen.open.view.section;

import android.content.Context;
import android.view.View;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.view.refill.YearMonth;
import com.quatefen.sdk_ui.widget.JCalendar;

import java.util.concurrent.ExecutorService;

/**
 * The month calendars of the time view (one row a month), as the refill fragments drive them:
 * moved to a day, re-checked after a size change, and watched while the user scrolls.
 */
public class CalendarAdapter extends TimeViewCalendarAdapter {
    private Integer checkedDay = null;
    private ListScrollState scrollState = new ListScrollState(null);

    public CalendarAdapter(Context context) {
        super(context);
    }

    @Override
    public void setHeaderView(View view) {
        super.setHeaderView(view);
        scrollState = new ListScrollState(view);
    }

    public void setExecutor(ExecutorService executor) {
        setExecutorService(executor);
    }

    /** The listener told of clicks on a calendar, its header and its cells. */
    public void setDataListener(JCalendar.CalendarSelectedListener listener) {
        setListener(listener);
    }

    @Override
    public void setSelectedDate(Integer julianDay) {
        checkedDay = julianDay;
        super.setSelectedDate(julianDay);
    }

    /** Selects the day and brings its month into view; false when the list had to be rebuilt. */
    public boolean moveToDate(int julianDay, boolean smooth) {
        return selectDate(julianDay, smooth);
    }

    public boolean moveToDay(int julianDay, boolean smooth) {
        return moveToDate(julianDay, smooth);
    }

    /** Row of the month holding the selected day, or null with no selection or when not loaded. */
    public Integer getCheckedPosition() {
        if (checkedDay == null) {
            return null;
        }
        int position = indexOf(new YearMonth(new CalendarTime(checkedDay)));
        return position < 0 ? null : position;
    }

    /** Brings the given row back into view, at its top. */
    public void setChecked(int position, boolean smooth) {
        if (smooth) {
            scrollToItem(position);
        } else {
            scrollToItemTop(position);
        }
    }

    public ListScrollState getScrollListener() {
        return scrollState;
    }

    public ListScrollState getScrollHelper() {
        return scrollState;
    }
}
