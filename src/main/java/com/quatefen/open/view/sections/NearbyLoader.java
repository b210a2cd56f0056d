/*
 * Background task that fills the diary list for the first time with entries from the 30 days
 * ending at a base day. loadRefills takes the base day from the latest event's start, or today
 * when there is no such event. It asks the refill manager for that range and keeps only diary
 * EventItems, sorted by SortableItem.DEFAULT_ORDER. onPostExecute then records the two range edges
 * as page bounds on the owning PagingListAdapter, so later paging continues from them. rangeStart
 * and rangeEnd are written in loadRefills and read in onPostExecute.
 */
package com.quatefen.open.view.sections;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.calendarset.EventRepository;
import com.quatefen.open.view.adapter.PagingListAdapter;
import com.quatefen.open.view.adapter.RefillListAdapter;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * 起点日から30日前までの日記を読み込む。
 */
class NearbyLoader extends PagingListAdapter.PageRangeLoadTask {

    final SectionedListAdapter adapter;
    private int rangeEnd;
    private int rangeStart;

    NearbyLoader(SectionedListAdapter adapter, Context context, PagingListAdapter owner) {
        // Qualified superclass constructor call: PageRangeLoadTask is an inner class of
        // PagingListAdapter, so the adapter becomes its enclosing instance.
        adapter.super(context, owner);
        this.adapter = adapter;
    }

    @Override
    protected Object getLock() {
        // Shares one static lock with the other loaders of SectionedListAdapter.
        return SectionedListAdapter.LOCK;
    }

    @Override
    protected Set<SortableItem> loadRefills(Context c) {
        // 最新の予定
        QuatefenContract.Event lastEvent = EventRepository.findLatestEvent(c);

        // 起点日
        CalendarTime now = new CalendarTime();
        now.setNow();
        int gmtOffset = now.gmtOffset;
        int baseDay;
        if (lastEvent != null && lastEvent.begin != null) {
            // When beginOffset is present, beginOffset / 1000 is used as the offset. Otherwise the
            // device's current GMT offset is used.
            int lastDay = CalendarTime.julianDayWithOffset(lastEvent.begin.longValue()
                    , lastEvent.beginOffset != null ? lastEvent.beginOffset.intValue() / 1000 : gmtOffset);
            baseDay = lastDay;
        } else {
            baseDay = QuatefenDateUtils.getTodayJulianDay();
        }

        EventManager eventManager = adapter.getSettings();
        rangeEnd = baseDay;
        // The query takes a start plus a length: base day 2460000 gives rangeStart 2459970 and a
        // length of 30.
        rangeStart = rangeEnd - 30;
        Collection<SortableItem> events = eventManager.getRefillManager().getEventsInRange(rangeStart, rangeEnd - rangeStart);
        if (events != null) {
            // A TreeSet with DEFAULT_ORDER sorts the diary items and also drops any item the
            // comparator rates as equal to one already added.
            Set<SortableItem> results = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
            for (SortableItem event : events) {
                // Only diary EventItems are kept; partner events, work-time events and any other
                // item types are left out.
                if (event instanceof EventItem) {
                    if (((EventItem) event).isDiary()) {
                        results.add(event);
                    }
                } else if (event instanceof PasonaEventItem) {
                    // skip
                } else if (event instanceof WorkTimeEvent) {
                    // skip
                }
            }
            return results;
        }
        // A null result from the refill manager is passed on as null, not as an empty set.
        return null;
    }

    @Override
    protected void onPostExecute(Set<SortableItem> result) {
        super.onPostExecute(result);

        RefillListAdapter owner = getOwner();
        if (owner instanceof PagingListAdapter) {
            // ページ位置を設定
            PagingListAdapter paging = (PagingListAdapter)owner;
            // The later edge becomes the PREV bound and the earlier edge the NEXT bound, which
            // matches PageLoader loading PREV windows after the key and NEXT windows before it.
            paging.prependPage(rangeEnd);
            paging.appendPage(rangeStart);
        }
    }
}
