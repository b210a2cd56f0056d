/*
 * Shows calendar items as a list split into one section per Julian day, loading each day range in
 * background tasks and keeping an index from list rows to day sections for headers and fast
 * scrolling. Full-range loads (refresh, moveToDay, onActionComplete) and one-sided paging loads
 * (loadPrevPage/loadNextPage) fetch items for a day range from the settings' refill manager. They
 * skip topic items and per-day duplicates, and add an item from EventItem.createBeforeOf for each
 * day in the range. setLoadingState scans the adapter's items and rebuilds the
 * sectionStarts/sections arrays, which the section, header and row methods read, all shifted by
 * dayOffset. The load side (BEFORE or AFTER) stops paging past the anchor page, and subclasses
 * supply getLoadKey, used as each task's lock, and refreshState.
 */
package com.quatefen.open.view.section;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.define.VisibilityMode;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.AdapterConsumer;
import com.quatefen.open.view.adapter.DateLoadingAdapter;
import com.quatefen.open.view.adapter.PagingListAdapter;
import com.quatefen.open.view.adapter.RefillListAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.Selectable;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.drawing.MoonPhaseDrawable;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.LunarPhaseUtils;
import com.quatefen.sdk_ui.view.refill.decor.CalendarDateUtil;
import com.quatefen.sdk_ui.view.refill.decor.InfoTextFormatter;
import com.quatefen.sdk_ui.view.refill.decor.RokuyoCalculator;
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

public abstract class SectionedDayListView extends DateLoadingAdapter implements RowAdapter, SectionIndexAdapter, Selectable, AdapterAttachable, Refreshable, ActionCompletable {
    /**
     * Adapter positions, not counting dayOffset, where each day section begins, in ascending order
     * and parallel to sections; null until the first setLoadingState.
     */
    private int[] sectionStarts = null;
    /**
     * First item of each section, at the same index as sectionStarts; getSections exposes it and
     * getSectionAt returns from it.
     */
    private SortableItem[] sections = null;
    /**
     * Count of rows placed ahead of the adapter's items, set through setPosition; added when
     * mapping a section to a row and subtracted when mapping a row back to a section.
     */
    private int dayOffset = 0;
    /**
     * Default zone ID last seen by checkKeyChanged, first captured after the constructor's
     * refreshState call.
     */
    private String cachedKey = null;

    private final String logTag = getClass().getSimpleName();

    /**
     * refreshState runs inside this constructor, so a subclass override runs before that
     * subclass's own field initializers have executed.
     */
    public SectionedDayListView(Context context, DateLoadingAdapter.LoadSide side) {
        super(context, side);
        refreshState();
        cachedKey = TimeZoneManager.getInstance().getDefaultZoneId();
    }
    /**
     * 設定保持クラスを返す
     */
    @Override
    protected EventManager getSettings() {
        // Every load and every header color lookup goes through this shared TIMEVIEW-scoped
        // manager.
        return EventManager.getInstance(EventManager.ManagerScope.TIMEVIEW);
    }

    @Override
    protected boolean canLoadPrev() {
        // On the AFTER side the list may not grow to days before the anchor, so loading earlier
        // pages stops once the anchor is the first page; otherwise the base rule decides.
        if (LoadSide.AFTER.equals(getSide())) {
            // 先方向へは遡らない
            Integer anchor = getAnchor();
            if (anchor != null && anchor.equals(getFirstPageNumber())) {
                return false;
            }
        }
        return super.canLoadPrev();
    }

    @Override
    protected boolean canLoadNext() {
        // Mirror of canLoadPrev: on the BEFORE side the list stops growing past the anchor once
        // the anchor is the last page.
        if (LoadSide.BEFORE.equals(getSide())) {
            // 後方向へは進まない
            Integer anchor = getAnchor();
            if (anchor != null && anchor.equals(getLastPageNumber())) {
                return false;
            }
        }
        return super.canLoadNext();
    }

