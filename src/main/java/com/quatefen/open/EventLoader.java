/*
 * Loads calendar events from the event content provider and reports each result to listeners
 * before returning it. Each public fetch asks the query builder for a WHERE clause and arguments.
 * It adds any kind filter the method needs, queries one of the DAO's URIs, copies the entities
 * into a new list and calls notifyListeners with the range that was covered. The inner
 * SelectionBuilder writes the SQL fragments. Each fragment is parenthesised and joined with AND,
 * and its placeholders are added to the shared argument list in the same order as the `?` marks.
 */
package com.quatefen.open;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_db.event.TagEventDataDao;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.repository.EventRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * イベント取得クラス
 */
public class EventLoader extends EventQueryBase {
    /**
     * The event DAO serves the time-based and non-timeline queries, and tagEventDao serves the
     * topic page query.
     */
    private EventDataDao eventDao = new EventDataDao();
    private TagEventDataDao tagEventDao = new TagEventDataDao();

    /**
     * Supplies the builder that getQueryBuilder() returns, so subclasses can swap it by overriding
     * createSelectionBuilder.
     */
    @Override
    protected EventRepository.QueryBuilder createTask() {
        return createSelectionBuilder();
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public EventLoader(Context context) {
        super(context, EventManager.ManagerScope.DEFAULT);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param scope スコープ
     */
    public EventLoader(Context context, EventManager.ManagerScope scope) {
        super(context, scope);
    }

    /**
     * Returns the events from fromDate onward, ordered by their expanded start and end. Listeners
     * receive the open range [fromDate, Long.MAX_VALUE] with the flag false, while the other
     * fetches here pass true.
     */
    @Override
    public synchronized Collection<BaseEntity> getEventsFrom(long fromDate) {
        Context context = getContext();
        EventRepository.Selection selection = getQueryBuilder().buildSelection(context);

        // The URI carries fromDate, and the builder's selection is applied on top of it.
        Uri uri = this.eventDao.getCountdownWhenUri(fromDate);
        List<? extends BaseEntity> dst = this.eventDao.query(context, uri, selection.selection, selection.selectionArgs, "expand_begin, expand_end").getEntities(true);

        ArrayList<BaseEntity> result = new ArrayList<BaseEntity>(dst);
        notifyListeners(fromDate, Long.MAX_VALUE, false, result);

        return result;
    }

    /**
     * Same flow as getEventsFrom, but for the day range start..end, which is passed to both the
     * URI and notifyListeners.
     */
    @Override
    public synchronized Collection<BaseEntity> getEventsInRange(int start, int end) {
        Context context = getContext();
        EventRepository.Selection selection = getQueryBuilder().buildSelection(context);

        Uri uri = this.eventDao.getWhenByDayUri(start, end);
        List<? extends BaseEntity> dst = this.eventDao.query(context, uri, selection.selection, selection.selectionArgs, "expand_begin, expand_end").getEntities(true);

        ArrayList<BaseEntity> result = new ArrayList<BaseEntity>(dst);
        notifyListeners(start, end, true, result);

        return result;
    }

    /**
     * Returns every matching event except topics, newest _id first, and reports the full Long
     * range to listeners.
     */
    @Override
    public synchronized Collection<BaseEntity> getEvents() {
        Context context = getContext();
        EventRepository.Selection selection = getQueryBuilder().buildSelection(context);

        // concatenateWhere wraps both parts in parentheses and joins them with AND.
        // appendSelectionArgs puts the TOPIC value after the builder's arguments, matching the
        // position of the new `?`.
        String where = DatabaseUtils.concatenateWhere(selection.selection, "kind!=?");
        String[] args = DatabaseUtils.appendSelectionArgs(selection.selectionArgs, new String[]{
                EntryKind.TOPIC.value()
        });
        Uri uri = this.eventDao.getNotTimelineUri();
        List<? extends BaseEntity> dst = this.eventDao.query(context, uri, where, args, "events._id DESC").getEntities(true);

        ArrayList<BaseEntity> result = new ArrayList<BaseEntity>(dst);
        notifyListeners(Long.MIN_VALUE, Long.MAX_VALUE, true, result);

        return result;
    }

    /**
     * Returns only topic entries in the day range from the tag-event URI, grouped by calendar,
     * then tag, with the latest expansion first inside each group.
     */
    @Override
    public synchronized Collection<BaseEntity> getEventsPage(int start, int end) {
        Context context = getContext();
        EventRepository.Selection selection = getQueryBuilder().buildSelection(context);

        // Order by
        String order = TextUtils.join(", ", Arrays.asList(
                   "_calendar_sync_last_modified DESC"
                , "_calendar_sync_id"
                , "tag"
                , "expand_begin DESC"
                , "_sync_id"
        ));

        // Here the kind filter is the reverse of getEvents: it keeps TOPIC rows instead of
        // excluding them.
        String where = DatabaseUtils.concatenateWhere(selection.selection, "events.kind=?");
        String[] args = DatabaseUtils.appendSelectionArgs(selection.selectionArgs, new String[]{
                EntryKind.TOPIC.value()
        });
        Uri uri = this.tagEventDao.getWhenByDayUri(start, end);
        List<? extends BaseEntity> dst = this.tagEventDao.query(context, uri, where, args, order).getEntities(true);

        ArrayList<BaseEntity> result = new ArrayList<BaseEntity>(dst);
        notifyListeners(start, end, true, result);

        return result;
    }

    /**
     * 検索条件ビルダーを生成する。
     * @return 選択条件ビルダー
     */
    protected SelectionBuilder createSelectionBuilder() {
        return new SelectionBuilder();
    }

    /**
     * A new query builder over the events, apart from the loader's own.
     * @return 選択条件ビルダー
     */
    public SelectionBuilder createQueryBuilder() {
        return createSelectionBuilder();
    }

    /**
     * 対応カレンダーの選択結果に沿う検索条件を生成する。
     */
    public class SelectionBuilder extends AbstractQueryBuilder<SelectionBuilder> {
        /**
         * After the parent's clauses, limits rows to the event types in
         * CalendarSource.DISPLAYABLE. For two sources the result is "(events.type=? OR
         * events.type=?)" with both values appended as arguments.
         */
        @Override
        protected void appendClauses(Context context, StringBuilder sb, List<Object> selectionArgs) {
            super.appendClauses(context, sb, selectionArgs);

            // エントリ種別
            if(sb.length()>0) sb.append(" AND ");
            sb.append('(');
            try {
                int count = 0;
                for(CalendarSource source : CalendarSource.DISPLAYABLE) {
                    if(count>0) sb.append(" OR ");
                    sb.append("events").append('.').append("type").append("=?");
                    selectionArgs.add(source.value());
                    count++;
                }
                // With no sources the group would be "()", which is invalid SQL, so "1=0" makes it
                // match nothing instead.
                if(count==0) {
                    sb.append("1=0");
                }
            } finally {
                sb.append(')');
            }
        }

        /**
         * Builds an OR of calendar ids from the given (type, id) pairs. A pair is skipped when its
         * type fails the DISPLAYABLE_TYPE_STR check or is one of the six listed built-in types.
         * The id is bound as the pair's Long value.
         */
        @Override
        public void appendSqlColumns(Context context, StringBuilder sb, List selectionArgs, StringLongPair[] columns) {
            if(sb.length()>0) sb.append(" AND ");
            sb.append('(');
            try {
                int count = 0;
                for (Pair<String, Long> column : columns) {
                    if(!ValueUtils.compareNullable(column.first, CalendarType.DISPLAYABLE_TYPE_STR)
                            || CalendarType.GOOGLE_CALENDARS.value().equals(column.first)
                            || CalendarType.OLDCAL.value().equals(column.first)
                            || CalendarType.ISLAMICCAL.value().equals(column.first)
                            || CalendarType.ROKUYO.value().equals(column.first)
                            || CalendarType.WEEKNUM.value().equals(column.first)
                            || CalendarType.MOONAGE.value().equals(column.first)
                            ) {
                        continue;
                    }
                    if(count>0) sb.append(" OR ");
                    sb.append("calendars").append('.').append("_id").append("=?");
                    selectionArgs.add(column.second);
                    count++;
                }
                // If every pair was skipped, "1=0" keeps the group valid and makes it match no
                // rows.
                if(count==0) {
                    sb.append("1=0");
                }
            } finally {
                sb.append(')');
            }
        }

        /**
         * Matches events whose title contains any of the names. Each name has its LIKE wildcards
         * escaped with '$' and is wrapped in %...% for a substring match. SqlUtils.like receives
         * the argument list for the pattern.
         */
        @Override
        public void appendSqlNames(Context context, StringBuilder sb, List selectionArgs, String[] names) {
            if(sb.length()>0) sb.append(" AND ");
            sb.append('(');
            try {
                int count = 0;
                for (String name : names) {
                    if(count>0) sb.append(" OR ");
                    sb.append(SqlUtils.like("events.title", "%"+ SqlUtils.escapeLikeChar(name, '$')+"%", '$', selectionArgs));
                    count++;
                }
            } finally {
                sb.append(')');
            }
        }

        /**
         * ORs one events.kind equality per given name, binding each name as a separate argument.
         */
        @Override
        public void appendOrderNames(Context context, StringBuilder sb, List selectionArgs, String[] names) {
            if(sb.length()>0) sb.append(" AND ");
            sb.append('(');
            try {
                int count = 0;
                for (String name : names) {
                    if(count>0) sb.append(" OR ");
                    sb.append("events.kind=?");
                    selectionArgs.add(name);
                    count++;
                }
            } finally {
                sb.append(')');
            }
        }

        /**
         * Filters on the completion flag, bound through booleanToInt rather than as a Java
         * boolean.
         */
        @Override
        public void appendSqlFlag(Context context, StringBuilder sb, List selectionArgs, boolean complete) {
            if(sb.length()>0) sb.append(" AND ");
            sb.append('(');
            try {
                sb.append("events.complete=?");
                selectionArgs.add(SqlUtils.booleanToInt(complete));
            } finally {
                sb.append(')');
            }
        }

        /**
         * Rows that are not tasks always pass. Task rows pass only when their complete column
         * equals the flag. The TASK value is added before the flag so the arguments line up with
         * the two `?` marks in order.
         */
        @Override
        public void appendOrderFlag(Context context, StringBuilder sb, List selectionArgs, boolean complete) {
            if(sb.length()>0) sb.append(" AND ");
            sb.append('(');
            try {
                sb.append("events.kind<>?");
                sb.append(" OR ");
                sb.append("events.complete=?");
                selectionArgs.add(EntryKind.TASK.value());
                selectionArgs.add(SqlUtils.booleanToInt(complete));
            } finally {
                sb.append(')');
            }
        }

        /**
         * Restricts events to the calendars in EventManager's calendar-to-tags map. A calendar
         * with a non-empty tag set is further narrowed to events that have at least one of those
         * tags in event_tags. For calendar 5 with tags {a, b}, this gives "(calendars._id=? AND
         * EXISTS (SELECT null FROM event_tags AS t WHERE events._id=t.event_id AND <IN clause>))"
         * with "5", then the tag arguments.
         */
        @Override
        public void appendOrder(Context context, StringBuilder sb, List selectionArgs) {
            if(sb.length()>0) sb.append(" AND ");
            sb.append("(");
            try {
                // Without an active calendar no events are selected. The return still runs the
                // finally block, so the group is closed.
                if (GeneralSettings.getInstance().getActiveCalendarId()==null) {
                    sb.append("1=0");
                    return;
                }

                // Uses the enclosing loader's callback, which is why this is an inner class rather
                // than a static one.
                EventManager eventManager = EventManager.getInstance(EventLoader.this.callback);
                Map<StringLongPair, Set<StringIntegerPair>> calendarsTags = eventManager.getEventMap(context);

                if(calendarsTags.size()==0) {
                    sb.append("1=0");
                    return;
                }

                int calCnt = 0;
                // Calendars that fail the DISPLAYABLE check, or that are one of the six built-in
                // types in the switch, add no condition at all.
                for (StringLongPair calendar : calendarsTags.keySet()) {
                    CalendarType calendarType = CalendarType.valueOfSelf(calendar.first);
                    if(!ValueUtils.compareNullable(calendarType, CalendarType.DISPLAYABLE)) {
                        continue;
                    }
                    switch (calendarType) {
                        case GOOGLE_CALENDARS:
                        case ROKUYO:
                        case OLDCAL:
                        case ISLAMICCAL:
                        case WEEKNUM:
                        case MOONAGE:
                            continue;
                    }

                    Set<StringIntegerPair> tags = calendarsTags.get(calendar);
                    if(calCnt>0) sb.append(" OR ");
                    sb.append("(");
                    sb.append("calendars._id=?");
                    // The id is bound as a String here, while appendSqlColumns binds a Long.
                    selectionArgs.add(String.valueOf(calendar.second));

                    // Only the first tag from the iterator is checked for an empty name. If that
                    // name is empty, the calendar matches without any tag restriction.
                    if(tags!=null && tags.size()>0 && !TextUtils.isEmpty(tags.iterator().next().first)) {
                        Collection<String> tagCollection = com.google.common.collect.Collections2.transform(tags, new com.google.common.base.Function<StringIntegerPair, String>() {
                            @Override
                            public String apply(StringIntegerPair entry) {
                                return entry.first;
                            }
                        });
                        sb.append(" AND ");
                        sb.append("EXISTS (SELECT null")
                                .append(" FROM ").append("event_tags").append(" AS t")
                                .append(" WHERE ")
                                .append("events")
                                .append(".").append("_id")
                                .append("=t.").append("event_id")
                                .append(" AND ")
                                .append(SqlUtils.inClause("t.tag", tagCollection.toArray(new String[tagCollection.size()]), selectionArgs))
                                .append(')')
                        ;
                    }
                    sb.append(")");
                    calCnt++;
                }
                if(calCnt==0) {
                    sb.append("1=0");
                }
            } catch (Exception ex) {
                sb.append("1=0");
            } finally {
                sb.append(")");
            }
        }
    }

    /**
     * Always true, so the loader never waits on a readiness condition before querying.
     */
    @Override
    public boolean isReady(Context context) {
        return true;
    }
}
