/*
 * Shows a scrolling list of calendar items framed by two indicator rows, a PrevItem at index 0 and
 * a NextItem at the last index, and pages more items in at either end. When an indicator row is
 * bound while no load is running, getView posts a call to the abstract loadPrevPage or
 * loadNextPage. A subclass's PageLoadTask snapshots the list and visible range, builds a per-day
 * map of the ids already shown, and fetches a page under a shared lock. applyPage then merges the
 * page, trims the far end to a fixed cap, and restores the scroll position. The direction field
 * says whether a load is running; applyPage resets it to NONE.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;

import com.quatefen.open.util.ListViewHelper;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * このListViewは以下の構造となっている。
 * [
 *   0:前取得ViewIndicator,
 *   1:項目,
 *       ：
 *   n-1:後取得ViewIndicator
 * ]
 * 前後データ追加時に以下の調整を行う。
 * ・取得したデータの追加
 * ・上限件数を超えるデータの削除
 * ・前後取得ViewIndicatorの表示切替
 * ・表示位置の調整
 */
public abstract class PagingListAdapter extends RefillListAdapter implements SectionIndexer, RowAdapter, PrevPageable, VisibilityListener, HeaderViewAware {

    /** このアダプタが活性な場合はtrue */
    private boolean enabled = true;
    /** ロード方向 NONEの場合は実行中データロード無し */
    private Direction direction = Direction.NONE;
    /** ListViewの取得元となるビュー */
    private View terminusView = null;

    /**
     * Shared by every adapter instance and bound to the main looper, so posted load requests run
     * on the UI thread after the current bind has returned.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public PagingListAdapter(Context context) {
        // The indicator rows are only added by clear(), addPrevItem or addNextItem, so callers
        // must set up that frame before the insert helpers below can rely on it.
        super(context);
    }

    /**
     * Set by onShown and onHidden; indicator clicks and posted loads only start a page load while
     * this is true.
     */
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onShown() {
        enabled = true;
    }

    @Override
    public void onHidden() {
        enabled = false;
    }

    @Override
    public void setHeaderView(View headerView) {
        // The header view is stored as the terminus view, which ListViewHelper turns into the
        // ListView for scrolling and reading the visible range.
        terminusView = headerView;
    }

    public final View getTerminusView() {
        return terminusView;
    }

    @Override
    public RowAdapter.RowType getRowType(int position) {
        // Every position is reported as a caption row and, below, as disabled, whatever item it
        // holds.
        return RowAdapter.RowType.CAPTION;
    }

