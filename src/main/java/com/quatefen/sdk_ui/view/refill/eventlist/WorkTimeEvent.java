/*
 * Wraps an EventLink as a sortable list item placed on the Julian day of its start time, with
 * comparators that order items by start time ascending or reversed.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import com.google.common.collect.ComparisonChain;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_db.event.EventLink;

import java.util.Comparator;

public class WorkTimeEvent extends SortableItem {
    public EventLink event;

    /**
     * イベントのソート条件：時刻順
     */
    public static final Comparator<WorkTimeEvent> ascending = new WorkTimeComparator();

    /**
     * イベントのソート条件：ascending の逆順
     */
    public static final Comparator<WorkTimeEvent> descending = new ReverseWorkTimeComparator();

    public WorkTimeEvent(EventLink event) {
        this.event = event;
    }

    /**
     * Recomputed from dtstart through CalendarTime on every call; getDay and getRank both return
     * it.
     */
    public Integer getDayKey() {
        long dtstart = event.getDtstart();
        return new CalendarTime(dtstart).getJulianDay();
    }

    @Override
    public Integer getDay() {
        return getDayKey();
    }

    @Override
    public int getRank() {
        return getDayKey();
    }

    @Override
    public String getLabel() {
        return "//PASONA/work_time/" + event.getDtstart() + "#" + event.getId();
    }

    private static class WorkTimeComparator implements Comparator<WorkTimeEvent> {
        @Override
        public int compare(WorkTimeEvent obj1, WorkTimeEvent obj2) {
            return compareByDay(obj1, obj2);
        }

        /**
         * Only the start time is compared, so two links starting at the same instant compare
         * equal, and a sorted set using this comparator keeps just one of them.
         */
        public int compareByDay(WorkTimeEvent obj1, WorkTimeEvent obj2) {
            long lkey1 = -1;
            long lkey2 = -1;

            if (obj1.event != null) lkey1 = obj1.event.getDtstart();
            if (obj2.event != null) lkey2 = obj2.event.getDtstart();

            return ComparisonChain.start()
                    .compare(lkey1, lkey2)
                    .result();
        }
    }

    private static class ReverseWorkTimeComparator implements Comparator<WorkTimeEvent> {
        @Override
        public int compare(WorkTimeEvent obj1, WorkTimeEvent obj2) {
            return compareReverse(obj1, obj2);
        }

        public int compareReverse(WorkTimeEvent obj1, WorkTimeEvent obj2) {
            // Negating keeps ties as ties, so items with equal start times stay equal in reverse
            // order.
            return ascending.compare(obj1, obj2) * -1;
        }
    }

}
