/*
 * Combines several event repositories into one event source for the calendar screen, and adds
 * events from a day cache and a work-calendar access class when its own flags ask for it. Each
 * query first builds selections for its own builder and for every source, then gathers the
 * sources' results into one collection. It passes that collection to the listeners and then
 * returns it. The inner builder keeps no query of its own. Its setters forward to every source's
 * builder, and the calendar, keyword and work-calendar calls also set the flags and calendar ID
 * that getEventsInRange reads, so those calls must come before a range query to take effect.
 */
package com.quatefen.open;

import android.content.Context;

import com.quatefen.open.pasona.calendar.CalendarEventCache;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.PasonaEventAccess;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.repository.EventRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * カレンダー画面へのイベント提供元を複数指定します。
 */
public class CalendarSourceComposite extends EventQueryBase {
    /** イベント提供元 */
    private Set<EventRepository> sources = new HashSet<EventRepository>();
    /** 勤務カレンダーのイベントを対象とするか否か */
    private boolean workCalendarEnabled;
    /** 日別キャッシュのイベントを除外するか否か */
    private boolean workCalendarHidden;
    /** 表示対象のPECカレンダーのID */
    private String pecId;

    /**
     * インスタンスを構築します。
     * @param context
     * @param sources イベント提供元
     */
    public CalendarSourceComposite(Context context, EventRepository... sources) {
        this(context, EventManager.ManagerScope.DEFAULT, sources);
    }

    /**
     * インスタンスを構築します。
     * @param context
     * @param sources イベント提供元
     */
    public CalendarSourceComposite(Context context, EventManager.ManagerScope scope, EventRepository... sources) {
        super(context, scope);
        // Sources are held in a HashSet, so a repository passed twice is queried once, and sources
        // are not asked in argument order.
        this.sources.addAll(Arrays.asList(sources));
    }

    @Override
    protected EventRepository.QueryBuilder createTask() {
        // The returned builder forwards each call to the sources' builders and is the only code
        // that changes the work-calendar flags and the calendar ID.
        return new SourceFilterBuilder();
    }

    @Override
    public Collection<BaseEntity> getEvents() {
        List<BaseEntity> list = new ArrayList<BaseEntity>();
        Context context = getContext();
        // The returned Selection is not used; the call is made only for its effect on builder
        // state before the sources are asked.
        getQueryBuilder().buildSelection(context);
        for(EventRepository repository : sources) {
            repository.getQueryBuilder().buildSelection(context);
            list.addAll(repository.getEvents());
        }
        // Results are concatenated source by source with duplicates kept, and the listeners get
        // the full long range as bounds because this query has no time window.
        notifyListeners(Long.MIN_VALUE, Long.MAX_VALUE, true, list);
        return list;
    }

    @Override
    public Collection<BaseEntity> getEventsPage(int page, int limit) {
        List<BaseEntity> list = new ArrayList<BaseEntity>();
        Context context = getContext();
        getQueryBuilder().buildSelection(context);
        for(EventRepository repository : sources) {
            repository.getQueryBuilder().buildSelection(context);
            // Each source applies page and limit by itself, so one composite page can hold up to
            // limit times the number of sources entries.
            list.addAll(repository.getEventsPage(page, limit));
        }
        notifyListeners(Long.MIN_VALUE, Long.MAX_VALUE, true, list);
        return list;
    }

    @Override
    public Collection<BaseEntity> getEventsInRange(int startDay, int endDay) {
        // A HashSet is used here, so an entity returned by more than one source or cache is kept
        // once by its equals and hashCode, and the result has no defined order.
        Set<BaseEntity> list = new HashSet<BaseEntity>();
        Context context = getContext();
        getQueryBuilder().buildSelection(context);
        for(EventRepository repository : sources) {
            repository.getQueryBuilder().buildSelection(context);
            list.addAll(repository.getEventsInRange(startDay, endDay));
        }

        // The visibility preference counts as true until it is stored.
        boolean visible = context.getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE).getBoolean("PASONA_VISIBLE", true);

        //カレンダーID指定
        if(pecId != null) {
            // Both ends are inclusive: startDay 10 and endDay 12 ask the cache for days 10, 11 and
            // 12; if endDay is below startDay, no day is read.
            for (int i = startDay; i <= endDay; i++) {
                list.addAll(CalendarEventCache.getEventsForCalendarDay(pecId, i));
            }
        }
        //勤務カレンダーが無効だったらここまで
        if(workCalendarEnabled) {
            // The hidden flag is part of the loop condition and does not change inside it, so when
            // it is set no cached day is read at all.
            for (int i = startDay; !workCalendarHidden && i <= endDay; i++) {
                Collection<EventLink> events = CalendarEventCache.getEventsForDay(i);
                if(events != null) {
                    list.addAll(events);
                }
            }
            // The access call takes a start day and a count: 10 to 12 gives 12 - 10 + 1 = 3. With
            // the hidden flag set the events are added whatever the stored preference says; with
            // it clear they follow the preference, which counts as true until stored.
            if(workCalendarHidden || visible) {
                list.addAll(PasonaEventAccess.getEventsInRange(context, startDay, endDay - startDay + 1));
            }
        }

