/*
 * Backs a schedule list split into day sections. It loads events for a range of julian days from a
 * composite of two event loaders on a background task, removes duplicates within each day, and
 * pages in further 30-day blocks in either direction. setLoadingState rebuilds the sections from
 * the loaded items into two parallel arrays: the position of each section's first item, and that
 * item as the header. The section-index methods and getHeaderView read these arrays.
 * positionOffset shifts these internal indices to list positions. Full reloads and page loads
 * return early while a load is reported in progress.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatefen.open.CalendarSourceComposite;
import com.quatefen.open.EventLoader;
import com.quatefen.open.EventManager;
import com.quatefen.open.GoogleCalendarEventLoader;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.VisibilityMode;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.drawing.MoonPhaseDrawable;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.LunarPhaseUtils;
import com.quatefen.sdk_ui.view.refill.decor.CalendarDateUtil;
import com.quatefen.sdk_ui.view.refill.decor.InfoTextFormatter;
import com.quatefen.sdk_ui.view.refill.decor.RokuyoCalculator;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;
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

public class CalendarScheduleAdapter extends PagingListAdapter implements RowAdapter, SectionIndexAdapter, Selectable,
        AdapterAttachable, Refreshable, ActionCompletable, CalendarFilterListener {
    /**
     * Every load task started by any instance of this adapter returns this one static object from
     * getLock, so all of them share a single lock object.
     */
    static final Object LOCK = new Object();

    /**
     * Section(Date)情報のポジション一覧
     */
    private int[] sectionPositions = null;
    /**
     * Section(Date)情報のヘッダ情報一覧
     */
    private SortableItem[] sections = null;
    /**
     * Listにセットされる内部的なPositionのオフセット
     */
    private int positionOffset = 0;
    /**
     * 操作対象のカレンダー一覧
     */
    private final List<CalendarId> calendars = new ArrayList<CalendarId>();

    /**
     * Constructor
     */
    public CalendarScheduleAdapter(Context context) {
        super(context);
    }

    @Override
    protected EventManager getSettings() {
        // Every instance shares the default EventManager. getHeaderView asks it whether a day has
        // finished loading.
        return EventManager.getDefault();
    }

    @Override
    protected boolean canLoadPrev() {
        return super.canLoadPrev();
    }

    @Override
    protected boolean canLoadNext() {
        return super.canLoadNext();
    }

    @Override
    public Object[] getSections() {
        // Returns an empty array rather than null before sections exist, so index widgets get a
        // valid result.
        return sections == null ? new Object[0] : sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With no sections, every section maps to the top of the adapter's range, which is just
        // the offset.
        if(sectionPositions == null || sectionPositions.length == 0) {
            return positionOffset;
        }
        // Out-of-range indices are clamped rather than rejected. With positions [0,3,7] and offset
        // 2, index 5 becomes 2 and returns 7+2=9, and index -1 becomes 0 and returns 2.
        if(sectionIndex >= sectionPositions.length) {
            sectionIndex = sectionPositions.length - 1;
        } else if(sectionIndex < 0) {
            sectionIndex = 0;
        }
        return sectionPositions[sectionIndex] + positionOffset;
    }

    @Override
    public int getSectionForPosition(int position) {
        if(sectionPositions == null) {
            return 0;
        }
        // Walks the ascending positions and returns the section before the first one that starts
        // past the local position. With positions [0,3,7] and offset 2, position 6 is local 4,
        // which first falls below 7 at i=2, so section 1 is returned. Position 1 is local -1, so
        // it returns -1.
        for(int i=0;i<sectionPositions.length;i++) {
            if(position - positionOffset < sectionPositions[i]) {
                return i - 1;
            }
        }
        // A position at or after the last section start belongs to the last section.
        return sectionPositions.length - 1;
    }

    @Override
    public boolean isRowEnabled(int position) {
        // No row is enabled until setLoadingState has found at least one dated item.
        if(sectionPositions == null || sectionPositions.length <= 0) {
            return false;
        }
        // getSortableItem resolves the header item of the section that contains the position, not
        // the row's own item.
        SortableItem item = getSortableItem(position);
        return (item != null && !(item instanceof LoadingItem));
    }

    @Override
    public RowType getRowType(int position) {
        return RowType.CAPTION_AND_NOTE;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Inflates a new header only when the list has no recycled view to reuse.
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }

        final SortableItem sectionItem = getSortableItem(position);
        Integer sectionPosition = null;
        if(sectionItem != null) {
            // The section item's day is a julian day number. Every caption part, the moon display,
            // the relative-day note and the color below are derived from it.
            sectionPosition = sectionItem.getDay();
        }
        TextView sectionTitle = (TextView) convertView.findViewById(R.id.section_title);
        if (sectionTitle != null) {
            if (sectionPosition == null) {
                sectionTitle.setText("");
            } else {
                // The formatted date always comes first. The optional parts follow in a fixed
                // order, each added only when its calendar type check passes, and then all are
                // joined with single spaces.
                List<String> captionTxts = new ArrayList<String>();
                captionTxts.add(QuatefenDateUtils.formatJulianDay(getContext2(), sectionPosition));
                if (isCalendarTypeA()) {
                    captionTxts.add(RokuyoCalculator.getRokuyoName(getContext2(), sectionPosition));
                }
                if (isCalendarTypeB()) {
                    captionTxts.add(InfoTextFormatter.formatInfo(getContext2(), sectionPosition));
                }
                if (isCalendarTypeC()) {
                    // Because of the join, this part appears as the previous text, a space, then a
                    // slash and the label.
                    captionTxts.add(" / " +CalendarDateUtil.formatDateLabel(getContext2(), sectionPosition));
                }
                sectionTitle.setText(TextUtils.join(" ", captionTxts));
            }
        }
        ImageView moonView = (ImageView) convertView.findViewById(R.id.moon);
        TextView moonAgeView = (TextView) convertView.findViewById(R.id.moon_age);
        // The moon image and age are shown only for the type-E setting and a known day. Otherwise
        // both views are hidden, so a recycled header never keeps another day's moon.
        if (isCalendarTypeE() && sectionPosition != null) {
            if (moonAgeView != null) {
                // Shows the value from getMoonAge with one decimal place, in the default locale's
                // format.
                moonAgeView.setText(String.format("%.1f", LunarPhaseUtils.getMoonAge(sectionPosition)));
                moonAgeView.setVisibility(View.VISIBLE);
            }
            if (moonView != null) {
                moonView.setImageDrawable(new MoonPhaseDrawable(sectionPosition));
                moonView.setVisibility(View.VISIBLE);
            }
        } else {
            if (moonAgeView != null) {
                moonAgeView.setVisibility(View.GONE);
            }
            if (moonView != null) {
                moonView.setVisibility(View.GONE);
            }
        }
        TextView sectionNote = (TextView) convertView.findViewById(R.id.section_note);
        if (sectionNote != null) {
            sectionNote.setText(sectionPosition == null ? "" : QuatefenDateUtils.formatRelativeDay(getContext2(), sectionPosition));
        }
        ToolbarBinder.bindDefault(convertView);

        if (sectionPosition != null) {
            final int tag = sectionPosition;
            // A weak reference keeps the pending callback from holding a discarded header view in
            // memory.
            final WeakReference<View> viewRef = new WeakReference<View>(convertView);
            // The day is stored as a tag so the callback below can tell whether this view still
            // shows the same day when loading finishes.
            convertView.setTag(R.id.vtag_item, tag);
            // Colors the header right away from the current loaded state. The Runnable is handed
            // to isLoaded so the color can be reapplied later.
            SectionViews.applySectionColor(convertView, sectionPosition, getSettings().isLoaded(sectionPosition, new Runnable(){
                @Override
                public void run() {
                    /**
                     * View再利用された後にロードが完了した場合には何もしない
                     */
                    View view = viewRef.get();
                    Object viewTag = (view == null ? null : view.getTag(R.id.vtag_item));
                    // The color is skipped when the view is gone, has no integer tag, or has been
                    // reused for another day, so a late callback never recolors the wrong header.
                    if (!(viewTag instanceof Integer) || !viewTag.equals(tag)) {
                        return;
                    }
                    // Asks again without a callback, because this run only needs the current
                    // state.
                    boolean completed = getSettings().isLoaded(tag, null);
                    SectionViews.applySectionColor(view, tag, completed);
                }
            }));
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        SortableItem item = getSortableItem(position);
        // Rows in the same section resolve to the same header item, so they share an ID and one
        // header. A position with no section gets ID 0.
        return (item == null ? 0 : item.hashCode());
    }

    public SortableItem getSortableItem(int position) {
        // This may be -1 for positions before the first section start. The range check below turns
        // that into null.
        int sectionPosition = getSectionForPosition(position);
        if (sections == null) {
            return null;
        }
        if (sectionPosition < 0 || sectionPosition >= sections.length) {
            return null;
        }
        return sections[sectionPosition];
    }

    @Override
    protected Integer getEventColor(EventData event) {
        // Returns null for every event, so this adapter supplies no per-event color.
        return null;
    }

    @Override
    protected int getPrevEmptyMessageId() {
        return R.string.timeviews__view_before_dates;
    }

    @Override
    protected int getNextEmptyMessageId() {
        return R.string.timeviews__view_after_dates;
    }

    @Override
    public void setCalendars(List<CalendarId> calendars) {
        // Replaces the whole list. A null argument leaves it empty, and loads then return no
        // items.
        this.calendars.clear();
        if(calendars != null) {
            this.calendars.addAll(calendars);
        }
    }

    @Override
    public void refresh() {
        // The adapter's first and last page numbers are passed as the julian-day bounds of a full
        // reload of everything already paged in.
        loadRange(getFirstPageNumber(), getLastPageNumber());
    }

    public void loadRange(final int fromJulianDay, final int toJulianDay) {
        // A reload requested during another load is recorded with markPendingReload instead of
        // starting a second task.
        if(isLoading()) {
            markPendingReload();
            return;
        }
        startLoading();

        final List<CalendarId> list = new ArrayList<CalendarId>(calendars);
        // The consumer is captured now, on the calling thread, so onPostExecute can reattach the
        // same adapter after the data changes.
        final AdapterConsumer consumer = (getAdapter() instanceof AdapterConsumer ? (AdapterConsumer)getAdapter() : null);
        new PageRangeLoadTask(getContext2(), this) {
            @Override
            protected Object getLock() {
                return LOCK;
            }

            @Override
            protected Set<SortableItem> loadRefills(Context context) {
                // アダプタがNULLの場合はデータを取得しない
                final RefillListAdapter adapter = getOwner();
                // Returns no items when the owning adapter is gone or no calendars are selected.
                if(adapter == null) {
                    return null;
                }
                if(list.isEmpty()) {
                    return null;
                }
                // Converts each selected calendar to its pair form, keeping the selection order,
                // for orderByColumns below.
                StringLongPair[] calendars = new StringLongPair[list.size()];
                for(int i=0; i<list.size(); i++) {
                    calendars[i] = list.get(i).toPair();
                }
                EventRepository repository = new CalendarSourceComposite(context,
                        new EventLoader(context), new GoogleCalendarEventLoader(context));
                repository.getQueryBuilder()
                        .sortAscending()
                        .orderByColumns(calendars);
                final boolean showAttachCalendarName = adapter.shouldShowAttachments(adapter.getAttachCalendarNameSetting());
                final VisibilityMode attachEditor = adapter.getAttachEditorSetting();

                // The TreeSet keeps items in DEFAULT_ORDER. Items that compare as equal under that
                // order also collapse into one.
                Set<SortableItem> items = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                //同一日時のイベントidをチェック
                Map<Integer, Set<Long>> resultIdMap = new HashMap<Integer, Set<Long>>();
                // The second argument is the range length in days. A range from 2460000 to 2460060
                // asks for 60 days starting at 2460000.
                Collection<SortableItem> events = new EventListCache(repository)
                        .getEventsInRange(fromJulianDay, toJulianDay - fromJulianDay);
                if(events != null) {
                    for (SortableItem item : events) {
                        if(item instanceof EventItem) {
                            EventItem event = (EventItem) item;
                            // Events for which isTopic returns true are dropped from this list
                            // entirely.
                            if(event.isTopic()) {
                                continue;
                            }

                            Set<Long> resultIds = resultIdMap.get(event.getDay());
                            if(resultIds == null || !resultIds.contains(event.event.id)) {
                                if(resultIds == null) {
                                    resultIds = new HashSet<Long>();
                                }
                                resultIds.add(event.event.id);
                                resultIdMap.put(event.getDay(), resultIds);

                                // Display flags are set only on events that are kept, using the
                                // settings read once before the loop.
                                event.event.showCalendarName = showAttachCalendarName;
                                event.event.showAttachment = adapter.shouldShowAttachment(event, attachEditor);
                                items.add(item);
                            }
                        } else if(item instanceof PasonaEventItem) {
                            PasonaEventItem event = (PasonaEventItem)item;
                            Integer day = event.getDay(); // current day
                            // For items of this kind the key is derived from the day number, for
                            // example 2460000 gives Long.MAX_VALUE minus 2460000. Such keys sit at
                            // the top of the long range, above typical event ids.
                            long id = Long.MAX_VALUE - event.event.julianDay; // reducing possibility of conflict of id
                            Set<Long> resultIds = resultIdMap.get(day);
                            if(resultIds == null || !resultIds.contains(id)) {
                                if(resultIds == null) {
                                    resultIds = new HashSet<Long>();
                                }
                                resultIds.add(id);
                                resultIdMap.put(day, resultIds);
                                items.add(item);
                            }
                        } else if(item instanceof WorkTimeEvent) {
                            WorkTimeEvent event = (WorkTimeEvent)item;
                            Integer day = event.getDay(); // current day
                            // For work-time items the start time in milliseconds is the key, so
                            // two entries starting at the same instant on one day count as one.
                            long id = event.event.getStartMillis();
                            Set<Long> resultIds = resultIdMap.get(day);
                            if(resultIds == null || !resultIds.contains(id)) {
                                if(resultIds == null) {
                                    resultIds = new HashSet<Long>();
                                }
                                resultIds.add(id);
                                resultIdMap.put(day, resultIds);
                                items.add(item);
                            }
                        }
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(Set<SortableItem> result) {
                super.onPostExecute(result);
                RefillListAdapter adapter = getOwner();
                // After the data is set, the loaded bounds are recorded as the first and last
                // pages, so later paging continues outward from this range.
                if(adapter instanceof PagingListAdapter) {
                    ((PagingListAdapter) adapter).prependPage(fromJulianDay);
                    ((PagingListAdapter) adapter).appendPage(toJulianDay);
                }
                if(consumer != null) {
                    consumer.attachAdapter(getAdapter());
                }
            }
        }.execute();

    }

    @Override
    public void onActionComplete() {
        // Unlike loadRange, a request made during a load is dropped without marking a pending
        // reload.
        if(isLoading()) {
            return; // まだロード中だから何もしない
        }
        startLoading();

        final List<CalendarId> list = new ArrayList<CalendarId>(calendars);
        final AdapterConsumer consumer = (getAdapter() instanceof AdapterConsumer ? (AdapterConsumer)getAdapter() : null);
        new PageRangeLoadTask(getContext2(), this) {
            @Override
            protected Object getLock() {
                return LOCK;
            }

            @Override
            protected Set<SortableItem> loadRefills(Context context) {
                // アダプタがNULLの場合はデータを取得しない
                final RefillListAdapter adapter = getOwner();
                if(adapter == null) {
                    return null;
                }
                if(list.isEmpty()) {
                    return null;
                }
                StringLongPair[] calendars = new StringLongPair[list.size()];
                for(int i=0; i<list.size(); i++) {
                    calendars[i] = list.get(i).toPair();
                }
                EventRepository repository = new CalendarSourceComposite(context,
                        new EventLoader(context), new GoogleCalendarEventLoader(context));
                repository.getQueryBuilder()
                        .sortAscending()
                        .orderByColumns(calendars);
                final boolean showAttachCalendarName = adapter.shouldShowAttachments(adapter.getAttachCalendarNameSetting());
                final VisibilityMode attachEditor = adapter.getAttachEditorSetting();

                // The range comes from the task's own first and last pages rather than from
                // arguments, so the same span already shown is reloaded.
                int firstPage = this.getFirstPage();
                int lastPage = this.getLastPage();

                Set<SortableItem> items = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                //同一日時のイベントidをチェック
                Map<Integer, Set<Long>> resultIdMap = new HashMap<Integer, Set<Long>>();
                Collection<SortableItem> events = new EventListCache(repository)
                        .getEventsInRange(firstPage, lastPage - firstPage);
                if(events != null) {
                    for (SortableItem item : events) {
                        if(item instanceof EventItem) {
                            EventItem event = (EventItem) item;
                            if(event.isTopic()) {
                                continue;
                            }

                            Set<Long> resultIds = resultIdMap.get(event.getDay());
                            if(resultIds == null || !resultIds.contains(event.event.id)) {
                                if(resultIds == null) {
                                    resultIds = new HashSet<Long>();
                                }
                                resultIds.add(event.event.id);
                                resultIdMap.put(event.getDay(), resultIds);

                                event.event.showCalendarName = showAttachCalendarName;
                                event.event.showAttachment = adapter.shouldShowAttachment(event, attachEditor);
                                items.add(item);
                            }
                        } else if(item instanceof PasonaEventItem) {
                            PasonaEventItem event = (PasonaEventItem)item;
                            Integer day = event.getDay(); // current day
                            long id = Long.MAX_VALUE - event.event.julianDay; // reducing possibility of conflict of id
                            Set<Long> resultIds = resultIdMap.get(day);
                            if(resultIds == null || !resultIds.contains(id)) {
                                if(resultIds == null) {
                                    resultIds = new HashSet<Long>();
                                }
                                resultIds.add(id);
                                resultIdMap.put(day, resultIds);
                                items.add(item);
                            }
                        } else if(item instanceof WorkTimeEvent) {
                            WorkTimeEvent event = (WorkTimeEvent)item;
                            Integer day = event.getDay(); // current day
                            long id = event.event.getStartMillis();
                            Set<Long> resultIds = resultIdMap.get(day);
                            if(resultIds == null || !resultIds.contains(id)) {
                                if(resultIds == null) {
                                    resultIds = new HashSet<Long>();
                                }
                                resultIds.add(id);
                                resultIdMap.put(day, resultIds);
                                items.add(item);
                            }
                        }
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(Set<SortableItem> result) {
                super.onPostExecute(result);
                RefillListAdapter adapter = getOwner();
                // Records the task's span as the adapter's page bounds once the reloaded items are
                // in place.
                if(adapter instanceof PagingListAdapter) {
                    ((PagingListAdapter) adapter).prependPage(this.getFirstPage());
                    ((PagingListAdapter) adapter).appendPage(this.getLastPage());
                }
                if(consumer != null) {
                    consumer.attachAdapter(getAdapter());
                }
            }
        }.execute();
    }

    @Override
    protected void loadPrevPage(int julianDay) {
        loadPage(Direction.PREV, julianDay);
    }

    @Override
    protected void loadNextPage(int julianDay) {
        loadPage(Direction.NEXT, julianDay);
    }

    private void loadPage(final Direction direction, final Integer julianDay) {
        // Paging waits while a full reload runs, and also while another page load runs.
        if(isLoading()) {
            return; // まだロード中だから何もしない
        }
        if (isPageLoading()) {
            return; // ページのロード中なので何もしない
        }

        // The direction is set before the task starts, so the task and the adapter agree on which
        // edge is being extended.
        setDirection(direction);

        final List<CalendarId> list = new ArrayList<CalendarId>(calendars);
        // Each page covers 30 days that end at the given day going back, or start at it going
        // forward. Going back from 2460100 loads 2460070 to 2460100. Going forward from 2460100
        // loads 2460100 to 2460130.
        final int start = (Direction.PREV.equals(direction) ? julianDay - 30 : julianDay);
        final int end   = (Direction.PREV.equals(direction) ? julianDay : julianDay + 30);
        new PageLoadTask(getContext2(), this, direction, julianDay) {
            @Override
            protected Object getLock() {
                return LOCK;
            }

            @Override
            protected List<SortableItem> loadPage(Context context, Map<Integer, Set<Long>> resultIdMap, Direction direction, int pageJulianDay) {
                // アダプタがNULLの場合はデータを取得しない
                final RefillListAdapter adapter = getAdapter();
                if(adapter == null) {
                    return null;
                }

                if(list.isEmpty()) {
                    return null;
                }
                StringLongPair[] calendars = new StringLongPair[list.size()];
                for(int i=0; i<list.size(); i++) {
                    calendars[i] = list.get(i).toPair();
                }
                final EventRepository repository = new CalendarSourceComposite(context,
                        new EventLoader(context), new GoogleCalendarEventLoader(context));
                repository.getQueryBuilder()
                        .sortAscending()
                        .orderByColumns(calendars);

                final boolean showAttachCalendarName = adapter.shouldShowAttachments(adapter.getAttachCalendarNameSetting());
                final VisibilityMode attachEditor = adapter.getAttachEditorSetting();

                Collection<SortableItem> events = new EventListCache(repository)
                        .getEventsInRange(start, end - start);
                Set<SortableItem> result = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                if(events != null) {
                    for(SortableItem item : events) {
                        if(item instanceof EventItem) {
                            EventItem event = (EventItem)item;
                            if(event.isTopic()) {
                                continue;
                            }
                            Set<Long> resultIds = resultIdMap.get(event.getDay());
                            if(resultIds != null && resultIds.contains(event.event.id)) {
                                continue; // already included
                            }
                            event.event.showCalendarName = showAttachCalendarName;
                            event.event.showAttachment = adapter.shouldShowAttachment(event, attachEditor);
                            result.add(item);
                        } else if(item instanceof PasonaEventItem) {
                            PasonaEventItem event = (PasonaEventItem)item;
                            Integer day = event.getDay(); // current day
                            long id = Long.MAX_VALUE - event.event.julianDay; // reducing possibility of conflict of id
                            Set<Long> resultIds = resultIdMap.get(day);
                            if(resultIds != null && resultIds.contains(id)) {
                                continue; // already included
                            }
                            result.add(item);
                        } else if(item instanceof WorkTimeEvent) {
                            WorkTimeEvent event = (WorkTimeEvent)item;
                            Integer day = event.getDay(); // current day
                            long id = event.event.getStartMillis();
                            Set<Long> resultIds = resultIdMap.get(day);
                            if(resultIds != null && resultIds.contains(id)) {
                                continue; // already included
                            }
                            result.add(item);
                        }
                    }
                }
                // Returns the sorted items as a list, so the insert methods can read the first and
                // last items by index.
                return new ArrayList<SortableItem>(result);
            }

            @Override
            protected void insertPrevItems(List<SortableItem> items) {
                PagingListAdapter adapter = getAdapter();
                if(adapter != null) {
                    boolean empty = (items == null || items.isEmpty());
                    // When the page is empty, the page's start day becomes the new boundary, and
                    // false tells the adapter nothing was found. Otherwise the earliest item's
                    // rank is used.
                    int rank = (empty ? start : items.get(0).getRank());
                    adapter.addPrevItem(rank, !empty);
                }
            }

            @Override
            protected void insertNextItems(List<SortableItem> items) {
                PagingListAdapter adapter = getAdapter();
                if(adapter != null) {
                    boolean empty = (items == null || items.isEmpty());
                    // Mirrors insertPrevItems: the page's end day, or the latest item's rank,
                    // becomes the new boundary after the page.
                    int rank = (empty ? end : items.get(items.size() - 1).getRank());
                    adapter.addNextItem(rank, !empty);
                }
            }
        }.execute();
    }

    @Override
    protected void setLoadingState(boolean prevPageLoading, boolean nextPageLoading) {
        // Rebuilds the section index from the whole current item list each time the loading state
        // changes, so sections follow inserted pages and loading rows.
        int count = getCount();

        List<Integer> sectionPositions = new ArrayList<Integer>();
        List<SortableItem> sectionItems = new ArrayList<SortableItem>();

        Integer prevDay = null;
        for(int i=0; i<count; i++) {
            SortableItem item = getItem(i);
            if(item instanceof LoadingItem) {
                continue;
            }
            Integer day = item.getDay();
            // A section starts at each item whose day differs from the previous dated item.
            // Loading rows and undated items start none, and undated items leave prevDay
            // unchanged. The items [loading, day 10, day 10, day 11] give positions [1,3].
            if((prevDay == null || !prevDay.equals(day)) && day != null) {
                sectionPositions.add(i);
                sectionItems.add(item);
                prevDay = day;
            }
        }
        setSections(sectionPositions, sectionItems);
    }

    @Override
    public void setPosition(int positionOffset) {
        // This offset is added to section positions and to the scroll offsets, not to
        // findPosition's result.
        this.positionOffset = positionOffset;
    }

    private void setSections(List<Integer> sectionPositions, List<SortableItem> sectionItems) {
        // Mismatched lists clear both arrays instead of leaving them half-filled, so the section
        // methods fall back to their no-section results.
        if(sectionPositions.size() != sectionItems.size()) {
            this.sectionPositions = null;
            this.sections = null;
            return;
        }
        int size = sectionPositions.size();
        this.sectionPositions = new int[size];
        this.sections = new SortableItem[size];
        for(int i=0; i<size; i++) {
            this.sectionPositions[i] = sectionPositions.get(i);
            this.sections[i] = sectionItems.get(i);
        }
    }

    public int getPositionOffset() {
        return positionOffset;
    }

    @Override
    protected void applyBottomOffset(int position) {
        // Adds the list offset to the internal index before the base class applies the scroll.
        super.applyBottomOffset(position + getPositionOffset());
    }

    @Override
    protected void applyTopOffset(int position) {
        super.applyTopOffset(position + getPositionOffset());
    }

    public int findPosition(Integer julianDay) {
        // Scans in order and returns the index of the first non-loading item on the given day, or
        // -1. The index is internal, without positionOffset.
        int count = getCount();
        Integer position = null;
        for(int i=0; i<count; i++) {
            SortableItem item = getItem(i);
            if(item instanceof LoadingItem) {
                // ページングアイテムはイベントとして取得しない
                continue;
            }
            // equalsNullable compares the Integer days, so a null julianDay matches only undated
            // items.
            if(ValueUtils.equalsNullable(item.getDay(), julianDay)) {
                position = i;
                break;
            }
        }

        return position == null ? -1 : position;
    }

    private boolean scrollToValue(int julianDay, boolean top) {
        int position = findPosition(julianDay);
        if(position < 0) {
            return false;
        } else {
            if(top) {
                // top chooses whether the found item is aligned through the top offset or the
                // bottom offset.
                applyTopOffset(position);
            } else {
                applyBottomOffset(position);
            }
            return true;
        }
    }

    /**
     * 対象の日付のイベントまでスクロールする
     *
     * @return イベントが存在しスクロールが完了する場合はTRUE
     * 　　　　イベントが存在せずスクロールできない場合はFALSE
     */
    public boolean scrollToDay(int julianDay, boolean top) {
        if(scrollToValue(julianDay, top)) {
            return true;
        } else {
            // Converts the julian day to milliseconds, then uses Calendar date arithmetic to step
            // 30 days back and 60 days forward from that point. It turns both back into julian
            // days using the same GMT offset.
            CalendarTime time = new CalendarTime();
            time.setJulianDay(julianDay);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time.getMillisResolved(false));
            c.add(Calendar.DATE, -30);
            int start = CalendarTime.julianDayWithOffset(c.getTimeInMillis(), time.gmtOffset);
            c.add(Calendar.DATE, 60);
            int end = CalendarTime.julianDayWithOffset(c.getTimeInMillis(), time.gmtOffset);
            // Starts loading a 60-day window centered on the day, but still returns false. A
            // caller has to scroll again after the load if it wants to reach the day.
            loadRange(start, end);
            return false;
        }
    }

    public boolean scrollToDayTop(int julianDay) {
        // Always aligns the day to the top.
        return scrollToDay(julianDay, true);
    }

    @Override
    public boolean isSelectionEnabled() {
        // Scrolls to today's first item as a side effect. It returns true only when today is
        // already loaded, and otherwise starts a load around today and returns false.
        int julianDay = QuatefenDateUtils.getTodayJulianDay();
        return scrollToDayTop(julianDay);
    }
}
