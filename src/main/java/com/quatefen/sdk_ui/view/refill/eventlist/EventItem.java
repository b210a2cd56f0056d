/*
 * Wraps one EventData for the event list, adding the day it is shown on, a sort priority and a
 * display title. Most predicates delegate to EventAppearanceCache or read the event's kind and
 * flags. Static factories build synthetic placeholder items for a Julian day, marked by negative
 * ids. Several comparators order items by day, priority and time. The start and end accessors fill
 * beginMinute and endMinute on the shared EventData the first time they run. They convert into
 * another time zone only when asked for a different one.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.common.collect.Ordering;
import com.google.common.collect.ComparisonChain;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.LibApplication;
import com.quatefen.sdk_common.TimeFormatUtils;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.util.EventAppearanceCache;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

/**
 * イベントデータ表示用容器
 */
public class EventItem extends SortableItem {

    /**
     * Static and shared by all items, and refreshed when Locale.getDefault() changes.
     */
    private static Locale cachedLocale = null;
    private static String cachedNoTitle;

    public boolean synthetic = false;

    public Integer dayIndex;
    public EventData event;

    /**
     * Smaller values sort first in the default orders. Weather-calendar items get 1, and every
     * other item keeps Integer.MAX_VALUE.
     */
    public int priority = Integer.MAX_VALUE;

    public Priority kind = Priority.Normal;

    private final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private String detail;
    /**
     * Filled on the first getLabel() call and never refreshed after that.
     */
    private String label;

    /**
     * Returns null when the event has no appearance. Icon and mark are copied only when they are
     * set.
     */
    public EventLabel toCell() {
        EventAppearanceCache.EventAppearance appear = EventAppearanceCache.getAppearance(event);
        if(appear != null) {
            EventLabel label = new EventLabel();
            if(appear.icon != null) {
                label.icon = appear.icon;
            }
            if(appear.mark != null) {
                label.mark = appear.mark;
            }
            return label;
        }
        return null;
    }

    @Override
    public Integer getDay() {
        // dayIndex wins; otherwise event.expandBeginDay; null when neither is known.
        return dayIndex != null ? dayIndex : (event != null && event.expandBeginDay != null ? event.expandBeginDay : null);
    }

    public boolean isRepeated() {
        // Only Boolean.TRUE counts, and null is false.
        return event.holiday != null && event.holiday;
    }

    public boolean isImportant() {
        return event.important;
    }

    public boolean isComplete() {
        return event.complete != null && event.complete;
    }

    public boolean isHoliday() {
        return EventAppearanceCache.isAllDay(event);
    }

    public boolean hasStartTime() { return event.beginMinute != null; }

    public boolean hasEndTime() {
        return event.endMinute != null;
    }

    /**
     * Returns null when there is no start, so callers must check hasStartTime() before unboxing.
     */
    public Integer getStartTime() {
        return event.beginMinute != null ? event.beginMinute : null;
    }

    public Integer getEndTime() {
        return event.endMinute != null ? event.endMinute : null;
    }

    public boolean isDiary() {
        return EntryKind.DIARY.equals(EntryKind.valueOfSelf(event.kind));
    }

    public boolean isSchedule() {
        return EntryKind.SCHEDULE.equals(EntryKind.valueOfSelf(event.kind)) || EntryKind.EVENT.equals(EntryKind.valueOfSelf(event.kind));
    }

    public boolean isTask() {
        return EntryKind.TASK.equals(EntryKind.valueOfSelf(event.kind));
    }

    public boolean isTopic() {
        return EntryKind.TOPIC.equals(EntryKind.valueOfSelf(event.kind));
    }

    public boolean isNoTitle() {
        // && binds tighter than ||, so a finished or excluded item alone is enough. An empty title
        // counts only for items that are multi-day or all-day-like.
        return isFinished() || isExcluded() || TextUtils.isEmpty(event.title) && (isMultiDay() || isAllDayLike());
    }

    public boolean hasLocation() {
        return event.location != null;
    }

    public boolean isExcluded() {
        return EventAppearanceCache.hasNoTitle(event);
    }

    public boolean isFinished() {
        return EventAppearanceCache.hasNoTitleNoIcon(event);
    }

    public boolean isMultiDay() {
        return EventAppearanceCache.hasIconOrMark(event);
    }

    public boolean isAllDayLike() {
        return EventAppearanceCache.hasColorValue(event);
    }

    public int getValueFor(int day) {
        return EventAppearanceCache.getRemainingDays(event, day);
    }

    public int getLimitFor(int day) {
        return EventAppearanceCache.getRemainingDaysInMonth(event, day);
    }

    public boolean hasFlagFor(int day) {
        return EventAppearanceCache.isStartDay(event, day);
    }

    public boolean hasMarkFor(int day) {
        return EventAppearanceCache.isEndDay(event, day);
    }

