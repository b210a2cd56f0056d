/*
 * Shows the calendars held by CalendarEventCache as a list of rows, each with the calendar's name
 * and a check box that reflects whether it is subscribed, all under a single header. The
 * constructor registers the adapter with the cache. The cache then calls onComplete right away if
 * its calendar list is already loaded, or later once loading finishes. onComplete posts refresh to
 * the UI thread, and refresh reloads the ids and names and redraws the rows.
 */
package com.quatefen.open.pasona.calendar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_db.event.EventListener;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.util.LinkedHashMap;

public class CalendarEventAdapter extends ListAdapterBase<String> implements SectionIndexer, BannerCallback, RowAdapter, Refreshable, EventListener {
    /**
     * The cache's own id-to-name map, taken by reference in refresh. The keys are the list items
     * and the values are the displayed names.
     */
    private LinkedHashMap<String, String> labels;

    /**
     * When null, an inflated row keeps the height its layout gives it.
     */
    private Integer minimumItemHeight;

    private Context context;



    public CalendarEventAdapter(Context context) {
        super(context);

        this.context = context;

        // If the cache is already loaded, onComplete runs here, before the constructor returns.
        CalendarEventCache.registerRefresher(this);

    }

    @Override
    public void onComplete() {
        // The cache calls this from its network callback thread, so the refresh is moved onto the
        // UI thread. That step casts the adapter's context to Activity, so the adapter must be
        // built with an Activity.
        Thread thread = new Thread() {
            @Override
            public void run() {
                ((Activity) getContext2()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        };
        thread.start();

    }

    public void setMinimumItemHeight(Integer value) {
        minimumItemHeight = value;
    }
    /**
     * labels is null until refresh runs. Items are added only in refresh, right after labels is
     * set.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(view==null){
            view = getInflater().inflate(R.layout.item_list_multi_choice_pasona_event_calendar, null, false);

            // The height is applied only when a row is inflated, so a later change reaches only
            // rows that are created afterwards.
            if(minimumItemHeight!=null){
                view.setMinimumHeight(minimumItemHeight);
            }
        }

        String index = getItem(position);
        String label = labels.get(index);

        TextView labelView;
        JCheckBox checkBox;

        labelView = view.findViewById(R.id.label);

        if (labelView != null){
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(label);
        }

        checkBox = view.findViewById(R.id.check);

        if (checkBox != null){
            checkBox.setVisibility(View.VISIBLE);
            // The subscription state is read on every bind, so toggling it in the cache and then
            // calling notifyDataSetChanged updates the box.
            checkBox.setChecked(CalendarEventCache.isSubscribed(index));
        }

        return view;
    }

    @Override
    public Object[] getSections() {
        // There is exactly one section, the adapter itself, so both position mappings below return
        // 0.
        return new Object[]{this};
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public RowType getRowType(int position) {
        return RowType.CAPTION;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        TextView titleView;

        if(view == null) {
            view = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }
        if((titleView = SectionViews.findTextView(view)) != null){
            titleView.setText(R.string.PASONA_eventcalendar_eventlist_header);
        }

        ToolbarBinder.bindDefault(view);

        return view;


    }

    @Override
    public long getHeaderId(int position) {
        // Every position returns the same id, so the whole list shares one header.
        return this.hashCode();
    }

    @Override
    public void refresh() {
        // Clearing first keeps a second refresh from duplicating rows. labels is assigned before
        // addAll so that getView can always resolve a label for each item.
        clear();

        labels = CalendarEventCache.getCalendarNames();
        addAll(labels.keySet());

        notifyDataSetChanged();
    }

    @Override
    public boolean isRowEnabled(int position) {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across refreshes.
        return position;
    }
}
