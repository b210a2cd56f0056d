/*
 * Base type for day-list items, with an abstract day, rank and label and a shared title.
 * DEFAULT_ORDER is the order DayBucket's sorted set uses, so it also decides which items count as
 * duplicates there. Two items of the same kind compare by keys specific to that kind. Items of
 * different kinds compare by day and then by a kind code. REVERSE_ORDER negates DEFAULT_ORDER.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import com.quatefen.sdk_db.event.EventData;

import java.util.Comparator;

/**
 * Abstract item manipulable in a DayBucket.
 */
abstract public class SortableItem {

    public static enum Priority {
        Normal, Important, ToDo, WorkTime
    }

    public static final Comparator<SortableItem> DEFAULT_ORDER = new SortKeyOrder();
    public static final Comparator<SortableItem> REVERSE_ORDER = new ReverseSortOrder();

    /**
     * 所属する日の情報を取得する。
     */
    public abstract Integer getDay();

    /**
     * 配置用の順位を取得する。
     */
    public abstract int getRank();
    public abstract String getLabel();

    public String title;

    private static class SortKeyOrder implements Comparator<SortableItem> {
        @Override
        public int compare(SortableItem a, SortableItem b) {
            return compareItems(a, b);
        }

        public int compareItems(SortableItem a, SortableItem b) {

            if (a instanceof EventItem) {
                if (b instanceof EventItem) {
                    EventItem ta = (EventItem) a;
                    EventItem tb = (EventItem) b;

                    // A null event or a missing field becomes -1, so such items sort before items
                    // that have the value.
                    int d0a = (ta.event == null || ta.dayIndex == null) ? -1 : ta.dayIndex;
                    int d0b = (tb.event == null || tb.dayIndex == null) ? -1 : tb.dayIndex;

                    int daya = (ta.event == null || ta.event.expandBeginDay == null) ? -1 : ta.event.expandBeginDay;
                    int dayb = (tb.event == null || tb.event.expandBeginDay == null) ? -1 : tb.event.expandBeginDay;

                    int ka = (ta.event == null || ta.event.beginMinute == null) ? -1 : ta.event.beginMinute;
                    int kb = (tb.event == null || tb.event.beginMinute == null) ? -1 : tb.event.beginMinute;

                    int ka2 = (ta.event == null || ta.event.expandEndDay == null) ? -1 : ta.event.expandEndDay;
                    int kb2 = (tb.event == null || tb.event.expandEndDay == null) ? -1 : tb.event.expandEndDay;

                    int oa = (ta.event == null || ta.event.endMinute == null) ? -1 : ta.event.endMinute;
                    int ob = (tb.event == null || tb.event.endMinute == null) ? -1 : tb.event.endMinute;

                    // Key order: dayIndex, priority, expandBeginDay, synthetic (false before true),
                    // beginMinute, expandEndDay, endMinute. EventItem.ItemOrder uses the same sequence, so
                    // change both together.
                    int c0 = ComparisonChain.start().compare(d0a, d0b)
                            .compare(ta.priority, tb.priority)
                            .compare(daya, dayb)
                            .compare(ta.synthetic, tb.synthetic)
                            .compare(ka, kb)
                            .compare(ka2, kb2)
                            .compare(oa, ob)
                            .result();
                    // If EventData.COMPARATOR also returns 0, the sorted set treats the second
                    // item as already present.
                    if (c0 == 0) {
                        return EventData.COMPARATOR.compare(ta.event, tb.event);
                    }
                    return c0;
                }
            }
            if (a instanceof PasonaEventItem) {
                if (b instanceof PasonaEventItem) {
                    PasonaEventItem ta = (PasonaEventItem) a;
                    PasonaEventItem tb = (PasonaEventItem) b;
                    int ofDayIndexa = (ta.event == null ? -1 : ta.getDay());
                    int ofDayIndexb = (tb.event == null ? -1 : tb.getDay());
                    // When day and rowId tie, the chain returns 0, so the set holds the item once.
                    return ComparisonChain.start()
                            .compare(ofDayIndexa, ofDayIndexb)
                            .compare(ta.event.rowId, tb.event.rowId)
                            .result();
                }
            }
            if (a instanceof WorkTimeEvent) {
                if (b instanceof WorkTimeEvent) {
                    WorkTimeEvent ta = (WorkTimeEvent) a;
                    WorkTimeEvent tb = (WorkTimeEvent) b;
                    int ofDaya = (ta.event == null ? -1 : ta.getDay());
                    int ofDayb = (tb.event == null ? -1 : tb.getDay());
                    int ha = (ta.event == null ? -1 : ta.event.getOrder());
                    int hb = (tb.event == null ? -1 : tb.event.getOrder());
                    // Day, then getOrder(). Items are built anew for each load, so distinct items
                    // that tie get a consistent arbitrary order and stay apart; only the same item
                    // compares 0.
                    return ComparisonChain.start()
                            .compare(ofDaya, ofDayb)
                            .compare(ha, hb)
                            .compare(ta, tb, Ordering.arbitrary())
                            .result();
                }
            }
            // Kind codes for mixed pairs are PasonaEventItem 0, plain EventItem 1, WorkTimeEvent 2
            // and synthetic EventItem 3. For example, on the same day a Pasona item comes before a
            // normal event, which comes before a work-time entry, and a placeholder comes last.
            int kindOfa = Integer.MAX_VALUE;
            int kindOfb = Integer.MAX_VALUE;
            int ka = 0;
            int kb = 0;
            if (a instanceof PasonaEventItem) {
                kindOfa = 0;
                ka = ((PasonaEventItem) a).getDay();
            } else
            if (a instanceof WorkTimeEvent) {
                kindOfa = 2;
                ka = ((WorkTimeEvent) a).getDay();
            } else
            if (a instanceof EventItem) {
                kindOfa = ((EventItem)a).synthetic ? 3 : 1;
                ka = ((EventItem) a).getDay();
            }

            if (b instanceof PasonaEventItem) {
                kindOfb = 0;
                kb = ((PasonaEventItem) b).getDay();
            } else
            if (b instanceof WorkTimeEvent) {
                kindOfb = 2;
                kb = ((WorkTimeEvent) b).getDay();
            } else
            if (b instanceof EventItem) {
                kindOfb = ((EventItem)b).synthetic ? 3 : 1;
                kb = ((EventItem) b).getDay();
            }

            // The final compare(0, 1) yields -1 whenever day and kind tie, so such a pair never
            // compares equal.
            return ComparisonChain.start()
                    .compare(ka, kb)
                    .compare(kindOfa, kindOfb)
                    .compare(0, 1)
                    .result();
        }
    }

    private static class ReverseSortOrder implements Comparator<SortableItem> {
        @Override
        public int compare(SortableItem a, SortableItem b) {
            return compareReversed(a, b);
        }

        /**
         * Negates DEFAULT_ORDER, reversing every key including the kind codes.
         */
        public int compareReversed(SortableItem a, SortableItem b) {
            return DEFAULT_ORDER.compare(a, b) * -1;
        }
    }

}
