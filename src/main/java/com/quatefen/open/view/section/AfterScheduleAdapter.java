/*
 * Sets up a SectionedDayListView that loads on the AFTER side, anchored at tomorrow. Every
 * instance returns the same shared constant object as its load key.
 */
package com.quatefen.open.view.section;

import android.content.Context;
import android.widget.SectionIndexer;

import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.DateLoadingAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

public class AfterScheduleAdapter extends SectionedDayListView implements SectionIndexer, RowAdapter, Refreshable {

    private static final Object EMPTY_PLACEHOLDER = new Object();

    public AfterScheduleAdapter(Context context) {
        super(context, DateLoadingAdapter.LoadSide.AFTER);
    }

    @Override
    protected Object getLoadKey() {
        return EMPTY_PLACEHOLDER;
    }

    @Override
    protected void refreshState() {
        // With today at Julian day N, refreshing anchors the list at N + 1, so today's own day is
        // left out of this list.
        setAnchor(QuatefenDateUtils.getTodayJulianDay() + 1);
    }
}
