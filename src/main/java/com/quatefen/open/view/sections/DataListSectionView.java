/*
 * Backs a scrollable schedule list whose rows are events, work-time items, other event items and
 * placeholder items, ordered by Julian day and grouped under one header per day. refresh loads a
 * window from 30 days before to 30 days after the selected day, or today if none is selected.
 * onActionComplete reloads the day range already paged in, and loadPrevPage and loadNextPage add
 * 30 more days at either end. All three run as background tasks that hand over the same TASK_KEY
 * lock, drop items whose per-day key is already taken, and fill days with placeholder items from
 * EventItem.createBeforeOf. setLoadingState rebuilds the sectionPositions and sections arrays that
 * the SectionIndexer methods and header views read.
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
import com.quatefen.open.view.adapter.RefillListAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.Selectable;
import com.quatefen.open.view.adapter.SelectedDateAware;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;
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

/**
 * スケジュール一覧
 */
public class DataListSectionView extends PagingListAdapter implements SectionIndexer, Selectable, Refreshable, ActionCompletable, SelectedDateAware {

    /** セクションの表示位置 */
    private int[] sectionPositions = null;

    /** セクション */
    private SortableItem[] sections = null;

    /** 選択日 */
    private Integer selectedDay = null;

    /** タスク同時実行制御キー */
    static final Object TASK_KEY = new Object();

    /**
     * Only passes the context to the paging base class. The section arrays stay null until the
     * first setLoadingState, so until then the index methods answer 0 or an empty array.
     */
    public DataListSectionView(Context context) {
        super(context);
    }

    @Override
    protected EventManager getSettings() {
        // Each load task and each header colour lookup in this class goes through this
        // DATALIST-scoped manager and its refill manager.
        return EventManager.getInstance(EventManager.ManagerScope.DATALIST);
    }

