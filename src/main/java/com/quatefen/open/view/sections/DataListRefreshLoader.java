/*
 * Reloads the task list over the range already held by the base range task, instead of recomputing
 * a window around today. It is run after an action completes, so edited tasks show up without
 * moving the visible range. When the load finishes, it passes the same first and last days back to
 * the pager adapter.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.database.Cursor;

import com.quatefen.open.EventLoader;
import com.quatefen.open.view.adapter.BaseEventAdapter;
import com.quatefen.open.view.adapter.CursorPagerAdapter;
import com.quatefen.open.view.adapter.CursorPagerAdapter.RangeLoadTask;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.repository.EventRepository;

/**
 * タスクデータリストの更新ローダ
 */
class DataListRefreshLoader extends RangeLoadTask {

    /** 親アダプタ */
    final DataListView2 outer;

    /** 完了済フィルタ(未指定の場合はnull) */
    final Boolean completedFilter;

    /**
     * タスクデータリストビューローダを生成する。
     * @param context コンテキスト
     * @param view 本体ビューアダプタ
     * @param completedFilter 完了済フィルタ指定(未指定の場合はnull)
     */
    DataListRefreshLoader(DataListView2 outer, Context context, CursorPagerAdapter view, Boolean completedFilter) {
        // Qualified super call that ties this RangeLoadTask to the given DataListView2.
        outer.super(context, view);
        this.outer = outer;
        this.completedFilter = completedFilter;
    }

    @Override
    protected Object getLock() {
        // Same lock as the other two data list loaders.
        return DataListView2.LOCK;
    }

    @Override
    protected Cursor queryCursor(Context context) {

        EventLoader eventLoader = new EventLoader(context);
        EventRepository.QueryBuilder<?> query = eventLoader.getQueryBuilder();
        query.orderByNames(EntryKind.TASK.value());
        if(completedFilter != null) {
            query.setExpand(completedFilter);
        }
        query.setRecurring(true);

        EventRepository.Selection selection = query.buildSelection(context);

        EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);

        // The day range comes from getFirstJulian and getLastJulian, so the query covers the
        // currently loaded span; the filter and sort match the initial loader.
        return dao.query(context, dao.getWhenByDayUri(getFirstJulian(), getLastJulian()), selection.selection, selection.selectionArgs, "expand_begin,begin,events.title,events._id");
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        // After the base handling, the unchanged bounds are given back to the adapter so that its
        // previous and next edges stay as they were.
        super.onPostExecute(cursor);
        BaseEventAdapter adapter = getOwner();
        if(adapter instanceof CursorPagerAdapter) {
            CursorPagerAdapter cpv = (CursorPagerAdapter) adapter;
            int firstJulian = getFirstJulian();
            int lastJulian = getLastJulian();
            cpv.updatePrevCursor(firstJulian, false);
            cpv.updateNextCursor(lastJulian, false);
        }
    }
}
