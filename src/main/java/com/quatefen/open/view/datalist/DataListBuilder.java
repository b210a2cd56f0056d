/*
 * Builds the flat list of rows for the data list from two event caches and the stored event for
 * one day. The setters choose the day and the important and to-do ranges. load() then appends rows
 * in this order: the important and to-do sections when no day is chosen, an optional date header
 * with the day's stored event, a section header for the day, that day's entries, and the recent
 * topics in groups. Headers are numbered from one running counter that passes through the helpers;
 * each helper takes the last index used and returns the new one.
 */
package com.quatefen.open.view.datalist;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.quatefen.open.EventManager;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_db.PasonaEventAccess;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DataListBuilder {
    protected final String tag;

    /**
     * Held weakly, so a pending build does not keep the context reachable; load() returns null
     * once it has been collected.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Julian day to show. Null means today, and only then are the important and to-do sections
     * built.
     */
    private Integer selectedDay;
    /**
     * Millisecond bounds (first to second) that are converted to julian days when the list is
     * built; a null range skips its section.
     */
    private Pair<Long, Long> importantRange;
    private Pair<Long, Long> todoRange;

    public DataListBuilder(Context context) {
        tag = getClass().getSimpleName();
        selectedDay = null;
        contextRef = new WeakReference<Context>(context);
    }

    public void setSelectedDay(Integer selectedDay) {
        this.selectedDay = selectedDay;
    }

    public void setImportantRange(final Pair<Long, Long> importantRange) {
        this.importantRange = importantRange;
    }

    public void setTodoRange(final Pair<Long, Long> todoRange) {
        this.todoRange = todoRange;
    }

    /**
     * Builds a new list on each call, in display order, or returns null when the context is gone.
     */
    public List<DataListItem> load() {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        // Running header counter; each header takes ++index, so the first header gets 1. With an
        // important section, a to-do section and a stored event, those headers get 1 and 2, the
        // date header 3, and the day header 4. Topic headers then start at 5, because
        // addTopicItems receives index + 1 and post-increments.
        long index = 0;
        boolean updated = false;

        List<DataListItem> items = new ArrayList<DataListItem>();
        // Important items, the day bucket and the recent topics come from the DATALIST-scope
        // manager's cache; to-dos come from the DEFAULT-scope one.
        final EventManager eventManager = EventManager.getInstance(EventManager.ManagerScope.DEFAULT);
        final EventManager dataListManager = EventManager.getInstance(EventManager.ManagerScope.DATALIST);

        if (selectedDay == null) {
            if (importantRange != null) {
                index = addImportantItems(context, dataListManager.getRefillManager(), items, index);
            }
            if (todoRange != null) {
                index = addTodoItems(context, eventManager.getRefillManager(), items, index);
            }
        }
        Date todayDate = new Date();
        DateHeaderItem dateHeader = new DateHeaderItem();
        SharedPreferences pref = context.getSharedPreferences("PASONA_CALENDAR_SET_PREFS", Context.MODE_PRIVATE);
        // The stored event and the date header title are looked up only when this preference flag
        // is true, which is the default when it is unset.
        boolean isVisibleInPrefs = pref.getBoolean("PASONA_VISIBLE", true);
        Integer todayJulianDay = QuatefenDateUtils.toJulianDay(todayDate);
        final SectionHeaderItem topItem = new SectionHeaderItem();
        final String sectionTitle, headerTitle;
        final ContractEventItem contractEventItem;
        CalendarTime calendarTime = new CalendarTime(selectedDay);
        // The today title is used only when a day is chosen and it equals today. A null selection
        // goes to the other branch, whose section title formats today's date with its weekday.
        if (selectedDay != null && selectedDay.equals(todayJulianDay)) {
            sectionTitle = context.getString(R.string.todays_topics_and_date, QuatefenDateUtils.formatEventDate(context, calendarTime));
            if(isVisibleInPrefs) {
                QuatefenContract.PasonaEvent contractEvent = PasonaEventAccess.findEventByJulianDay(context, todayJulianDay);
                contractEventItem = new ContractEventItem(context, contractEvent);
                headerTitle = context.getString(R.string.PASONA_data_list_header_today, QuatefenDateUtils.formatEventDate(context, calendarTime));
            }else{
                headerTitle = null;
                contractEventItem = null;
            }
        } else {
            sectionTitle = context.getString(R.string.topics_and_date, QuatefenDateUtils.formatDateWithWeekday(context, todayDate));
            if(isVisibleInPrefs) {
                headerTitle = context.getString(R.string.PASONA_data_list_header_other, QuatefenDateUtils.formatEventDate(context, calendarTime));
                QuatefenContract.PasonaEvent contractEvent = PasonaEventAccess.findEventByJulianDay(context, selectedDay);
                contractEventItem = new ContractEventItem(context, contractEvent);
            }else{
                headerTitle = null;
                contractEventItem = null;
            }
        }

        topItem.title = sectionTitle;
        dateHeader.title = headerTitle;

        // The date header and the stored event are added only when the lookup found an event,
        // because ContractEventItem keeps a null event otherwise. When nothing is found,
        // dateHeader stays out of the list with index 0.
        if(contractEventItem != null && contractEventItem.event != null){
            items.add(dateHeader);
            items.add(contractEventItem);
            dateHeader.index = ++index;
            dateHeader.events = new ArrayList<QuatefenContract.PasonaEvent>();
        }
        // The day header is added whether or not the day has entries, and it is numbered after any
        // date header.
        topItem.items = new ArrayList<EventData>();
        topItem.index = ++index;
        items.add(topItem);

        // Defaults to today and is overridden by a chosen day; both headers record the day that is
        // shown.
        int julianDay = QuatefenDateUtils.toJulianDay(todayDate);
        if (selectedDay != null) {
            julianDay = selectedDay.intValue();
        }
        dateHeader.julianDay = julianDay;
        topItem.julianDay = julianDay;

        // Loads the day's bucket from the DATALIST cache; the second argument is false at this
        // point.
        DayBucket dayBucket = dataListManager.getRefillManager().getEntryOrLoad(julianDay, updated);
        if (dayBucket != null && dayBucket.getItemCount() > 0) {
            // その日の項目を追加（終了済みの予定は除く）
            for (SortableItem sortableItem : dayBucket.getItemList()) {
                // Cached events become list EventItems unless they have finished. Stored events
                // become ContractEventItems and work-time entries become SimpleEventItems; other
                // item types are dropped.
                if (sortableItem instanceof com.quatefen.sdk_ui.view.refill.eventlist.EventItem) {
                    com.quatefen.sdk_ui.view.refill.eventlist.EventItem src = (com.quatefen.sdk_ui.view.refill.eventlist.EventItem) sortableItem;
                    if (src.isFinished()) {
                        continue;
                    }
                    items.add(new com.quatefen.open.view.datalist.EventItem(src));
                }else if(sortableItem instanceof com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem){
                    com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem src = (com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem) sortableItem;
                    items.add(new com.quatefen.open.view.datalist.ContractEventItem(context, src.event));
                } else if(sortableItem instanceof WorkTimeEvent){
                    WorkTimeEvent src = (WorkTimeEvent) sortableItem;
                    items.add(new com.quatefen.open.view.datalist.SimpleEventItem(src.event));
                }
            }
        } else {
            if (items.isEmpty()) {
                // リストが空の場合は空のアイテムを追加
                EventData event = com.quatefen.sdk_ui.view.refill.eventlist.EventItem.createSynthetic(topItem.julianDay.intValue()).event;
                event.title = "";
                event.rowId = -1L;
                EventItem emptyEvent = new EventItem(event);
                items.add(emptyEvent);
            }
        }

        // 最近のトピックを追加
        index = addTopicItems(context, dataListManager.getRefillManager(), items, index + 1);

        if (items.isEmpty()) {
            // アイテムが空の場合は空のヘッダを追加
            final SectionHeaderItem headerItem = new SectionHeaderItem();
            headerItem.items = new ArrayList<EventData>();
            headerItem.index = ++index;
            headerItem.title = "";
            items.add(headerItem);
        }

        return items;
    }

    /**
     * 重要な予定項目を追加する
     * @param context Context
     * @param items リスト
     * @return 最後に割り当てたインデックス
     */
    private long addImportantItems(Context context, EventListCache cache, List<DataListItem> items, long index) {
        CalendarTime calendarTime = new CalendarTime();
        calendarTime.setNow();

        // gmtOffset is read after setMillis(importantRange.first), so both ends of the range are
        // converted to julian days with the offset in effect at the range start.
        calendarTime.setMillis(importantRange.first);
        Collection<SortableItem> events = cache.getSortedEvents(
                CalendarTime.julianDayWithOffset(importantRange.first, calendarTime.gmtOffset),
                CalendarTime.julianDayWithOffset(importantRange.second, calendarTime.gmtOffset));
        // With no items in range, no header is added and index is returned unchanged.
        if (events.size() <= 0) {
            return index;
        }

        SectionHeaderItem headerItem = new SectionHeaderItem();
        headerItem.items = new ArrayList<EventData>();
        // Only the header takes a number; the event rows under it do not.
        headerItem.index = ++index;
        headerItem.title = context.getString(R.string.important_list);
        items.add(headerItem);

        // 予定を追加
        for (SortableItem event : events) {
            // Each cached event has its kind set to Important on the object returned by the cache.
            // It is added both to the header's items and to the list; stored events and other
            // types are left out.
            if (event instanceof com.quatefen.sdk_ui.view.refill.eventlist.EventItem) {
                com.quatefen.sdk_ui.view.refill.eventlist.EventItem src = (com.quatefen.sdk_ui.view.refill.eventlist.EventItem) event;
                src.kind = SortableItem.Priority.Important;
                headerItem.items.add(src.event);
                items.add(new com.quatefen.open.view.datalist.EventItem(src));
            }else if(event instanceof com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem){
                // 表示しない
            }
        }

        return index;
    }

    /**
     * To Do 項目を追加する
     * @param context Context
     * @param items リスト
     * @return 最後に割り当てたインデックス
     */
    private long addTodoItems(Context context, EventListCache cache, List<DataListItem> items, long index) {
        // Takes every to-do from getAllEvents, then those in the to-do range, whose bounds are
        // converted using the current GMT offset.
        Collection<com.quatefen.sdk_ui.view.refill.eventlist.EventItem> allTodos = cache.getAllEvents();
        CalendarTime calendarTime = new CalendarTime();
        calendarTime.setNow();
        Collection<com.quatefen.sdk_ui.view.refill.eventlist.EventItem> weeklyTodos = cache.getFilteredEvents(
                CalendarTime.julianDayWithOffset(todoRange.first, calendarTime.gmtOffset),
                CalendarTime.julianDayWithOffset(todoRange.second, calendarTime.gmtOffset));
        // The header is added when either collection has items, and it takes one index.
        if (allTodos.size() <= 0 && weeklyTodos.size() <= 0) {
            // To Do リストが空の場合は抜ける
            return index;
        }

        // ヘッダ
        SectionHeaderItem headerItem = new SectionHeaderItem();
        headerItem.items = new ArrayList<EventData>();
        headerItem.index = ++index;
        headerItem.title = context.getString(R.string.todo_list);
        items.add(headerItem);

        for (com.quatefen.sdk_ui.view.refill.eventlist.EventItem event : allTodos) {
            event.kind = SortableItem.Priority.ToDo;
            headerItem.items.add(event.event);
            items.add(new com.quatefen.open.view.datalist.EventItem(event));
        }

        for (com.quatefen.sdk_ui.view.refill.eventlist.EventItem event : weeklyTodos) {
            event.kind = SortableItem.Priority.ToDo;
            headerItem.items.add(event.event);
            items.add(new com.quatefen.open.view.datalist.EventItem(event));
        }

        return index;
    }

    /**
     * 最近のトピックを追加する
     * @param context Context
     * @param items リスト
     * @return 次のキーとなるインデックス
     */
    private long addTopicItems(Context context, EventListCache cache, List<DataListItem> items, long index) {
        // Holds the header of the current group; recent events are grouped into consecutive runs
        // in the order the cache returns them.
        TopicGroupHeaderItem lastKey = null;
        for (SortableItem sortableItem : cache.getRecentEvents()) {
            if (sortableItem instanceof com.quatefen.sdk_ui.view.refill.eventlist.EventItem) {
                com.quatefen.sdk_ui.view.refill.eventlist.EventItem src = (com.quatefen.sdk_ui.view.refill.eventlist.EventItem) sortableItem;
                Long calendarId = src.event.calendarId;
                String groupName = src.event.name;
                String originalEventId = src.event.syncRecurringParentId;

                // matchesGroup returns true when the calendar id, name or recurring parent id
                // differs, so a header starts at the first event and at each change. With groups
                // A, A, B, headers go before the first and third events.
                if (lastKey == null || lastKey.matchesGroup(calendarId, groupName, originalEventId)) {
                    lastKey = new TopicGroupHeaderItem(calendarId, groupName, originalEventId);
                    // The header shows the recurring parent id as its title and the alternative
                    // URI as its subtitle.
                    lastKey.title = originalEventId;
                    lastKey.subtitle = src.event.alternativeUri;
                    // Post-increment: the first header takes the index passed in, and the returned
                    // value is the next unused one.
                    lastKey.index = index++;
                    items.add(lastKey);
                }

                items.add(new com.quatefen.open.view.datalist.EventItem(src));
            }else if(sortableItem instanceof com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem){
                // 表示しない
            }
        }

        return index;
    }
}
