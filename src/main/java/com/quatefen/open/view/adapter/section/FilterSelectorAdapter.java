package com.quatefen.open.view.adapter.section;

import android.content.Context;

import com.quatefen.open.view.section.CalendarSelectorAdapter;

/**
 * Page selector of the time view in FILTER mode: the calendars of the active calendar set, each
 * row switching whether that calendar's events are shown.
 */
public class FilterSelectorAdapter extends CalendarSelectorAdapter {

    public FilterSelectorAdapter(Context context) {
        super(context);
    }
}