    @Override
    public boolean isLoadable() {
        // True only when the anchor is set and sits at the edge this side may not cross: the last
        // page for BEFORE, the first page for AFTER; any other side gives false.
        switch (getSide()) {
            case BEFORE: {
                Integer anchor = getAnchor();
                return anchor == null || !anchor.equals(getLastPageNumber()) ? false : true;
            }
            case AFTER: {
                Integer anchor = getAnchor();
                return anchor == null || !anchor.equals(getFirstPageNumber()) ? false : true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public Object[] getSections() {
        // An empty array instead of null when no sections have been built yet.
        return sections == null ? new Object[0] : sections;
    }

    @Override
    public int getPositionForSection(int i) {
        // With no sections every section maps to the first row after the leading rows.
        if (sectionStarts == null || sectionStarts.length == 0) {
            return dayOffset;
        }
        // Out-of-range section indexes are clamped; for starts {0,3,7} and dayOffset 2, index 5
        // becomes 2 and returns 7 + 2 = 9, while index -1 returns 0 + 2 = 2.
        if (i >= sectionStarts.length) {
            i = sectionStarts.length - 1;
        }
        else if (i < 0) {
            i = 0;
        }
        return sectionStarts[i] + dayOffset;
    }

    @Override
    public int getSectionForPosition(int i) {
        if (sectionStarts == null) {
            return 0;
        }
        for (int index=0; index < sectionStarts.length; index++) {
            if (i - dayOffset < sectionStarts[index]) {
                return index - 1;
            }
        }
        return sectionStarts.length - 1;
    }

    @Override
    public boolean isRowEnabled(int i) {
        // Without sections every row is disabled.
        if (sectionStarts == null || sectionStarts.length <= 0) {
            return false;
        }
        // Rows before the first section get null from getSectionAt and are disabled as well.
        SortableItem event = getSectionAt(i);
        return event != null && !(event instanceof LoadingItem);
    }

    @Override
    public RowType getRowType(int i) {
        // Every row uses the same row type.
        return RowType.CAPTION_AND_NOTE;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        // Reuses a recycled header view when given one, so every part below must set or reset its
        // widgets rather than leave them as they are.
        if (view == null) {
            view = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }
        SortableItem event = getSectionAt(i);
        Integer day = event == null ? null : event.getDay();

        // 日付表示
        {
            TextView wTitle = (TextView) view.findViewById(R.id.section_title);
            if (wTitle != null) {
                // Without a day the title is blanked so a recycled view does not keep the previous
                // day's text.
                if (day == null) {
                    wTitle.setText("");
                }
                else {
                    // Each calendar type flag adds its part independently, so several can show at
                    // once; joining with a space gives, for example, parts "A" and " / B" as "A  /
                    // B".
                    List<String> parts = new ArrayList<String>();
                    parts.add(QuatefenDateUtils.formatJulianDay(getContext2(), day));
                    if (isCalendarTypeA()) {
                        parts.add(RokuyoCalculator.getRokuyoName(getContext2(), day));
                    }
                    if (isCalendarTypeB()) {
                        parts.add(InfoTextFormatter.formatInfo(getContext2(), day));
                    }
                    if (isCalendarTypeC()) {
                        parts.add(" / " + CalendarDateUtil.formatDateLabel(getContext2(), day));
                    }
                    wTitle.setText(TextUtils.join(" ", parts));
                }
            }
        }

        // 月表示
        {
            ImageView wMoon = (ImageView) view.findViewById(R.id.moon);
            TextView wMoonAge = (TextView) view.findViewById(R.id.moon_age);
            // The moon widgets are shown only for calendar type E with a known day and set to GONE
            // otherwise, so a recycled header never keeps another day's moon.
            if (isCalendarTypeE() && day != null) {
                if (wMoonAge != null) {
                    // Moon age is shown to one decimal place, formatted with the default locale.
                    wMoonAge.setText(String.format("%.1f", LunarPhaseUtils.getMoonAge(day)));
                    wMoonAge.setVisibility(View.VISIBLE);
                }
                if (wMoon != null) {
                    wMoon.setImageDrawable(new MoonPhaseDrawable(day));
                    wMoon.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (wMoonAge != null) {
                    wMoonAge.setVisibility(View.GONE);
                }
                if (wMoon != null) {
                    wMoon.setVisibility(View.GONE);
                }
            }
        }

        // 補足表示
        {
            TextView wNote = (TextView) view.findViewById(R.id.section_note);
            if (wNote != null) {
                // Blank when there is no day, for the same recycling reason as the title.
                wNote.setText(day == null ? "" : QuatefenDateUtils.formatRelativeDay(getContext2(), day));
            }
        }

        ToolbarBinder.bindDefault(view);

        // 日別背景色表示
        {
            // The view is tagged with its day so that a late callback can tell whether the view
            // still shows that day.
            if (day != null) {
                final int key = day;
                // A weak reference lets the pending callback not keep a discarded header view
                // alive.
                final WeakReference<View> viewRef = new WeakReference<View>(view);
                view.setTag(R.id.vtag_item, day);
                SectionViews.applySectionColor(view, key,
                        getSettings().isLoaded(key, new Runnable() {
                            @Override
                            public void run() {
                                View v = viewRef.get();
                                Object tag = v == null ? null : v.getTag(R.id.vtag_item);
                                // Header views are recycled, so by the time the callback runs this
                                // view may show another day; repainting it then would give it the
                                // wrong day's color.
                                if (!(tag instanceof Integer && tag.equals(key))) {
                                    // まだターゲットではないので何もしない
                                    return;
                                }
                                final boolean enabled = getSettings().isLoaded(key, null);
                                SectionViews.applySectionColor(v, key, enabled);
                            }
                        }));
            }
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows of one section share the same section item and therefore the same header ID, which
        // groups them under one header; rows with no section get 0.
        SortableItem item = getSectionAt(position);
        return item == null ? 0 : item.hashCode();
    }

    public SortableItem getSectionAt(int position) {
        // The section index can be -1 or out of range for rows outside the built sections; both
        // give null.
        int s = getSectionForPosition(position);
        if (sections == null) {
            return null;
        }
        if (s >= 0 && s < sections.length) {
            return sections[s];
        }
        return null;
    }

    public boolean isSyncing() {
        // Reports the same flag as the full-range load state used by the load methods.
        return isLoading();
    }

    /**
     * Returns true once per change of the default zone ID and stores the new ID; the second
     * comparison inside the lock keeps two threads from both reporting the same change.
     */
    private boolean checkKeyChanged() {
        String cand = TimeZoneManager.getInstance().getDefaultZoneId();
        if (!ValueUtils.equalsIgnoringEmpty(cachedKey, cand)) {
            synchronized (this) {
                if (!ValueUtils.equalsIgnoringEmpty(cachedKey, cand)) {
                    cachedKey = cand;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void refresh() {
        // loadRangeThen repeats the zone check and state refresh itself; the ones here run even
        // when no load follows.
        checkKeyChanged();
        // 設定/ロード状態キャッシュ更新
        refreshState();
        // A null period means nothing is loaded, and the list keeps its current items.
        Pair<Integer, Integer> range = getInitLoadingPeriod(10);
        if (range == null) {
            return;
        }
        loadRange(range.first, range.second);
    }
    private void loadRange(int from, int to) {
        // Full-range load with no follow-up action.
        loadRangeThen(from, to, null);
    }
    /**
     * Follow-up run on the main thread side after a full-range load has been delivered.
     */
    private interface SectionCallback {
        void onLoaded();
    }
    private void loadRangeThen(final int from, final int to, final SectionCallback callback) {
        // While another full-range load runs, only a pending reload is marked; the callback is not
        // kept, so a scroll requested through moveToDay at that moment does not follow.
        if (isLoading()) {
            markPendingReload();
            return;
        }
        startLoading();
        checkKeyChanged();
        // 設定/ロード状態キャッシュ更新
        refreshState();
        // The consumer is captured now and given the adapter again after the result is delivered.
        final AdapterConsumer consumer = getAdapter() instanceof AdapterConsumer ? (AdapterConsumer) getAdapter() : null;
        // The lock key is captured when the load starts, so the task keeps using it even if
        // getLoadKey later returns another object.
        final Object loadKey = getLoadKey();
        PageRangeLoadTask task = new PageRangeLoadTask(getContext2(), this) {
            @Override
            protected Object getLock() {
                return loadKey;
            }

            @Override
            protected Set<SortableItem> loadRefills(Context context) {
                final RefillListAdapter adapter = getOwner();
                // An adapter that is gone yields a null result instead of a list.
                if (adapter == null) {
                    return null;
                }
                final EventManager settings = getSettings();
                final boolean showCalendarName = adapter.shouldShowAttachments(adapter.getAttachCalendarNameSetting());
                final VisibilityMode showCompany = adapter.getAttachEditorSetting();

                // rank is the next day in [from, to] that has not yet received its createBeforeOf
                // item.
                int rank = from;
                // The TreeSet keeps items in DEFAULT_ORDER and drops any item that compares equal
                // to one already present.
                Set<SortableItem> result = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                Map<Integer, Set<Long>> existingItems = new HashMap<Integer, Set<Long>>();
                // The second argument is the length of the range, so from 100 and to 110 ask for
                // 10 days.
                Collection<SortableItem> all = settings.getRefillManager().getEventsInRange(from, to - from);
                if (all != null) {
                    for (SortableItem s : all) {
                        if (s instanceof EventItem) {
                            EventItem e = (EventItem) s;
                            if (e.isTopic()) {
                                continue;
                            }
                            Integer day = e.getDay();
                            // Duplicate IDs are tracked per day, so the same event listed twice on
                            // one day appears once, while the same event on two days appears on
                            // both.
                            Set<Long> existing = existingItems.get(day);
                            if (existing != null && existing.contains(e.event.id)) {
                                continue;
                            }
                            if (existing == null) {
                                existing = new HashSet<Long>();
                            }
                            existing.add(e.event.id);
                            existingItems.put(day, existing);
                            // Gives every skipped day its createBeforeOf item before the event is
                            // added, unless that day's ID set holds -2. From 100 and an event on
                            // day 103, days 100–102 get one and rank becomes 103; an event with a
                            // null day skips this walk but is still added.
                            while (day != null && day > rank) {
                                Set<Long> placeholder = existingItems.get(rank);
                                if (placeholder == null || !placeholder.contains(-2L)) {
                                    result.add(EventItem.createBeforeOf(rank));
                                }
                                rank++;
                            }
                            e.event.showCalendarName = showCalendarName;
                            e.event.showAttachment = adapter.shouldShowAttachment(e, showCompany);
                            result.add(e);
                        } else if (s instanceof PasonaEventItem) {
                            PasonaEventItem e = (PasonaEventItem) s;
                            Integer day = e.getDay();
                            // Items of this type are keyed by Long.MAX_VALUE minus their
                            // julianDay, so one per julianDay per day is kept; they do not advance
                            // rank.
                            long longId = Long.MAX_VALUE - e.event.julianDay;
                            Set<Long> existing = existingItems.get(day);
                            if (existing != null && existing.contains(longId)) {
                                continue;
                            }
                            if (existing == null) {
                                existing = new HashSet<Long>();
                            }
                            existing.add(longId);
                            existingItems.put(day, existing);
                            result.add(e);
                        } else if (s instanceof WorkTimeEvent) {
                            WorkTimeEvent e = (WorkTimeEvent) s;
                            Integer day = e.getDay();
                            // Work-time items are deduplicated per day by their sort key and do
                            // not advance rank.
                            long longId = e.event.getSortKey();
                            Set<Long> existing = existingItems.get(day);
                            if (existing != null && existing.contains(longId)) {
                                continue;
                            }
                            if (existing == null) {
                                existing = new HashSet<Long>();
                            }
                            existing.add(longId);
                            existingItems.put(day, existing);
                            result.add(e);
                        }
                        // TODO その他未サポートイベントイベントの処理
                    }
                }
                // Closes the inclusive range: from 100 to 105 with events only on day 103, the
                // walk covered 100–102 and this loop adds 103–105, so each day gets exactly one
                // such item.
                while (to >= rank) {
                    result.add(EventItem.createBeforeOf(rank++));
                }
                return result;
            }

            @Override
            protected void onPostExecute(Set<SortableItem> sortableItems) {
                // After the base class has handled the result, the page bounds are widened to the
                // loaded range, the consumer gets the adapter again, and the callback runs last.
                super.onPostExecute(sortableItems);
                final RefillListAdapter adapter = getOwner();
                if (adapter instanceof PagingListAdapter) {
                    PagingListAdapter pageAdapter = (PagingListAdapter) adapter;
                    pageAdapter.prependPage(from);
                    pageAdapter.appendPage(to);
                }
                if (consumer != null) {
                    consumer.attachAdapter(getAdapter());
                }
                if (callback != null) {
                    callback.onLoaded();
                }
            }
        };
        task.execute();
    }

    @Override
    public void onActionComplete() {
        // Unlike loadRangeThen, a running load makes this return without marking a pending reload.
        if (isLoading()) {
            return;
        }
        startLoading();
        checkKeyChanged();
        // 設定/ロード状態キャッシュ更新
        refreshState();
        final Object loadKey = getLoadKey();
        // Reloads the span already shown, from the first to the last page, with the same filtering
        // as loadRangeThen.
        PageRangeLoadTask task = new PageRangeLoadTask(getContext2(), this) {
            @Override
            protected Object getLock() {
                return loadKey;
            }

            @Override
            protected Set<SortableItem> loadRefills(Context context) {
                final RefillListAdapter adapter = getOwner();
                if (adapter == null) {
                    return null;
                }
                final EventManager settings = getSettings();
                final boolean showCalendarName = adapter.shouldShowAttachments(adapter.getAttachCalendarNameSetting());
                final VisibilityMode showCompany = adapter.getAttachEditorSetting();
                // The page bounds are read when loadRefills runs, not when the task is created.
                int from = getFirstPage();
                int to = getLastPage();

                int rank = from;
                Set<SortableItem> result = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                Map<Integer, Set<Long>> existingItems = new HashMap<Integer, Set<Long>>();
                Collection<SortableItem> all = settings.getRefillManager().getEventsInRange(from, to - from);
                if (all != null) {
                    for (SortableItem s : all) {
                        if (s instanceof EventItem) {
                            EventItem e = (EventItem) s;
                            if (e.isTopic()) {
                                continue;
                            }
                            Integer day = e.getDay();
                            Set<Long> existing = existingItems.get(day);
                            if (existing != null && existing.contains(e.event.id)) {
                                continue;
                            }
                            if (existing == null) {
                                existing = new HashSet<Long>();
                            }
                            existing.add(e.event.id);
                            existingItems.put(day, existing);
                            while (day != null && day > rank) {
                                Set<Long> placeholder = existingItems.get(rank);
                                if (placeholder == null || !placeholder.contains(-2L)) {
                                    result.add(EventItem.createBeforeOf(rank));
                                }
                                rank++;
                            }
                            e.event.showCalendarName = showCalendarName;
                            e.event.showAttachment = adapter.shouldShowAttachment(e, showCompany);
                            result.add(e);
                        } else if (s instanceof PasonaEventItem) {
                            PasonaEventItem e = (PasonaEventItem) s;
                            Integer day = e.getDay();
                            long longId = Long.MAX_VALUE - e.event.julianDay;
                            Set<Long> existing = existingItems.get(day);
                            if (existing != null && existing.contains(longId)) {
                                continue;
                            }
                            if (existing == null) {
                                existing = new HashSet<Long>();
                            }
                            existing.add(longId);
                            existingItems.put(day, existing);
                            result.add(e);
                        } else if (s instanceof WorkTimeEvent) {
                            WorkTimeEvent e = (WorkTimeEvent) s;
                            Integer day = e.getDay();
                            long longId = e.event.getSortKey();
                            Set<Long> existing = existingItems.get(day);
                            if (existing != null && existing.contains(longId)) {
                                continue;
                            }
                            if (existing == null) {
                                existing = new HashSet<Long>();
                            }
                            existing.add(longId);
                            existingItems.put(day, existing);
                            result.add(e);
                        }
                        // TODO その他未サポートイベントイベントの処理
                    }
                }
                while (to >= rank) {
                    result.add(EventItem.createBeforeOf(rank++));
                }
                return result;
            }

            @Override
            protected void onPostExecute(Set<SortableItem> sortableItems) {
                // The page bounds are read again here; unlike loadRangeThen, no consumer is given
                // the adapter again and no callback runs.
                super.onPostExecute(sortableItems);
                final RefillListAdapter adapter = getOwner();
                if (adapter instanceof PagingListAdapter) {
                    PagingListAdapter pageAdapter = (PagingListAdapter) adapter;
                    pageAdapter.prependPage(getFirstPage());
                    pageAdapter.appendPage(getLastPage());
                }
            }
        };
        task.execute();
    }

    @Override
    protected void loadPrevPage(int day) {
        // Both directions share loadAdjacent, which asks the base class for the period next to the
        // given day.
        loadAdjacent(Direction.PREV, day);
    }

    @Override
    protected void loadNextPage(int day) {
        loadAdjacent(Direction.NEXT, day);
    }

    private void loadAdjacent(Direction direction, Integer anchor) {
        // A null period means there is nothing to load on that side.
        final Pair<Integer, Integer> pair = getDiffLoadingPeriod(direction, anchor, 10);
        if (pair == null) {
            return;
        }
        // Nothing starts if the full-range load or the side flag checked by isPageLoading is active,
        // so only one load runs at a time.
        if (isLoading()) {
            return;
        }
        if (isPageLoading()) {
            return;
        }
        // The direction is recorded before the task starts.
        setDirection(direction);
        final Object loadKey = getLoadKey();
        // The lock key is captured now, as in the full-range loads.
        PageLoadTask task = new PageLoadTask(getContext2(), this, direction, anchor) {
            @Override
            protected Object getLock() {
                return loadKey;
            }

            @Override
            protected List<SortableItem> loadPage(Context context, Map<Integer, Set<Long>> rawItems, Direction direction, int offset) {
                final RefillListAdapter adapter = getAdapter();
                if (adapter == null) {
                    return null;
                }
                final EventManager settings = getSettings();
                final boolean showCalendarName = adapter.shouldShowAttachments(adapter.getAttachCalendarNameSetting());
                final VisibilityMode showCompany = adapter.getAttachEditorSetting();

                int from = pair.first;
                int to = pair.second;
                int rank = from;
                Collection<SortableItem> all = settings.getRefillManager().getEventsInRange(from, to - from);
                Set<SortableItem> result = new TreeSet<SortableItem>(SortableItem.DEFAULT_ORDER);
                if (all != null) {
                    for (SortableItem s : all) {
                        if (s instanceof EventItem) {
                            EventItem e = (EventItem) s;
                            if (e.isTopic()) {
                                continue;
                            }
                            Integer day = e.getDay();
                            Set<Long> existing = rawItems.get(day);
                            if (existing != null && existing.contains(e.event.id)) {
                                continue;
                            }
                            // Same day walk as the full-range loads, but the -2 check reads
                            // rawItems.
                            while (day != null && day > rank) {
                                Set<Long> placeholder = rawItems.get(rank);
                                if (placeholder == null || !placeholder.contains(-2L)) {
                                    result.add(EventItem.createBeforeOf(rank));
                                }
                                rank++;
                            }
                            e.event.showCalendarName = showCalendarName;
                            e.event.showAttachment = adapter.shouldShowAttachment(e, showCompany);
                            result.add(e);
                        } else if (s instanceof PasonaEventItem) {
                            PasonaEventItem e = (PasonaEventItem) s;
                            Integer day = e.getDay();
                            long longId = Long.MAX_VALUE - e.event.julianDay;
                            Set<Long> existing = rawItems.get(day);
                            if (existing != null && existing.contains(longId)) {
                                continue;
                            }
                            result.add(e);
                        } else if (s instanceof WorkTimeEvent) {
                            WorkTimeEvent e = (WorkTimeEvent) s;
                            Integer day = e.getDay();
                            long longId = e.event.getSortKey();
                            Set<Long> existing = rawItems.get(day);
                            if (existing != null && existing.contains(longId)) {
                                continue;
                            }
                            result.add(e);
                        }
                        // TODO その他未サポートイベントイベントの処理
                    }
                }
                // The tail fill here also skips days whose rawItems set holds -2.
                while (to >= rank) {
                    Set<Long> placeholder = rawItems.get(rank);
                    if (placeholder == null || !placeholder.contains(-2L)) {
                        result.add(EventItem.createBeforeOf(rank));
                    }
                    rank++;
                }
                // Returned as a list in DEFAULT_ORDER.
                return new ArrayList<>(result);
            }

            // The new first page is the rank of the first returned item, or the period start when
            // nothing came back; for period 90–99 with items starting at rank 90, prependPage(90).
            @Override
            protected void insertPrevItems(List<SortableItem> prevItems) {
                Integer from = pair.first;
                PagingListAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapter.prependPage(prevItems == null || prevItems.isEmpty() ? from : prevItems.get(0).getRank());
                }
            }

            @Override
            protected void insertNextItems(List<SortableItem> nextItems) {
                Integer to = pair.second;
                PagingListAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapter.appendPage(nextItems == null || nextItems.isEmpty() ? to : nextItems.get(nextItems.size() - 1).getRank());
                }
            }
        };
        task.execute();
    }

    @Override
    protected void setLoadingState(boolean prepending, boolean appending) {
        synchronized (this) {
            int count = getCount();
            Integer lastDay = null;
            List<Integer> starts = new ArrayList<Integer>();
            List<SortableItem> origins = new ArrayList<SortableItem>();
            // A section starts at each item whose day is non-null and differs from the last day
            // seen; loading items and null days are skipped but still count as positions. Days
            // [5,5,loading,6,null,6,7] give starts {0,3,6}.
            for (int i = 0; i < count; i++) {
                SortableItem lvi = getItem(i);
                if (lvi instanceof LoadingItem) {
                    continue;
                }
                Integer day = lvi.getDay();
                if ((lastDay == null || !lastDay.equals(day)) && day != null) {
                    starts.add(i);
                    origins.add(lvi);
                    lastDay = day;
                }
            }
            updateSections(starts, origins);
        }
    }

    @Override
    public void setPosition(int offset) {
        // Only the offset changes; the section arrays keep positions without it.
        dayOffset = offset;
    }
    private void updateSections(List<Integer> sectionStarts, List<SortableItem> sections) {
        // The two lists must pair up by index; mismatched sizes clear both arrays, so there are no
        // sections at all.
        if (sectionStarts.size() != sections.size()) {
            this.sectionStarts = null;
            this.sections = null;
            return;
        }
        int s = sectionStarts.size();
        this.sectionStarts = new int[s];
        this.sections = new SortableItem[s];
        for (int i=0; i<s; i++) {
            this.sectionStarts[i] = sectionStarts.get(i);
            this.sections[i] = sections.get(i);
        }
    }

    public int getDayOffset() {
        return dayOffset;
    }

    /**
     * Scroll positions are shifted by dayOffset so they count the leading rows too.
     */
    @Override
    protected void applyBottomOffset(int position) {
        super.applyBottomOffset(position + getDayOffset());
    }
    @Override
    protected void applyTopOffset(int position) {
        super.applyTopOffset(position + getDayOffset());
    }

    public int findPositionOfDay(Integer day) {
        // Finds the first item, skipping loading items, whose day matches; gives -1 when none
        // does.
        Integer position = null;
        int i=0, count= getCount();
        for (; i<count; i++) {
            SortableItem item = getItem(i);
            if (item instanceof LoadingItem) {
                continue;
            }
            Integer current = item.getDay();
            if (ValueUtils.equalsNullable(current, day)) {
                position = i;
                break;
            }
        }
        return position == null ? -1 : position;
    }

    /**
     * Scrolls only when the day is already in the list: top aligns it with the top edge, otherwise
     * the bottom edge.
     */
    private boolean scrollToIfPresent(final int day, final boolean top) {
        int position = findPositionOfDay(day);
        if (position < 0) {
            return false;
        }
        if (top) {
            applyTopOffset(position);
        }
        else {
            applyBottomOffset(position);
        }
        return true;
    }

    public boolean moveToDay(final int day, final boolean top) {
        // A day already in the list is scrolled to right away, and only then is true returned.
        if (scrollToIfPresent(day, top)) {
            return true;
        }
        Integer anchor = getAnchor();
        // Without an anchor there is no side limit to clamp against, so nothing is loaded.
        if (anchor == null) {
            return false;
        }
        // 飛び先の前後の期間を読み込む
        final CalendarTime ct = new CalendarTime();
        ct.setJulianDay(day);
        // Calendar.add steps whole calendar days, giving a window of 10 days before and after the
        // target day.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ct.getMillisResolved(false));
        cal.add(Calendar.DAY_OF_MONTH, -10);
        int from = CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), ct.gmtOffset);
        cal.add(Calendar.DAY_OF_MONTH, 20);
        int to = CalendarTime.julianDayWithOffset(cal.getTimeInMillis(), ct.gmtOffset);
        // The window is clamped to the anchor's side and kept at least 10 days wide. BEFORE,
        // anchor 1000, day 995: 985–1005 becomes 985–1000. AFTER, anchor 1000, day 995: from
        // becomes 1000, to becomes 1010, and 995 lies outside.
        if (LoadSide.BEFORE.equals(getSide())) {
            to = to > anchor ? anchor : to;
            if (to - from < 10) {
                from = to - 10;
            }
        } else {
            from = from < anchor ? anchor : from;
            if (to - from < 10) {
                to = from + 10;
            }
        }
        if (AppBuildConfig.debugEnabled) Log.d(logTag,
                "moveToDay : " + new CalendarTime(from) + " - " + new CalendarTime(to));
        // A scroll follows the load only if the day stays inside the clamped window; otherwise the
        // window is loaded without scrolling.
        if (from <= day && day <= to) {
            // 読み込み後にスクロール
            final WeakReference<SectionedDayListView> ownerRef = new WeakReference<SectionedDayListView>(this);
            loadRangeThen(from, to, new SectionCallback() {
                @Override
                public void onLoaded() {
                    SectionedDayListView owner = ownerRef.get();
                    if (owner != null) {
                        owner.scrollToIfPresent(day, top);
                    }
                }
            });
        }
        else {
            // 範囲読み込み
            loadRange(from, to);
        }
        // Returns false whenever a load was started, even if a scroll happens once it finishes.
        return false;
    }
    /**
     * Jumps with the day aligned to the top.
     */
    public boolean jumpToDay(final int day) {
        return moveToDay(day, true);
    }
    @Override
    public boolean isSelectionEnabled() {
        // Jumps to today as a side effect and returns true only when today was already in the
        // list.
        return jumpToDay(QuatefenDateUtils.getTodayJulianDay());
    }

    /**
     * Returned as the lock of every load task, captured when that load starts.
     */
    protected abstract Object getLoadKey();
    /**
     * Called from the constructor and before every full-range load, including onActionComplete.
     */
    protected abstract void refreshState();

    @Override
    protected Integer getEventColor(EventData e) {
        // No per-event color is given here.
        return null;
    }

    /**
     * Returns 0 here; subclasses may override it.
     */
    protected int getBaseOffset() {
        return 0;
    }

    @Override
    protected int getPrevEmptyMessageId() {
        return 0;
    }

    @Override
    protected int getNextEmptyMessageId() {
        return 0;
    }
}
