// Stand-in for CWAC SackOfViewsAdapter (com.commonsware.cwac.sacklist), written from its callers.
package com.commonsware.cwac.sacklist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a fixed list of ready-made views: row i is views.get(i), each row its own view type.
 */
public class SackOfViewsAdapter extends BaseAdapter {
    private final List<View> views;

    public SackOfViewsAdapter(List<View> views) {
        this.views = views == null ? new ArrayList<View>() : views;
    }

    /** Whether this adapter shows the given view as one of its rows. */
    public boolean hasView(View view) {
        return views.contains(view);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object getItem(int position) {
        return views.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, views.size());
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return views.get(position);
    }
}
