/*
 * Background task that reloads every diary entry between the adapter's current last and first page
 * keys; SectionedListAdapter runs it after an action completes. It applies the same diary-only
 * filter and sort as the other loaders, then writes the same bounds back to the owning adapter as
 * page edges.
 */
package com.quatefen.open.view.sections;

import android.content.Context;

import com.quatefen.open.EventManager;
import com.quatefen.open.view.adapter.PagingListAdapter;
import com.quatefen.open.view.adapter.RefillListAdapter;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * 範囲再読み込みを行う。
 */
class RangeLoader extends PagingListAdapter.PageRangeLoadTask {

    final SectionedListAdapter adapter;

    RangeLoader(SectionedListAdapter adapter, Context context, PagingListAdapter owner) {
        adapter.super(context, owner);
        this.adapter = adapter;
    }

    @Override
    protected Object getLock() {
        return SectionedListAdapter.LOCK;
    }

    @Override
    protected Set<SortableItem> loadRefills(Context c) {
        EventManager eventManager = adapter.getSettings();
        // The query starts at the last page key and spans to the first page key, so the first page
        // is expected to be the later day.
        int after = getFirstPage();
        int before = getLastPage();
        Collection<SortableItem> events = eventManager.getRefillManager().getEventsInRange(before, after - before);
        if (events != null) {
            Set<SortableItem> results = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
            for (SortableItem event : events) {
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
        return null;
    }

    @Override
    protected void onPostExecute(Set<SortableItem> result) {
        super.onPostExecute(result);

        RefillListAdapter owner = getOwner();
        if (owner instanceof PagingListAdapter) {
            // ページ位置を設定
            PagingListAdapter paging = (PagingListAdapter)owner;
            // Re-registers the bounds that were just reloaded, so the paging edges match the new
            // data.
            paging.prependPage(getFirstPage());
            paging.appendPage(getLastPage());
        }
    }
}
