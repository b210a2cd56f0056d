/*
 * Loads the first page of the dated task list: it builds a task query from the event loader,
 * fetches rows from 15 days before today to 15 days after, and hands the cursor to the base range
 * task. After the base class has taken the cursor, it reports the window's first and last Julian
 * days back to the owning pager adapter. The day bounds are computed in queryCursor and read again
 * in onPostExecute, so that order is required.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.database.Cursor;

import com.quatefen.open.EventLoader;
import com.quatefen.open.view.adapter.BaseEventAdapter;
import com.quatefen.open.view.adapter.CursorPagerAdapter;
import com.quatefen.open.view.adapter.CursorPagerAdapter.RangeLoadTask;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.repository.EventRepository;

import java.util.Calendar;

/**
 * タスクデータリストの初期化ローダ
 */
class DataListInitialLoader extends RangeLoadTask {

    /** 親アダプタ */
    final DataListView2 outer;

    /** 完了済フィルタ(未指定の場合はnull) */
    final Boolean completedFilter;

    /**
     * Window bounds in Julian days, filled by queryCursor and reused by onPostExecute to tell the
     * adapter which range is now loaded.
     */
    private int startDay;
    private int endDay;
    /**
     * タスクデータリストビューローダを生成する。
     * @param context コンテキスト
     * @param view 本体ビューアダプタ
     * @param completedFilter 完了済フィルタ指定(未指定の場合はnull)
     */
    DataListInitialLoader(DataListView2 outer, Context context, CursorPagerAdapter view, Boolean completedFilter) {
        // Qualified super call: RangeLoadTask is an inner class of CursorPagerAdapter, so each
        // instance is bound to the given DataListView2.
        outer.super(context, view);
        this.outer = outer;
        this.completedFilter = completedFilter;
    }

    @Override
    protected Object getLock() {
        // Returns the same static lock object that the page and refresh loaders of this list
        // return.
        return DataListView2.LOCK;
    }

    @Override
    protected Cursor queryCursor(Context context) {
        CalendarTime now = new CalendarTime();
        now.setNow();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(System.currentTimeMillis());

        // 15日前から15日後までのJD-DAYを取得する
        nowCal.add(Calendar.DAY_OF_MONTH, -15);
        // The calendar has moved back 15 days, so startDay is today minus 15 in local-offset
        // Julian days; for example, today 2460000 gives 2459985.
        startDay = CalendarTime.julianDayWithOffset(nowCal.getTimeInMillis(), now.gmtOffset);

        // Adding 30 to the already shifted calendar lands on today plus 15, so endDay is 2460015
        // in the example above.
        nowCal.add(Calendar.DAY_OF_MONTH, 30);
        endDay = CalendarTime.julianDayWithOffset(nowCal.getTimeInMillis(), now.gmtOffset);

        EventLoader eventLoader = new EventLoader(context);
        EventRepository.QueryBuilder<?> query = eventLoader.getQueryBuilder();
        query.orderByNames(EntryKind.TASK.value());
        // A null filter leaves the builder's default completion handling; otherwise the flag goes
        // through setExpand.
        if(completedFilter != null) {
            query.setExpand(completedFilter);
        }
        query.setRecurring(true);

        EventRepository.Selection selection = query.buildSelection(context);

        EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);

        // The rows are sorted by expanded start, then start, title and id, so rows of the same day
        // come out together for sectioning.
        return dao.query(context, dao.getWhenByDayUri(startDay, endDay), selection.selection, selection.selectionArgs, "expand_begin,begin,events.title,events._id");
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        // The base handling of the cursor runs first; the range bounds are then pushed to the
        // adapter only when the owner is a CursorPagerAdapter.
        super.onPostExecute(cursor);
        BaseEventAdapter adapter = getOwner();
        if(adapter instanceof CursorPagerAdapter) {
            CursorPagerAdapter cpv = (CursorPagerAdapter) adapter;
            int firstJulian = startDay;
            int lastJulian = endDay;

            cpv.updatePrevCursor(firstJulian, false);
            cpv.updateNextCursor(lastJulian, false);
        }
    }
}
