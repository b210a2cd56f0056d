/*
 * Builds a sectioned list from child adapters: spacers, schedules before and after today, today's
 * schedule, important items and tasks. The children are kept in an array indexed by AdapterSlot
 * ordinal. Children that accept an AdapterConsumer get this object, which forwards their events to
 * the AdapterReadyLatch that onResume or onPause installed last. That latch then reports to the
 * DataListener or ScrollStateListener. moveToDay, moveToTodo and moveToTop pause the children and
 * retry every 200 ms on the main handler until the before and after lists are loadable. targetDay,
 * guarded by the class lock, tells pending retries whether they are still wanted.
 */
package com.quatefen.open.view.section;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.AdapterConsumer;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.open.view.adapter.AdapterReadyLatch;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.DateLoadingAdapter;
import com.quatefen.open.view.adapter.HeaderViewAware;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.SelectedDateAware;
import com.quatefen.open.view.adapter.SpacerAdapter;
import com.quatefen.open.view.adapter.VisibilityListener;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * スケジュール＋リマインダーリスト
 */
public class SectionListAdapter extends BaseListAdapter
        implements SectionIndexer, RowAdapter, ViewCallbacks.EventActionListener, ViewCallbacks.DualActionListener,
            ViewCallbacks.RefreshListener, CursorReleasable, HeaderViewAware, ListLifecycle, SelectedDateAware,
            AdapterConsumer {

    private static final String TAG = "c";
    /**
     * Static and bound to the main looper, so every latch callback and retry from any instance
     * runs on the main thread. MoveToTopRetry posts here too.
     */
    static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Each slot's ordinal indexes the adapters array. buildAdapters fills seven slots; the ad,
     * recommend and RSS slots stay null.
     */
    public enum AdapterSlot {
        DUMMY_1,
        BEFORE_SCHEDULE,
        TOP_ADS,
        TODAY_SCHEDULE,
        IMPORTANT,
        TASK,
        RECOMMEND,
        RECOMMEND_ADS,
        SELECTED_RECOMMEND,
        RECOMMEND_SPECIFIC_LIST,
        RSS,
        AFTER_SCHEDULE,
        DUMMY_2,
    }

    /**
     * Receives results from the latch that onResume installs. onLoaded comes from its all-loaded
     * callback, and onLoadFinished comes from its wait result whether or not the wait was aborted.
     */
    public interface DataListener {
        void onLoaded(Map<ListAdapter, Boolean> stateMap);
        void onLoadFinished();
    }

    /**
     * Counterpart for the latch that onPause installs; onBackgroundFinished is not sent when that
     * wait is aborted.
     */
    public interface ScrollStateListener {
        void onBackgroundLoaded(Map<ListAdapter, Boolean> stateMap);
        void onBackgroundFinished();
    }

    /** 再開・停止時に処理するスロットの順序 */
    private final AdapterSlot[] SECTION_ORDER = new AdapterSlot[] { AdapterSlot.TOP_ADS,
            AdapterSlot.RECOMMEND_ADS, AdapterSlot.TODAY_SCHEDULE, AdapterSlot.IMPORTANT, AdapterSlot.TASK,
            AdapterSlot.RECOMMEND, AdapterSlot.SELECTED_RECOMMEND, AdapterSlot.RECOMMEND_SPECIFIC_LIST,
            AdapterSlot.RSS, AdapterSlot.BEFORE_SCHEDULE, AdapterSlot.AFTER_SCHEDULE };

    /**
     * Null until setSelectedDate is called, and passed to children as is, so they may receive
     * null.
     */
    private Integer dayIndex = null;
    /**
     * Sized to the slot count; a slot without a registered child holds null.
     */
    private ListAdapter [] adapters;
    private DataListener dataListener;
    private ScrollStateListener scrollListener;
    private AdapterConsumer listEventListener;
    /**
     * Starts true. pauseAll clears it and resumeAll sets it again, both under this object's lock.
     */
    private boolean resumed;
    /**
     * Holds the reason from the first pauseAll since the last resume; resumeAll with a different
     * reason leaves the pause in place.
     */
    private String pauseReason;
    /**
     * The day the latest moveToDay is heading for, or null after moveToTodo or moveToTop. It is
     * read and written under the SectionListAdapter.class lock.
     */
    private Integer targetDay;
    private Long lastUpdated;

    /**
     * The array must exist before initAdapters runs, because registerAdapter writes each child
     * into it.
     */
    public SectionListAdapter(Context context) {
        super(context);
        this.adapters = new ListAdapter[ AdapterSlot.values().length ];
        this.dataListener = null;
        this.scrollListener = null;
        this.listEventListener = null;
        this.resumed = true;
        this.pauseReason = null;
        this.targetDay = null;
        this.lastUpdated = null;
        initAdapters();
    }

    /**
     * Passes the header to every child that accepts one; null slots fail the instanceof test and
     * are skipped.
     */
    @Override
    public void setHeaderView(View header) {
        super.setHeaderView(header);
        for(ListAdapter adapter : adapters) {
            if(adapter instanceof HeaderViewAware) {
                ((HeaderViewAware) adapter).setHeaderView(header);
            }
        }
    }

    @Override
    public void setFragment(android.support.v4.app.Fragment fragment) {
        super.setFragment(fragment);
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    private void initAdapters() {
        boolean create = this.buildAdapters();
        if (!create && AppBuildConfig.debugEnabled) {
            Log.d(getClass().getSimpleName(), "Failed to create contents.");
        }
    }

    /**
     * セクションリストアダプタの構成を作成します。
     * @return 構築に成功した場合はtrue, 失敗した場合はfalse
     */
    private boolean buildAdapters() {
        Context context = getContext();
        // Registration follows the slots' enum order, the same order notifyDataSetChanged uses
        // when summing positions, with a spacer at each end.
        registerAdapter(new SpacerAdapter(context), AdapterSlot.DUMMY_1);
        registerAdapter(new BeforeScheduleAdapter(context), AdapterSlot.BEFORE_SCHEDULE);
        registerAdapter(new SectionAdapter(context), AdapterSlot.TODAY_SCHEDULE);
        registerAdapter(new ImportantAdapter(context), AdapterSlot.IMPORTANT);
        registerAdapter(new TaskListAdapter(context), AdapterSlot.TASK);
        registerAdapter(new AfterScheduleAdapter(context), AdapterSlot.AFTER_SCHEDULE);
        registerAdapter(new SpacerAdapter(context), AdapterSlot.DUMMY_2);
        return true;
    }

    private void registerAdapter(ListAdapter adapter, AdapterSlot slot) {
        // The child is stored at its slot before addAdapter, so the array entry is the very
        // instance slotOf later compares spacers against.
        adapters[slot.ordinal()] = adapter;

        addAdapter(adapters[slot.ordinal()]);
        // リスト更新イベントをこのSectionListAdapterに委譲
        if(adapter instanceof AdapterAttachable) {
            ((AdapterAttachable) adapter).attachAdapter(this);
        }
    }

    @Override
    public void setSelectedDate(Integer day) {
        // Only stored here; children receive the day at the next reload, onResume or onPause.
        this.dayIndex = day;
    }

    @Override
    public void reload() {
        // 各アダプタを再構成
        for (AdapterSlot slot : AdapterSlot.values()) {
            // Unlike onResume and onPause, which use SECTION_ORDER, this walks every slot in enum
            // order. Each child is set active by its slot's visibility and given the selected day
            // before its own reload.
            ListAdapter adapter = adapters[slot.ordinal()];
            if(adapter != null) {
                setActive(adapter, isSlotVisible(slot));
                if(adapter instanceof SelectedDateAware) {
                    ((SelectedDateAware) adapter).setSelectedDate(dayIndex);
                }
                if(adapter instanceof ListLifecycle) {
                    ((ListLifecycle) adapter).reload();
                }
            }
        }
    }

    /**
     * アクティビティ再開時<br>
     * <ul>
     * <li>アクティビティ表示後にadapterのデータをrefreshする処理を引き継ぎます。</li>
     * <li>もし、refreshする処理が不要なアダプタがあるようでしたら、適宜条件処理を省略してください。</li>
     * </ul>
     */
    @Override
    public void onResume() {
        // Collects the visible children in SECTION_ORDER that can be resumed or refreshed, passing
        // the selected day to each along the way.
        List<ListAdapter> deferred = new ArrayList<>();
        for(AdapterSlot slot : SECTION_ORDER) {
            ListAdapter adapter = adapters[slot.ordinal()];
            // slotOf throws for any child type it does not map, so an adapter placed in a
            // SECTION_ORDER slot must also be handled there.
            if(adapter != null && isSlotVisible(slotOf(adapter))) {
                if(adapter instanceof SelectedDateAware) {
                    ((SelectedDateAware) adapter).setSelectedDate(dayIndex);
                }
                if(adapter instanceof ListLifecycle) {
                    deferred.add(adapter);
                } else if(adapter instanceof Refreshable) {
                    deferred.add(adapter);
                }
            }
        }
        // With nothing to wait for, no latch is created and the DataListener hears nothing for
        // this resume.
        if(deferred.isEmpty()) {
            return;
        }
        // The callbacks hold only a weak reference, so a pending latch does not keep this adapter
        // alive; once it is collected they do nothing.
        final WeakReference<SectionListAdapter> ref = new WeakReference<>(this);
        final AdapterReadyLatch receiver = new AdapterReadyLatch(MAIN_HANDLER, deferred) {
            @Override
            protected void onAllLoaded(Map<ListAdapter, Boolean> stateMap) {
                super.onAllLoaded(stateMap);
                SectionListAdapter adapter = ref.get();
                if(adapter != null) {
                    adapter.dispatchLoaded(stateMap);
                }
            }
            @Override
            protected void onFinished(boolean aborted) {
                super.onFinished(aborted);
                SectionListAdapter adapter = ref.get();
                if(adapter != null) {
                    // Clears only if this latch is still the current listener, so a newer latch
                    // from a later onResume or onPause stays installed.
                    adapter.clearListEventListener(this);
                }
            }
        };
        // The latch is installed and waiting before any child is resumed, so events the children
        // raise during onResume or refresh already reach it. A latch being replaced gets one last
        // onDataChanged.
        this.setListEventListener(receiver);
        receiver.waitForLoad(new AdapterReadyLatch.LoadCallback() {
            @Override
            public void onResult(boolean aborted) {
                SectionListAdapter adapter = ref.get();
                if(adapter != null) {
                    adapter.dispatchLoadFinished();
                }
            }
        });
        // A child that is both ListLifecycle and Refreshable gets only onResume, matching how it
        // was chosen above.
        for(ListAdapter adapter : deferred) {
            if (adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).onResume();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh();
            }
        }
    }

    /**
     * アクティビティ非表示時<br>
     * <ul>
     * <li>アクティビティ非表示時にadapterのクリーンアップを行います。</li>
     * <li>クリーンアップ処理が要らないアダプタがあるようでしたら、適宜条件処理を省略してください。</li>
     * </ul>
     */
    @Override
    public void onPause() {
        // Collects the same way as onResume, but also waits on ActionCompletable children. These
        // rank after ListLifecycle and before Refreshable, both here and when the calls are made
        // below.
        List<ListAdapter> deferred = new ArrayList<>();
        for(AdapterSlot slot : SECTION_ORDER) {
            ListAdapter adapter = adapters[slot.ordinal()];
            if(adapter != null && isSlotVisible(slotOf(adapter))) {
                if(adapter instanceof SelectedDateAware) {
                    ((SelectedDateAware) adapter).setSelectedDate(dayIndex);
                }
                if(adapter instanceof ListLifecycle) {
                    deferred.add(adapter);
                } else if(adapter instanceof ActionCompletable) {
                    deferred.add(adapter);
                } else if(adapter instanceof Refreshable) {
                    deferred.add(adapter);
                }
            }
        }
        if(deferred.isEmpty()) {
            return;
        }
        final WeakReference<SectionListAdapter> ref = new WeakReference<>(this);
        final AdapterReadyLatch receiver = new AdapterReadyLatch(MAIN_HANDLER, deferred) {
            @Override
            protected void onAllLoaded(Map<ListAdapter, Boolean> stateMap) {
                super.onAllLoaded(stateMap);
                SectionListAdapter adapter = ref.get();
                if(adapter != null) {
                    adapter.dispatchBackgroundLoaded(stateMap);
                }
            }
            @Override
            protected void onFinished(boolean aborted) {
                super.onFinished(aborted);
                SectionListAdapter adapter = ref.get();
                if(adapter != null) {
                    adapter.clearListEventListener(this);
                }
            }
        };
        this.setListEventListener(receiver);
        receiver.waitForLoad(new AdapterReadyLatch.LoadCallback() {
            @Override
            public void onResult(boolean aborted) {
                // Unlike onResume's callback, an aborted wait sends nothing to the
                // ScrollStateListener.
                if(aborted) {
                    return;
                }
                SectionListAdapter adapter = ref.get();
                if(adapter != null) {
                    adapter.dispatchBackgroundFinished();
                }
            }
        });
        for(ListAdapter adapter : deferred) {
            if (adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).onPause();
            } else if (adapter instanceof ActionCompletable) {
                ((ActionCompletable) adapter).onActionComplete();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh();
            }
        }
    }

    /**
     * セクションリストアダプタの読み込み待機完了を通知します。
     * @param states 読み込み待機中のセクションリストアダプタ
     */
    private void dispatchLoaded(Map<ListAdapter, Boolean> states) {
        // Copies the field into a local so that the null check and the call use the same listener;
        // the other dispatch methods do the same.
        DataListener listener = this.dataListener;
        if(listener != null) {
            listener.onLoaded(states);
        }
    }

    private void dispatchLoadFinished() {
        DataListener listener = this.dataListener;
        if(listener != null) {
            listener.onLoadFinished();
        }
    }

    /**
     * セクションリストアダプタの更新完了を通知します。
     * @param states 更新完了したセクションリストアダプタ
     */
    private void dispatchBackgroundLoaded(Map<ListAdapter, Boolean> states) {
        ScrollStateListener listener = this.scrollListener;
        if(listener != null) {
            listener.onBackgroundLoaded(states);
        }
    }

    private void dispatchBackgroundFinished() {
        ScrollStateListener listener = this.scrollListener;
        if(listener != null) {
            listener.onBackgroundFinished();
        }
    }

    public void resumeAll(String reason) {
        // Checked once without the lock for a quick return, and again inside the lock because
        // another thread may have resumed in between.
        if(resumed) {
            return;
        } else {
            synchronized (this) {
                if (resumed) {
                    return;
                }
                // Example: after pauseAll("moveToTodo"), resumeAll("moveToDay") returns here
                // without calling onShown, while resumeAll("moveToTodo") goes on. A pause recorded
                // with a null reason yields to any reason.
                if (pauseReason != null && !pauseReason.equals(reason)) {
                    return;
                }
                for (ListAdapter adapter : adapters) {
                    if (adapter == null) {
                        continue;
                    }
                    if (adapter instanceof VisibilityListener) {
                        ((VisibilityListener) adapter).onShown();
                    }
                }
                resumed = true;
                pauseReason = null;
            }
        }
    }

    public void pauseAll(String reason) {
        // A pauseAll made while already paused returns here, so the first reason stays recorded
        // and only that reason can lift the pause.
        if(!resumed) {
            return;
        } else {
            synchronized (this) {
                if (!resumed) {
                    return;
                }
                for (ListAdapter adapter : adapters) {
                    if (adapter == null) {
                        continue;
                    }
                    if (adapter instanceof VisibilityListener) {
                        ((VisibilityListener) adapter).onHidden();
                    }
                }
                pauseReason = reason;
                resumed = false;
            }
        }
    }

    /**
     * Returns false for null. Schedule, important, task and spacer slots are always visible. The
     * two ad slots depend on ValueUtils.containsAny, the three recommend list slots also require
     * LocaleHelper.isJapan, and RSS uses a different containsAny check.
     */
    private boolean isSlotVisible(AdapterSlot slot) {
        if(slot == null) {
            return false;
        }
        switch(slot) {
            case BEFORE_SCHEDULE:
                return true;
            case TOP_ADS:
                return ValueUtils.containsAny("oem", new String[]{"std"});
            case TODAY_SCHEDULE:
                return true;
            case IMPORTANT:
                return true;
            case TASK:
                return true;
            case RECOMMEND:
                return ValueUtils.containsAny("oem", new String[]{"std"}) &&
                        LocaleHelper.isJapan(QuatefenApplication.getInstance());
            case RECOMMEND_ADS:
                return ValueUtils.containsAny("oem", new String[]{"std"});
            case SELECTED_RECOMMEND:
                return ValueUtils.containsAny("oem", new String[]{"std"}) &&
                        LocaleHelper.isJapan(QuatefenApplication.getInstance());
            case RECOMMEND_SPECIFIC_LIST:
                return ValueUtils.containsAny("oem", new String[]{"std"}) &&
                        LocaleHelper.isJapan(QuatefenApplication.getInstance());
            case RSS:
                return ValueUtils.containsAny("oem", new String[]{"oem"});
            case AFTER_SCHEDULE:
                return true;
            case DUMMY_1:
            case DUMMY_2:
                return true;
        }
        return false;
    }

    /**
     * Maps a child back to its slot by type; both task adapter types map to TASK. Spacers share
     * one type, so they are told apart by equals against the instances stored at DUMMY_1 and
     * DUMMY_2. Any other type throws.
     */
    private AdapterSlot slotOf(ListAdapter adapter) {
        if(adapter instanceof BeforeScheduleAdapter) {
            return AdapterSlot.BEFORE_SCHEDULE;
        }
        if(adapter instanceof SectionAdapter) {
            return AdapterSlot.TODAY_SCHEDULE;
        }
        if(adapter instanceof ImportantAdapter) {
            return AdapterSlot.IMPORTANT;
        }
        if(adapter instanceof TaskListAdapter) {
            return AdapterSlot.TASK;
        }
        if(adapter instanceof TaskCursorAdapter) {
            return AdapterSlot.TASK;
        }
        if(adapter instanceof AfterScheduleAdapter) {
            return AdapterSlot.AFTER_SCHEDULE;
        }
        if(adapter instanceof SpacerAdapter) {
            if(adapter.equals(adapters[AdapterSlot.DUMMY_1.ordinal()])) {
                return AdapterSlot.DUMMY_1;
            } else if(adapter.equals(adapters[AdapterSlot.DUMMY_2.ordinal()])) {
                return AdapterSlot.DUMMY_2;
            }
        }
        throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
    }

    @Override
    public void releaseCursor() {
        // CursorAdapter.changeCursor(null) closes the child's current cursor. A child that is also
        // CursorReleasable then gets its own releaseCursor call as well.
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] instanceof CursorAdapter) {
                ((CursorAdapter) adapters[i]).changeCursor(null);
            }
            if (adapters[i] instanceof CursorReleasable) {
                ((CursorReleasable) adapters[i]).releaseCursor();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Before notifying, each SectionIndexAdapter child is given its starting row. That row is
        // the sum of getCount over the non-null children before it, in slot order. Example: counts
        // of 1, 5 and 3 for the first three children give the third a start of 6.
        int position = 0;
        for (ListAdapter source : adapters) {
            if (source == null) {
                continue;
            }
            if (source instanceof SectionIndexAdapter) {
                ((SectionIndexAdapter)source).setPosition(position);
            }
            position += source.getCount();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void attachAdapter(ListAdapter adapter) {
        // Child events go to whichever latch is current; with none installed they are dropped.
        AdapterConsumer listener = listEventListener;
        if(listener != null) {
            listener.attachAdapter(adapter);
        }
    }

    @Override
    public void onDataChanged() {
        AdapterConsumer listener = listEventListener;
        if(listener != null) {
            listener.onDataChanged();
        }
    }

    /**
     * Synchronized on this, like clearListEventListener, so installing and clearing cannot
     * interleave.
     */
    private synchronized void setListEventListener(AdapterConsumer listEventListener) {
        if(this.listEventListener != null) {
            this.listEventListener.onDataChanged();
        }
        this.listEventListener = listEventListener;
    }

    private synchronized void clearListEventListener(AdapterConsumer listEventListener) {
        if(this.listEventListener != null && this.listEventListener.equals(listEventListener)) {
            this.listEventListener = null;
        }
    }

    protected Integer getTargetDay() {
        // Read without a lock; the retries call this while holding the SectionListAdapter.class
        // lock.
        return targetDay;
    }

    public boolean moveToDay(final int day, final boolean smooth) {
        // Records day as the target, then branches. For today it acts on today's section position,
        // but only once both the before and after lists are loadable; for any other day it hands
        // the move to the before or after list. Returns true when the move was applied or the list
        // accepted it. Returns false when a retry is pending or a required adapter or position is
        // missing.
        int today = QuatefenDateUtils.getTodayJulianDay();
        synchronized(SectionListAdapter.class) {
            targetDay = day;
        }
        if(day == today) {
            Integer sectionCount = null;
            ListAdapter section = adapters[AdapterSlot.TODAY_SCHEDULE.ordinal()];
            if (section instanceof SectionAdapter) {
                sectionCount = ((SectionAdapter) section).getPosition();
            }
            // With no position from SectionAdapter, the method returns before pausing, so no retry
            // is scheduled.
            if(sectionCount == null) {
                return false;
            }
            // Only resumeAll("moveToDay") can lift this pause; both the completing path and the
            // stopping retry post that call.
            pauseAll("moveToDay");

            List<SectionedDayListView> deferred = new ArrayList<>();
            // A before or after list that is not yet loadable holds up the move to today.
            for (AdapterSlot slot : new AdapterSlot[]{ AdapterSlot.BEFORE_SCHEDULE, AdapterSlot.AFTER_SCHEDULE }) {
                ListAdapter view = adapters[slot.ordinal()];
                if(view instanceof SectionedDayListView) {
                    SectionedDayListView sectionedDayListView = (SectionedDayListView)view;
                    if(!sectionedDayListView.isLoadable()) {
                        if(view instanceof ListLifecycle) {
                            deferred.add(sectionedDayListView);
                        } else if(view instanceof Refreshable) {
                            deferred.add(sectionedDayListView);
                        }
                    }
                }
            }
            // With both lists loadable, the flag call chosen by smooth gets today's position, and
            // the pause is lifted on a later turn of the main loop.
            if(deferred.isEmpty()) {
                if (smooth) {
                    enableFlag(sectionCount);
                } else {
                    disableFlag(sectionCount);
                }
                final WeakReference<SectionListAdapter> ref = new WeakReference<>(this);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        SectionListAdapter adapter = ref.get();
                        if(adapter != null) {
                            adapter.resumeAll("moveToDay");
                        }
                    }
                });
                return true;
            } else {
                for(SectionedDayListView sectionedDayListView : deferred) {
                    // Skips lists that report isSyncing or have become loadable; the rest get
                    // onResume, or refresh if they are not ListLifecycle.
                    if(sectionedDayListView.isSyncing() || sectionedDayListView.isLoadable()) {
                        continue;
                    }
                    if (sectionedDayListView instanceof ListLifecycle) {
                        ((ListLifecycle) sectionedDayListView).onResume();
                    } else if (sectionedDayListView instanceof Refreshable) {
                        sectionedDayListView.refresh();
                    }
                }
                final WeakReference<SectionListAdapter> ref = new WeakReference<>(this);
                // When the retry calls moveToDay again, its pauseAll returns early because this
                // call's pause is still in place.
                MAIN_HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SectionListAdapter adapter = ref.get();
                        if (adapter != null) {
                            synchronized (SectionListAdapter.class) {
                                Integer delayed = adapter.getTargetDay();
                                // Stops, lifting its own pause, if another moveToDay with a
                                // different day, or moveToTodo or moveToTop, has since replaced
                                // the target.
                                if (delayed == null || !delayed.equals(day)) {
                                    adapter.resumeAll("moveToDay");
                                    return;
                                }
                            }
                            boolean complete = adapter.moveToDay(day, smooth);
                            // When not complete, moveToDay has already posted the next 200 ms
                            // retry, so retries continue until it succeeds or the target changes.
                        }
                    }
                }, 200L);
            }
        } else {
            // Example: with today at Julian day N, day N - 3 picks BEFORE_SCHEDULE and day N + 3
            // picks AFTER_SCHEDULE.
            AdapterSlot nearby = day < today ? AdapterSlot.BEFORE_SCHEDULE : AdapterSlot.AFTER_SCHEDULE;
            for (AdapterSlot slot : new AdapterSlot[]{ AdapterSlot.BEFORE_SCHEDULE, AdapterSlot.AFTER_SCHEDULE }) {
                // Only the opposite list is resumed or refreshed here, and only if it is not
                // loadable; the nearby list handles the move itself.
                if(!slot.equals(nearby)) {
                    ListAdapter view = adapters[slot.ordinal()];
                    if(view instanceof DateLoadingAdapter && !((DateLoadingAdapter)view).isLoadable()) {
                        if(view instanceof ListLifecycle) {
                            ((ListLifecycle)view).onResume();
                        } else if(view instanceof Refreshable) {
                            ((Refreshable)view).refresh();
                        }
                    }
                }
            }
            // targetDay stays set to day in this branch, so any pending moveToTodo or moveToTop
            // retry stops at its next check.
            ListAdapter target = adapters[nearby.ordinal()];
            if(!(target instanceof SectionedDayListView)) {
                return false;
            }
            boolean moveToDay = ((SectionedDayListView)target).moveToDay(day, smooth);
            if(moveToDay) {
                return true;
            } else {
                return false;
            }
        }
        // Reached only from the deferred branch for today, while the move is still waiting on its
        // retry.
        return false;
    }

    public boolean moveToToday(boolean smooth) {
        // Always takes the today branch of moveToDay.
        return moveToDay(QuatefenDateUtils.getTodayJulianDay(), smooth);
    }

    public boolean moveToTodo(final boolean smooth) {
        // Clears the target day, then moves to the task section. It follows the same
        // wait-and-retry steps as moveToDay for today, under its own pause reason "moveToTodo".
        Integer sectionCount = null;
        synchronized(SectionListAdapter.class) {
            targetDay = null;
        }

        ListAdapter taskAdapter = adapters[AdapterSlot.TASK.ordinal()];
        // TaskCursorAdapter is checked first. Any other type, or a null count, returns false
        // before pausing, so no retry is scheduled.
        if (taskAdapter instanceof TaskCursorAdapter) {
            sectionCount = ((TaskCursorAdapter)taskAdapter).getSectionCount();
        } else if (taskAdapter instanceof TaskListAdapter) {
            sectionCount = ((TaskListAdapter)taskAdapter).getSectionCount();
        }
        if(sectionCount == null) {
            return false;
        }

        pauseAll("moveToTodo");

        List<SectionedDayListView> deferred = new ArrayList<>();
        for(AdapterSlot slot : new AdapterSlot[] { AdapterSlot.BEFORE_SCHEDULE, AdapterSlot.AFTER_SCHEDULE }) {
            ListAdapter view = adapters[slot.ordinal()];
            if(view instanceof SectionedDayListView) {
                SectionedDayListView sectionedDayListView = (SectionedDayListView)view;
                if(!sectionedDayListView.isLoadable()) {
                    if(view instanceof ListLifecycle) {
                        deferred.add(sectionedDayListView);
                    } else if(view instanceof Refreshable) {
                        deferred.add(sectionedDayListView);
                    }
                }
            }
        }
        if(deferred.isEmpty()) {
            if (smooth) {
                enableFlag(sectionCount);
            } else {
                disableFlag(sectionCount);
            }
            final WeakReference<SectionListAdapter> ref = new WeakReference<>(this);
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    SectionListAdapter adapter = ref.get();
                    if(adapter != null) {
                        adapter.resumeAll("moveToTodo");
                    }
                }
            });
            return true;
        } else {
            for(SectionedDayListView sectionedDayListView : deferred) {
                if(sectionedDayListView.isSyncing() || sectionedDayListView.isLoadable()) {
                    continue;
                }
                if (sectionedDayListView instanceof ListLifecycle) {
                    ((ListLifecycle)sectionedDayListView).onResume();
                } else if (sectionedDayListView instanceof Refreshable) {
                    sectionedDayListView.refresh();
                }
            }
            final WeakReference<SectionListAdapter> ref = new WeakReference<>(this);
            MAIN_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SectionListAdapter adapter = ref.get();
                    if(adapter != null) {
                        synchronized(SectionListAdapter.class) {
                            // A moveToDay made after this call sets a day, which ends these
                            // retries; the retry lifts its own pause as it stops.
                            if(adapter.getTargetDay() != null) {
                                adapter.resumeAll("moveToTodo");
                                return;
                            }
                        }
                        boolean complete = adapter.moveToTodo(smooth);
                        // When not complete, moveToTodo has already posted the next retry.
                    }
                }
            }, 200L);
        }
        // Reached only after the move has been left to the retry.
        return false;
    }

    public boolean moveToTop(final boolean smooth) {
        // When the top ad slot is not visible, the call is passed to moveToToday, which sets
        // targetDay and so ends any running MoveToTopRetry.
        if(!isSlotVisible(AdapterSlot.TOP_ADS)) {
            return moveToToday(smooth);
        }

        synchronized (SectionListAdapter.class) {
            // Clearing the target ends a pending moveToDay retry at its next check. The false
            // returned here is what MoveToTopRetry reads as not yet complete.
            targetDay = null;
        }
        return false;
    }

}
