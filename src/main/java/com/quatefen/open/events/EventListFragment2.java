/*
 * Shows one kind of event list under a date page selector, with a back button as its only toolbar
 * item. newInstance stores a title resource and the EventType value as arguments. onCreateView
 * reads the type back, preferring saved state, and createAdapter builds the matching adapters,
 * files them in the adapters array by ListType ordinal, and gives the list an EventActionHandler
 * that wraps them. onViewCreated sets today in the selector, then updateAdapters activates and
 * reloads the stored adapters; onOptionsChangedWithData reloads only the active ones, and
 * onDestroyView releases their cursors. The TouchInterceptor callbacks claim touches that land on
 * the selector.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.quatefen.open.EventManager;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.EventType;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.dialog.NotificationDialogFragment;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SelectedDateAware;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.open.view.section.DateListAdapter;
import com.quatefen.open.view.sections.DataListView2;
import com.quatefen.open.view.sections.SectionedListAdapter;
import com.quatefen.open.view.sections.TaskSectionAdapter;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.ViewScaler;
import com.quatefen.sdk_ui.view.refill.CalendarDate;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;
import com.pasonatquila.pasonamypage.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * イベントリストFragment<br/>
 *   <li>{@link #newInstance(Context, EventType) newInstance}()で引数付きのインスタンスを取得できます<br/>
 *   <li>仕様に合わせ適切なアダプタを選択します<br/>
 *
 */
public class EventListFragment2 extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        GestureDetectRelativeLayout.TouchInterceptor {

    // タイトルリソース引数をセットする定数
    private static final String KEY_TITLE = "title";
    // イベントリスト種別引数をセットする定数
    private static final String KEY_EVENT_LIST_TYPE = "arg_event_list_type";

    /** リスト種別 */
    private EventType listType;
    /** イベントリストのアダプタ */
    private ListAdapter[] adapters = new ListAdapter[ListType.values().length];

    /**
     * These views are looked up in onCreateView and stay null until then; pageSelectorList is
     * null-checked before use in onViewCreated, onDestroyView and the touch callbacks, and
     * eventList is null-checked in updateAdapters.
     */
    private GestureDetectRelativeLayout gestureContainer;
    private JStickyHeaderListView pageSelectorList;
    private JStickyHeaderListView eventList;

    private JToolbarButton backButton;

    private static final String TAG = "k";

    /**
     * 初期引数をセットしたインスタンスを返します<br/>
     *
     * @param context コンテキスト
     * @param listType イベントリスト種別
     * @return インスタンス
     */
    public static EventListFragment2 newInstance(Context context, EventType listType) {
        Bundle args = new Bundle();
        int title;
        // EVENT_LIST_TYPEによってタイトルを分岐
        switch (listType) {
            case DIARY:
                title = R.string.eventlists__diary;
                break;
            case WORK_TIME:
                title = R.string.PASONA_eventlist_header;
                break;
            case PEC:
                title = R.string.PASONA_eventcalendar_eventlist_header;
                break;
            default:
                title = R.string.eventlists__todo;
                break;
        }
        args.putInt(KEY_TITLE, title);
        // The type is stored as its value() number, not its ordinal, and onCreateView turns it
        // back with EventType.valueOfSelf, so both sides depend on value() and valueOfSelf staying
        // matched.
        args.putInt(KEY_EVENT_LIST_TYPE, listType.value());
        // 初期引数をセットしたFragmentのインスタンスを取得
        EventListFragment2 instance = new EventListFragment2();
        instance.setArguments(args);
        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_list, container, false);

        final Bundle arguments = getArguments();

        gestureContainer = (GestureDetectRelativeLayout) v.findViewById(R.id.gesture_container);
        pageSelectorList = (JStickyHeaderListView) v.findViewById(R.id.page_selector);
        eventList = (JStickyHeaderListView) v.findViewById(R.id.list);

        // ツールバーの初期化
        backButton = (JToolbarButton) v.findViewById(R.id.menu_back);