    @Override
    public Object[] getSections() {
        // Returns the stored array itself, not a copy. Before any sections are built it returns an
        // empty array, so callers never get null.
        return sections == null ? new Object[0] : sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // With no sections, every section maps to row 0. Out-of-range section indexes are clamped:
        // with starts [1, 3, 7], section 5 maps to row 7 and section -2 maps to row 1.
        if (sectionPositions == null || sectionPositions.length == 0) {
            return 0;
        }
        if (section >= sectionPositions.length) {
            section = sectionPositions.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return sectionPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Scans the ascending start rows linearly; the answer is the last section whose start is
        // not after the position. With starts [1, 3, 7], row 5 stops at i = 2 and yields 1, row 9
        // passes every start and yields 2, and row 0 yields -1 because it comes before the first
        // start.
        if (sectionPositions == null) {
            return 0;
        }
        for (int i=0; i<sectionPositions.length; i++) {
            if (position < sectionPositions[i]) {
                return i - 1;
            }
        }
        return sectionPositions.length - 1;
    }

    @Override
    public boolean isRowEnabled(int position) {
        // Row 0 is never enabled, and no row is enabled until at least one section has been built.
        return position > 0 && sectionPositions != null && sectionPositions.length > 0;
    }

    @Override
    public RowAdapter.RowType getRowType(int position) {
        // Every row reports the same type, whatever its position or item.
        return RowAdapter.RowType.CAPTION_AND_NOTE;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given; otherwise inflates the shared section layout
        // without attaching it to the parent.
        if (convertView == null) {
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }
        SortableItem sectionItem = getSectionAt(position);
        // The section's day is a Julian day number. When there is no section, for example for a
        // row before the first section start, the day is null and both texts are set empty.
        Integer sectionRank = sectionItem == null ? null : sectionItem.getDay();

        TextView title = (TextView) convertView.findViewById(R.id.section_title);
        if (title != null) {
            title.setText(sectionRank == null ? ""
                    : QuatefenDateUtils.formatJulianDay(convertView.getContext(), sectionRank));
        }
        TextView note = (TextView) convertView.findViewById(R.id.section_note);
        if (note != null) {
            note.setText(sectionRank == null ? ""
                    : QuatefenDateUtils.formatRelativeDay(getContext2(), sectionRank));
        }
        ToolbarBinder.bindDefault(convertView);

        // セクションヘッダー背景色を設定する
        if (sectionRank != null) {
            // The view is tagged with the day it now shows and is held only weakly by the
            // callback. A header that is rebound to another day, or collected before the callback
            // runs, is therefore not recoloured with a stale day.
            final int sectionId = sectionRank;
            final WeakReference<View> viewRef = new WeakReference<View>(convertView);
            convertView.setTag(R.id.vtag_item, sectionId);
            SectionViews.applySectionColor(convertView, sectionId,
                    getSettings().isLoaded(sectionId, new Runnable() {
                        @Override
                        public void run() {
                            View ref = viewRef.get();
                            Object tag = ref == null ? null : ref.getTag(R.id.vtag_item);
                            // Returns early if the view is gone or its tag now names a different
                            // day, which happens when the same header view was reused for another
                            // section in the meantime.
                            if (!(tag instanceof Integer) || !tag.equals(sectionId)) {
                                return;
                            }
                            // Passes null as the callback, so this re-check hands over no further
                            // Runnable.
                            boolean loaded = getSettings().isLoaded(sectionId, null);
                            SectionViews.applySectionColor(ref, sectionId, loaded);
                        }
                    }));
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // All rows of one section resolve to the same section item and so get the same id. Rows
        // before the first section start, or rows when no sections exist, get 0.
        SortableItem section = getSectionAt(position);
        return section == null ? 0 : section.hashCode();
    }

    /**
     * get section item at position.
     * @param position target position
     * @return section item if exists
     */
    public SortableItem getSectionAt(int position) {
        // Resolves the section index first. An index of -1 (a row before the first start), or any
        // index past the array, gives null.
        int sectionIndex = getSectionForPosition(position);
        if (sections == null) {
            return null;
        }
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return null;
        }
        return sections[sectionIndex];
    }

    @Override
    public void setSelectedDate(Integer day) {
        // Only stores the day; nothing reloads until refresh runs and centres its window on it.
        // Null makes refresh use today.
        selectedDay = day;
    }

    @Override
    public void refresh() {
        // A refresh requested while a load is running is not dropped but recorded with
        // markPendingReload. onActionComplete, by contrast, simply returns in that case.
        if (isLoading()) {
            markPendingReload();
            return;
        }
        startLoading();

        // Read once, so later changes to selectedDay do not affect this load. The same day is then
        // selected in onPostExecute.
        final int julianDay = (selectedDay == null) ? QuatefenDateUtils.getTodayJulianDay() : selectedDay.intValue();

        new PageRangeLoadTask(getContext2(), this) {

            // Both fields are set by loadRefills and read in onPostExecute to widen the adapter's
            // page range to the loaded window.
            private int startDay;
            private int endDay;

            @Override
            protected Object getLock() {
                // Returns the same TASK_KEY object as the getLock of the other two tasks in this
                // class.
                return TASK_KEY;
            }

            @Override
            protected Set<SortableItem> loadRefills(Context context) {
                EventManager settings = getSettings();
                CalendarTime ct = new CalendarTime();
                ct.setJulianDay(julianDay);
                Calendar cal = Calendar.getInstance();
                // Turns the Julian day into millis so that Calendar can do the day arithmetic
                // below.
                cal.setTimeInMillis(ct.getMillisResolved(false));

                // 前１ヶ月
                cal.add(Calendar.DAY_OF_MONTH, -30);
                // For a day D, subtracting 30 days gives D - 30 here, and the later +60 gives D +
                // 30, so the window covers 61 days, both ends included.
                startDay = CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), ct.gmtOffset);

                // 次月+１ヶ月
                cal.add(Calendar.DAY_OF_MONTH, 60);
                endDay = CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), ct.gmtOffset);
                // This local copy shadows the field and serves as a forward-only cursor for
                // placeholder days. The field keeps the window start for onPostExecute.
                int startDay = this.startDay;

