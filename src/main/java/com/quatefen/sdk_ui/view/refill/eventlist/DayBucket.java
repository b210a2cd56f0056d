/*
 * Collects one day's list items in TimedCache's sorted set, which is ordered by
 * SortableItem.DEFAULT_ORDER. While items are added, it derives display summaries for the day.
 * addItem handles EventItem, PasonaEventItem and WorkTimeEvent. The first two skip items already
 * present, and then collectCell gathers cell labels and the hasRepeats, hasDiary and label values.
 * For EventItem, computeHours also records hour bounds. hasRepeats and hasDiary are only ever set
 * to true here, never cleared.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import android.util.Log;

import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_ui.IconCache;
import com.quatefen.sdk_ui.util.EventAppearanceCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 日ごとの項目を保持するキャッシュ
 */
public class DayBucket extends TimedCache<Integer,SortableItem> {



    /**
     * Counts a fresh copy of the set rather than the set itself.
     */
    public int getItemCount() {
        List<SortableItem> items = this.getItemList();
        return items == null ? 0 : items.size();
    }

    public int getKey() {
        return key;
    }

    /**
     * Returns a copy, so a list already handed out does not change when addItem runs later.
     */
    public List<SortableItem> getItemList() {
        return Collections.unmodifiableList(new ArrayList<SortableItem>(getItems()));
    }

    public String title = null;
    public String label;
    public Float scale;

    public Integer firstMinute;
    public Integer eventRowCount;

    public Integer startHour;
    public Integer endHour;
    public Integer lastStartHour;
    public Integer lastEndHour;

    public boolean hasRepeats;
    /** Set on buckets a load created for days outside the range it queried (partial items). */
    public boolean outOfRange;
    public boolean hasDiary;

    public List<EventLabel> cells = new ArrayList<EventLabel>();

    public boolean isOutOfRange() {
        return outOfRange;
    }

    public DayBucket(int key) {
        super(key);
    }

    public void addItem(SortableItem item) {

        if (item instanceof EventItem) {

            EventItem ei = (EventItem) item;

            // contains() on the sorted set uses DEFAULT_ORDER, so "present" means comparing equal
            // to 0 under that order, not equals().
            if (getItems().contains(ei)) {
                return;
            }

            collectCell(ei);

            // 36 * 60 = 2160 minutes is the "no start" value, so a start of 36:00 or later counts
            // as none. -1 means no end. em uses the zone-converted endMillis(), while nonDiaryEnd uses the
            // raw end minutes.
            int sm = ei.hasStartTime() && ei.getStartTime() < 36 * 60 ? ei.getStartTime() : 36 * 60;
            int em = ei.hasEndTime() && ei.getEndTime() > -1 ? ei.endMillis() : -1;

            // 日記以外の予定だけ拾う
            int nonDiaryStart = 36 * 60;
            int nonDiaryEnd = -1;
            if(!ei.isDiary()) {

                if (ei.hasStartTime() && ei.getStartTime() < 36 * 60) {
                    nonDiaryStart = ei.getStartTime();
                }
                if (ei.hasEndTime() && ei.getEndTime() > -1) {
                    nonDiaryEnd = ei.getEndTime();
                }
            }

            // Each call overwrites an hour field whenever its value is known, so the fields hold
            // the most recently added timed item, not a minimum or maximum.
            this.computeHours(sm, em, nonDiaryStart, nonDiaryEnd);

            // An item already present returned above, before collectCell ran.
            if (!getItems().add(ei)) {
                Log.v("EL",
                        String.format("failed to add event: %s %d[%x]",
                                ei.event.title, ei.event.eventId,
                                System.identityHashCode(ei.event)));
            }
            return;
        }
        if (item instanceof PasonaEventItem) {
            PasonaEventItem pei = (PasonaEventItem) item;

            if (getItems().contains(pei)) {
                return;
            }

            collectCell(pei);

            if (!getItems().add(pei)) {
                Log.v("EL",
                        String.format("failed to add event: %d %d[%x]",
                                pei.getDay(), pei.event.julianDay,
                                System.identityHashCode(pei.event)));
            }
            return;
        }
        if (item instanceof WorkTimeEvent) {
            WorkTimeEvent wei = (WorkTimeEvent) item;

            // Unlike the other two kinds, there is no contains() check before collectCell.
            collectCell(wei);

            if (!getItems().add(wei)) {
                Log.v("EL",
                        String.format("failed to add event: %d %d[%x]",
                                wei.getDay(), wei.event.getId(),
                                System.identityHashCode(wei.event)));
            }
            return;
        }
    }

    /**
     * Starts floor to the hour and ends round up. For example, a start at 570 minutes gives
     * startHour 9, and an end at 615 minutes gives ceil(10.25), so endHour 11. 2160 and -1 mean
     * "none" and leave the fields untouched.
     */
    private void computeHours(int startFrom, int endFrom, int firstStart, int firstEnd) {

        if (startFrom < 36 * 60) {
            startHour = startFrom / 60;
        }

        if (endFrom >= 0) {
            endHour = (int)Math.ceil(endFrom / 60.0);
        }

        if (firstStart < 36 * 60) {
            lastStartHour = firstStart / 60;
        }

        if (firstEnd >= 0) {
            lastEndHour = (int)Math.ceil(firstEnd / 60.0);
        }
    }

    /**
     * 項目のセル表示情報とフラグを集める
     */
    private void collectCell(SortableItem item) {

        if(item instanceof WorkTimeEvent) {
            WorkTimeEvent workTime = (WorkTimeEvent)item;
            EventLabel cell = IconCache.getIcon(workTime.event.getIconKey());
            cell.flagged = true;
            cell.order = workTime.event.getOrder();
            cells.add(cell);
        } else
        {
            if (item instanceof EventItem) {
                EventItem ei = (EventItem) item;


                if (ei.isMultiDay() && !ei.isFinished()) {
                    EventLabel cell = ei.toCell();
                    if (cell != null) {

                        if (CalendarSource.QUATEFEN_WEATHER.equals(CalendarSource.valueOfSelf(ei.event.calendarType))) {
                            cell.selected = true;
                        }

                        cells.add(cell);
                    }
                }

                // label is taken once, from the first single-day item that has a colour name and
                // whose start falls on this bucket's day.
                if (label == null && !ei.isMultiDay() && EventAppearanceCache.hasColorName(ei.event) && ei.hasStateFor(getKey())) {

                    EventAppearanceCache.EventAppearance ea = EventAppearanceCache.getAppearance(ei.event);
                    label = ea.colorName;
                }

                // A finished item stops here. A repeated item sets hasRepeats and returns, so it
                // never sets hasDiary.
                if (ei.isFinished()) {
                    return;
                }
                if (ei.isRepeated()) {
                    hasRepeats = true;
                    return;
                }
                if (!hasDiary && ei.isDiary()) {
                    hasDiary = true;
                }
            }
        }
    }

    /**
     * TimedCache calls this from a field initializer, before DayBucket's own fields exist, so it
     * must not read instance state.
     */
    @Override
    protected Comparator<SortableItem> getComparator() {
        return SortableItem.DEFAULT_ORDER;
    }
}
