/*
 * Pager adapter for a dated task list grouped into one section per expanded start day. refresh
 * runs the initial loader, onActionComplete reloads the current range, and scrolling to either
 * edge runs a page loader; all three share LOCK and the current completed filter. setPosition
 * walks the loaded rows to rebuild the parallel arrays of section start positions and section
 * items. Header, section index and click handling read those arrays.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.CursorPagerAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * データリスト2のビューアダプタ
 *
 */
public class DataListView2 extends CursorPagerAdapter implements View.OnClickListener, SectionIndexAdapter, AdapterAttachable, Refreshable, ActionCompletable {

    /** ロック */
    static final Object LOCK = new Object();

    /** セクション位置一覧 */
    private int[] sectionPositions = null;
    /** セクション一覧 */
    private EventData[] sections = null;

    /** 完了済フィルタ(未指定の場合はnull) */
    private Boolean completedFilter = null;

    /**
     * インスタンスを生成する。
     * @param context コンテキスト
     */
    public DataListView2(Context context) {
        super(context);
    }

    @Override
    protected EventManager getSettings() {
        // Uses the data list scope of the event manager, which the section color check below
        // depends on.
        return EventManager.getInstance(EventManager.ManagerScope.DATALIST);
    }

    @Override
    public boolean isRowEnabled(int position) {
        return true;
    }