                // 取得したイベントから必要なデータのみをフィルタリング
                Set<SortableItem> items = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                // Holds a set of keys already taken for each day. Ordinary events and work-time
                // items are keyed by their event id, and the remaining item type by Long.MAX_VALUE
                // minus its Julian day. An item whose key is already in its day's set is skipped.
                Map<Integer, Set<Long>> filter = new HashMap<Integer, Set<Long>>();
                // The second argument is the span in days, endDay - startDay, which is 60 for this
                // window.
                Collection<SortableItem> filtered = settings.getRefillManager().getEventsInRange(this.startDay, endDay - this.startDay);

                if (filtered != null) {
                    for (SortableItem filteredItem : filtered) {
                        if (filteredItem instanceof EventItem) {
                            EventItem item = (EventItem)filteredItem;
                            // Topic events are left out of this list entirely.
                            if (!item.isTopic()) {
                                Integer day = item.getDay();
                                Set<Long> filterIds = filter.get(day);
                                if (filterIds != null && filterIds.contains(item.event.id)) {
                                    continue;
                                }
                                if (filterIds == null) {
                                    filterIds = new HashSet<Long>();
                                }
                                filterIds.add(item.event.id);
                                filter.put(day, filterIds);
                                // Before an event is added, each day from the cursor up to the day
                                // before the event gets a placeholder, unless that day's key set
                                // already holds the placeholder's id. The cursor stops on the
                                // event's day. Example: cursor 100 and an event on day 103 add
                                // placeholders for 100, 101 and 102 and leave the cursor at 103.
                                // An event dated before the cursor adds no placeholders.
                                for (; day != null && day > startDay; startDay++) {
                                    EventItem insertItem = EventItem.createBeforeOf(startDay);
                                    filterIds = filter.get(startDay);
                                    if (filterIds == null || !filterIds.contains(insertItem.event.id)) {
                                        items.add(insertItem);
                                    }
                                }
                                items.add(item);
                            }
                        } else if (filteredItem instanceof PasonaEventItem) {
                            PasonaEventItem item = (PasonaEventItem)filteredItem;
                            Integer day = item.getDay();
                            // The key depends only on the day, so this filter keeps at most one
                            // item of this type per day. Example: Julian day 2460000 gives
                            // Long.MAX_VALUE - 2460000.
                            long idMapper = Long.MAX_VALUE - item.event.julianDay;
                            Set<Long> filterIds = filter.get(day);
                            if (filterIds != null && filterIds.contains(idMapper)) {
                                continue;
                            }
                            if (filterIds == null) {
                                filterIds = new HashSet<Long>();
                            }
                            filterIds.add(idMapper);
                            filter.put(day, filterIds);
                            items.add(item);
                        } else if (filteredItem instanceof WorkTimeEvent) {
                            WorkTimeEvent item = (WorkTimeEvent)filteredItem;
                            Integer day = item.getDay();
                            // Keyed by their own event id, so several work-time items on the same
                            // day are kept as long as their ids differ.
                            long idMapper = item.event.getId();
                            Set<Long> filterIds = filter.get(day);
                            if (filterIds != null && filterIds.contains(idMapper)) {
                                continue;
                            }
                            if (filterIds == null) {
                                filterIds = new HashSet<Long>();
                            }
                            filterIds.add(idMapper);
                            filter.put(day, filterIds);
                            items.add(item);
                        }
                    }
                }

