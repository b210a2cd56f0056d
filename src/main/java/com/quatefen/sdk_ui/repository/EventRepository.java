/*
 * Declares the contract for a source of event entities: plain, ranged, offset and paged reads,
 * change listeners, a readiness check and a query builder. QueryBuilder methods that return T let
 * calls chain while keeping the implementing builder's type. Its append methods take a
 * StringBuilder for SQL text and a List for bind values, and buildSelection packs a clause into a
 * Selection.
 */
package com.quatefen.sdk_ui.repository;

import android.content.Context;

import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.dao.base.BaseEntity;

import java.util.Collection;
import java.util.List;

/**
 * イベント情報を保持するリポジトリです。
 */
public interface EventRepository {

    /**
     * イベント一覧を取得します。
     */
    Collection<BaseEntity> getEvents();

    /**
     * 指定範囲のイベント一覧を取得します。
     */
    Collection<BaseEntity> getEventsInRange(int first, int last);

    /**
     * 指定位置からのイベント一覧を取得します。
     */
    Collection<BaseEntity> getEventsFrom(long from);

    /**
     * 指定ページのイベント一覧を取得します。
     */
    public Collection<BaseEntity> getEventsPage(int page, int duration);

    /**
     * イベントの問い合わせを構成します。
     */
    public interface QueryBuilder<T extends QueryBuilder> {
        /**
         * Produces the where clause and its string arguments as one Selection.
         */
        Selection buildSelection(Context context);

        void appendSqlFlag(Context context, StringBuilder where, List<Object> bindArgs, boolean override);

        void appendSqlNames(Context context, StringBuilder where, List<Object> bindArgs, String[] names);

        void appendSqlColumns(Context context, StringBuilder where, List<Object> bindArgs, StringLongPair[] columns);

        /**
         * Fluent setters return T, so a chain such as orderByNames(...).sortAscending() keeps the
         * concrete builder type.
         */
        T orderByNames(String... columns);

        T orderByColumns(StringLongPair... columns);

        void appendOrderNames(Context context, StringBuilder where, List<Object> bindArgs, String[] names);

        void appendOrderFlag(Context context, StringBuilder where, List<Object> bindArgs, boolean descending);

        void appendOrder(Context context, StringBuilder where, List<Object> bindArgs);

        T sortAscending();

        T setSortAscending(boolean sortAsc);

        T expand();

        T setExpand(boolean expand);

        T setRecurring(boolean recurring);

        void reset();

    }

    /**
     * Pairs a SQL where clause with its arguments; the fields are final, but the array reference
     * is stored as passed, so the array's contents can still change.
     */
    public static class Selection {
        public final String selection;
        public final String[] selectionArgs;
        public Selection(String selection, String[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
    }

    /**
     * イベントに更新が発生した場合に通知を受け取るリスナです。
     */
    interface Listener {
        /**
         * Receives the repository that changed, the start and end of the affected span, whether
         * the repository is ready, and the events.
         */
        void onEventsChanged(EventRepository repository, long startDate, long endDate, boolean ready, Collection<BaseEntity> events);
    }

    /**
     * イベントに更新が発生した場合に通知を受け取るリスナを追加します。
     */
    void addListener(Listener listener);

    /**
     * 登録されたリスナを開放します。
     */
    void removeListener(Listener listener);

    /**
     * 準備ができているかどうかを返します。
     */
    boolean isReady(Context context);

    /**
     * クエリビルダを返します。
     */
    QueryBuilder getQueryBuilder();

}