    @Override
    public Object[] getSections() {
        // Gives an empty array before any sections have been built.
        return sections == null ? new Object[0] : sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Without section positions, every section index maps to row 0.
        if(sectionPositions == null || sectionPositions.length == 0) {
            return 0;
        }

        // Out-of-range indexes are clamped; with three sections, index 5 uses the last one and -1
        // uses the first.
        if (section >= sectionPositions.length) {
            section = sectionPositions.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return sectionPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        if(sectionPositions == null) {
            return 0;
        }

        // Linear scan for the first section that starts after the position. With starts [2,4,9],
        // position 6 gives 1, position 12 gives 2, and position 0 gives -1, meaning the row comes
        // before any section.
        for (int i = 0; i < sectionPositions.length; i++) {
            if (position < sectionPositions[i]) {
                return i - 1;
            }
        }
        return sectionPositions.length - 1;
    }

    @Override
    public RowAdapter.RowType getRowType(int position) {
        return RowAdapter.RowType.CAPTION_AND_NOTE;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View cv = convertView;
        if(cv == null) {
            // Inflated without a parent, so a recycled header view is reused when one is supplied.
            cv = getInflater().inflate(SectionViews.getSectionLayoutId(), null, false);
        }

        EventData section = getSectionItem(position);
        TextView title = cv.findViewById(R.id.section_title);
        if(title != null) {
            // The title shows the formatted expanded start day when the section item has a start;
            // otherwise it shows the fixed time string.
            if(section != null && section.begin != null) {
                title.setText(QuatefenDateUtils.formatJulianDay(cv.getContext(), section.expandBeginDay));
            } else {
                title.setText(R.string.specified_time);
            }
        }
        TextView note = cv.findViewById(R.id.section_note);
        // The relative day note is cleared when there is no section or no expanded start day.
        if(section == null || section.expandBeginDay == null) {
            note.setText("");
        } else {
            note.setText(QuatefenDateUtils.formatRelativeDay(getContext(), section.expandBeginDay));
        }
        ToolbarBinder.bindDefault(cv);

        // カラー設定
        if(section != null && section.expandBeginDay != null) {
            // The view is tagged with its day and held only weakly, so a late callback can tell
            // whether the header was recycled for another section.
            final int julianDay = section.expandBeginDay;
            final WeakReference<View> sectionRef = new WeakReference<View>(cv);
            cv.setTag(R.id.vtag_item, julianDay);
            // The color is applied at once from the current loaded state, and the Runnable handed
            // to isLoaded applies it again when it runs.
            SectionViews.applySectionColor(cv, julianDay, getSettings().isLoaded(julianDay, new Runnable() {
                @Override
                public void run() {
                    final View sectionView = sectionRef.get();
                    Object item = sectionView == null ? null : sectionView.getTag(R.id.vtag_item);
                    // The boxed day is compared by value; if the tag no longer holds this day, the
                    // callback does nothing.
                    if(!(item instanceof Integer) || !item.equals(julianDay)) {
                        // 表示中のセクションが切り替わっている
                        return;
                    }

                    // カラーイベントが読み込まれていればカラーを表示する
                    boolean loaded = getSettings().isLoaded(julianDay, null);
                    SectionViews.applySectionColor(sectionView, julianDay, loaded);
                }
            }));
        }

        return cv;
    }

    @Override
    public long getHeaderId(int position) {
        final EventData data = getSectionItem(position);
        // Rows that map to the same section item share one header id; rows before any section get
        // 0.
        return data == null ? 0 : data.hashCode();
    }

    public EventData getSectionItem(int position) {
        final int section = getSectionForPosition(position);
        if(this.sections == null) {
            return null;
        }
        // A -1 result or a stale index past the array end yields null instead of throwing.
        return section < 0 || section >= this.sections.length ? null : this.sections[section];
    }

    @Override
    protected int getNextLabelRes() {
        return R.string.datalists__view_after_tasks;
    }

    @Override
    protected int createItemBackground() {
        return R.string.datalists__view_before_tasks;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        Object tag = view.getTag(R.id.vtag_item);
        // Bundle-tagged rows keep their existing behavior, and EventData rows get this adapter as
        // click listener and a new state background on every bind.
        if(tag instanceof Bundle) {
            // DO nothing
        } else if(tag instanceof EventData) {
            view.setOnClickListener(null);
            view.setOnClickListener(this);
            view.setBackgroundDrawable(new CellStateDrawable(getContext()));
        }
    }

    @Override
    public void onClick(View v) {
        BaseEntity tag = (BaseEntity) v.getTag(R.id.vtag_item);
        if(tag instanceof EventData) {
            EventData data = (EventData) tag;
            // Clicks are forwarded only when the wrapping adapter implements EventActionListener;
            // otherwise they are dropped.
            BaseAdapter adapter = getAdapter();
            if(adapter instanceof ViewCallbacks.EventActionListener) {
                ((ViewCallbacks.EventActionListener) adapter).onEventAction(data.calendarId, data.packageName, data.begin, data.end, data);
            }
        } else if(tag instanceof QuatefenContract.PasonaEvent) {
            // パソナ予定イベントリスト
            QuatefenContract.PasonaEvent data = (QuatefenContract.PasonaEvent) tag;
            BaseAdapter adapter = getAdapter();
            if(adapter instanceof ViewCallbacks.EventActionListener) {
                ((ViewCallbacks.EventActionListener) adapter).onPasonaEventAction(data);
            }
        } else if(tag instanceof EventLink) {
            EventLink data = (EventLink) tag;
            BaseAdapter adapter = getAdapter();
            if(adapter instanceof ViewCallbacks.EventActionListener) {
                ((ViewCallbacks.EventActionListener) adapter).onEventLinkAction(data);
            }
        }
    }

    /**
     * 完了済フィルタを設定する。
     * @param completedFilter 完了済フィルタ(未指定の場合はnull)
     */
    public void setCompletedFilter(Boolean completedFilter) {
        // Takes effect on the next loader started, because each loader receives a copy of the
        // filter at creation.
        this.completedFilter = completedFilter;
    }

    @Override
    public void refresh() {
        // ロード中の場合はリロード待機状態にする
        if(isLoading()) {
            // A refresh requested during a load is remembered rather than dropped.
            markReloadPending();
            return;
        }

        // 初期データロード
        startLoading();
        Boolean completedFilter = this.completedFilter;
        // Restarts from the window around today rather than the currently loaded range.
        new DataListInitialLoader(this, getContext(), this,
                completedFilter
        ).execute();
    }

    @Override
    public void onActionComplete() {
        // Unlike refresh, a completed action during loading is not queued.
        if(isLoading()) {
            // ロード中の場合は何もしない
            return;
        }

        // 現在の範囲のデータをリロードする
        startLoading();
        Boolean completedFilter = this.completedFilter;
        // Reloads the current span with the refresh loader, keeping the user's scroll range.
        new DataListRefreshLoader(this, getContext(), this,
                completedFilter
        ).execute();
    }

    @Override
    protected void loadPrevious(int triggerPosition) {
        loadPage(LoadDirection.PREV, triggerPosition);
    }

    @Override
    protected void loadNext(int triggerPosition) {
        loadPage(LoadDirection.NEXT, triggerPosition);
    }

    /**
     * 次ページを読み込む。
     * @param direction 読み込み方向
     * @param triggerPosition トリガーとなった行位置
     */
    private void loadPage(LoadDirection direction, Integer triggerPosition) {
        // ロード中の場合は何もしない
        if(isLoading()) {
            // Only one page load starts while the adapter is idle.
            return;
        }
        // ページ取得中の場合は何もしない
        if(isLoading()) {
            return;
        }

        // The direction is recorded on the adapter before the loader starts.
        setLoadDirection(direction);
        Boolean completedFilter = this.completedFilter;

        int firstJulian = getFirstJulianDay();
        int lastJulian = getLastJulianDay();

        // The trigger row position goes into the loader's base day argument, and the adapter's
        // current first and last days become the range the loader keeps.
        new DataListPageLoader(this, getContext(), this,
                direction, triggerPosition,
                firstJulian, lastJulian,
                completedFilter
        ).execute();
    }

    @Override
    public void setPosition(int position) {
        // Each non-terminus row is read into an EventData; a new section starts whenever its
        // expanded start day differs from the last section's day, and rows without a day never
        // start one. For example, days 10, 10, 11 with offset 5 give section starts 5 and 7.
        int count = getCount();
        List<Integer> spos = new ArrayList<Integer>();
        List<EventData> ss = new ArrayList<EventData>();
        Integer s = null;
        EventData tmp = new EventData();
        for(int i = 0; i < count; i++) {
            Cursor cursor = getCursorAt(i);
            if(TerminusCursor.isTerminus(cursor)) {
                // iは終端位置に達している
                continue;
            }
            EventDataDao.rowHandler.readFromCursor(cursor, tmp);

            if(s == null || !s.equals(tmp.expandBeginDay)) {
                // セクション初項
                if(tmp.expandBeginDay != null) {
                    s = tmp.expandBeginDay;
                    spos.add(i + position);
                    ss.add(tmp);
                    // A fresh instance is made so the stored section item is not overwritten by
                    // the next row read.
                    tmp = new EventData();
                }
            }
        }
        setSections(spos, ss);
    }

    /**
     * セクション位置一覧とセクション一覧を設定する。
     * @param spos セクション位置一覧
     * @param ss セクション一覧
     */
    private void setSections(List<Integer> spos, List<EventData> ss) {
        // The two lists are filled together in setPosition; if their sizes ever differ, both
        // arrays are cleared and the section lookups fall back to their empty-state results.
        if(spos.size() != ss.size()) {
            // 整合性エラー
            this.sectionPositions = null;
            this.sections = null;
            return;
        }

        int count = spos.size();
        // Copies the lists into arrays for fast index lookups.
        this.sectionPositions = new int[count];
        this.sections = new EventData[count];

        for(int i = 0; i < count; i++) {
            this.sectionPositions[i] = spos.get(i);
            this.sections[i] = ss.get(i);
        }
    }
}
