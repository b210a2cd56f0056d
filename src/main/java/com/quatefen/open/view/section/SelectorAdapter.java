package com.quatefen.open.view.section;

import android.content.Context;
import android.view.View;

/**
 * The page selector of the time view: a list of days or months (setUnit) with the selected one
 * marked, moved to a day by the refill fragments and watched while the user scrolls.
 */
public class SelectorAdapter extends DateListAdapter {
    private ListScrollState scrollState = new ListScrollState(null);

    public SelectorAdapter(Context context) {
        super(context);
    }

    @Override
    public void setHeaderView(View view) {
        super.setHeaderView(view);
        scrollState = new ListScrollState(view);
    }

    /** Scrolls to the day if it is loaded; false when it is not. */
    public boolean hasDay(int julianDay, boolean animate) {
        return ensureDateAt(julianDay, animate);
    }

    /** Scrolls to the day, or selects it and reloads the list around it. */
    public boolean selectDay(int julianDay, boolean animate) {
        return ensureDate(julianDay, animate);
    }

    public boolean moveToDate(int julianDay, boolean animate) {
        return hasDay(julianDay, animate);
    }

    public boolean resetToDate(int julianDay, boolean animate) {
        return selectDay(julianDay, animate);
    }

    public ListScrollState getScrollListener() {
        return scrollState;
    }

    public ListScrollState getScrollHelper() {
        return scrollState;
    }
}