                // 残りの日付の項目を追加する
                for (; endDay >= startDay; startDay++) {
                    // Runs from the cursor through endDay inclusive, so a window with no events
                    // gets a placeholder for every day. The key sets are not consulted here; items
                    // that compare equal under DEFAULT_ORDER collapse into one in the TreeSet.
                    items.add(EventItem.createBeforeOf(startDay));
                }
                return items;
            }

            @Override
            protected void onPostExecute(Set<SortableItem> itemSets) {
                // Lets the base class take the items first. Then, through selectDate with
                // immediate false, it positions the requested day with applyBottomOffset, and
                // finally widens the page bounds to the loaded window.
                super.onPostExecute(itemSets);
                RefillListAdapter adapter = getOwner();
                if (adapter instanceof DataListSectionView) {
                    ((DataListSectionView) adapter).selectDate(julianDay, false);
                }
                if (adapter instanceof PagingListAdapter) {
                    ((PagingListAdapter) adapter).prependPage(startDay);
                    ((PagingListAdapter) adapter).appendPage(endDay);
                }
            }

        }.execute(new Void[0]);
    }

    @Override
    public void onActionComplete() {
        // The reload is skipped outright while any load is running.
        if (isLoading()) {
            return;
        }
        startLoading();

        new PageRangeLoadTask(getContext2(), this) {

            @Override
            protected Object getLock() {
                return TASK_KEY;
            }

            @Override
            protected Set<SortableItem> loadRefills(Context context) {
                EventManager settings = getSettings();
                // Reloads exactly the day range already paged in, so the list keeps its extent
                // while its events are read again.
                int startDay = getFirstPage();
                int endDay = getLastPage();

                // 取得したイベントから必要なデータのみをフィルタリング
                Set<SortableItem> items = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                Map<Integer, Set<Long>> filter = new HashMap<Integer, Set<Long>>();
                // Applies the same deduplication and placeholder filling as refresh, over the
                // current page range instead of a fresh window.
                Collection<SortableItem> filtered = settings.getRefillManager().getEventsInRange(startDay, endDay - startDay);
                for (SortableItem filteredItem : filtered) {
                    if (filteredItem instanceof EventItem) {
                        EventItem item = (EventItem)filteredItem;
                        if (!item.isTopic()) {
                            Integer day = item.getDay();
                            Set<Long> filterIds = filter.get(day);
                            if (filterIds != null && filterIds.contains(item.event.id)) {
                                continue;
                            }
                            if (filterIds == null) {
                                filterIds = new HashSet<Long>();
                            }
                            filterIds.add(item.event.id);
                            filter.put(day, filterIds);
                            for (; day != null && day > startDay; startDay++) {
                                EventItem insertItem = EventItem.createBeforeOf(startDay);
                                filterIds = filter.get(startDay);
                                if (filterIds == null || !filterIds.contains(insertItem.event.id)) {
                                    items.add(insertItem);
                                }
                            }
                            items.add(item);
                        }
                    } else if (filteredItem instanceof PasonaEventItem) {
                        PasonaEventItem item = (PasonaEventItem)filteredItem;
                        Integer day = item.getDay();
                        long idMapper = Long.MAX_VALUE - item.event.julianDay;
                        Set<Long> filterIds = filter.get(day);
                        if (filterIds != null && filterIds.contains(idMapper)) {
                            continue;
                        }
                        if (filterIds == null) {
                            filterIds = new HashSet<Long>();
                        }
                        filterIds.add(idMapper);
                        filter.put(day, filterIds);
                        items.add(item);
                    } else if (filteredItem instanceof WorkTimeEvent) {
                        WorkTimeEvent item = (WorkTimeEvent)filteredItem;
                        Integer day = item.getDay();
                        long idMapper = item.event.getId();
                        Set<Long> filterIds = filter.get(day);
                        if (filterIds != null && filterIds.contains(idMapper)) {
                            continue;
                        }
                        if (filterIds == null) {
                            filterIds = new HashSet<Long>();
                        }
                        filterIds.add(idMapper);
                        filter.put(day, filterIds);
                        items.add(item);
                    }
                }

                // 残りの日付の項目を追加する
                for (; endDay >= startDay; startDay++) {
                    items.add(EventItem.createBeforeOf(startDay));
                }
                return items;
            }

            @Override
            protected void onPostExecute(Set<SortableItem> itemSets) {
                super.onPostExecute(itemSets);
                RefillListAdapter adapter = getOwner();
                // Re-applies the unchanged page bounds after the base class has taken the items.
                if (adapter instanceof PagingListAdapter) {
                    ((PagingListAdapter) adapter).prependPage(getFirstPage());
                    ((PagingListAdapter) adapter).appendPage(getLastPage());
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    protected void setLoadingState(boolean loading, boolean refresh) {
        // Recomputes the section starts from the current rows. A section starts at each
        // non-loading row whose day differs from the last recorded day; a row with a null day
        // neither starts a section nor resets the last day. Example: rows [loading, 10, 10, 11]
        // give positions [1, 3], with the items at rows 1 and 3 as the sections.
        int count = getCount();
        List<Integer> verticalPositions = new ArrayList<Integer>();
        List<SortableItem> sections = new ArrayList<SortableItem>();
        Integer startDay = null;
        for (int i=0; i<count; i++) {
            SortableItem item = getItem(i);
            if (item instanceof PagingListAdapter.LoadingItem) {
                continue;
            }
            Integer day = item.getDay();
            if (startDay != null && startDay.equals(day)) {
                continue;
            }
            if (day != null) {
                verticalPositions.add(i);
                sections.add(item);
                startDay = day;
            }
        }
        // The loop adds to both lists together, so storeSections receives two lists of equal
        // length.
        storeSections(verticalPositions, sections);
    }

    @Override
    protected void loadPrevPage(int firstPage) {
        loadPageInDirection(Direction.PREV, firstPage);
    }

    @Override
    protected void loadNextPage(int lastPage) {
        loadPageInDirection(Direction.NEXT, lastPage);
    }

    private void loadPageInDirection(final Direction direction, final Integer triggerPage) {
        // Paging is refused while a full reload or another page load is running; the request is
        // not queued.
        if (isLoading()) {
            return;
        }
        if (isPageLoading()) {
            return;
        }
        setDirection(direction);

        new PageLoadTask(getContext2(), this, direction, triggerPage) {

            private int startPage;
            private int endPage;

            @Override
            protected Object getLock() {
                return TASK_KEY;
            }

            @Override
            protected List<SortableItem> loadPage(
                    Context context, Map<Integer, Set<Long>> currentIds,
                    Direction direction, int baseDay) {

                EventManager settings = getSettings();

                // PREV loads the days from baseDay - 30 up to baseDay, and NEXT the days from
                // baseDay up to baseDay + 30. For example, baseDay 1000 gives 970..1000 for PREV
                // and 1000..1030 for NEXT, both ends included in the placeholder loop.
                startPage = Direction.PREV.equals(direction) ? baseDay - 30 : baseDay;
                endPage = !Direction.PREV.equals(direction) ? baseDay + 30 : baseDay;

                // 取得したイベントから必要なデータのみをフィルタリング
                Collection<SortableItem> collection = settings.getRefillManager().getEventsInRange(startPage, endPage - startPage);
                int startDay = startPage;
                Set<SortableItem> items = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                if (collection != null) {
                    for (SortableItem filteredItem : collection) {
                        if (filteredItem instanceof EventItem) {
                            EventItem item = (EventItem) filteredItem;
                            if (!item.isTopic()) {
                                Integer day = item.getDay();
                                // Duplicates are judged only against currentIds, the per-day keys
                                // the load task passes in, and items accepted here are not added
                                // to it. Repeats within this batch collapse only where
                                // DEFAULT_ORDER treats them as equal.
                                Set<Long> filterIds = currentIds.get(day);
                                if (filterIds != null && filterIds.contains(item.event.id)) {
                                    continue;
                                }
                                // Uses the same forward-only placeholder cursor as refresh,
                                // starting at startPage.
                                for (; day != null && day > startDay; startDay++) {
                                    EventItem insertItem = EventItem.createBeforeOf(startDay);
                                    filterIds = currentIds.get(startDay);
                                    if (filterIds == null || !filterIds.contains(insertItem.event.id)) {
                                        items.add(insertItem);
                                    }
                                }
                                items.add(item);
                            }
                        } else if (filteredItem instanceof PasonaEventItem) {
                            PasonaEventItem item = (PasonaEventItem) filteredItem;
                            Integer day = item.getDay();
                            long idMapper = Long.MAX_VALUE - item.event.julianDay;
                            Set<Long> filterIds = currentIds.get(day);
                            if (filterIds != null && filterIds.contains(idMapper)) {
                                continue;
                            }
                            items.add(item);
                        } else if (filteredItem instanceof WorkTimeEvent) {
                            WorkTimeEvent item = (WorkTimeEvent) filteredItem;
                            Integer day = item.getDay();
                            long idMapper = item.event.getId();
                            Set<Long> filterIds = currentIds.get(day);
                            if (filterIds != null && filterIds.contains(idMapper)) {
                                continue;
                            }
                            items.add(item);
                        }
                    }
                }

                // 残りの日付の項目を追加する
                for (; endPage >= startDay; startDay++) {
                    // The remaining days up to endPage get placeholders, skipping any whose
                    // placeholder id is already in currentIds for that day.
                    EventItem inserttItem = EventItem.createBeforeOf(startDay);
                    Set<Long> filterIds = currentIds.get(startDay);
                    if (filterIds == null || !filterIds.contains(inserttItem.event.id)) {
                        items.add(inserttItem);
                    }
                }
                // Returned as a list in DEFAULT_ORDER. insertPrevItems and insertNextItems take
                // its first and last element as the new edge.
                return new ArrayList<SortableItem>(items);
            }

            @Override
            protected void insertPrevItems(List<SortableItem> addedItems) {
                PagingListAdapter adapter = getAdapter();
                if (adapter != null) {
                    boolean hasNoMore = addedItems == null || addedItems.isEmpty();
                    // When nothing came back, the edge still moves to startPage and false is
                    // passed. Otherwise the first item's rank becomes the new edge and true is
                    // passed.
                    adapter.addPrevItem(hasNoMore ? startPage : addedItems.get(0).getRank(), !hasNoMore);
                }
            }

            @Override
            protected void insertNextItems(List<SortableItem> addedItems) {
                PagingListAdapter adapter = getAdapter();
                if (adapter != null) {
                    boolean hasNoMore = addedItems == null || addedItems.isEmpty();
                    // Mirrors insertPrevItems: uses endPage when nothing came back, otherwise the
                    // rank of the last item.
                    adapter.addNextItem(hasNoMore ? endPage : addedItems.get(addedItems.size() - 1).getRank(), !hasNoMore);
                }
            }

        }.execute(new Void[0]);
    }

    private void storeSections(List<Integer> indexes, List<SortableItem> subjects) {
        // Lists of different lengths reset both arrays to null. Otherwise both are copied into new
        // arrays, which keeps sectionPositions ascending as it was built.
        if (indexes.size() != subjects.size()) {
            sectionPositions = null;
            sections = null;
        } else {
            int length = indexes.size();
            sectionPositions = new int[length];
            sections = new SortableItem[length];
            for (int i=0; i<length; i++) {
                sectionPositions[i] = indexes.get(i);
                sections[i] = subjects.get(i);
            }
        }
    }

    public boolean selectDate(int day, boolean immediate) {

        // Uses the same scan as setLoadingState, so the row found is the first row of that day's
        // section, and the search stops at the first match.
        int count = getCount();
        Integer targetDay = null;
        Integer startDay = null;
        for (int i=0; i<count; i++) {
            SortableItem item = getItem(i);
            if (item instanceof LoadingItem) {
                continue;
            }
            Integer itemDay = item.getDay();
            if (startDay != null && startDay.equals(itemDay)) {
                continue;
            }
            if (itemDay != null) {
                startDay = itemDay;
            }
            if (itemDay != null && itemDay.equals(day)) {
                targetDay = i;
                break;
            }
        }
        if (targetDay == null) {
            return false;
        }
        // goToDate passes true and gets applyTopOffset; the refresh completion passes false and
        // gets applyBottomOffset. Returns false when the day has no row yet.
        if (immediate) {
            this.applyTopOffset(targetDay);
        } else {
            this.applyBottomOffset(targetDay);
        }
        return true;
    }

    public boolean goToDate(int day) {
        // If the day has no loaded row, it becomes the selected day and refresh loads the window
        // around it, selecting the day when done. Returns true in every case.
        if (!selectDate(day, true)) {
            setSelectedDate(day);
            this.refresh();
        }
        return true;
    }

    @Override
    public boolean isSelectionEnabled() {
        // Jumps to today as a side effect. The result is goToDate's, which is always true.
        return goToDate(QuatefenDateUtils.getTodayJulianDay());
    }

    @Override
    protected int getPrevEmptyMessageId() {
        // Gives the base class the message resource for the earlier end of the list;
        // getNextEmptyMessageId gives the one for the later end.
        return R.string.datalists__view_before_schedules;
    }

    @Override
    protected int getNextEmptyMessageId() {
        return R.string.datalists__view_after_schedules;
    }

}