    @Override
    public boolean isRowEnabled(int position) {
        return false;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The section layout is only inflated when there is no recycled view; recycled views are
        // rebound through ToolbarBinder as they are.
        if (convertView == null) {
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null);
        }
        ToolbarBinder.bindDefault(convertView);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The id depends only on the adapter instance, so every position reports the same header
        // id.
        return hashCode();
    }

    @Override
    public int getViewTypeCount() {
        // One extra view type is reserved for the indicator rows, so a recycled indicator view is
        // never passed to the parent's item views.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Indicator rows take the last type index, which is the extra slot added by
        // getViewTypeCount.
        if(getItem(position) instanceof LoadingItem) {
            return getViewTypeCount() -1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Three item kinds are handled: indicator rows are bound here, other EventItems,
        // PasonaEventItems and WorkTimeEvents go to the parent, and anything else yields a null
        // view.
        SortableItem item = getItem(position);
        if(item instanceof EventItem) {
            EventItem event = (EventItem)item;
            if(event instanceof LoadingItem) {
                final LoadingItem pi = (LoadingItem)event;
                if (convertView == null) {
                    // The terminus layout is looked up by id for a progress bar and a caption, and
                    // each is null-checked, so a layout may omit either one.
                    convertView = getInflater().inflate(getTerminusLayout(), null, false);
                }
                final ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.progress);
                final JTextView caption = (JTextView)convertView.findViewById(R.id.caption);
                // First case: paging is not allowed in this row's direction, so the row is
                // collapsed to zero height and shows nothing.
                if(pi instanceof PrevItem ? !canLoadPrev() : !canLoadNext()) {
                    if(progress != null) {
                        progress.setVisibility(View.INVISIBLE);
                    }
                    if(caption != null) {
                        caption.setVisibility(View.VISIBLE);
                        caption.setText("");
                    }
                    //非表示
                    ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                    // A freshly inflated view has no layout params because it was inflated without
                    // a parent, so default ones are created before the height is set.
                    if(layoutParams == null) {
                        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    layoutParams.height = 0;
                    convertView.setLayoutParams(layoutParams);

                } else if(!isEnabled() || !pi.isVisible()) {
                    // Second case: the adapter is hidden or the indicator was hidden through
                    // hide(). The row then shows a "no data" message for the indicator's page, or
                    // collapses when the subclass returns a message id of zero or less.
                    int msg = pi instanceof PrevItem ? getPrevEmptyMessageId() : getNextEmptyMessageId();
                    if(progress != null) {
                        progress.setVisibility(View.INVISIBLE);
                    }
                    if(caption != null) {
                        caption.setVisibility(View.VISIBLE);
                    }
                    if(msg <= 0) {
                        //空非表示
                        caption.setText("");
                        ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                        if(layoutParams == null) {
                            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        layoutParams.height = 0;
                        convertView.setLayoutParams(layoutParams);
                    } else {
                        //データなし
                        caption.setText(getContext2().getString(msg, QuatefenDateUtils.formatJulianDay(getContext2(), pi.getPageNumber())));
                        // The message resource gets the indicator's page number, formatted as a
                        // Julian day, as its format argument.
                        ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                        if(layoutParams == null) {
                            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        convertView.setLayoutParams(layoutParams);
                    }
                    // The click listener holds the adapter weakly, so a recycled row view does not
                    // keep the adapter alive; if it has been collected, the click does nothing.
                    WeakReference<PagingListAdapter> adapterRef = new WeakReference<>(this);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The item is read from the view tag when the click happens, not
                            // captured here, so a recycled view always acts on the indicator it
                            // was last bound to.
                            Object item = view.getTag(R.id.vtag_item);
                            if(item instanceof PrevItem) {
                                PagingListAdapter adapter = adapterRef.get();
                                if(adapter != null) {
                                    if (adapter.isEnabled() && adapter.canLoadPrev()) {
                                        // A click reloads from the clicked indicator's own page
                                        // number and rechecks enabled and canLoadPrev, because
                                        // both may have changed since the bind.
                                        adapter.loadPrevPage(((PrevItem) item).getPageNumber());
                                    }
                                }
                            } else if(item instanceof NextItem) {
                                PagingListAdapter adapter = adapterRef.get();
                                if(adapter != null) {
                                    if (adapter.isEnabled() && adapter.canLoadNext()) {
                                        adapter.loadNextPage(((NextItem) item).getPageNumber());
                                    }
                                }
                            }
                        }
                    });

                } else {
                    //ロード開始
                    if(progress != null) {
                        progress.setVisibility(View.VISIBLE);
                    }
                    if(caption != null) {
                        caption.setVisibility(View.INVISIBLE);
                    }
                    //表示
                    ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                    if(layoutParams == null) {
                        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    // Layout params are only reassigned when the height actually changes, which
                    // avoids an extra layout request each time the row is rebound.
                    if(layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        convertView.setLayoutParams(layoutParams);
                    }
                    // A listener left over from the "no data" state is removed, so tapping a row
                    // that is already loading does not start a second load.
                    convertView.setOnClickListener(null);
                    // Third case: the indicator is visible and usable. A load is only queued when
                    // direction is NONE; applyPage sets it back to NONE when it finishes.
                    if(!isPageLoading()) {
                        if(pi instanceof PrevItem) {
                            final WeakReference<PagingListAdapter> adapterRef = new WeakReference<>(this);
                            // The load is posted rather than called directly, so the list is not
                            // changed while getView is still running; the run re-reads the page
                            // number and checks enabled and canLoadPrev at that later time.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    PagingListAdapter adapter = adapterRef.get();
                                    if(adapter != null) {
                                        if (adapter.isEnabled() && adapter.canLoadPrev()) {
                                            adapter.loadPrevPage(adapter.getFirstPageNumber());
                                        }
                                    }
                                }
                            });
                        } else if(pi instanceof NextItem) {
                            final WeakReference<PagingListAdapter> adapterRef = new WeakReference<>(this);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    PagingListAdapter adapter = adapterRef.get();
                                    if(adapter != null) {
                                        if (adapter.isEnabled() && adapter.canLoadNext()) {
                                            adapter.loadNextPage(adapter.getLastPageNumber());
                                        }
                                    }
                                }
                            });
                        } else {
                            // Only PrevItem and NextItem are expected as indicator types here; any
                            // other LoadingItem subclass ends the bind with this exception.
                            throw new IllegalArgumentException(String.format("Unimplemented class. [%s]", pi.getClass().getSimpleName()));
                        }
                    }
                }
                ToolbarBinder.bindDefault(convertView);
                // A new background drawable is created on every bind of an indicator row, so no
                // drawable state is shared between rows.
                convertView.setBackgroundDrawable(new CellStateDrawable(getContext2()));
                // The tag is set after every bind so the click listener above always finds the
                // current indicator.
                convertView.setTag(R.id.vtag_item, pi);
            } else {
                return super.getView(position, convertView, parent);
            }
        } else if(item instanceof PasonaEventItem) {
            return super.getView(position, convertView, parent);
        } else if(item instanceof WorkTimeEvent) {
            return super.getView(position, convertView, parent);
        } else {
            return null;
        }
        return convertView;
    }

    /**
     * 親クラスの挿入メソッド
     */
    protected void insertRaw(int location, SortableItem object) {
        // The raw helpers call the parent directly and skip both the index shifting around the
        // indicators and the setLoadingState callback.
        super.insert(location, object);
    }

    /**
     * 親クラスの1件追加メソッド
     */
    protected boolean addRaw(SortableItem object) {
        return super.add(object);
    }

    /**
     * 親クラスの複数追加メソッド
     */
    protected boolean addAllRaw(int loc, Collection<? extends SortableItem> collection) {
        return super.addAll(loc, collection);
    }

    protected void clearRaw() {
        super.clear();
    }

    protected SortableItem removeItem(final int location) {
        return super.removeAt(location);
    }

    /**
     * 指定位置に1件挿入する
     * @param location 位置(0起点)
     * @param object アイテム
     */
    public void insertItem(final int location, SortableItem object) {
        // The flags report whether the insert touched the head or the tail of the list, and they
        // are passed to setLoadingState even if the insert throws.
        boolean preLoading = false;
        boolean postLoading = false;
        try {
            //頭かお尻だったら前後のロードも入れるから1個後ろにスライドさせる
            int myCount = getCount();
            // Positions 0 and 1 both map to 1, so new items go just after the PrevItem. In the
            // same way, count and count−1 map to count−1, just before the NextItem. For example,
            // with a count of 5 (PrevItem, three items, NextItem), insertItem(5) inserts at 4 and
            // the NextItem moves to 5.
            if(location == 0 || location == 1) {
                preLoading = true;
                insertRaw(1, object);
            } else if(location == myCount || location == myCount - 1) {
                postLoading = true;
                //１件追加
                insertRaw(myCount - 1, object);
            } else {
                //１件追加
                insertRaw(location, object);
            }

        } finally {
            setLoadingState(preLoading, postLoading);
        }
    }

    @Override
    public boolean add(SortableItem object) {
        // Appending goes through insertItem at getCount(), so the new item lands before the
        // NextItem instead of after it.
        insertItem(getCount(), object);
        return true;
    }

    @Override
    public boolean addAll(int index, Collection<? extends SortableItem> collection) {
        boolean preLoading = false;
        boolean postLoading = false;
        boolean result = false;
        try {
            //頭かお尻だったら前後のロードも入れるから1個後ろにスライドさせる
            int myCount = getCount();
            // Uses the same index remapping as insertItem, so a batch added at index 0 starts at
            // index 1 and a batch added at the end stays in front of the NextItem.
            if(index == 0 || index == 1) {
                preLoading = true;
                result = addAllRaw(1, collection);
            } else if(index == myCount || index == myCount - 1) {
                postLoading = true;
                //追加
                result = addAllRaw(myCount - 1, collection);
            } else {
                //追加
                result = addAllRaw(index, collection);
            }
            return result;

        } finally {
            // Runs after the return value has been computed, so setLoadingState always sees the
            // final list, even when the parent's addAll throws.
            setLoadingState(preLoading, postLoading);
        }
    }

    @Override
    public boolean addAll(Collection<? extends SortableItem> items) {
        // Appending a batch maps to index getCount(), which the branch above moves to just before
        // the NextItem.
        return addAll(getCount(), items);
    }

    @Override
    public void clear() {
        // Restores the frame after a reset, so an emptied list still holds exactly the two
        // indicators, both defaulting to today's page.
        clearRaw();
        addRaw(new PrevItem());
        addRaw(new NextItem());
    }

    /**
     * 指定位置のアイテムを1件削除する
     */
    public SortableItem fetchItem(int location) {
        boolean preLoading = false;
        boolean postLoading = false;
        try {
            int myCount = getCount();
            // Unlike insertion, removal uses the given index unchanged; the position only decides
            // which end is reported to setLoadingState (0 or 1 for the head, the last two for the
            // tail).
            if(location == 0 || location == 1) {
                preLoading = true;
                return removeItem(location);
            } else if(location == myCount -1 || location == myCount - 2) {
                postLoading = true;
                return removeItem(location);
            } else {
                return removeItem(location);
            }

        } finally {
            setLoadingState(preLoading, postLoading);
        }
    }

    @Override
    public boolean remove(Object object) {
        // Returns false when the object is not in the list; otherwise it reports whether the
        // removed element was non-null.
        int location = indexOf(object);
        if(location == -1) return false;
        return fetchItem(location) != null;
    }

    protected int getFirstPageNumber() {
        // Falls back to the page from QuatefenDateUtils.getTodayJulianDay() when the list is empty
        // or index 0 is not a PrevItem. getLastPageNumber mirrors this for the NextItem at the
        // tail.
        if(getCount() > 0 && getItem(0) instanceof PrevItem) {
            return ((PrevItem)getItem(0)).getPageNumber();
        } else {
            return QuatefenDateUtils.getTodayJulianDay();
        }
    }

    protected int getLastPageNumber() {
        if(getCount() > 0 && getItem(getCount() - 1) instanceof NextItem) {
            return ((NextItem)getItem(getCount() - 1)).getPageNumber();
        } else {
            return QuatefenDateUtils.getTodayJulianDay();
        }
    }

    public void addPrevItem(int pageNumber, boolean forceShow) {
        // Removes every leading PrevItem, not just one, so repeated calls never stack indicators
        // at the head. The replacement is inserted raw, so setLoadingState is not called.
        while(getCount() > 0 && getItem(0) instanceof PrevItem) {
            removeItem(0);
        }
        PrevItem prevItem = new PrevItem();
        prevItem.setPageNumber(pageNumber);
        if(forceShow) {
            prevItem.show();
        } else {
            prevItem.hide();
        }
        // The default constructor has already stamped today's page on the new item; setPageNumber
        // above replaces it before the insert.
        insertRaw(0, prevItem);
    }

    public void prependPage(int day) {
        addPrevItem(day, true);
    }

    public void addNextItem(int pageNumber, boolean forceShow) {
        // Does the same for the tail: all trailing NextItems are removed, and the new one is
        // appended raw.
        while(getCount() > 0 && getItem(getCount() - 1) instanceof NextItem) {
            removeItem(getCount() - 1);
        }
        NextItem nextItem = new NextItem();
        nextItem.setPageNumber(pageNumber);
        if(forceShow) {
            nextItem.show();
        } else {
            nextItem.hide();
        }
        addRaw(nextItem);
    }

    public void appendPage(int day) {
        addNextItem(day, true);
    }

    protected boolean isPageLoading() {
        // Any direction other than NONE counts as a load in progress; subclasses set it through
        // setDirection.
        return !Direction.NONE.equals(direction);
    }

    /**
     * Called by every non-raw insert and remove with flags for whether the head and/or the tail
     * indicator was touched.
     */
    protected abstract void setLoadingState(boolean preLoading, boolean postLoading);

    public static enum Direction {
        NONE, PREV, NEXT
    }

    /**
     * リストの表示位置を指定位置に合わせる
     *
     * @param position 位置
     */
    protected void applyBottomOffset(int position) {
        // Jumps to the position without animation and ignores any exception from the lookup, for
        // example when no list view is attached.
        try {
            ListViewHelper.setSelection(getTerminusView(), position);
        } catch(Exception e) {
            //毎度例外回避
        }
    }

    /**
     * リストを指定位置へスクロールさせる
     *
     * @param position 位置
     */
    protected void applyTopOffset(int position) {
        // Scrolls smoothly instead of jumping, and ignores exceptions in the same way.
        try {
            ListViewHelper.smoothScrollToPosition(getTerminusView(), position);
        } catch(Exception e) {
            //毎度例外回避
        }
    }

    /**
     * 前を読み込めるか
     * @return 読み込める場合はtrue
     */
    protected boolean canLoadPrev() {
        // Both directions allow paging by default; subclasses override these to stop loads and
        // collapse the matching indicator row.
        return true;
    }

    /**
     * 後を読み込めるか
     * @return 読み込める場合はtrue
     */
    protected boolean canLoadNext() {
        return true;
    }

    /**
     * 前方向のデータなしの文言を取得
     * @return 文言リソースID
     */
    protected abstract int getPrevEmptyMessageId();

    /**
     * データなしの文言を取得
     * @return 文言
     */
    protected abstract int getNextEmptyMessageId();

    /**
     * 前を読み込む
     * @param dayBy 指定日
     */
    protected abstract void loadPrevPage(final int dayBy);

    /**
     * 後を読み込む
     * @param dayBy 指定日
     */
    protected abstract void loadNextPage(final int dayBy);

    /**
     * 前後ローディングレイアウトを取得する
     * @return レイアウトID
     */
    protected int getTerminusLayout() {
        // The default terminus layout; subclasses may return another layout, which is searched for
        // the same progress and caption ids.
        return R.layout.item_list_terminus;
    }

    /**
     * 前後ページを非同期で読み込むタスク
     */
    public abstract class PageLoadTask extends ParallelAsyncTask {

        /**
         * The context and adapter are held weakly, so a pending task does not keep either alive;
         * each phase returns early if its reference has been cleared.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<PagingListAdapter> adapterRef;
        private final Direction direction;
        /**
         * A copy of the adapter's items made in onPreExecute, so the background step reads this
         * list rather than the adapter's live list.
         */
        private final List<SortableItem> items = new ArrayList<>();
        private final Integer pageSize;
        /**
         * The visible range and the anchor are recorded before the load and used in applyPage to
         * keep the same rows on screen.
         */
        private Integer firstVisible = null;
        private Integer lastVisible = null;
        private EventItem anchorItem = null;

        public PageLoadTask(Context context, PagingListAdapter adapter, Direction direction, int pageSize) {
            this.contextRef = new WeakReference<Context>(context);
            this.adapterRef = new WeakReference<PagingListAdapter>(adapter);
            this.direction = direction;
            this.pageSize = pageSize;
        }

        @Override
        protected Object compute(Object[] params) {
            // The background step casts the generic params to Void[] and delegates to
            // loadInBackground.
            return loadInBackground((Void[]) params);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            // The result is assumed to be a List of SortableItem, which is the type
            // loadInBackground returns.
            applyPage((List<SortableItem>) result);
        }

        protected Context getAdapterContext() {
            return contextRef.get();
        }
        protected PagingListAdapter getAdapter() {
            return adapterRef.get();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PagingListAdapter adapter = getAdapter();
            if(adapter == null) return;
            // The snapshot is cleared first, so running the pre-step again does not duplicate
            // items.
            items.clear();
            items.addAll(adapter.getItems());
            ListView lv = ListViewHelper.asListView(adapter.getTerminusView());
            if(lv != null) {
                //表示範囲と、その中で最初のイベントアイテムを記録する
                firstVisible = lv.getFirstVisiblePosition();
                lastVisible = lv.getLastVisiblePosition();
                // The anchor is the first visible EventItem that is not an indicator. With
                // PrevItem at position 0 visible and a real event at 1, the anchor is the item at
                // 1.
                for (int i = firstVisible; i <= lastVisible; i++) {
                    Object o = lv.getItemAtPosition(i);
                    if (!(o instanceof LoadingItem) && o instanceof EventItem) {
                        anchorItem = (EventItem) o;
                        break;
                    }
                }
            }
        }

        protected List<SortableItem> loadInBackground(Void... voids) {
            //ロード中は直列化
            synchronized (getLock()) {
                // The lock comes from the subclass, so tasks that share one lock run their map
                // building and loadPage one at a time.
                Context context = getAdapterContext();
                if(context == null) return null;
                // Maps each day key to the ids already shown on that day, so loadPage can
                // recognise entries already in the list.
                Map<Integer, Set<Long>> calendarEventDayMap = new HashMap<>();
                for (SortableItem sortableItem : items) {
                    if (sortableItem instanceof EventItem) {
                        EventItem eventItem = (EventItem) sortableItem;
                        //nullか、ロード表示アイテムなら、日付別対象リストに含めない
                        if (eventItem instanceof LoadingItem || eventItem == null || eventItem.event == null || eventItem.event.calendarId == null) {
                            continue;
                        }
                        // Calendar events are grouped by getDay() and keyed by their event id;
                        // indicator rows and events without a calendar id are left out.
                        Integer dayKey = eventItem.getDay();
                        Set<Long> eventIds = calendarEventDayMap.get(dayKey);
                        if (eventIds == null) {
                            eventIds = new HashSet<>();
                        }
                        eventIds.add(eventItem.event.id);
                        calendarEventDayMap.put(dayKey, eventIds);
                    } else if (sortableItem instanceof PasonaEventItem) {
                        PasonaEventItem externalEventItem = (PasonaEventItem) sortableItem;
                        if (externalEventItem == null || externalEventItem.event == null || externalEventItem.event.subtype < 0) {
                            continue;
                        }
                        Integer dayKey = externalEventItem.getDayKey();
                        Set<Long> eventIds = calendarEventDayMap.get(dayKey);
                        if (eventIds == null) {
                            eventIds = new HashSet<>();
                        }
                        // These items are keyed as Long.MAX_VALUE minus their Julian day, which
                        // places them at the top of the long range, far from ordinary event ids.
                        eventIds.add(Long.MAX_VALUE - externalEventItem.event.julianDay);
                        calendarEventDayMap.put(dayKey, eventIds);
                    } else if (sortableItem instanceof WorkTimeEvent) {
                        WorkTimeEvent workTimeEvent = (WorkTimeEvent) sortableItem;
                        if (workTimeEvent == null || workTimeEvent.event == null || workTimeEvent.getDay() < 0) {
                            continue;
                        }
                        Integer dayKey = workTimeEvent.getDayKey();
                        Set<Long> eventIds = calendarEventDayMap.get(dayKey);
                        if (eventIds == null) {
                            eventIds = new HashSet<>();
                        }
                        // Work time entries use their event's getId(), and entries with a negative
                        // day are skipped.
                        eventIds.add(workTimeEvent.event.getId());
                        calendarEventDayMap.put(dayKey, eventIds);
                    }
                }
                // Receives the day map, the direction and the page size; a null result skips the
                // trimming and is passed on to applyPage unchanged.
                List<SortableItem> nextItems = loadPage(context, calendarEventDayMap, direction, pageSize);
                if (nextItems != null) {
                    boolean prev = Direction.PREV.equals(direction);
                    // Keeps the page below 190 entries by dropping from index 0 for PREV and from
                    // the end otherwise. For example, 195 entries lose 6 and end at 189.
                    while (nextItems.size() >= 190) {
                        //上限に達したら削除
                        nextItems.remove(prev ? 0 : nextItems.size() - 1);
                    }
                }
                return nextItems;
            }

        }

        protected void applyPage(List<SortableItem> result){
            // Calls the base class's post-execute step before merging the result into the adapter.
            super.onPostExecute(result);
            //データ設定
            PagingListAdapter adapter = getAdapter();
            if(adapter == null) return;
            Integer anchorPosition = null;

            boolean prev = Direction.PREV.equals(direction);
            if(result != null) {
                //取得データ追加
                if (prev) {
                    // addAll(0, …) is remapped to index 1, so the page lands after the PrevItem;
                    // the NEXT branch lands before the NextItem.
                    adapter.addAll(0, result);
                } else {
                    adapter.addAll(result);
                }
                //上限件数を超えたら先頭か後尾を削っていく
                if (adapter.getCount() > 202) {
                    // Caps the list at 202 rows, which is 200 items plus the two indicators. Items
                    // are dropped at the end opposite the new page: index count−2 after a PREV
                    // load, index 1 otherwise. For example, 250 rows after a PREV load lose 48
                    // items from the tail.
                    while (adapter.getCount() > 202) {
                        adapter.removeItem(prev ? adapter.getCount() - 2 : 1);
                    }
                    if (prev) {
                        // After trimming, the far indicator is rebuilt with the rank of the item
                        // next to it and forced visible, so paging back toward the dropped items
                        // starts at that boundary.
                        adapter.appendPage(adapter.getItem(adapter.getCount() - 2).getRank());
                    } else {
                        adapter.prependPage(adapter.getItem(1).getRank());
                    }
                    // Reports the head as changed after a PREV load and the tail after a NEXT
                    // load, matching the end that was just merged.
                    adapter.setLoadingState(prev, !prev);
                }
            }
            // Scans from the head after a PREV load and from the tail after a NEXT load, and stops
            // at the first non-indicator item equal to the recorded anchor.
            for(int i = prev ? 0 : adapter.getCount() - 1; prev ? i < adapter.getCount() : i >= 0; i += (prev ? 1 : -1)) {
                SortableItem item = adapter.getItem(i);
                if(!(item instanceof LoadingItem) && anchorItem != null && anchorItem.equals(item)) {
                    anchorPosition = i;
                    break;
                }
            }

            // The subclass hooks run after the merge and before notifyDataSetChanged, and they
            // receive the result even when it is null.
            if(Direction.PREV.equals(direction)) {
                insertPrevItems(result);
            } else if(Direction.NEXT.equals(direction)) {
                insertNextItems(result);
            }

            // The list is refreshed first, so the selection set below uses positions in the merged
            // data.
            adapter.notifyDataSetChanged();
            // When the anchor is found, the list jumps to its new position, so the item the user
            // was looking at stays on screen after rows were added above it.
            if(anchorItem != null && anchorPosition != null) {
                adapter.applyBottomOffset(anchorPosition);
            } else {
                //表示オフセット調整
                ListView lv = ListViewHelper.asListView(adapter.getTerminusView());
                // Without an anchor, the list starts at the old first visible position after a
                // PREV load, or the old last one after a NEXT load. It steps inward past indicator
                // rows until it reaches an event. For example, if firstVisible is 0 and PrevItem
                // is there, the offset becomes 1.
                if(lv != null && firstVisible != null && lastVisible != null) {
                    Integer offset = prev ? firstVisible : lastVisible;
                    int start = offset;
                    for (int i = start; prev ? i <= lastVisible : i >= firstVisible; i += (prev ? 1 : -1)) {
                        Object o = lv.getItemAtPosition(i);
                        if (o instanceof LoadingItem) {
                            offset = offset + (prev ? 1 : -1);
                        } else if (o instanceof EventItem) {
                            break;
                        }
                    }
                    // The list only jumps when at least one indicator row was skipped; otherwise
                    // the current position is kept.
                    if (!offset.equals(start)) {
                        adapter.applyBottomOffset(offset);
                    }
                }
            }
            // Runs after every apply, with or without a result, so getView may queue the next
            // load.
            adapter.resetDirection();
        }

        protected abstract List<SortableItem> loadPage(Context context, Map<Integer, Set<Long>> calendarEventDayMap, Direction direction, int pageSize);
        protected abstract Object getLock();
        protected abstract void insertPrevItems(List<SortableItem> result);
        protected abstract void insertNextItems(List<SortableItem> result);
    }

    /**
     * ロード中方向をセットする
     *
     * @param direction ロード中方向
     */
    protected void setDirection(Direction direction) {
        // Subclasses set this before starting a task; while it is PREV or NEXT, binding an
        // indicator row does not post another load.
        this.direction = direction;
    }

    /**
     * ロード中情報をリセットする
     */
    protected void resetDirection() {
        this.direction = Direction.NONE;
    }

    /**
     * The first and last page numbers are read once, when the task is built, so indicators
     * replaced later do not change the range this task uses.
     */
    public abstract class PageRangeLoadTask extends LoadRefillTask {
        private final int firstPage;
        private final int lastPage;
        public PageRangeLoadTask(Context context, PagingListAdapter adapter) {
            super(context, adapter);
            this.firstPage = adapter.getFirstPageNumber();
            this.lastPage = adapter.getLastPageNumber();
        }

        /**
         * 表示範囲の先頭ページ
         * @return 先頭ページ
         */
        protected int getFirstPage() {
            return firstPage;
        }

        /**
         * 表示範囲の末尾ページ
         * @return 末尾ページ
         */
        protected int getLastPage() {
            return lastPage;
        }
    }

    /**
     * 前後ロード中を意味するindicatorアイテム、この値を持つ要素は通常の表示処理が行われない
     */
    public class LoadingItem extends EventItem {

        /**
         * The page number is a Julian day. It is set from a timestamp by the constructors or
         * directly by addPrevItem and addNextItem.
         */
        private int pageNumber = 0;
        /**
         * Only hide() clears this flag; a hidden indicator shows the "no data" state in getView
         * instead of starting a load.
         */
        private boolean visible = true;

        public LoadingItem() {
            // Built on an empty EventData, so an indicator passes as an EventItem but holds no
            // event content.
            super(new EventData());
        }

        public void setTimestamp(long timestamp) {
            CalendarTime parts = new CalendarTime();
            // Converts the timestamp to a Julian day using the gmtOffset of a fresh CalendarTime.
            this.pageNumber = CalendarTime.julianDayWithOffset(timestamp, parts.gmtOffset);
        }

        public void setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public boolean isVisible() {
            return visible;
        }

        public void show() {
            this.visible = true;
        }

        public void hide() {
            this.visible = false;
        }

    }

    protected class PrevItem extends LoadingItem {
        public PrevItem(long timestamp) {
            super();
            setTimestamp(timestamp);
        }
        public PrevItem() {
            // The default constructor uses the current time, which gives today's Julian day as the
            // indicator's page.
            this(System.currentTimeMillis());
        }
    }

    protected class NextItem extends LoadingItem {
        public NextItem(long timestamp) {
            super();
            setTimestamp(timestamp);
        }
        public NextItem() {
            // Same as PrevItem: the default NextItem points at today's page until addNextItem sets
            // another page number.
            this(System.currentTimeMillis());
        }
    }

}