    public boolean hasStateFor(int day) {
        return EventAppearanceCache.isStartDayOf(event, day);
    }

    public boolean isSetFor(int day) {
        return EventAppearanceCache.needsSpanBar(event, day);
    }

    @Override
    public int getRank() {
        return EventAppearanceCache.getCachedStartDay(event);
    }

    public boolean isFlagged() {
        return EventAppearanceCache.isBar(event);
    }

    public boolean isPinned() {
        return EventAppearanceCache.hasLineBar(event);
    }

    public boolean isArchived() {
        return EventAppearanceCache.isFilledBar(event);
    }

    public boolean isRecurring() {
        return EventAppearanceCache.isAllDayOrSingleDay(event);
    }

    @Override
    public String getLabel() {
        return label == null ? (label = getDetail()) : label;
    }


    /**
     * An empty title is replaced by the app's "no_title" string resource, looked up by name in the
     * application package. getIdentifier returns 0 when the resource is missing. In that case
     * cachedNoTitle keeps its previous value, which is null on the first lookup.
     */
    public EventItem(EventData event) {
        this.event = event;

        if (TextUtils.isEmpty(event.title)) {
            if (cachedLocale == null || !cachedLocale.equals(Locale.getDefault())) {
                Context context = LibApplication.getInstance();
                int resourceId = context.getResources().getIdentifier("no_title", "string", context.getPackageName());
                if (resourceId > 0) {
                    cachedNoTitle = context.getString(resourceId);
                    cachedLocale = Locale.getDefault();
                }
            }
            title = cachedNoTitle;
        } else {
            title = event.title;
        }

        if (CalendarSource.QUATEFEN_WEATHER.value().equals(event.calendarType)) {
            priority = 1;
        }
    }

    public EventItem(EventData event, int dayIndex) {
        this(event);
        this.dayIndex = dayIndex;
    }

    /**
     * Event and row ids of -2 mark a "before" placeholder, -3 marks "after" in createAfter, and -1
     * marks a plain synthetic item.
     */
    public static EventItem createBeforeOf(int index) {

        EventItem item = createSynthetic(index);
        item.event.eventId = -2L;
        item.event.id = -2L;
        return item;
    }

    public static EventItem createAfter(int index) {
        EventItem item = createSynthetic(index);
        item.event.eventId = -3L;
        item.event.id = -3L;
        return item;
    }

    public static EventItem createSynthetic(int index) {
        EventData ev = new EventData();
        EventItem item = new EventItem(ev);
        item.dayIndex = index;
        item.synthetic = true;

        ev.expandBeginDay = index;
        ev.expandEndDay = index;

        CalendarTime t = new CalendarTime();
        t.setJulianDay(index);

        ev.begin = t.getMillisResolved(false);
        ev.end = t.getMillisResolved(false);

        ev.title = "";
        ev.eventId = -1L;
        ev.id = -1L;
        item.title = "";
        ev.calendarType = CalendarSource.EVENTS.value();
        ev.kind = "";
        return item;
    }

    static public final Comparator<EventItem> DEFAULT_ORDER2 = new ItemOrder();
    static public final Comparator<EventItem> REVERSE_ORDER2 = new ReverseEventOrder();

    /**
     * Uses the same key sequence as SortableItem's EventItem branch. A missing value becomes -1
     * and sorts first, and full ties go to EventData.COMPARATOR.
     */
    static private class ItemOrder implements Comparator<EventItem> {

        @Override
        public int compare(EventItem a, EventItem b) {
            return compareItems(a, b);
        }

        public int compareItems(EventItem a, EventItem b) {
            int d0a = (a.event == null || a.dayIndex == null) ? -1 : a.dayIndex;
            int d0b = (b.event == null || b.dayIndex == null) ? -1 : b.dayIndex;

            int daya = (a.event == null || a.event.expandBeginDay == null) ? -1 : a.event.expandBeginDay;
            int dayb = (b.event == null || b.event.expandBeginDay == null) ? -1 : b.event.expandBeginDay;

            int ka = (a.event == null || a.event.beginMinute == null) ? -1 : a.event.beginMinute;
            int kb = (b.event == null || b.event.beginMinute == null) ? -1 : b.event.beginMinute;

            int ka2 = (a.event == null || a.event.expandEndDay == null) ? -1 : a.event.expandEndDay;
            int kb2 = (b.event == null || b.event.expandEndDay == null) ? -1 : b.event.expandEndDay;

            int oa = (a.event == null || a.event.endMinute == null) ? -1 : a.event.endMinute;
            int ob = (b.event == null || b.event.endMinute == null) ? -1 : b.event.endMinute;

            int c0 = ComparisonChain.start().compare(d0a, d0b)
                    .compare(a.priority, b.priority)
                    .compare(daya, dayb)
                    .compare(a.synthetic, b.synthetic)
                    .compare(ka, kb)
                    .compare(ka2, kb2)
                    .compare(oa, ob)
                    .result();

            if (c0 == 0) {
                return EventData.COMPARATOR.compare(a.event, b.event);
            } else {
                return c0;
            }
        }
    }