        // Unlike the other queries, the listeners get the requested day numbers as bounds.
        notifyListeners(startDay, endDay, true, list);

        return list;
    }

    @Override
    public Collection<BaseEntity> getEventsFrom(long indexTime) {
        List<BaseEntity> list = new ArrayList<BaseEntity>();
        Context context = getContext();
        getQueryBuilder().buildSelection(context);
        for(EventRepository repository : sources) {
            // Only this query skips sources that are not ready and tolerates a null collection
            // from a source.
            if(!repository.isReady(context)) {
                continue;
            }
            repository.getQueryBuilder().buildSelection(context);
            Collection<BaseEntity> collection = repository.getEventsFrom(indexTime);
            if(collection != null) {
                list.addAll(collection);
            }
        }

        // The window starts at indexTime with no upper bound, and the flag passed is false where
        // the other queries pass true.
        notifyListeners(indexTime, Long.MAX_VALUE, false, list);
        return list;
    }

    @Override
    public boolean isReady(Context context) {
        // The composite is ready once any one source is ready; with no sources it is never ready.
        for(EventRepository repository : sources) {
            if(repository.isReady(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each interface method on this builder is routed to one of the named methods below, and
     * several names share a target: clearColumns and expand both reach clearAll, setDistinct and
     * setRecurring both reach setWorkCalendarEnabled.
     */
    private class SourceFilterBuilder extends EventQueryBase.BaseQueryBuilder {
        /**
         * 各カレンダーの条件を展開し、カレンダーの選択状態をリセットします。
         */
        public SourceFilterBuilder clearAll() {
            // Every source's builder gets expand, and then the flags and the calendar ID are all
            // cleared.
            for(EventRepository repository : sources) {
                repository.getQueryBuilder().expand();
            }
            resetState();
            return this;
        }

        /**
         * 勤務カレンダーのイベントを対象にするか否かを指定します。
         * @param enabled
         */
        public SourceFilterBuilder setWorkCalendarEnabled(boolean enabled) {
            for(EventRepository repository : sources) {
                repository.getQueryBuilder().setRecurring(enabled);
            }
            // After this call the hidden flag is always the inverse of enabled: true means cached
            // days are read and the access query follows the preference, false skips all
            // work-calendar events.
            workCalendarEnabled = enabled;
            workCalendarHidden = !enabled;
            return this;
        }

        /**
         * 各カレンダーに対し、カレンダー（ソース）の表示/非表示を指定します。
         * @param visibled カレンダーの表示状態
         */
        public SourceFilterBuilder setVisibleFlag(boolean visibled) {
            for(EventRepository repository : sources) {
                // Forwarded as setExpand; no flag of the composite changes here.
                repository.getQueryBuilder().setExpand(visibled);
            }
            return this;
        }

        /**
         * 各カレンダーにフラグを指定します。
         * @param flag カレンダー項目のフラグ
         */
        public SourceFilterBuilder setHiddenFlag(boolean flag) {
            for(EventRepository repository : sources) {
                // Forwarded to each source as setSortAscending; no flag of the composite changes.
                repository.getQueryBuilder().setSortAscending(flag);
            }
            return this;
        }

        /**
         * 各カレンダーのフラグ指定をクリアします。
         */
        public SourceFilterBuilder clearSources() {
            for(EventRepository repository : sources) {
                // Forwarded as the no-argument sortAscending on each source.
                repository.getQueryBuilder().sortAscending();
            }
            return this;
        }

        @Override
        public EventQueryBase.BaseQueryBuilder setForced(boolean force) {
            // setForced takes the same path as setHiddenFlag.
            return setHiddenFlag(force);
        }

        /**
         * 指定されたカレンダーを対象にします。
         * 先頭のカレンダーの種類により勤務カレンダー及びPECカレンダーの状態を切り替えます。
         */
        public SourceFilterBuilder applyCalendarFilters(StringLongPair... ids) {
            for(EventRepository repository : sources) {
                // The pairs go to every source before the type check, whatever type the first pair
                // has.
                repository.getQueryBuilder().orderByColumns(ids);
            }

            // Only the first pair decides the mode; an empty array throws
            // ArrayIndexOutOfBoundsException here.
            CalendarType type = CalendarType.valueOfSelf(ids[0].first);
            switch (type) {
                case PASONA:
                {
                    // Work-calendar events are turned on with the hidden flag set, so
                    // getEventsInRange skips the day cache and always adds the access-class
                    // events; no calendar ID is kept.
                    workCalendarEnabled = true;
                    workCalendarHidden = true;
                    pecId = null;
                    break;
                }
                case PEC: {
                    //PEC単体選択時
                    pecId = CalendarEventCache.lookupString(ids[0].second);
                    // The ID is looked up from the pair's number, so only that calendar's cached
                    // days are added, while work-calendar events are turned off.
                    workCalendarEnabled = false;
                    workCalendarHidden = false;
                    break;
                }
                default: {
                    // Any other type clears flags and ID, so a range query returns only what the
                    // sources give.
                    resetState();
                }
            }

            return this;
        }

        /**
         * キーワードによるフィルターです。
         * 勤務時間のキーワードが含まれる場合は勤務カレンダーを対象にします。
         */
        public SourceFilterBuilder applyKeywordFilters(String... names) {
            for(EventRepository repository : sources) {
                repository.getQueryBuilder().orderByNames(names);
            }
            boolean containsWorkTime = false;
            // Names are compared exactly with equals; a null entry throws NullPointerException.
            for(String name : names) {
                if(name.equals(EntryKind.WORK_TIME)) {
                    containsWorkTime = true;
                }
            }
            // A keyword can only turn work events on, never off, and the hidden flag and calendar
            // ID are left as they were.
            workCalendarEnabled = workCalendarEnabled || containsWorkTime;

            return this;
        }

        private void resetState() {
            workCalendarEnabled = false;
            workCalendarHidden = false;
            pecId = null;
        }

        @Override
        public EventRepository.Selection buildSelection(Context context) {
            for(EventRepository repository : sources) {
                repository.getQueryBuilder().buildSelection(context);
            }
            // Both parts are null because all filtering is done by the sources' builders.
            return new EventRepository.Selection(null, null);
        }

        @Override
        public void reset() {
            // Only the sources are reset; the composite's flags and calendar ID keep their values.
            for(EventRepository repository : sources) {
                repository.getQueryBuilder().reset();
            }
        }

        /**
         * The append methods are empty because this builder writes no SQL of its own.
         */
        @Override
        public void appendOrder(Context context, StringBuilder builder, List selectionArgs) {

        }

        @Override
        public void appendSqlColumns(Context context, StringBuilder builder, List selectionArgs, StringLongPair...ids) {
        }

        @Override
        public void appendSqlNames(Context context, StringBuilder builder, List selectionArgs, String... names) {
        }

        @Override
        public void appendSqlFlag(Context context, StringBuilder builder, List selectionArgs, boolean visible) {

        }

        @Override
        public void appendOrderFlag(Context context, StringBuilder builder, List selectionArgs, boolean inverse) {
        }

        @Override
        public void appendOrderNames(Context context, StringBuilder builder, List selectionArgs, String[] names) {
        }

        @Override
        public EventQueryBase.BaseQueryBuilder clearColumns() {
            return clearAll();
        }

        @Override
        public EventQueryBase.BaseQueryBuilder setDistinct(boolean noChange) {
            return setWorkCalendarEnabled(noChange);
        }

        @Override
        public EventQueryBase.BaseQueryBuilder addCalendarFilter(StringLongPair[] pairs) {
            return applyCalendarFilters(pairs);
        }

        @Override
        public EventQueryBase.BaseQueryBuilder addKeywordFilter(String[] names) {
            return applyKeywordFilters(names);
        }

        @Override
        public EventQueryBase.BaseQueryBuilder clearForced() {
            return clearSources();
        }

        @Override
        public EventQueryBase.BaseQueryBuilder setEnabled(boolean enabled) {
            return setVisibleFlag(enabled);
        }

        /**
         * orderByColumns and addCalendarFilter both reach applyCalendarFilters, which in turn
         * calls orderByColumns on each source.
         */
        @Override
        public EventRepository.QueryBuilder orderByColumns(StringLongPair[] ids) {
            return applyCalendarFilters(ids);
        }

        @Override
        public EventRepository.QueryBuilder orderByNames(String[] names) {
            return applyKeywordFilters(names);
        }

        @Override
        public EventRepository.QueryBuilder sortAscending() {
            return clearSources();
        }

        @Override
        public EventRepository.QueryBuilder setSortAscending(boolean ascending) {
            return setHiddenFlag(ascending);
        }

        @Override
        public EventRepository.QueryBuilder expand() {
            return clearAll();
        }

        @Override
        public EventRepository.QueryBuilder setExpand(boolean expand) {
            return setVisibleFlag(expand);
        }

        @Override
        public EventRepository.QueryBuilder setRecurring(boolean noChange) {
            return setWorkCalendarEnabled(noChange);
        }
    }
}
