/*
 * Background task that loads one more 30-day page of diary entries when the list reaches either
 * end. loadPage turns the page key into a window that lies after the key for PREV and before it
 * for NEXT. It keeps only diary EventItems not already on screen and returns them sorted.
 * insertPrevItems and insertNextItems then give the adapter the new edge key: the rank of the
 * first or last item, or the window edge when nothing was found. end and start are written by
 * loadPage and read by those insert methods.
 */
package com.quatefen.open.view.sections;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.view.adapter.PagingListAdapter;
import com.quatefen.open.view.adapter.PagingListAdapter.Direction;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * ページ読み込みを行う。
 */
class PageLoader extends PagingListAdapter.PageLoadTask {

    final SectionedListAdapter adapter;

    private int end;
    private int start;

    PageLoader(SectionedListAdapter adapter, Context context, PagingListAdapter owner, Direction direction, int loadingKey) {
        adapter.super(context, owner, direction, loadingKey);
        this.adapter = adapter;
    }

    @Override
    protected Object getLock() {
        return SectionedListAdapter.LOCK;
    }

    @Override
    protected List<SortableItem> loadPage(final Context context, final Map<Integer, Set<Long>> excludeAnyIds, final Direction direction, final int page) {
        EventManager eventManager = adapter.getSettings();
        // For page 2460000, PREV gives start 2460000 and end 2460030, and NEXT gives start 2459970
        // and end 2460000.
        end = Direction.PREV.equals(direction) ? page + 30 : page;
        start = Direction.PREV.equals(direction) ? page : page - 30;
        Collection<SortableItem> events = eventManager.getRefillManager().getEventsInRange(start, end - start);
        if (events != null) {
            Set<SortableItem> results = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
            for (SortableItem event : events) {
                if (event instanceof EventItem) {
                    if (!((EventItem) event).isDiary()) {
                        continue;
                    }
                    // 既に表示済みの予定は除外する
                    Set<Long> excludeIds = excludeAnyIds.get(((EventItem) event).getDay());
                    if (excludeIds == null || !excludeIds.contains(((EventItem) event).event.id)) {
                        results.add(event);
                    }
                } else if (event instanceof PasonaEventItem) {
                    // skip
                } else if (event instanceof WorkTimeEvent) {
                    // skip
                }
            }
            // The sorted set is copied into a list so the insert methods can read its first and
            // last items.
            return new ArrayList<SortableItem>(results);
        }
        return null;
    }

    @Override
    protected void insertPrevItems(List<SortableItem> result) {
        PagingListAdapter adapter = getAdapter();
        if (adapter != null) {
            boolean isEmpty = result == null || result.isEmpty();
            // When items were found, the new PREV edge is the first item's rank and the flag is
            // true; when the page is empty, the window's far edge end is passed with false.
            adapter.addPrevItem(isEmpty ? end : result.get(0).getRank(), !isEmpty);
        }
    }

    @Override
    protected void insertNextItems(List<SortableItem> result) {
        PagingListAdapter adapter = getAdapter();
        if (adapter != null) {
            boolean isEmpty = result == null || result.isEmpty();
            // Mirrors the PREV case: the last item's rank, or start when the page is empty.
            adapter.addNextItem(isEmpty ? start : result.get(result.size() - 1).getRank(), !isEmpty);
        }
    }
}
