/*
 * Formats each yearly repeat interval as a localized string for the interval picker; the inner
 * adapter base needs the owning fragment as its enclosing instance.
 */
package com.quatefen.open.events;

import android.content.Context;

import com.pasonatquila.pasonamypage.R;

import java.util.List;

class YearlyIntervalAdapter extends AbstractRecurrenceEditFragment.IntegerListAdapter {

    YearlyIntervalAdapter(YearlyRecurrenceEditFragment owner, Context context, List<Integer> list) {
        owner.super(context, list);
    }

    @Override
    public String formatItem(int position, Integer item) {
        return getContext().getResources().getString(R.string.format_interval_year, item);
    }
}
