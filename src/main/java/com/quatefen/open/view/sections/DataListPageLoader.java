/*
 * Loads one more page of the dated task list in either direction, using the same task query as the
 * initial loader. query widens the range by 30 days past the base day on the chosen side and keeps
 * the other bound. The base task then calls applyPrev or applyNext, which passes the new outer
 * bound to the adapter. Because startDay and endDay are set in query, the apply methods depend on
 * query having run first.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.database.Cursor;

import com.quatefen.open.EventLoader;
import com.quatefen.open.view.adapter.CursorPagerAdapter;
import com.quatefen.open.view.adapter.CursorPagerAdapter.CursorLoadTask;
import com.quatefen.open.view.adapter.CursorPagerAdapter.LoadDirection;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.repository.EventRepository;

/**
 * タスクデータリストのページローダ
 */
class DataListPageLoader extends CursorLoadTask {

    /** 親アダプタ */
    final DataListView2 outer;

    /** 全体開始JD-DAY */
    final int firstJulian;
    /** 全体終了JD-DAY */
    final int lastJulian;
    /** 完了済フィルタ(未指定の場合はnull) */
    final Boolean completedFilter;

    /**
     * The requested range, written by query and read by applyPrev or applyNext.
     */
    private int startDay;
    private int endDay;
    /**
     * タスクデータリストビューローダを生成する。
     *
     * @param context コンテキスト
     * @param adapter 本体ビューアダプタ
     * @param direction ロード方向(PREV=前方ロード、NEXT=後方ロード)
     * @param baseJulianDay 現在のロード範囲を表す基準JD-DAY
     * @param firstJulian 全体開始JD-DAY
     * @param lastJulian  全体終了JD-DAY
     * @param completedFilter 完了済フィルタ指定(未指定の場合はnull)
     */
    DataListPageLoader(DataListView2 outer, Context context, CursorPagerAdapter adapter,
                              LoadDirection direction, int baseJulianDay, int firstJulian, int lastJulian,
                              Boolean completedFilter) {
        // Binds this inner CursorLoadTask to the given list adapter, with the direction and base
        // day that the base class passes back into query.
        outer.super(context, adapter, direction, baseJulianDay);
        this.outer = outer;
        this.firstJulian = firstJulian;
        this.lastJulian = lastJulian;
        this.completedFilter = completedFilter;
    }

    @Override
    protected Object getLock() {
        // Shares DataListView2.LOCK with the initial and refresh loaders.
        return DataListView2.LOCK;
    }

    @Override
    protected Cursor query(Context context, LoadDirection direction, int baseJulianDay) {
        // PREV reaches 30 days before the base day and keeps the current last day; NEXT keeps the
        // first day and reaches 30 past the base. For example, with base 100, first 110 and last
        // 140, PREV gives 70..140 and NEXT gives 110..130.
        startDay = LoadDirection.PREV.equals(direction) ? baseJulianDay - 30 : firstJulian;
        endDay = LoadDirection.PREV.equals(direction) ? lastJulian : baseJulianDay + 30;

        EventLoader eventLoader = new EventLoader(context);
        EventRepository.QueryBuilder<?> query = eventLoader.getQueryBuilder();
        query.orderByNames(EntryKind.TASK.value());
        if(completedFilter != null) {
            query.setExpand(completedFilter);
        }
        query.setRecurring(true);

        EventRepository.Selection selection = query.buildSelection(context);

        EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);

        return dao.query(context, dao.getWhenByDayUri(startDay, endDay), selection.selection, selection.selectionArgs, "expand_begin,begin,events.title,events._id");
    }

    @Override
    protected void applyPrev(Cursor cursor) {
        CursorPagerAdapter adapter = getAdapter();
        if(adapter != null) {
            // Only the new start day is reported for a backward load; the call is skipped when
            // getAdapter returns null.
            adapter.updatePrevCursor(startDay, false);
        }
    }

    @Override
    protected void applyNext(Cursor cursor) {
        CursorPagerAdapter adapter = getAdapter();
        if(adapter != null) {
            // Only the new end day is reported for a forward load, again only when an adapter is
            // present.
            adapter.updateNextCursor(endDay, false);
        }
    }
}