    static private class ReverseEventOrder implements Comparator<EventItem> {

        @Override
        public int compare(EventItem a, EventItem b) {
            return compareEvents(a, b);
        }

        public int compareEvents(EventItem a, EventItem b) {
            return EventData.COMPARATOR.compare(a.event, b.event) * -1;
        }
    }

    public static final Comparator<EventItem>
    TIME_ORDER = new Comparator<EventItem>() {

        // Events with a null expandBegin or begin sort after those that have one.
        private final Ordering<Long> nullableLongOrder = Ordering.<Long>natural().nullsLast();

        @Override
        public int compare(EventItem a, EventItem b) {
            return compareTimes(a, b);
        }

        public int compareTimes(EventItem ta, EventItem tb) {
            // Keys: expandBegin, displayOrder, allDay, begin, id. Full ties fall back to
            // DEFAULT_ORDER2.
            int c0 = ComparisonChain.start().compare(ta.event.expandBegin, tb.event.expandBegin, nullableLongOrder)
                    .compare(ta.event.displayOrder, tb.event.displayOrder)
                    .compare(ta.event.allDay, tb.event.allDay)
                    .compare(ta.event.begin, tb.event.begin, nullableLongOrder)
                    .compare(ta.event.id, tb.event.id)
                    .result();

            if (c0 == 0) {
                return DEFAULT_ORDER2.compare(ta, tb);
            } else {
                return c0;
            }
        }
    };


    public static final Comparator<EventItem>
    LATEST_FIRST = new Comparator<EventItem>() {
        @Override
        public int compare(EventItem a, EventItem b) {
            return compareLatest(a, b);
        }

        // The exact reverse of TIME_ORDER, so the newest items come first.
        public int compareLatest(EventItem a, EventItem b) {
            return TIME_ORDER.compare(a, b) * -1;
        }
    };

    public String getDetail() {
        if (detail == null) {
            return EventAppearanceCache.getEventKey(event);
        }
        return detail;
    }

    /**
     * Returns null when there is neither beginMinute nor begin.
     */
    public String formatStart(String timezone) {

        Integer ms = startMillis(timezone);
        if(ms == null) {
            return null;
        }
        return TimeFormatUtils.toTimeString(ms);
    }

    /**
     * Returns minutes, not milliseconds. The first call fills event.beginMinute from begin,
     * which changes the shared EventData. tz must be non-null when the event has its own
     * beginTimezone and a start.
     */
    public Integer startMillis(String tz) {

        if(this.event.beginMinute == null) {
            if(this.event.begin != null) {
                this.event.beginMinute = TimeFormatUtils.toMinutes(this.event.begin);
            }
        }
        if(TextUtils.isEmpty(this.event.beginTimezone)) {
            return this.event.beginMinute;
        } else {
            Integer ms = this.event.beginMinute;
            // Only when tz differs from the event's zone is the minute value recomputed from
            // begin in tz.
            if(ms != null && !tz.equals(this.event.beginTimezone)) {
                Time t = new Time(tz);
                t.set(this.event.begin);
                ms = TimeFormatUtils.toMinutes(t);
            }
            return ms;
        }
    }

    /**
     * Passes the event's own zone, so startMillis never converts, and the stored minute is
     * formatted as it is.
     */
    public String getStartText() {
        return formatStart(this.event.beginTimezone);
    }

    public String getEndText() {
        return formatEnd(this.event.endTimezone);
    }

    /**
     * Uses endTimezone itself, so only the lazy fill of endMinute happens and no zone conversion.
     */
    public Integer endMillis() {
        return endMillisFor(this.event.endTimezone);
    }

    /**
     * Mirrors startMillis for the end: it fills event.endMinute from end and converts only when
     * timezone differs from endTimezone.
     */
    public Integer endMillisFor(String timezone) {

        if(this.event.endMinute == null) {
            if(this.event.end != null) {
                this.event.endMinute = TimeFormatUtils.toMinutes(this.event.end);
            }
        }

        Integer finalMs ;
        if(TextUtils.isEmpty(this.event.endTimezone)) {
            finalMs = this.event.endMinute;
        } else {

            Integer ms = this.event.endMinute;
            if (ms != null && !timezone.equals(this.event.endTimezone)) {
                Time t = new Time(timezone);
                t.set(this.event.end);
                ms = TimeFormatUtils.toMinutes(t);
            }
            finalMs = ms;

        }
        return finalMs;
    }

    public String formatEnd(String timezone) {

        Integer ms = endMillisFor(timezone);
        if(ms == null) {
            return null;
        }
        return TimeFormatUtils.toTimeString(ms);
    }
}
