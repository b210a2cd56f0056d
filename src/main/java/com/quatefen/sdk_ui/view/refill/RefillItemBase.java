/*
 * Holds the state shared by refill items: column and row counts, a display mode, a selected date
 * and the EventListCache host given at construction. The mode and date setters double as change
 * tests: isDayVisible and isSelectedDate store the new value and return true only when it differs
 * from the stored one. setPosition notifies onPositionChanged only on a real change, and the other
 * interface methods are empty defaults for subclasses to override.
 */
package com.quatefen.sdk_ui.view.refill;

import android.annotation.SuppressLint;

import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;

public abstract class RefillItemBase implements RefillView2 {
    /** 水平方向データ数 */
    private int x = 0;
    /** 垂直方向データ数 */
    private int y = 0;
    /** 表示切替モード */
    private int mode = 0;
    /** アクティブ日付 */
    private CalendarDate2 model = null;

    private final EventListCache host;

    public RefillItemBase(EventListCache host) {
        this.host = host;
    }

    protected EventListCache getHost() {
        return host;
    }

    /**
     * Example: moving from (7, 5) to (7, 6) calls onPositionChanged(7, 5, 7, 6); setting (7, 6)
     * again does nothing.
     */
    protected void setPosition(int x, int y) {
        if(this.x != x || this.y != y) {
            final int ox = this.x;
            final int oy = this.y;
            this.x = x;
            this.y = y;
            onPositionChanged(ox, oy, x, y);
        }
    }
    protected void onPositionChanged(int ox, int oy, int x, int y) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() {
        return x;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount() {
        return y;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDayVisible(int dayVisibility) {
        // Returning false for a repeated mode lets subclasses such as RefillCacheBase skip refresh
        // work.
        if(mode == dayVisibility) {
            return false;
        }
        mode = dayVisibility;
        return true;
    }

    public int getMode() {
        return mode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CalendarDate2 getSelectedDate() {
        return model;
    }

    @Override
    public boolean isSelectedDate(CalendarDate2 day) {
        if(ValueUtils.equalsNullable(model, day)) {
            return false;
        }
        model = day;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearSelection() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reloadData() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("WrongCall")
    public void setSelection(int position, int actionId) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageChanged() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void scrollToToday() {
    }
}
