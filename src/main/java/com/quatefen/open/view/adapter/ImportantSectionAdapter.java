/*
 * Supplies the important section of the home list: one caption header plus the events that the
 * shared event cache holds for the coming month. refresh starts an asynchronous LoadRefillTask
 * whose loadRefills reads that date range; once loading finishes, the task hands the owning
 * adapter to the parent adapter if that parent is an AdapterConsumer. MultiListAdapter creates
 * this section, gives itself as parent through attachAdapter, and passes the section's starting
 * row through setPosition.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.pasonatquila.pasonamypage.R;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

public class ImportantSectionAdapter extends RefillListAdapter implements RowAdapter, SectionIndexAdapter, AdapterAttachable, Refreshable {

    /**
     * Static, so the tasks started by every instance of this class report one shared lock object.
     */
    static final Object LOCK = new Object();
    private int position = 0;

    public ImportantSectionAdapter(Context context) {
        super(context);
    }

    @Override
    protected EventManager getSettings() {
        return EventManager.getDefault();
    }

    @Override
    protected Integer getEventColor(EventData event) {
        return null;
    }

    @Override
    protected boolean isWithMonth() {
        return true;
    }

    @Override
    protected boolean isWithDate() {
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Ignores position: every row is enabled as long as the section has any rows at all.
     */
    @Override
    public boolean isRowEnabled(int position) {
        return getCount() > 0;
    }

    @Override
    public RowAdapter.RowType getRowType(int position) {
        return RowAdapter.RowType.CAPTION;
    }

    /**
     * Returns one id for every position of this instance, so all of its rows share a single
     * header.
     */
    @Override
    public long getHeaderId(int position) {
        return hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.section_title);
        if (title != null) {
            title.setText(R.string.important);
        }
        ToolbarBinder.bindDefault(convertView);
        return convertView;
    }

    @Override
    public void refresh() {
        // A refresh requested while a load is running is only recorded, and no second task is
        // started.
        if (isLoading()) {
            markPendingReload();
            return;
        }

        startLoading();
        // The consumer is captured now, so the callback after loading goes to the adapter that was
        // attached when refresh began.
        final AdapterConsumer consumer = (getAdapter() instanceof AdapterConsumer
                ? (AdapterConsumer) getAdapter() : null);
        new LoadRefillTask(getContext2(), this) {
            @Override
            protected Object getLock() {
                return LOCK;
            }

            @Override
            protected Set<SortableItem> loadRefills(Context context) {
                EventListCache cache = getSettings().getRefillManager();
                // LinkedHashSet drops duplicate items but keeps the sorted order that the cache
                // returns.
                Set<SortableItem> data = new LinkedHashSet<>();
                Calendar target = Calendar.getInstance();
                // Calendar clamps the day of the month, so a start on January 31 gives an end of
                // February 28 or 29.
                target.add(Calendar.MONTH, 1);
                data.addAll(cache.getSortedEvents(QuatefenDateUtils.getTodayJulianDay(), QuatefenDateUtils.toJulianDay(target)));
                return data;
            }

            @Override
            protected void onPostExecute(Set<SortableItem> items) {
                super.onPostExecute(items);
                // Null when the parent was not an AdapterConsumer at refresh time, and then
                // nothing further happens.
                if (consumer != null) {
                    consumer.attachAdapter(getOwner());
                }
            }
        }.execute();
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }
}
