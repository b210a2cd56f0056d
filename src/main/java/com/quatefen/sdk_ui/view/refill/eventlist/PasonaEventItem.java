/*
 * Wraps a PasonaEvent as a sortable list item whose day and rank are both its Julian day. Items
 * are shared through a static per-day cache, so the event cache and range queries hand out one
 * object for the same event. Two comparators order items by day and then row id, ascending or
 * reversed.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import android.util.SparseArray;

import com.google.common.collect.ComparisonChain;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.Comparator;

/**
 * event.julianDay is used as the day key, matching the buckets it is placed into by the cache.
 */
public class PasonaEventItem extends SortableItem {
    public QuatefenContract.PasonaEvent event;

    /**
     * イベントのソート条件：時刻順
     */
    public static final Comparator<PasonaEventItem> ascending = new PasonaEventComparator();

    /**
     * イベントのソート条件：ascending の逆順
     */
    public static final Comparator<PasonaEventItem> descending = new ReversePasonaEventComparator();

    @Override
    public Integer getDay() {
        return getDayKey();
    }

    @Override
    public int getRank() {
        return getDayKey();
    }

    /**
     * Created lazily on first use; it holds at most one item per Julian day.
     */
    private static SparseArray<PasonaEventItem> getCache() {
        if (cache == null) {
            cache = new SparseArray<PasonaEventItem>();
        }
        return cache;
    }

    private static SparseArray<PasonaEventItem> cache;

    /**
     * Reuses the cached item only when its event equals the given one; otherwise a new item
     * replaces it, so two different events on one day evict each other on alternate calls.
     */
    public static PasonaEventItem getOrCreate(QuatefenContract.PasonaEvent event) {
        PasonaEventItem t = getCache().get(event.julianDay);
        if (t == null || !t.event.equals(event)) {
            t = new PasonaEventItem(event);
            getCache().put(event.julianDay, t);
        }
        return t;
    }

    private PasonaEventItem(QuatefenContract.PasonaEvent event) {
        this.event = event;
    }

    public Integer getDayKey() {
        return event.julianDay;
    }

    @Override
    public String getLabel() {
        return "//PASONA/work_time/" + event.rowId + "#" + event.julianDay;
    }

    private static class PasonaEventComparator implements Comparator<PasonaEventItem> {
        @Override
        public int compare(PasonaEventItem obj1, PasonaEventItem obj2) {
            return compareByDay(obj1, obj2);
        }

        /**
         * Ties on the day fall back to row id, so events on the same day compare equal only when
         * their row ids match.
         */
        public int compareByDay(PasonaEventItem obj1, PasonaEventItem obj2) {
            int lkey1 = -1;
            int lkey2 = -1;

            if (obj1.event != null) lkey1 = obj1.event.julianDay;
            if (obj2.event != null) lkey2 = obj2.event.julianDay;

            return ComparisonChain.start()
                    .compare(lkey1, lkey2)
                    .compare(obj1.event.rowId, obj2.event.rowId)
                    .result();
        }
    }

    private static class ReversePasonaEventComparator implements Comparator<PasonaEventItem> {
        @Override
        public int compare(PasonaEventItem obj1, PasonaEventItem obj2) {
            return compareReverse(obj1, obj2);
        }

        public int compareReverse(PasonaEventItem obj1, PasonaEventItem obj2) {
            // Negating keeps ties as ties, so equal items stay equal in reverse order.
            return ascending.compare(obj1, obj2) * -1;
        }
    }

}
