/*
 * Serves event queries to the UI through a lazily created query builder, and tells registered
 * listeners when events change. A subclass supplies the builder through createTask.
 * getQueryBuilder reapplies the sort setting from GeneralSettings on every call. The builder
 * collects filter and order options through fluent setters and turns them into a Selection of
 * where text plus string arguments, which it caches until reset is called. Listener registration
 * and notification share one synchronized list, and the application context is held through a weak
 * reference, so getContext can fail once that reference is cleared.
 */
package com.quatefen.open;

import android.content.Context;

import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.repository.EventRepository;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * イベントリストクエリサービスのベースクラス。
 */
public abstract class EventQueryBase implements EventRepository {
    private Reference<Context> contextRef;
    private List<Listener> listeners;

    protected EventManager.ManagerScope callback;
    private QueryBuilder<?> task = null;
    
    public EventQueryBase(Context context, EventManager.ManagerScope callback) {
        // Only the application context is stored, and only weakly; getContext throws
        // IllegalStateException once the reference has been cleared.
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        // Synchronized so that add, remove and the copy taken in notifyListeners may run on
        // different threads.
        this.listeners = Collections.synchronizedList(new ArrayList<Listener>());
        this.callback = callback;
    }

    public Context getContext() {
        Context context = this.contextRef.get();
        if(context != null) return context;
        throw new IllegalStateException("Context was destroyed");
    }

    @Override
    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    protected void notifyListeners(long dtstart, long dtend, boolean resync, Collection<BaseEntity> events) {
        // Iterates over a snapshot, so a listener that adds or removes listeners inside
        // onEventsChanged does not disturb this loop; listeners added meanwhile are not called
        // this round.
        for(Listener listener : new ArrayList<Listener>(this.listeners)) {
            listener.onEventsChanged(this, dtstart, dtend, resync, events);
        }
    }
    
    /** ロードタスクを取得する */
    @Override
    public QueryBuilder<?> getQueryBuilder() {
        // The builder is created on the first call and reused afterwards; later calls only change
        // its sort setting.
        if(task == null) {
            synchronized (this) {
                task = createTask();
            }
        }
        // A missing setting counts as true, which clears the forced flag through sortAscending;
        // false stores an explicit false. reset is not called here, so a selection the task
        // already built keeps its earlier ordering until reset.
        if (!GeneralSettings.getInstance().getBoolean("display_setting_completed_task", true)) {
            task.setSortAscending(false);
        } else {
            task.sortAscending();
        }
        return task;
    }

    /** ロードタスクを生成する */
    protected abstract QueryBuilder createTask();

    /**
     * Query builder of the composite sources: calendar and keyword filters set the columns and
     * targets of the base builder.
     */
    protected abstract class BaseQueryBuilder extends AbstractQueryBuilder<BaseQueryBuilder> {
        public BaseQueryBuilder addCalendarFilter(StringLongPair[] pairs) {
            return setColumns(pairs);
        }

        public BaseQueryBuilder addKeywordFilter(String[] names) {
            return setTargets(names);
        }
    }

    /**
     * Each fluent setter stores one option and returns this cast to T, so chains keep the concrete
     * builder type. Options may be null: null columns, targets, enabled or forced leaves that part
     * out of the selection.
     */
    protected abstract class AbstractQueryBuilder<T extends AbstractQueryBuilder> implements EventRepository.QueryBuilder {
        private Selection query;
        private boolean distinct;
        private String[] excluded = null;
        private StringLongPair[] columns;
        private String[] targets = null;
        private Boolean enabled = null;
        private Boolean forced = null;

        @Override
        public QueryBuilder orderByColumns(StringLongPair[] columns) {
            return setColumns(columns);
        }

        @Override
        public QueryBuilder orderByNames(String[] names) {
            return setTargets(names);
        }

        /**
         * Ascending order is expressed as no forced flag at all, whereas setSortAscending stores
         * an explicit true or false.
         */
        @Override
        public QueryBuilder sortAscending() {
            return clearForced();
        }

        @Override
        public QueryBuilder setSortAscending(boolean asc) {
            return setForced(asc);
        }

        @Override
        public QueryBuilder expand() {
            // Expanding clears the column list, which drops the column clause; setExpand sets the
            // enabled flag instead.
            return clearColumns();
        }

        @Override
        public QueryBuilder setExpand(boolean expand) {
            return setEnabled(expand);
        }

        @Override
        public QueryBuilder setRecurring(boolean recuring) {
            // The recurring flag is stored as distinct, which decides whether appendOrder runs in
            // buildSelection.
            return setDistinct(recuring);
        }

        public T setDistinct(boolean distinct) {
            this.distinct = distinct;

            return (T) this;
        }

        public T setColumns(StringLongPair... columns) {
            this.columns = columns;

            return (T) this;
        }

        public T clearColumns() {
            this.columns = null;
            return (T) this;
        }

        public T setTargets(String... targets) {
            this.targets = targets;

            return (T) this;
        }

        public T setEnabled(boolean enabled) {
            this.enabled = enabled;

            return (T) this;
        }

        public T setForced(boolean forced) {
            this.forced = forced;

            return (T) this;
        }

        public T clearForced() {
            this.forced = null;

            return (T) this;
        }

        /**
         * Hook for subclasses; the base adds nothing. It runs before every other clause, so
         * subclass conditions and their params come first in the where text and in the argument
         * list.
         */
        protected void appendClauses(Context context, StringBuilder where, List<Object> params) {

        }

        @Override
        public void reset() {
            // Setters never clear the cached query, so reset must be called after changing options
            // for buildSelection to reflect them.
            this.query = null;
        }

        @Override
        public Selection buildSelection(Context context) {
            // Builds once and caches the result. Clauses are appended in a fixed order: subclass
            // clauses, order, columns, excluded names, targets, enabled flag, forced flag.
            if (query == null) {
                StringBuilder where = new StringBuilder();

                List<Object> params = new ArrayList<Object>();

                appendClauses(context, where, params);

                if (distinct) {
                    appendOrder(context, where, params);
                }

                // A null array and an empty array are treated alike and skip their clause.
                if (columns != null && columns.length > 0) {
                    appendSqlColumns(context, where, params, columns);
                }

                if (excluded != null && excluded.length > 0) {
                    appendSqlNames(context, where, params, excluded);
                }

                if (targets != null && targets.length > 0) {
                    appendOrderNames(context, where, params, targets);
                }

                if (enabled != null) {
                    appendSqlFlag(context, where, params, enabled);
                }

                if (forced != null) {
                    appendOrderFlag(context, where, params, forced);
                }

                // With no clause at all, selection and arguments both stay null; for example, a
                // fresh builder with no options yields Selection(null, null). Otherwise SqlUtils
                // converts params to strings in insertion order.
                String selection = where.length() <= 0 ? null : where.toString();
                String[] selectionArgs = null;
                if (selection != null) {
                    selectionArgs = SqlUtils.toStringArray(params);
                }
                query = new Selection(selection, selectionArgs);
            }

            return query;
        }
    }
}
