/*
 * Caches event lists as DayBucket objects keyed by Julian day and fills them from an
 * EventRepository on demand. A request for a day plus a span of following days that is not yet
 * usable widens a shared pending range under the lock. The load then runs on the caller's thread
 * or is queued on one background thread, which snapshots the range, builds buckets, merges them
 * and trims what it covered. loadRunning marks a load in progress, and background loads call the
 * listener when done. The query methods build sorted collections from the repository directly or
 * from the cached buckets.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.LibApplication;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EventListCache {

    private final boolean loading = false;
    /**
     * Set when a caller claims the load and cleared at the end of loadPending or when a background
     * load throws; while it is set, async requests queue no further load.
     */
    private boolean loadRunning = false;
    private final Object lock = new Object();

    /**
     * Inclusive pending range of days still to load, meaningful only while hasRange is true;
     * requests only widen it, and loadPending shrinks or resets it.
     */
    private int rangeStart = 0;
    private int rangeEnd = 0;
    private boolean hasRange = false;

    /**
     * Concurrent so the fast path can read without the lock; writes happen under the lock.
     */
    private final ConcurrentHashMap<Integer, DayBucket> entries = new ConcurrentHashMap<Integer, DayBucket>();
    /**
     * Run on the executor thread after each background load, inside the lock, not on the
     * requesting thread.
     */
    private Runnable listener = null;

    /**
     * One worker thread, so queued background loads run one after another in submit order;
     * priority 4 is one below Thread.NORM_PRIORITY.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1, createThreadFactory(4));

    private EventRepository eventProvider;

    public EventListCache(EventRepository eventProvider) {
        this.eventProvider = eventProvider;
    }

    public void setListener(final Runnable listener) {
        this.listener = listener;
    }

    /**
     * Drops cached buckets only; the pending range and loadRunning are left as they are.
     */
    public void clear() {
        synchronized (lock) {
            entries.clear();
        }
    }

    /**
     * Synchronous single-day request: loads on this thread if the day is missing and returns null
     * if it is still unusable afterwards.
     */
    public DayBucket getEntry(final int position) {
        return requestEntry(position, 0, false, false);
    }

    /**
     * With load false this never starts a load. allowOutOfRange only relaxes the validity check;
     * buckets flagged out of range are never returned.
     */
    public DayBucket findEntry(final int position, boolean load, boolean allowOutOfRange) {
        if (load) {
            return getEntry(position);
        } else {
            DayBucket entry = entries.get(position);
            if (entry != null && (allowOutOfRange || entry.isValid()) && !entry.isOutOfRange()) {
                return entry;
            }
            return null;
        }
    }

    public DayBucket getEntryOrLoad(final int position, boolean allowOutOfRange) {
        return requestEntry(position, 0, false, allowOutOfRange);
    }

    public DayBucket requestEntry(final int position, final int range, boolean async, boolean allowOutOfRange) {
        return requestEntryRange(position, 0, range, async, allowOutOfRange);
    }

    /**
     * Holding the lock over both requests stops background loads from merging results or changing
     * the pending range until both finish; the lock is reentrant, so the nested blocks do not
     * stall this thread. The start day is loaded with one following day and pinned first.
     */
    public boolean prefetchMarked(final int position, final int range, boolean allowOutOfRange) {
        synchronized (lock) {
            final DayBucket entry = requestEntry(position, 1, false, allowOutOfRange);
            if (entry != null) entry.pinned = true;
            return prefetch(position, range, false, allowOutOfRange);
        }
    }

    /**
     * True when every day from position to position + range is cached, valid and in range. With
     * async set the load is only queued, so this is usually false until the worker finishes.
     */
    public boolean prefetch(final int position, final int range, boolean async, boolean allowOutOfRange) {
        requestEntry(position, range, async, allowOutOfRange);
        if (isRangeReady(position, 0, range)) {
            return true;
        }
        return false;
    }

    /**
     * Checks days position - offset through position + range inclusive; position 10, offset 0,
     * range 2 checks days 10, 11 and 12.
     */
    private boolean isRangeReady(final int position, final int offset, final int range) {
        for (int i = position - offset, to = position + range; i <= to; ++i) {
            DayBucket day = entries.get(i);
            if (day == null || !day.isValid() || day.isOutOfRange()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fast path without the lock: the day and its whole span are already usable.
     */
    public DayBucket requestEntryRange(final int position, final int offset, final int range, boolean async, boolean allowOutOfRange) {
        DayBucket entry = entries.get(position);
        if (entry != null && entry.isValid() && !entry.isOutOfRange() && isRangeReady(position, offset, range)) {
            return entry;
        }

        synchronized (lock) {
            final int start = position - offset;
            final int end = position + range;
            // Widens the pending range to cover this request; pending 100..110 plus a request for
            // 95..105 becomes 95..110.
            if (!hasRange) {
                hasRange   = true;
                rangeStart = start;
                rangeEnd   = end;
            } else {
                if (rangeStart > start) rangeStart = start;
                if (rangeEnd   < end)   rangeEnd   = end;
            }
            // While another load runs, a caller that accepts out-of-range data gets the existing
            // bucket and an async caller gets null; the running load's retries pick up days added
            // beyond its snapshot. A synchronous caller falls through and loads on its own thread.
            if (loadRunning) {
                if (allowOutOfRange && entry != null) {
                    return entry;
                } else if (async) {
                    return null;
                }
            } else {
                loadRunning = true;
            }
        }
        if (!async) {
            // loadRange clears loadRunning when done, and the entry is read again from the map
            // afterwards.
            loadRange();
            entry = entries.get(position);
            if (entry != null && entry.isValid() && !entry.isOutOfRange()) {
                return entry;
            }
        } else {
            if (!executor.isShutdown()) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The 100 ms pause lets further requests widen the pending range
                            // before the worker snapshots it.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Allows up to 10 rescheduled passes while the pending range keeps
                            // growing beyond each snapshot.
                            loadPending(true, 10);
                        } catch (RuntimeException e) {
                            Log.e("ELL", "background event load failed", e);
                            // Releases the claim so that a later request can start a new load
                            // after a failure.
                            synchronized (lock) {
                                loadRunning = false;
                            }
                        }
                    }
                });
            }
        }
        // Fallback for callers that accept out-of-range data: the bucket seen before the load, or
        // the re-read one on the synchronous path, unless it is flagged out of range.
        if (entry != null && allowOutOfRange && !entry.isOutOfRange()) {
            return entry;
        }
        return null;
    }

    protected ThreadFactory createThreadFactory(final int priority) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setPriority(priority);
                AppUtils.attachCrashHandler(thread);
                return thread;
            }
        };
    }

    private void loadRange() {
        loadPending(false, 0);
    }

    /**
     * Loads the pending range; when retry is set, reschedules itself up to increment more times
     * while the pending range keeps growing.
     */
    private void loadPending(boolean retry, int increment) {

        if (AppBuildConfig.debugEnabled) {
            System.out.println("EL:loadEventList:" + rangeStart + " - " + rangeEnd + " (" +
                    QuatefenDateUtils.formatJulianDay(LibApplication.getInstance(), rangeStart) + " - " +
                    QuatefenDateUtils.formatJulianDay(LibApplication.getInstance(), rangeEnd) + ")");
        }

        int orgRangeStart;
        int orgRangeEnd;
        // Snapshot under the lock; requests arriving during the load widen rangeStart and rangeEnd
        // and are handled by the trimming below.
        synchronized (lock) {
            orgRangeStart = rangeStart;
            orgRangeEnd   = rangeEnd;
        }

        // A zero in either bound is treated as nothing pending, since both start at zero and are
        // reset to zero once a load covers the range.
        if (orgRangeStart == 0 || orgRangeEnd == 0) {
            if (retry) notifyListener();
            return;
        }

        Map<Integer, DayBucket> map = new HashMap<Integer, DayBucket>();
        // The span is passed as end minus start, so the window is orgRangeStart..orgRangeEnd
        // inclusive.
        addEventsToMap(orgRangeStart, orgRangeEnd - orgRangeStart, map);

        synchronized (lock) {
            for (Map.Entry<Integer, DayBucket> entry : map.entrySet()) {
                Integer key   = entry.getKey();
                DayBucket val = entry.getValue();
                // An out-of-range bucket holds only events that reached into the window, so it
                // does not replace an in-range bucket already cached for that day.
                if (val.isOutOfRange()) {
                    DayBucket dayData = entries.get(key);
                    if (dayData != null && !dayData.isOutOfRange()) {
                        continue;
                    }
                }
                entries.put(key, val);
            }
        }

        synchronized (lock) {
            // Resets the pending range when nothing was added outside the snapshot, otherwise cuts
            // off the covered side. With snapshot 100..110 and pending 95..110, rangeStart stays
            // 95 and rangeEnd becomes 99; pending 100..120 becomes 111..120; growth on both sides
            // keeps the range whole for a reload.
            if (rangeStart >= orgRangeStart && rangeEnd <= orgRangeEnd) {
                hasRange = false;
                rangeStart = 0;
                rangeEnd = 0;
            } else {
                if (rangeStart >= orgRangeStart)
                    rangeStart = orgRangeEnd + 1;
                if (rangeEnd <= orgRangeEnd)
                    rangeEnd = orgRangeStart - 1;
                // Only background loads reschedule, each passing one retry fewer.
                if (retry && increment > 0) {
                    final int retriesLeft = increment - 1;
                    if (!executor.isShutdown()) {
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                loadPending(true, retriesLeft);
                            }
                        });
                    }
                }
            }
            // Cleared even when a retry is queued, so new requests may start their own load in the
            // meantime.
            loadRunning = false;
            if (retry) notifyListener();
        }
    }

    /**
     * EventData fills every day from its startDay to its endDay. PasonaEvent uses its julianDay as
     * the day, and EventLink uses the Julian day of its start. Days outside startDay..startDay+range
     * are flagged out of range.
     */
    private void addEventsToMap(int startDay, int range, Map<Integer, DayBucket> map) {
        EventRepository p = eventProvider;
        Collection<BaseEntity> es =  p.getEventsInRange(startDay, startDay + range);
        Iterator<BaseEntity> ite = es.iterator();
        while (ite.hasNext()) {
            Object entity = ite.next();
            if (entity instanceof EventData) {
                EventData e = (EventData)entity;
                // One EventItem instance is shared by every bucket the event spans.
                EventItem addItem = new EventItem(e);
                for (int i = e.expandBeginDay, c = e.expandEndDay; i <= c; ++i) {
                    DayBucket dayData = map.get(i);
                    if (dayData == null) {
                        dayData = new DayBucket(i);
                        if (i < startDay || i > startDay + range) {
                            dayData.outOfRange = true;
                        }
                        map.put(i, dayData);
                    }
                    dayData.addItem(addItem);
                }
                if (AppBuildConfig.debugEnabled) Log.d("ELL", String.format("add event to eventlist: %s %d[%x]",
                        e.title, e.rowId, System.identityHashCode(e)));
            } else if (entity instanceof QuatefenContract.PasonaEvent) {
                QuatefenContract.PasonaEvent passEvent = (QuatefenContract.PasonaEvent)entity;
                PasonaEventItem addItem = PasonaEventItem.getOrCreate(passEvent);

                DayBucket dayData = map.get(passEvent.julianDay);
                if (dayData == null) {
                    dayData = new DayBucket(passEvent.julianDay);
                    if (passEvent.julianDay < startDay || passEvent.julianDay > startDay + range) {
                        dayData.outOfRange = true;
                    }
                    map.put(passEvent.julianDay, dayData);
                }
                dayData.addItem(addItem);
                if (AppBuildConfig.debugEnabled) Log.d("ELL", String.format("add event to eventlist: %d %d[%x]",
                        passEvent.julianDay, passEvent.rowId, System.identityHashCode(passEvent)));

            } else if (entity instanceof EventLink) {
                EventLink e = (EventLink)entity;
                WorkTimeEvent addItem = new WorkTimeEvent(e);
                int day = addItem.getDay();
                DayBucket dayData = map.get(day);
                if (dayData == null) {
                    dayData = new DayBucket(day);
                    if (day < startDay || day > startDay + range) {
                        dayData.outOfRange = true;
                    }
                    map.put(day, dayData);
                }
                dayData.addItem(addItem);
                if (AppBuildConfig.debugEnabled) Log.d("ELL", String.format("add event to eventlist: %d %d[%x]",
                        addItem.getDay(), -1, System.identityHashCode(e)));

            }
        }
        // Every day in the window gets a bucket even when it has no events, so empty days are
        // cached too.
        for (int i = startDay, c = startDay + range; i <= c; ++i) {
            if (!map.containsKey(i))
                map.put(i, new DayBucket(i));
        }
    }

    /**
     * 指定期間内のイベントを返却する。
     */
    public Collection<SortableItem> getEventsInRange(int from, int range) {
        HashSet<SortableItem> events = new HashSet<SortableItem>();

        int to = from + range;

        EventRepository p = eventProvider;
        Collection<BaseEntity> es =  p.getEventsInRange(from, to);
        Iterator<BaseEntity> ite = es.iterator();
        while (ite.hasNext()) {
            Object entity = ite.next();
            if (entity instanceof EventData) {
                EventData e = (EventData)entity;

                int edEnd = e.expandEndDay;
                int edStart = e.expandBeginDay;

                // Unlike the cache, each EventData yields one EventItem per day, clipped to
                // from..from + range; an event on days 8..12 queried with from 10 and range 5
                // gives items for days 10, 11 and 12.
                int st = Math.max(from, edStart);
                int ed = Math.min(edEnd, to);

                for (int i = st; i <= ed; ++i) {
                    events.add(new EventItem(e, i));
                }

            } else if (entity instanceof QuatefenContract.PasonaEvent) {
                QuatefenContract.PasonaEvent passEvent = (QuatefenContract.PasonaEvent)entity;
                events.add(PasonaEventItem.getOrCreate(passEvent));
            } else if (entity instanceof EventLink) {
                EventLink e = (EventLink)entity;
                WorkTimeEvent workEvent = new WorkTimeEvent(e);
                events.add(workEvent);
            }
        }

        return events;
    }

    private void notifyListener() {
        if (listener != null) listener.run();
    }

    public Collection<SortableItem> getSortedEvents(int startDay, int endDay) {
        if (startDay > endDay) throw new IllegalArgumentException("startDay > endDay");


        // Captured before prefetching, so the later repository query uses the time the call
        // started.
        long now = System.currentTimeMillis();
        Set<SortableItem> sorted = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);

        int range = endDay - startDay;
        // A zero-day span is widened to one, so startDay = endDay = 500 prefetches days 500 and
        // 501; if that span is not ready, the pinned variant loads it again under the lock.
        if (!prefetch(startDay, Math.max(range, 1), false, true)) {
            prefetchMarked(startDay, Math.max(range, 1), true);
        }
        for (int i = startDay; i <= endDay; i++) {
            // Reads only what the cache holds; days still missing or out of range are skipped.
            DayBucket day = findEntry(i, false, true);
            if (day == null) continue;
            for (SortableItem item : day.getItemList()) {
                if (!(item instanceof EventItem)) continue;
                EventItem event = (EventItem) item;
                // Only important events without a location are taken from the buckets; the
                // TreeSet's comparator decides what counts as already present.
                if (event.isImportant() && !event.hasLocation() && !sorted.contains(event)) {
                    sorted.add(event);
                }
            }
        }

        // Every EventData the repository returns for the start time is added as well.
        Collection<BaseEntity> es = eventProvider.getEventsFrom(now);
        for (BaseEntity entity : es) {
            if (entity instanceof EventData) {
                EventData e = (EventData) entity;
                EventItem eventItem = new EventItem(e);
                if (!sorted.contains(eventItem)) {
                    sorted.add(eventItem);
                }
            }
        }

        return sorted;
    }

    /**
     * Reads the repository directly, bypassing the cache, and keeps only EventData entities.
     */
    public Collection<EventItem> getAllEvents() {
        Collection<EventItem> items = new ArrayList<>();
        Collection<BaseEntity> es = eventProvider.getEvents();
        for (BaseEntity entity : es) {
            if (entity instanceof EventData) {
                EventData e = (EventData) entity;
                EventItem eventItem = new EventItem(e);
                items.add(eventItem);
            }
        }
        return items;
    }

    public Collection<EventItem> getFilteredEvents(int startDay, int endDay) {
        if (startDay > endDay) throw new IllegalArgumentException("startDay > endDay");

        Set<EventItem> sorted = new TreeSet<EventItem>(EventItem.DEFAULT_ORDER2);

        int range = endDay - startDay;
        if (!prefetch(startDay, Math.max(range, 1), false, true)) {
            prefetchMarked(startDay, Math.max(range, 1), true);
        }
        for (int i = startDay; i <= endDay; i++) {
            DayBucket day = findEntry(i, false, true);
            if (day == null) continue;
            for (SortableItem item : day.getItemList()) {
                if (!(item instanceof EventItem)) continue;
                EventItem event = (EventItem) item;
                // Keeps only tasks, ordered and de-duplicated by DEFAULT_ORDER2.
                if (event.isTask() && !sorted.contains(event)) {
                    sorted.add(event);
                }
            }
        }

        return sorted;
    }

    public Collection<SortableItem> getRecentEvents() {
        CalendarTime ctime = new CalendarTime();
        ctime.setNow();
        // Today's Julian day from the current time and its GMT offset; the range today - 30..today
        // covers 31 days.
        int today = TimeUtils2.julianDayNumber(ctime.getMillisResolved(false), ctime.gmtOffset);
        // 過去1ヶ月より前は無視する
        return getEventsSortedInRange(today - 30, today);
    }

    public Collection<SortableItem> getEventsSortedInRange(int startDay, int endDay) {
        if (startDay > endDay) throw new IllegalArgumentException("startDay > endDay");

        // Items that TIME_ORDER ranks equal collapse into one, and the result is copied into a
        // list in that order.
        Set<EventItem> sorted = new TreeSet<EventItem>(EventItem.TIME_ORDER);

        Collection<BaseEntity> es = eventProvider.getEventsPage(startDay, endDay);
        // A null page is treated as empty.
        if (es != null) {
            for (BaseEntity entity : es) {
                if (entity instanceof EventData) {
                    EventData e = (EventData) entity;
                    EventItem eventItem = new EventItem(e);
                    sorted.add(eventItem);
                }
            }
        }
        List<SortableItem> rets = new ArrayList<SortableItem>();
        for (SortableItem sortableItem : sorted) {
            rets.add(sortableItem);
        }
        return rets;
    }

}
