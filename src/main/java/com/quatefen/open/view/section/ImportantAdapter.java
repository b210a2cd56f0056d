package com.quatefen.open.view.section;

import android.content.Context;

import com.quatefen.open.view.adapter.ImportantSectionAdapter;

/**
 * The important-events section of a sectioned list (slot IMPORTANT of SectionListAdapter).
 * Subclasses decide per row whether a row can be picked (isItemSelectable).
 */
public class ImportantAdapter extends ImportantSectionAdapter {

    /** Whether the list owning this section refreshes it by itself. */
    private final boolean autoRefresh;

    public ImportantAdapter(Context context) {
        this(context, true);
    }

    public ImportantAdapter(Context context, boolean autoRefresh) {
        super(context);
        this.autoRefresh = autoRefresh;
    }

    protected boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * Whether the row at position can be picked; rows that can't are not clickable.
     */
    public boolean isItemSelectable(int position) {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return isItemSelectable(position) && super.isEnabled(position);
    }
}
