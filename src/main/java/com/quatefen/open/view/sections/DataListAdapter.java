/*
 * Backs a date-sectioned, pageable list of scheduled calendar events from the EventManager in the
 * DATALIST scope. refresh loads a window around today, onActionComplete reloads the span already
 * paged in, and loadPage fetches 30-day blocks before or after on demand. Each load keeps only
 * schedule EventItems, drops repeated events and sorts by SortableItem.DEFAULT_ORDER. Whenever the
 * inherited loading state changes, setLoadingState rescans the rows and rebuilds the parallel
 * sectionStarts and sections arrays, which the SectionIndexer methods, getSection and the header
 * methods then read.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.PagingListAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DataListAdapter extends PagingListAdapter implements SectionIndexer, Refreshable, ActionCompletable {
    /**
     * Static, so the load tasks of every DataListAdapter instance return this same object from
     * getLock.
     */
    static final Object LOCK = new Object();

    /**
     * Row index where each section begins, in ascending order; sections holds the first item of
     * each section at the same index. Both stay null until setSections runs, and return to null
     * after a size mismatch.
     */
    private int[] sectionStarts = null;
    private SortableItem[] sections = null;

    public DataListAdapter(Context context) {
        super(context);
    }

    @Override
    protected EventManager getSettings() {
        return EventManager.getInstance(EventManager.ManagerScope.DATALIST);
    }

    @Override
    public Object[] getSections() {
        return this.sections == null ? new Object[0] : this.sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With no sections every section maps to row 0; otherwise an out-of-range index is clamped
        // to the first or last section.
        if(this.sectionStarts == null || this.sectionStarts.length == 0) {
            return 0;
        }
        if(sectionIndex >= this.sectionStarts.length) {
            sectionIndex = this.sectionStarts.length - 1;
        }
        else if(sectionIndex < 0) {
            sectionIndex = 0;
        }
        return this.sectionStarts[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        if(this.sectionStarts == null) {
            return 0;
        }
        // Linear scan for the first start beyond position; the section before it holds the
        // position. Example: starts [0, 4, 9] and position 6 stop at i=2 and return 1. A position
        // before the first start, or any position when the array is empty, yields -1, which
        // getSection turns into null.
        for (int i=0; i<this.sectionStarts.length; i++) {
            if(position < this.sectionStarts[i]) {
                return i - 1;
            }
        }
        return this.sectionStarts.length - 1;
    }

    @Override
    public boolean isRowEnabled(int position) {
        // Row 0 is never enabled, and no row is enabled while there are no sections.
        return position > 0 && sectionStarts != null && sectionStarts.length > 0;
    }

    @Override
    public RowAdapter.RowType getRowType(int position) {
        return RowAdapter.RowType.CAPTION_AND_NOTE;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        View v = view != null ? view : getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        // The header shows the day of the section holding position; with no section or no day both
        // texts are set to empty so a reused view keeps no old date.
        SortableItem section = getSection(position);
        Integer day = section == null ? null : section.getDay();

        TextView title = (TextView) v.findViewById(R.id.section_title);
        if(title != null) {
            title.setText(day != null ? QuatefenDateUtils.formatJulianDay(v.getContext(), day) : "");
        }
        TextView note = (TextView) v.findViewById(R.id.section_note);
        if(null != note) {
            note.setText(day != null ? QuatefenDateUtils.formatRelativeDay(getContext2(), day) : "");
        }

        ToolbarBinder.bindDefault(v);

        final int julianDay = day != null ? day.intValue() : 0;
        if(day != null) {
            // The callback may run after this view has been reused for another section, so it
            // holds the view weakly and the tag records which day the view was colored for.
            final WeakReference<View> viewRef = new WeakReference<View>(v);
            v.setTag(R.id.vtag_item, julianDay);

            // 色をセット
            SectionViews.applySectionColor(v, julianDay, getSettings().isLoaded(julianDay, new Runnable() {
                @Override
                public void run() {
                    // ステータス受信時
                    View v = viewRef.get();
                    Object tag = v == null ? null : v.getTag(R.id.vtag_item);
                    // Recolors only if the view still exists and still carries this day, since a
                    // reused view may now show another section; no callback is passed this time.
                    if(tag instanceof Integer && tag.equals(julianDay)) {
                        SectionViews.applySectionColor(v, julianDay, getSettings().isLoaded(julianDay, null));
                    }
                }
            }));
        }

        return v;
    }

    @Override
    public long getHeaderId(int position) {
        SortableItem item = getSection(position);
        // Uses the section item's hash so all rows of one section share a header id; 0 when the
        // position has no section.
        return item == null ? 0 : item.hashCode();
    }

    public SortableItem getSection(int position) {
        // The lookup can yield -1, or an index past the array, and both give null.
        int sectionIndex = getSectionForPosition(position);
        if(this.sections == null) {
            return null;
        }
        else if(sectionIndex < 0 || sectionIndex >= this.sections.length) {
            return null;
        }
        else {
            return this.sections[sectionIndex];
        }
    }

    @Override
    public void refresh() {
        if(isLoading()) {
            // ロード中は再読み込みを予約
            markPendingReload();

        } else {
            // データを読み込み
            startLoading();

            new PageRangeLoadTask(getContext2(), this) {

                // Set by loadRefills and read back in onPostExecute to report the bounds that were
                // loaded.
                private int rangeStart;
                private int rangeEnd;

                @Override
                protected Object getLock() {
                    return LOCK;
                }

                @Override
                protected Set<SortableItem> loadRefills(Context context) {
                    // カレンダーから日付とイベントを読み込み
                    EventManager manager = getSettings();
                    CalendarTime currentTime = new CalendarTime();
                    currentTime.setNow();

                    // The window runs from 15 days back to 15 days ahead of now, turned into
                    // Julian days with the current GMT offset; with today as day 100, rangeStart
                    // is 85, rangeEnd is 115 and 30 days are requested.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    // 15日前
                    cal.add(Calendar.DAY_OF_MONTH, -15);
                    rangeStart = CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), currentTime.gmtOffset);
                    // 15日後
                    cal.add(Calendar.DAY_OF_MONTH, 30);
                    rangeEnd = CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), currentTime.gmtOffset);

                    Collection<SortableItem> items = manager.getRefillManager().getEventsInRange(rangeStart, rangeEnd - rangeStart);
                    if(items != null) {
                        // The TreeSet orders the result by DEFAULT_ORDER; keys records, per day,
                        // the event row ids already taken, so one event is added at most once per
                        // day.
                        Set<SortableItem> sort = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                        Map<Integer, Set<Long>> keys = new HashMap<Integer, Set<Long>>();
                        for (SortableItem item : items) {
                            // Only EventItems that are schedules are kept; every other item type,
                            // PasonaEventItem included, never reaches sort and is dropped.
                            if(item instanceof EventItem) {
                                EventItem eventItem = (EventItem) item;
                                if(!eventItem.isSchedule()) {
                                    continue;
                                } else {
                                    Set<Long> ids = keys.get(eventItem.getDay());
                                    if(ids == null || !ids.contains(eventItem.event.rowId)) {
                                        if(ids == null) {
                                            ids = new HashSet<Long>();
                                        }
                                        ids.add(eventItem.event.rowId);
                                        keys.put(eventItem.getDay(), ids);
                                        sort.add(item);
                                    }
                                }
                            } else if(item instanceof PasonaEventItem) {
                                // 表示対象外
                            }
                        }
                        // items is now a TreeSet, which makes the cast below valid; if
                        // getEventsInRange gave null, null is returned.
                        items = sort;
                    }

                    return (Set<SortableItem>) items;
                }

                @Override
                protected void onPostExecute(Set<SortableItem> rows) {
                    super.onPostExecute(rows);
                    // データを反映
                    Object owner = getOwner();
                    if(owner instanceof PagingListAdapter) {
                        PagingListAdapter adapter = (PagingListAdapter) owner;
                        adapter.prependPage(rangeStart);
                        adapter.appendPage(rangeEnd);
                    }
                }
            }.execute();
        }
    }

    /**
     * Unlike refresh, a call during a load is dropped rather than queued. The reload covers the
     * current first to last page span.
     */
    @Override
    public void onActionComplete() {
        // 完了処理実行
        if(isLoading()) {
            return;
        } else {
            // データを読み込み
            startLoading();
            new PageRangeLoadTask(getContext2(), this) {
                @Override
                protected Object getLock() {
                    return LOCK;
                }

                @Override
                protected Set<SortableItem> loadRefills(Context context) {
                    // カレンダーから日付とイベントを読み込み
                    EventManager manager = getSettings();

                    // Reloads the span already paged in, from getFirstPage to getLastPage, rather
                    // than a window around today; the filtering below matches refresh.
                    int firstPage = getFirstPage();
                    int lastPage = getLastPage();
                    Collection<SortableItem> items = manager.getRefillManager().getEventsInRange(firstPage, lastPage - firstPage);
                    if(items != null) {
                        Set<SortableItem> sort = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                        Map<Integer, Set<Long>> keys = new HashMap<Integer, Set<Long>>();
                        for (SortableItem item : items) {
                            if(item instanceof EventItem) {
                                EventItem eventItem = (EventItem) item;
                                if(!eventItem.isSchedule()) {
                                    continue;
                                } else {
                                    Set<Long> ids = keys.get(eventItem.getDay());
                                    if(ids == null || !ids.contains(eventItem.event.rowId)) {
                                        if(ids == null) {
                                            ids = new HashSet<Long>();
                                        }
                                        ids.add(eventItem.event.rowId);
                                        keys.put(eventItem.getDay(), ids);
                                        sort.add(item);
                                    }
                                }
                            } else if(item instanceof PasonaEventItem) {
                                // 表示対象外
                            }
                        }
                        items = sort;
                    }

                    return (Set<SortableItem>) items;
                }

                @Override
                protected void onPostExecute(Set<SortableItem> rows) {
                    super.onPostExecute(rows);
                    // データを反映
                    Object owner = getOwner();
                    if(owner instanceof PagingListAdapter) {
                        PagingListAdapter adapter = (PagingListAdapter) owner;
                        // The span bounds are read again here at completion rather than reused
                        // from the query.
                        adapter.prependPage(getFirstPage());
                        adapter.appendPage(getLastPage());
                    }
                }
            }.execute();
        }
    }

    /**
     * Ignores both flags and rebuilds the section arrays from the current rows. A section starts
     * at each non-loading row whose day is non-null and differs from the last section's day; rows
     * with a null day join the current section. Example: days [5, 5, 6, null, 6, 7] give starts
     * [0, 2, 5].
     */
    @Override
    protected void setLoadingState(boolean loading, boolean complete) {
        // セクション一覧を再生成
        int count = getCount();
        List<Integer> servereStart = new ArrayList<Integer>();
        List<SortableItem> sectionItems = new ArrayList<SortableItem>();
        Integer currentDay = null;
        for (int i=0; i<count; i++) {
            SortableItem item = getItem(i);
            if(item instanceof PagingListAdapter.LoadingItem) {
                // ローディングアイテムは新たに開始位置とは認めない
                continue;
            }
            Integer day = item.getDay();
            if((currentDay == null || !currentDay.equals(day)) && day != null) {
                // セクション開始位置
                servereStart.add(i);
                sectionItems.add(item);
                currentDay = day;
            }
        }
        setSections(servereStart, sectionItems);
    }

    @Override
    protected void loadPrevPage(int index) {
        loadPage(PagingListAdapter.Direction.PREV, index);
    }
    @Override
    protected void loadNextPage(int index) {
        loadPage(PagingListAdapter.Direction.NEXT, index);
    }
    @Override
    protected int getPrevEmptyMessageId() {
        return R.string.datalists__view_before_schedules;
    }
    @Override
    protected int getNextEmptyMessageId() {
        return R.string.datalists__view_after_schedules;
    }
    /**
     * Does nothing while a full reload or another page load runs, so only one page request is in
     * flight; otherwise it records the direction and starts a PageLoadTask for the block next to
     * index.
     */
    private void loadPage(final PagingListAdapter.Direction direction,final  Integer i) {
        if(isLoading()) {
            // コンテンツリロード中は処理を行わない
            return;
        }
        if(isPageLoading()) {
            // ページング読み込み中は処理を行わない
            return;
        }
        // ロード開始
        setDirection(direction);

        new PageLoadTask(getContext2(), this, direction, i) {
            @Override
            protected Object getLock() {
                return LOCK;
            }

            @Override
            protected List<SortableItem> loadPage(Context context, Map<Integer, Set<Long>> loadedIds, PagingListAdapter.Direction direction, int index) {
                // カレンダーから日付を読み込み
                EventManager settings = getSettings();

                // イベント一覧を読み込み
                fromDay = PagingListAdapter.Direction.PREV.equals(direction) ? index - 30 : index;
                toDay = !PagingListAdapter.Direction.PREV.equals(direction) ? index + 30 : index;

                // PREV loads the 30 days ending at index and NEXT the 30 days starting at it:
                // index 100 queries from day 70 for PREV and from day 100 for NEXT, 30 days each.
                Collection<SortableItem> items = settings.getRefillManager().getEventsInRange(fromDay, toDay - fromDay);
                if(items != null) {
                    // 重複イベントを除外し、ソートを整理
                    Set<SortableItem> sort = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                    for (SortableItem item : items) {
                        if(item instanceof EventItem) {
                            EventItem eventItem = (EventItem) item;
                            if(!eventItem.isSchedule()) {
                                continue;
                            } else {
                                // Events whose row id is already in loadedIds for that day are
                                // skipped; ids within this batch are not tracked, so repeats here
                                // collapse only where DEFAULT_ORDER compares them equal.
                                Set<Long> ids = loadedIds.get(eventItem.getDay());
                                if(ids == null || !ids.contains(eventItem.event.rowId)) {
                                    sort.add(item);
                                }
                            }
                        } else if(item instanceof PasonaEventItem) {
                            // 表示対象外
                        }
                    }
                    items = sort;
                }

                // Returns a list copy in sorted order, or null when the range query gave null.
                return items==null ? null : new ArrayList<SortableItem>(items);
            }
            // Set in loadPage and used as the boundary day when a page comes back empty.
            private int fromDay;
            private int toDay;

            @Override
            protected void insertPrevItems(List<SortableItem> result) {
                PagingListAdapter adapter = getAdapter();
                if(adapter != null) {
                    boolean isEmpty = result == null || result.isEmpty();
                    // Passes the rank of the earliest new item, or fromDay when nothing came back,
                    // with a flag telling whether items were found.
                    adapter.addPrevItem(isEmpty ? fromDay : result.get(0).getRank(), !isEmpty);
                }
            }

            @Override
            protected void insertNextItems(List<SortableItem> result) {
                PagingListAdapter adapter = getAdapter();
                if(adapter != null) {
                    boolean isEmpty = result == null || result.isEmpty();
                    // Mirrors insertPrevItems with the last item's rank, or toDay when the page is
                    // empty.
                    adapter.addNextItem(isEmpty ? toDay : result.get(result.size() - 1).getRank(), !isEmpty);
                }
            }
        }.execute();
    }

    private void setSections(List<Integer> serverePositions, List<SortableItem> items) {
        // The two lists are paired index by index, so they must be the same length; on a mismatch
        // both arrays are cleared rather than paired wrongly.
        if(serverePositions.size() != items.size()) {
            sectionStarts = null;
            sections = null;
            return;
        }

        int size = serverePositions.size();
        sectionStarts = new int[size];
        sections = new SortableItem[size];
        for (int i=0; i<size; i++) {
            sectionStarts[i] = serverePositions.get(i);
            sections[i] = items.get(i);
        }
    }
}
