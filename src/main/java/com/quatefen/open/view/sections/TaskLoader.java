/*
 * Background task that fetches task rows dated from today through the next 40 days for
 * TaskListView and wraps each one as an EventItem. The display count setting can turn the list
 * off, cap it, or allow every row. When a cap applies, a separate unlimited count query decides
 * whether a "more" entry is shown and how many rows are hidden. After the base task replaces the
 * view's items, the owning adapter is attached to the consumer when there is one.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.EventLoader;
import com.quatefen.open.define.DisplayCountLimit;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.view.adapter.AdapterConsumer;
import com.quatefen.open.view.adapter.RefillAdapter;
import com.quatefen.open.view.adapter.RefillAdapter.ReplaceTask;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 通常タスクのローダ
 */
class TaskLoader extends ReplaceTask {

    /** 親アダプタ */
    final TaskListView outer;

    /** 消費者 */
    final AdapterConsumer consumer;

    /** もっと見るを表示可能か */
    private boolean hasMore = false;

    /** 総件数 */
    private int totalCount = 0;

    /** 非表示件数 */
    private int hiddenCount = 0;

    /**
     * タスクデータリストビューローダを生成する。
     *
     * @param context コンテキスト
     * @param view    親タスクデータリストビュー
     * @param append 追加読み込みか
     * @param scrollEnd  設定後にスクロールエンドを呼び出すか
     * @param consumer 本体アダプタの消費者
     */
    TaskLoader(TaskListView outer, Context context, RefillAdapter view, boolean append, boolean scrollEnd, AdapterConsumer consumer) {
        // Qualified super call that binds this ReplaceTask to the TaskListView, with the append
        // and scrollEnd flags.
        outer.super(context, view, append, scrollEnd);
        this.outer = outer;
        this.consumer = consumer;
    }

    @Override
    protected Object getLock() {
        return TaskListView.LOCK;
    }

    @Override
    protected Set<SortableItem> loadRefills(Context context) {
        // A LinkedHashSet keeps the query order (newest id first) and drops entries that are equal
        // to one already added.
        Set<SortableItem> tasks = new LinkedHashSet<SortableItem>();
        DisplayCountLimit countSetting = DisplayCountLimit.valueOfSelf(
                GeneralSettings.getInstance().getIntegerSetting("display_setting_todo_count"));
        // A count setting of 0 returns an empty set and leaves all counters at 0.
        if(countSetting.value() == 0) {
            return tasks;
        }

        EventLoader eventLoader = new EventLoader(context);
        EventRepository.QueryBuilder<?> query = eventLoader.getQueryBuilder();
        query.orderByNames(EntryKind.TASK.value());
        query.setRecurring(true);

        EventRepository.Selection selection = query.buildSelection(context);

        EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);

        int todayDay = QuatefenDateUtils.toJulianDay(new Date());

        // The window runs from today through 40 days ahead; for example, 2460000 gives 2460040.
        int endDay = todayDay + 40;
        // タスクデータを取得する
        Uri uri = dao.getWhenByDayUri(todayDay, endDay);
        // The capped path runs only when isAppendMore() is true and the setting is not ALL;
        // otherwise every row in the window is loaded.
        if(isAppendMore() && !DisplayCountLimit.ALL.equals(countSetting)) {
            // 指定件数分のみ取得する
            Uri.Builder builder = uri.buildUpon();
            if(isAppendMore() && !DisplayCountLimit.ALL.equals(countSetting)) {
                // The cap goes into the content URI as a "limit" query parameter.
                builder.appendQueryParameter("limit", String.valueOf(countSetting.value()));
            }
            // 全件数を取得する(表示件数を超える場合は"もっと見る"を表示する)
            Cursor countCursor = null;
            try {
                countCursor = dao.query(context, uri, selection.selection, selection.selectionArgs, null);
                if(countCursor != null) {
                    totalCount = countCursor.getCount();
                    // With a cap of 5 and 8 matching rows, hasMore becomes true and 3 rows are
                    // hidden once the 5 capped rows are loaded.
                    hasMore = totalCount > countSetting.value();
                }
            } finally {
                // The count cursor is closed in finally, so a failed count does not leak it.
                if(countCursor != null && !countCursor.isClosed()) {
                    countCursor.close();
                }
            }
            // データを取得する
            EntityCursor<EventData> cursor = dao.query(context, builder.build(), selection.selection, selection.selectionArgs, "events._id DESC");
            try {
                while (cursor != null && cursor.moveToNext()) {
                    EventData task = cursor.getEntity();
                    tasks.add(new EventItem(task));
                }
            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            // 制限しない条件で取得する
            EntityCursor<EventData> cursor = dao.query(context, uri, selection.selection, selection.selectionArgs, "events._id DESC");
            try {
                while (cursor != null && cursor.moveToNext()) {
                    EventData task = cursor.getEntity();
                    tasks.add(new EventItem(task));
                }
            } finally {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Without a cap, the total equals what was loaded, so hiddenCount ends at 0 and
            // hasMore stays false.
            totalCount = tasks.size();
        }
        // Difference between the matched and loaded rows.
        hiddenCount = totalCount - tasks.size();
        return tasks;
    }

    @Override
    public boolean hasHeader() {
        // No regular header is used; the task entry kind is given as the extra header instead.
        return false;
    }

    @Override
    public EntryKind getExtraHeader() {
        return EntryKind.TASK;
    }

    @Override
    public boolean hasExtraItems() {
        return hasMore;
    }

    @Override
    public int getExtraCount() {
        return hiddenCount;
    }

    @Override
    protected void onPostExecute(Set<SortableItem> result) {
        // The consumer is attached only after the base task has applied the result, so it receives
        // the filled adapter.
        super.onPostExecute(result);
        if(consumer != null) {
            consumer.attachAdapter(getOwner());
        }
    }
}