        // リスト種別決定
        listType = null;
        // Saved state wins over the arguments. Once the fragment has been recreated the arguments
        // are not read, so if the saved bundle lacks the key (listType was null when saved),
        // listType stays null and createAdapter falls back to the task adapters.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_EVENT_LIST_TYPE)) {
                listType = EventType.valueOfSelf(savedInstanceState.getInt(KEY_EVENT_LIST_TYPE));
            }
        } else if (arguments != null) {
            if (arguments.containsKey(KEY_EVENT_LIST_TYPE)) {
                listType = EventType.valueOfSelf(arguments.getInt(KEY_EVENT_LIST_TYPE));
            }
        }

        // アクティビティの取得
        final FragmentActivity activity = getActivity();

        // タッチイベント設定
        gestureContainer.setOnGestureListener(this);

        // イベントリストに適した種類のアダプタを生成して設定
        eventList.setAdapter(createAdapter(listType));
        // Both the page selector and the event list use this fragment as their item click
        // listener.
        eventList.setOnItemClickListener(this);

        // ページセレクタにアダプタを設定
        DateListAdapter selectorPageAdapter = new DateListAdapter(activity);
        selectorPageAdapter.setHeaderView(pageSelectorList);
        pageSelectorList.setAdapter(selectorPageAdapter);
        pageSelectorList.setOnItemClickListener(this);

        // ツールバーにデータをセット
        JToolbarButton[] buttons = {
                backButton,
        };
        // items is index-matched with buttons: items[i] configures buttons[i], so both arrays must
        // keep the same length and order.
        ToolbarItem[] items = {
                new ToolbarItem(MenuItem2.BACK,
                        R.string.toolbar_back,
                        R.drawable.ic_toolbar_back),
        };

        ToolbarBinder binder = new ToolbarBinder();
        for (int i = 0; i < buttons.length; i++) {
            // A button missing from the layout comes back null from findViewById and is skipped
            // along with its item.
            if (buttons[i] != null) {
                buttons[i].setOnClickListener(this);
                buttons[i].setButtonBackground(true);
                buttons[i].setToolbarInfo(items[i]);
                // The 11.5 dip base size passes through binder.scaleValue before it is set, so the
                // final text size depends on ToolbarBinder's scaling.
                buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, binder.scaleValue(11.5f));
                ViewScaler.applyDefaults(buttons[i]);
            }
        }

        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 本日の日付を作成
        CalendarDate calendarDate = new CalendarDate(new CalendarTime(QuatefenDateUtils.getTodayJulianDay()));
        // Today's Julian day is wrapped in CalendarTime and CalendarDate and converted by
        // toDayNumber, so the selector receives the value toDayNumber returns. updateAdapters and
        // onOptionsChangedWithData instead pass getTodayJulianDay() directly to the list adapters.
        int date = calendarDate.toDayNumber();
        if (pageSelectorList != null) {
            // ページセレクタのアダプタを取得
            StickyListHeadersAdapter pageSelectorAdapter = pageSelectorList.getAdapter();
            if (pageSelectorAdapter instanceof SelectedDateAware) {
                // アダプタが選択中日付属性を持っていれば本日の日付を設定
                ((SelectedDateAware) pageSelectorAdapter).setSelectedDate(date);
            }
            // An adapter that is both ActionCompletable and Refreshable only gets
            // onActionComplete; refresh runs only for adapters that are not ActionCompletable.
            if (pageSelectorAdapter instanceof ActionCompletable) {
                // アダプタが処理完了通知を持っていれば通知
                ((ActionCompletable) pageSelectorAdapter).onActionComplete();
            } else if (pageSelectorAdapter instanceof Refreshable) {
                // アダプタが画面更新を持っていれば更新
                ((Refreshable) pageSelectorAdapter).refresh();

            }
        }
        // アダプタが更新できるもの(ListLifecycle, Refreshable)であれば更新する
        updateAdapters();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Fragmentのデータ保持
        super.onSaveInstanceState(outState);
        // リスト種別の保持
        if (listType != null) {
            // Only a non-null type is saved. A null listType leaves no key, and the restore branch
            // in onCreateView then keeps listType null.
            outState.putInt(KEY_EVENT_LIST_TYPE, listType.value());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // The selector adapter's cursor is freed only when that adapter implements
        // CursorReleasable.
        if (pageSelectorList != null) {
            // ページセレクタアダプタのカーソルリソースを開放する
            StickyListHeadersAdapter pageSelectorAdapter = pageSelectorList.getAdapter();
            if (pageSelectorAdapter instanceof CursorReleasable) {
                ((CursorReleasable) pageSelectorAdapter).releaseCursor();
            }
        }
        // アダプタをクリーンアップ
        for (int i = 0; i < adapters.length; i++) {
            // changeCursor(null) installs no cursor and closes the previous one, as
            // CursorAdapter.changeCursor does. An adapter that is also CursorReleasable then gets
            // releaseCursor as well, so both steps run for it. Slots that were never filled are
            // null and fail both instanceof tests.
            if (adapters[i] instanceof CursorAdapter) {
                // CursorAdapterのカーソルデータ開放
                ((CursorAdapter) adapters[i]).changeCursor(null);
            }
            if (adapters[i] instanceof CursorReleasable) {
                // カーソルリソースを開放する
                ((CursorReleasable) adapters[i]).releaseCursor();
            }
        }
        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // A null view leaves id at -1, which matches no case, so the click falls to default and is
        // ignored.
        int id = -1;
        if (v != null) {
            id = v.getId();
        }
        switch (id) {
            // Only the back button is handled. Finishing the activity closes this screen with it,
            // and nothing happens if the fragment is no longer attached.
            case R.id.menu_back:
                // Backボタンが押されたらActivityを閉じる
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item may come from either list, since both report their clicks here.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof CalendarDate2) {
            // ページセレクタから日付が選択された時の処理

        }
    }

    /**
     * イベントリストに設定するアダプタのタイプを設定して返します<br/>
     *
     * @param listType イベントリストのタイプ
     * @return アダプタ
     */
    private StickyListHeadersAdapter createAdapter(EventType listType) {
        // Every adapter built here shares one EventActionHandler, which is returned and becomes
        // the event list's adapter; the concrete adapters are also kept in the adapters array.
        final FragmentActivity activity = getActivity();

        // アダプタ共用のイベントアクションハンドラ
        EventActionHandler actionHandler = new EventActionHandler(activity);
        // The handler keeps this fragment so its actions can start activities for a result and
        // show dialogs against it.
        actionHandler.setFragment(this);

        // イベントリストに適したタイプのアダプタを用意して設定する
        if (EventType.DIARY.equals(listType)) {
            // Diaryアダプタ: 日記イベント用アダプタ
            DiaryAdapter adapter = new DiaryAdapter(activity);
            // setHeaderView reads eventList, which onCreateView assigns before calling
            // createAdapter; calling createAdapter any earlier would pass null here.
            adapter.setHeaderView(eventList);
            adapter.attachAdapter(actionHandler);
            actionHandler.addAdapter(adapter);
            // Slots are indexed by ListType ordinal, and this call fills only the slots for its
            // own type: one slot, or two for the task lists. updateAdapters,
            // onOptionsChangedWithData and onDestroyView skip the slots left null.
            adapters[ListType.DIARY.ordinal()] = adapter;
        } else if (EventType.WORK_TIME.equals(listType)) {
            // WorkTimeアダプタ
            WorkTimeAdapter adapter = new WorkTimeAdapter(activity);
            adapter.setHeaderView(eventList);
            adapter.attachAdapter(actionHandler);
            adapters[ListType.WORK_TIME.ordinal()] = adapter;
        } else if (EventType.PEC.equals(listType)) {
            // PECアダプタ
            PecAdapter adapter = new PecAdapter(activity);
            adapter.setHeaderView(eventList);
            adapter.attachAdapter(actionHandler);
            adapters[ListType.PEC.ordinal()] = adapter;
        } else {
            // NoTimelineアダプタ: 時間なしのタスク用アダプタ
            TaskNoTimelineAdapter noTimeLineAdapter = new TaskNoTimelineAdapter(activity);
            // Any type other than DIARY, WORK_TIME and PEC, including a null listType, lands in
            // this branch and gets two adapters: one without a timeline and one with.
            noTimeLineAdapter.attachAdapter(actionHandler);
            actionHandler.addAdapter(noTimeLineAdapter);
            adapters[ListType.TASK_NO_TIMELINE.ordinal()] = noTimeLineAdapter;
            // Timelineアダプタ: 時間ありのタスク用アダプタ
            TaskTimelineAdapter timeLineAdapter = new TaskTimelineAdapter(activity);
            timeLineAdapter.setHeaderView(eventList);
            timeLineAdapter.attachAdapter(actionHandler);
            actionHandler.addAdapter(timeLineAdapter);
            adapters[ListType.TASK_TIMELINE.ordinal()] = timeLineAdapter;
        }
        return actionHandler;
    }

    /**
     * イベントリストタイプとアダプタリストタイプの関係からアダプタがアクティブか否か返します<br/>
     * 「DIARY, WORK_TIME」以外はTASK_TIMELINE/NO_TIMELINEの2つをアクティブにします<br/>
     *
     * @param eventListType イベントリストタイプ
     * @param adapterListType アダプタリストタイプ
     * @return アクティブ状態ならtrue
     */
    private boolean isTypeActive(EventType eventListType, ListType adapterListType) {
        // A null adapter type is never active.
        if (adapterListType == null) {
            return false;
        }
        switch (adapterListType) {
            case DIARY:
                return EventType.DIARY.equals(eventListType);
            case WORK_TIME:
                return EventType.WORK_TIME.equals(eventListType);
            case PEC:
                return EventType.PEC.equals(eventListType);
            case TASK_TIMELINE:
            case TASK_NO_TIMELINE:
                // Example: for a PEC list, TASK_TIMELINE still reports active, because only DIARY
                // and WORK_TIME are excluded. This has no effect there, since createAdapter leaves
                // the task slots null for PEC and the callers skip null slots. A null listType
                // makes both task types active.
                return !(EventType.DIARY.equals(eventListType) || EventType.WORK_TIME.equals(eventListType));
            default:
                return false;
        }
    }

    /**
     * Maps a stored adapter back to its ListType by its concrete class. Any other class throws, so
     * onOptionsChangedWithData relies on the array holding only the five classes createAdapter
     * builds. A null argument would fail at getClass, and callers skip null slots before calling
     * it.
     */
    private ListType getListType(ListAdapter adapter) {
        if (adapter instanceof DiaryAdapter) {
            return ListType.DIARY;
        }else if (adapter instanceof WorkTimeAdapter){
            return ListType.WORK_TIME;
        }else if (adapter instanceof PecAdapter){
            return ListType.PEC;
        }else if (adapter instanceof TaskTimelineAdapter) {
            return ListType.TASK_TIMELINE;
        } else if (adapter instanceof TaskNoTimelineAdapter) {
            return ListType.TASK_NO_TIMELINE;
        } else {
            throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
        }
    }

    /**
     * 現在表示中のアダプタが{@link ListLifecycle}又は{@link Refreshable}を
     * implementsしていれば、画面更新を行います<br/>
     *
     */
    private void updateAdapters() {
        // setActive and notifyDataSetChanged are called on the list's adapter, so it must be a
        // SectionAdapter, as the handler from createAdapter is. With no list or a different
        // adapter, nothing is updated. After the loop the handler gets a single
        // notifyDataSetChanged covering all adapters.
        StickyListHeadersAdapter adapter = (eventList != null ? eventList.getAdapter() : null);
        if (!(adapter instanceof SectionAdapter)) {
            return;
        }
        ListType[] types = ListType.values();
        // Index i is both the ListType ordinal and the adapters slot. This holds because the array
        // is sized from ListType.values() and createAdapter stores each adapter by ordinal.
        for (int i = 0; i < types.length; i++) {
            ListAdapter a = adapters[i];
            if (a == null) {
                continue;
            }
            // Every non-null adapter is passed to setActive, inactive ones with false. Example:
            // for a DIARY list only the DIARY slot is filled, so setActive runs once, with true.
            boolean active = isTypeActive(listType, types[i]);
            ((SectionAdapter) adapter).setActive(a, active);
            if (a instanceof SelectedDateAware) {
                // アダプタが選択中日付属性を持っていれば本日の日付を設定
                ((SelectedDateAware) a).setSelectedDate(QuatefenDateUtils.getTodayJulianDay());
            }
            // A ListLifecycle adapter is reloaded and then resumed. refresh is used only for
            // adapters without that lifecycle.
            final boolean isLifecycle = a instanceof ListLifecycle;
            if (isLifecycle) {
                ((ListLifecycle) a).reload();
            }
            if (isLifecycle) {
                ((ListLifecycle) a).onResume();
            } else if (a instanceof Refreshable) {
                ((Refreshable) a).refresh();
            }
        }
        ((SectionAdapter) adapter).notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOptionsChangedWithData(ViewOptions options, ThemeSource theme) {
        super.onOptionsChangedWithData(options, theme);
        // アダプタが更新できるもの(ListLifecycle, Refreshable)であれば更新する
        for (ListAdapter a : adapters) {
            if (a == null) {
                continue;
            }
            // Unlike updateAdapters, inactive adapters are skipped entirely here, and there is no
            // setActive, onResume or notifyDataSetChanged; a ListLifecycle adapter is only
            // reloaded.
            if (!isTypeActive(listType, getListType(a))) {
                continue;
            }
            if (a instanceof SelectedDateAware) {
                // アダプタが選択中日付属性を持っていれば本日の日付を設定
                ((SelectedDateAware) a).setSelectedDate(QuatefenDateUtils.getTodayJulianDay());
            }
            // The order is ListLifecycle, then ActionCompletable, then Refreshable, and only the
            // first match is called. A ListLifecycle adapter is reloaded here.
            if (a instanceof ListLifecycle) {
                ListLifecycle l = (ListLifecycle) a;
                l.reload();
            } else if (a instanceof ActionCompletable) {
                // アダプタが処理完了通知を持っていれば通知
                ((ActionCompletable)a).onActionComplete();
            } else if (a instanceof Refreshable) {
                ((Refreshable)a).refresh();
            }
        }
    }

    /**
     * {@inheritDoc} <br/>
     * ページセレクタが被選択の場合は処理を終了します。<br/>
     */
    @Override
    public boolean interceptMove(MotionEvent e) {
        // The raw event position is rounded to whole pixels and tested against the selector's
        // visible rectangle in global coordinates; for example, a raw point of (40.6, 300.2)
        // becomes (41, 300). A hit returns true; a miss, or a missing selector, returns false.
        if (null != pageSelectorList) {
            Rect rect = new Rect();
            pageSelectorList.getGlobalVisibleRect(rect);
            if (rect.contains(Math.round(e.getRawX()), Math.round(e.getRawY()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc} <br/>
     * ページセレクタが被選択の場合は以降のタッチ処理をスキップします。<br/>
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // onDown uses the same hit test as interceptMove, so both return true for the same points
        // on the selector.
        if (null != pageSelectorList) {
            Rect rect = new Rect();
            pageSelectorList.getGlobalVisibleRect(rect);
            if (rect.contains(Math.round(e.getRawX()), Math.round(e.getRawY()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The remaining gesture callbacks take no action: each either returns false or has an empty
     * body.
     */
    @Override
    public void onTouchFinished(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * イベントリストのアダプタタイプを表すEnum
     *
     */
    public enum ListType {
        /**
         * Ordinals index the adapters array, and the array length comes from values(), so adding
         * or reordering constants changes which slot each adapter uses. EventType values are a
         * separate numbering.
         */
        DIARY,
        TASK_NO_TIMELINE,
        TASK_TIMELINE,
        WORK_TIME,
        PEC,
    }

    /**
     * 日記リスト用のSectionedListAdapterです
     */
    private class DiaryAdapter extends SectionedListAdapter {

        public DiaryAdapter(Context context) {
            super(context);
        }

        @Override
        protected EventManager getSettings() {
            return EventManager.getDefault();
        }

        /**
         * The diary list uses today's Julian day as the selected day for every event, and it is
         * not view-only.
         */
        protected Integer getSelectedDay(EventData event) {
            return QuatefenDateUtils.getTodayJulianDay();
        }

        protected boolean isViewOnly() {
            return false;
        }

        protected int createItemBackground() {
            return -1;
        }

        protected int getNextLabelRes() {
            return -1;
        }

    }

    /**
     * 時間なしのタスクリスト用のSectionedListAdapterです
     */
    private class TaskNoTimelineAdapter extends TaskSectionAdapter {

        public TaskNoTimelineAdapter(Context context) {
            super(context);
        }

        @Override
        protected EventManager getSettings() {
            return EventManager.getDefault();
        }

        protected Integer getSelectedDay(EventData event) {
            return QuatefenDateUtils.getTodayJulianDay();
        }

        /**
         * Like TaskTimelineAdapter, every row reports disabled whatever the position, single mode
         * is on, and the selected day is always today.
         */
        @Override
        public boolean isRowEnabled(final int position) {
            // 行は選択不可
            return false;
        }

        /**
         * {@inheritDoc}
         */
        protected boolean isSingleMode() {
            return true;
        }

    }

    /**
     * 時間ありタスクリスト用のDataListView2です
     */
    private class TaskTimelineAdapter extends DataListView2 {

        public TaskTimelineAdapter(Context context) {
            super(context);
        }

        @Override
        protected EventManager getSettings() {
            return EventManager.getDefault();
        }

        protected Integer getSelectedDay(EventData event) {
            return QuatefenDateUtils.getTodayJulianDay();
        }

        @Override
        public boolean isRowEnabled(final int position) {
            // 行は選択不可
            return false;
        }

        /**
         * {@inheritDoc}
         */
        protected boolean isSingleMode() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected int createItemBackground() {
            return -1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected int getNextLabelRes() {
            return -1;
        }

    }


    /**
     * event list action handler.
     * This opens the detail and edit screens and dialogs for list actions.
     */
    private class EventActionHandler extends SectionAdapter implements ViewCallbacks.MarketNotificationListener, ViewCallbacks.EventActionListener {
        /**
         * Set once by createAdapter. Each action reads it through getFragment and does nothing
         * when it, or its activity, is null, so an action that arrives after detach is dropped.
         */
        private android.support.v4.app.Fragment fragment = null;

        public EventActionHandler(Context context) {
            super(context);
        }

        public void setFragment(android.support.v4.app.Fragment fragment) {
            this.fragment = fragment;
        }

        public final android.support.v4.app.Fragment getFragment() {
            return this.fragment;
        }

        @Override
        public void onEventAction(long id, String serviceType, Long eventTime, Long selectTime, EventData anniversary) {
            // Opens EventDetailActivity with the event id and service type, adding selected_date
            // only when eventTime is non-null. Because the fragment starts it with request code
            // 19, the result goes to the fragment's onActivityResult, not the activity's.
            android.support.v4.app.Fragment fragment = getFragment();
            FragmentActivity activity = (fragment != null ? fragment.getActivity() : null);
            if (fragment!=null && activity!=null) {
                // 詳細画面に遷移
                Intent intent = new Intent(activity, EventDetailActivity.class);
                intent.putExtra("service_type", serviceType);
                intent.putExtra("id", id);
                if (eventTime != null) {
                    intent.putExtra("selected_date", eventTime);
                }
                fragment.startActivityForResult(intent, 19);
            }
        }

        @Override
        public void onPasonaEventAction(QuatefenContract.PasonaEvent event) {
            android.support.v4.app.Fragment fragment = getFragment();
            FragmentActivity activity = (fragment != null ? fragment.getActivity() : null);
            if(fragment != null && activity != null){
                // rowId is sent as id, and the service type comes from
                // PasonaEventUtils.getWorkTimeValue() rather than from a parameter.
                Intent intent = new Intent(activity, EventDetailActivity.class);
                // Unlike onEventSelected, no selected_date is sent.
                intent.putExtra("id", event.rowId);
                intent.putExtra("service_type", PasonaEventUtils.getWorkTimeValue());

                fragment.startActivityForResult(intent, 19);
            }
        }

        @Override
        public void onEventLinkAction(EventLink link) {
            // A null URL does nothing. Otherwise the link opens with ACTION_VIEW; if no installed
            // activity handles it, the ActivityNotFoundException is logged and swallowed so the
            // list keeps running.
            final String url = link.getUrl();
            if (url != null) {
                final Uri uri = Uri.parse(url);
                if (uri != null) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    try {
                        // リンクへ遷移
                        EventListFragment2.this.startActivity(intent);
                    } catch (final ActivityNotFoundException e) {
                        Log.e("ActivityNotFound", "No activity found for URL:" + url);
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onEventAction(int selectedDate, EntryKind entryKind) {
            android.support.v4.app.Fragment fragment = getFragment();
            FragmentActivity activity = (fragment != null ? fragment.getActivity() : null);
            if (fragment!=null && activity!=null) {
                // A null calendar, or one whose calendarValue is null, counts as none: an error
                // dialog naming the calendar is shown instead of opening the editor.
                CalendarId calendarId = CalendarHelper.findEditableCalendar(activity, entryKind);
                if (null == (calendarId !=null?calendarId.calendarValue:null)) {
                    // 作成可能なカレンダーが存在しない場合
                    ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(
                            fragment,
                            -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.permissions__error_title)
                                    .setMessage(activity.getString(R.string.permissions__error_event_creatable,
                                            activity.getString(R.string.calendar)))
                                    .setPositiveButton(R.string.ok)
                    ));

                } else {
                    // 作成画面に遷移
                    Intent intent = new Intent(activity, NewEditActivity.class);
                    // begin is the selected day turned into epoch milliseconds by
                    // createTime(...).getMillisResolved(false). The editor's result returns to the
                    // fragment with request code 4.
                    intent.putExtra("begin", QuatefenDateUtils.createTime(selectedDate).getMillisResolved(false));
                    intent.putExtra("calendar_id", calendarId);
                    fragment.startActivityForResult(intent, 4);
                }
            }
        }

        @Override
        public void onMarketNotification(String serviceType, ViewMarketNotification model) {
            // The notification dialog is tied to the fragment and shown only while both the
            // fragment and its activity are present.
            android.support.v4.app.Fragment fragment = getFragment();
            FragmentActivity activity = (fragment != null ? fragment.getActivity() : null);
            if (fragment!=null && activity!=null) {
                // 詳細ダイアログを出す
                ActivityUtils.showDialog(activity,NotificationDialogFragment.newInstance(fragment, serviceType, model));
            }
        }
    }


    public class PecAdapter extends SectionedListAdapter {

        public PecAdapter(Context context) {
            super(context);
        }

        @Override
        protected EventManager getSettings() {
            return EventManager.getDefault();
        }

        /**
         * The PEC list passes no selected day (null) and is view-only, unlike the diary list,
         * which uses today and is not view-only.
         */
        protected Integer getSelectedDay(EventData event) {
            return null;
        }

        protected boolean isViewOnly() {
            return true;
        }

        protected int createItemBackground() {
            return -1;
        }

        protected int getNextLabelRes() {
            return -1;
        }

    }

    public class WorkTimeAdapter extends SectionedListAdapter {

        public WorkTimeAdapter(Context context) {
            super(context);
        }

        @Override
        protected EventManager getSettings() {
            return EventManager.getDefault();
        }

        /**
         * Matches PecAdapter: a null selected day and view-only rows.
         */
        protected Integer getSelectedDay(EventData event) {
            return null;
        }

        protected boolean isViewOnly() {
            return true;
        }

        protected int createItemBackground() {
            return -1;
        }

        protected int getNextLabelRes() {
            return -1;
        }

    }
}
