/*
 * Adapts a list of SortableItem rows (EventItem, PasonaEventItem and WorkTimeEvent) for an Android
 * list view, picking an EventViewRenderer for each row and binding it with one shared display
 * Bundle. Each renderer owns a block of view-type numbers that starts at an offset computed once
 * in the constructor, so recycled views stay with the renderer that made them. Clicks and long
 * clicks on a row are passed to the attached parent adapter, but only when that parent implements
 * the matching ViewCallbacks listener. Subclasses supply the EventManager and a LoadRefillTask,
 * which loads items in the background, replaces the adapter's contents and runs one more refresh
 * if a reload was marked meanwhile. Calendar-usage flags are read lazily from the event map and
 * dropped on every notifyDataSetChanged.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.VisibilityMode;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.EventGroup;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * レフィル用イベントリスト描画アダプタ.
 */
public abstract class RefillListAdapter extends ListAdapterBase<SortableItem> implements View.OnClickListener, View.OnLongClickListener, SectionIndexer, AdapterAttachable {
    
    /**
     * Set by startLoading and cleared by stopLoading. LoadRefillTask.onPostExecute clears it
     * before checking pendingReload, so refresh() can start a new load from there.
     */
    private boolean loading = false;
    /**
     * Set through markPendingReload while a load runs. It is read and cleared once in
     * LoadRefillTask.onPostExecute, so one mark gives one extra refresh.
     */
    private boolean pendingReload = false;
    /**
     * These five flags are tri-state: null means not loaded yet. loadCalendarSets fills all five
     * in one pass, and clearCalendarSets resets all of them to null.
     */
    private Boolean hasCalendarTypeA = null;
    private Boolean hasCalendarTypeB = null;
    private Boolean hasCalendarTypeC = null;
    private Boolean hasCalendarTypeD = null;
    private Boolean hasCalendarTypeE = null;
    /**
     * Stays null until attachAdapter is called. While it is null, or is not a ViewCallbacks
     * listener, onClick and onLongClick do nothing.
     */
    private BaseAdapter parentAdapter = null;
    private EventGroup viewTypes;
    /**
     * One Bundle is shared by every row. getView changes TARGET_DAY in it before each bindView, so
     * a renderer must not keep a reference to the values from a previous row.
     */
    private final Bundle displayParams;
    /**
     * Maps each renderer to the first view-type number of its block. getItemViewType adds a
     * per-event value from the renderer to this offset.
     */
    private final Map<EventViewRenderer, Integer> typeOffsets = new HashMap<EventViewRenderer, Integer>();
    
    public RefillListAdapter(Context context) {
        super(context);
        // getSettings is abstract and runs here, during construction, so a subclass override must
        // not depend on that subclass's own fields, which are not set yet.
        this.viewTypes = getSettings().getPluginSet();
        int i = 0;
        // Gives each renderer a running offset. For example, if two renderers return 2 and 3 from
        // getViewType, they get offsets 0 and 2, and getViewTypeCount returns 5.
        for (EventViewRenderer v : viewTypes.getItems()) {
            typeOffsets.put(v, i);
            i += v.getViewType();
        }
        // Fills the fixed display options once: the month and day characters, the text used for an
        // empty title, a light background, and the date and month flags.
        this.displayParams = new Bundle();
        this.displayParams.putString(EventViewRenderer.EventDisplayOption.MONTH_CHAR.name(), context.getString(R.string.month_char));
        this.displayParams.putString(EventViewRenderer.EventDisplayOption.DAY_CHAR.name(), context.getString(R.string.day_char));
        this.displayParams.putString(EventViewRenderer.EventDisplayOption.EMPTY_TITLE.name(), context.getString(R.string.no_title));
        this.displayParams.putBoolean(EventViewRenderer.EventDisplayOption.DARK_BG_COLOR.name(), false);
        // isWithDate and isWithMonth are called during construction, so subclass overrides run
        // before that subclass's fields are initialized.
        this.displayParams.putBoolean(EventViewRenderer.EventDisplayOption.WITH_DATE.name(), isWithDate());
        this.displayParams.putBoolean(EventViewRenderer.EventDisplayOption.WITH_MONTH.name(), isWithMonth());
        // This hook runs last, so a subclass can add to or replace any of the options set above.
        onPrepareArguments(displayParams);
    }

    /**
     * 表示設定を準備します。
     * @param displayParams 表示設定
     */
    protected void onPrepareArguments(Bundle displayParams) {

    }

    /**
     * 親アダプタを返します。
     * @return 親アダプタ
     */
    public final BaseAdapter getAdapter() {
        // Returns whatever attachAdapter last stored, or null if it was never called.
        return parentAdapter;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void attachAdapter(BaseAdapter adapter) {
        this.parentAdapter = adapter;
    }
    
    /**
     * 設定マネージャを取得します.
     * @return 設定マネージャ
     */
    protected abstract EventManager getSettings();

    /**
     * The value returned here is stored as TARGET_DAY for EventItem rows in getView; null removes
     * that option. Subclasses may override it to pick another day.
     */
    protected Integer getEventColor(EventData event) {
        return EventAppearanceCache.getCachedStartDay(event);
    }

    @Override
    public int getViewTypeCount() {
        // Adds up the same per-renderer values the constructor used to build offsets. HashMap key
        // order does not matter because only the sum is used.
        int count = 0;
        for (EventViewRenderer v : typeOffsets.keySet()) {
            count += v.getViewType();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is the renderer's offset plus a value the renderer returns for the event. Every
        // branch looks up a renderer by the same key that getView uses for that item class.
        SortableItem ev = getItem(position);
        if (ev instanceof EventItem) {
            String sourceKey = ((EventItem) ev).event.calendarType;
            EventViewRenderer item = viewTypes.findItem(sourceKey);
            // Unboxing the offset requires findItem to return a renderer that the constructor
            // registered; a renderer without an entry here has no offset.
            int offset = typeOffsets.get(item);
            return offset + item.getEventColor(((EventItem) ev).event);
        }
        if (ev instanceof PasonaEventItem) {
            // This uses the work-time key, as getView does for PasonaEventItem. The two lookups
            // must stay in step so that a recycled view always comes from the same renderer.
            String sourceKey = PasonaEventUtils.getWorkTimeValue();
            EventViewRenderer item = viewTypes.findItem(sourceKey);
            int offset = typeOffsets.get(item);
            return offset + item.getPasonaEventColor(((PasonaEventItem) ev).event);
        }
        if (ev instanceof WorkTimeEvent) {
            String sourceKey = CalendarSource.PEC.value();
            EventViewRenderer item = viewTypes.findItem(sourceKey);
            int offset = typeOffsets.get(item);
            return offset + item.getEventTextColor(((WorkTimeEvent) ev).event);
        }
        // Any other item class gets -1, which the list view treats as a view it will not recycle.
        // For such an item getView returns null.
        return -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        // The three branches differ only in the renderer key, the source of the target day and the
        // event object. Each one creates a view only when there is none to recycle, then binds it.
        SortableItem ev = getItem(position);
        if (ev instanceof EventItem) {
            EventViewRenderer item = viewTypes.findItem(((EventItem) ev).event.calendarType);
            Integer day = getEventColor(((EventItem) ev).event);
            // Removing TARGET_DAY when there is no day stops the previous row's day from leaking
            // into this row through the shared Bundle. For example, a row with day 12 stores 12,
            // and a following row with null removes it.
            if (day == null) {
                displayParams.remove(EventViewRenderer.EventDisplayOption.TARGET_DAY.name());
            } else {
                // The value is written only when it differs from what is stored; -1 is the default
                // when no day is stored yet.
                if (displayParams.getInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), -1) != day) {
                    displayParams.putInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), day);
                }
            }
            // A recycled convertView is reused only if getItemViewType matched, which is why its
            // renderer key lookup must agree with this one.
            view = (convertView == null) ? item.createView(getContext2(), getInflater(), ((EventItem) ev).event, parent) : convertView;
            ToolbarBinder.bindDefault(view);
            item.bindView(getContext2(), getInflater(), displayParams, ((EventItem) ev).event, view, ThemeManager.getInstance().getColorSet(), null);

            //### イベントリスナ
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            // onClick and onLongClick read the item back from this tag. The listeners point to
            // this adapter, not to the row.
            view.setTag(R.id.vtag_item, ev);
        } else if (ev instanceof WorkTimeEvent) {
            EventViewRenderer item = viewTypes.findItem(CalendarSource.PEC.value());
            Integer day;
            // WorkTimeEvent rows take their day from getDayKey, not from getEventColor.
            day = ((WorkTimeEvent) ev).getDayKey();
            if (day == null) {
                displayParams.remove(EventViewRenderer.EventDisplayOption.TARGET_DAY.name());
            } else {
                if (displayParams.getInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), -1) != day) {
                    displayParams.putInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), day);
                }
            }
            view = (convertView == null) ? item.createView(getContext2(), getInflater(), ((WorkTimeEvent) ev).event, parent) : convertView;
            ToolbarBinder.bindDefault(view);
            item.bindView(getContext2(), getInflater(), displayParams, ((WorkTimeEvent) ev).event, view, ThemeManager.getInstance().getColorSet(), null);

            //### イベントリスナ
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setTag(R.id.vtag_item, ev);
        } else if (ev instanceof PasonaEventItem) {
            // Looks up the renderer by the work-time key, the same key getItemViewType uses for
            // PasonaEventItem.
            EventViewRenderer item = viewTypes.findItem(PasonaEventUtils.getWorkTimeValue());
            Integer day;
            day = ((PasonaEventItem) ev).getDayKey();
            if (day == null) {
                displayParams.remove(EventViewRenderer.EventDisplayOption.TARGET_DAY.name());
            } else {
                if (displayParams.getInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), -1) != day) {
                    displayParams.putInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), day);
                }
            }
            view = (convertView == null) ? item.createView(getContext2(), getInflater(), ((PasonaEventItem) ev).event, parent) : convertView;
            ToolbarBinder.bindDefault(view);
            item.bindView(getContext2(), getInflater(), displayParams, ((PasonaEventItem) ev).event, view, ThemeManager.getInstance().getColorSet(), null);

            //### イベントリスナ
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setTag(R.id.vtag_item, ev);
        } else {
            // Item classes that are not handled produce no view.
            return null;
        }


        //### リスト背景設定
        final Drawable bg = view.getBackground();
        // Any background that is not a StateListDrawable, including none, is replaced by a
        // CellStateDrawable. A non-null background that gets replaced is logged first.
        if (bg == null || !(bg instanceof StateListDrawable)) {
            if (bg != null) {
                Log.i(RefillListAdapter.class.getSimpleName(), bg.toString());
            }
            Drawable drawable = new CellStateDrawable(getContext2());
            view.setBackgroundDrawable(drawable);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // The item comes from the vtag_item tag that getView set.
        SortableItem item = (SortableItem) v.getTag(R.id.vtag_item);
        if (item instanceof EventItem) {
            EventItem i = (EventItem) item;
            BaseAdapter parent = getAdapter();
            if (parent instanceof ViewCallbacks.EventActionListener) {
                // Synthetic items are reported by their integer event id, as TASK or SCHEDULE.
                // Other items are reported by calendar id, package name, begin time, end time and
                // the event itself.
                if (i.synthetic) {
                    if (i.isTask()) {
                        ((ViewCallbacks.EventActionListener) parent).onEventAction(i.event.eventId.intValue(), EntryKind.TASK);
                    } else {
                        ((ViewCallbacks.EventActionListener) parent).onEventAction(i.event.eventId.intValue(), EntryKind.SCHEDULE);
                    }
                } else {
                    ((ViewCallbacks.EventActionListener) parent).onEventAction(i.event.calendarId.longValue(), i.event.packageName, i.event.begin, i.event.end, i.event);
                }
            }
        } else if (item instanceof PasonaEventItem) {
            // PasonaEventItem clicks go to onPasonaEventAction, and WorkTimeEvent clicks go to
            // onEventLinkAction.
            PasonaEventItem i = (PasonaEventItem) item;
            BaseAdapter parent = getAdapter();
            if (parent instanceof ViewCallbacks.EventActionListener) {
                ((ViewCallbacks.EventActionListener) parent).onPasonaEventAction(i.event);
            }
        } else if (item instanceof WorkTimeEvent) {
            WorkTimeEvent i = (WorkTimeEvent) item;
            BaseAdapter parent = getAdapter();
            if (parent instanceof ViewCallbacks.EventActionListener) {
                ((ViewCallbacks.EventActionListener) parent).onEventLinkAction(i.event);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true only when a calendar selection was sent. Synthetic EventItems are skipped,
        // and WorkTimeEvent triggers onEventLinkAction but still returns false.
        SortableItem item = (SortableItem) v.getTag(R.id.vtag_item);
        if (item instanceof EventItem) {
            EventItem i = (EventItem) item;
            BaseAdapter parent = getAdapter();
            if (parent instanceof ViewCallbacks.CalendarSelectListener && !i.synthetic) {
                // When packageName equals this literal, the calendar type is reported as
                // CalendarType.GOOGLE_CALENDARS instead of the event's own calendarType.
                if ("google".equals(i.event.packageName)) {
                    ((ViewCallbacks.CalendarSelectListener) parent).onCalendarSelected(
                            new CalendarId(CalendarType.GOOGLE_CALENDARS, i.event.calendarId));
                } else {
                    ((ViewCallbacks.CalendarSelectListener) parent).onCalendarSelected(
                            new CalendarId(i.event.calendarType, i.event.calendarId));
                }
                return true;
            }
        } else if (item instanceof PasonaEventItem) {
            PasonaEventItem i = (PasonaEventItem) item;
            BaseAdapter parent = getAdapter();
            if (parent instanceof ViewCallbacks.CalendarSelectListener) {
                ((ViewCallbacks.CalendarSelectListener) parent).onCalendarSelected(CalendarId.pasona);
                return true;
            }
        } else if (item instanceof WorkTimeEvent) {
            WorkTimeEvent i = (WorkTimeEvent) item;
            BaseAdapter parent = getAdapter();
            if (parent instanceof ViewCallbacks.EventActionListener) {
                ((ViewCallbacks.EventActionListener) parent).onEventLinkAction(i.event);
            }
        }
        return false;
    }

    /**
     * レフィル対象のデータを読み込み、アダプタへ反映するタスク.
     */
    public abstract class LoadRefillTask extends ParallelAsyncTask<Void, Void, Set<SortableItem>> {

        /**
         * ローダ起動時のコンテキスト
         */
        private final WeakReference<Context> contextRef;
        /**
         * ローダ起動元のアダプタ
         */
        private final WeakReference<RefillListAdapter> adapterRef;

        /**
         * コンストラクタ.
         * @param context ローダ起動時のコンテキスト
         * @param callback ローダ起動元のアダプタ
         */
        public LoadRefillTask(Context context, RefillListAdapter callback) {
            // Both references are weak, so a pending task does not keep the context or the adapter
            // alive. If either has been collected, the load or the update is skipped.
            contextRef = new WeakReference<Context>(context);
            adapterRef = new WeakReference<RefillListAdapter>(callback);
        }

        @Override
        protected Set<SortableItem> compute(Void... params) {
            // Loading runs while holding the lock the subclass provides, so tasks that share that
            // lock load one after another.
            synchronized (getLock()) {
                Context context = getContext();
                if (context == null) {
                    // A null result still reaches onPostExecute, where the adapter is cleared and
                    // left empty.
                    return null;
                }
                return loadRefills(context);
            }
        }

        /**
         * レフィル対象のデータを読み込みます。
         * @param context コンテキスト
         * @return 自身のレフィル対象のデータ
         */
        protected abstract Set<SortableItem> loadRefills(Context context);

        /**
         * タスクの排他制御用ロックを返します。
         * @return タスクの排他制御用ロック
         */
        protected abstract Object getLock();

        /**
         * Returns null once the context has been garbage-collected.
         */
        protected Context getContext() {
            return contextRef.get();
        }

        @Override
        protected void onPostExecute(Set<SortableItem> items) {
            // If the owning adapter is gone, nothing further happens.
            super.onPostExecute(items);
            RefillListAdapter activity = getOwner();
            if (activity != null) {
                // The old contents are cleared before the new set is added, so the list shows only
                // this load's items. The iteration order of the Set decides the order in which
                // they are added.
                activity.clear();
                if (items != null) {
                    activity.addAll(items);
                }
                activity.notifyDataSetChanged();
                // Loading is cleared before the pending-reload check, so that refresh() can start
                // a new load. The pending flag is cleared first, so one mark causes only one extra
                // refresh.
                activity.stopLoading();

                if (activity.isPendingReload()) {
                    activity.clearPendingReload();
                    if (activity instanceof Refreshable) {
                        ((Refreshable) activity).refresh();
                    }
                }
            }
        }

        /**
         * 自身のタスクを起動したアダプタ
         * @return 自身のタスクを起動したアダプタ
         */
        protected RefillListAdapter getOwner() {
            return adapterRef.get();
        }

    }

    @Override
    public Object[] getSections() {
        // The whole list is one section, whose only entry is this adapter. The two methods below
        // map every position and section to 0.
        return new Object[] { this };
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes when rows move.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // Dropping the calendar flags makes the next isCalendarType call read the event map again.
        // The view-type offsets are not computed again here.
        super.notifyDataSetChanged();
        clearCalendarSets();
        viewTypes.refresh();
    }

    private synchronized void loadCalendarSets() {
        // One read of the event map sets all five flags. Each flag is true only when its
        // CalendarId key maps to a non-empty set; a missing key gives false.
        Map<StringLongPair, Set<StringIntegerPair>> eventMap = getSettings().getEventMap(getContext2());
        Set<StringIntegerPair> a = eventMap.get(CalendarId.rokuyo.toPair());
        hasCalendarTypeA =  a != null && a.size() > 0;
        Set<StringIntegerPair> b = eventMap.get(CalendarId.oldCalendar.toPair());
        hasCalendarTypeB = b != null && b.size() > 0;
        Set<StringIntegerPair> c = eventMap.get(CalendarId.islamicCalendar.toPair());
        hasCalendarTypeC = c != null && c.size() > 0;
        Set<StringIntegerPair> d = eventMap.get(CalendarId.weekNumber.toPair());
        hasCalendarTypeD = d != null && d.size() > 0;
        Set<StringIntegerPair> e = eventMap.get(CalendarId.moonAge.toPair());
        hasCalendarTypeE = e != null && e.size() > 0;
    }

    /**
     * Resetting all five flags to null makes every isCalendarType method reload them on its next
     * call.
     */
    protected synchronized void clearCalendarSets() {
        hasCalendarTypeA = null;
        hasCalendarTypeB = null;
        hasCalendarTypeC = null;
        hasCalendarTypeD = null;
        hasCalendarTypeE = null;
    }

    /**
     * 六曜カレンダーの使用状態を返します。
     * @return 六曜カレンダーの使用状況
     */
    protected boolean isCalendarTypeA() {
        // Reads the flag once without locking, then checks it again under the lock before loading.
        // Only the first caller after a clear runs loadCalendarSets.
        Boolean set = this.hasCalendarTypeA;
        if (set == null) {
            synchronized (this) {
                set = this.hasCalendarTypeA;
                if (set == null) {
                    loadCalendarSets();
                    set = this.hasCalendarTypeA;
                }
            }
        }
        // The flag also requires LocaleHelper.isEastAsianDefault; otherwise the result is false
        // even when the calendar is in use.
        return set != null && set && LocaleHelper.isEastAsianDefault();
    }

    /**
     * 朔日カレンダーの使用状態を返します。
     * @return 朔日カレンダーの使用状況
     */
    protected boolean isCalendarTypeE() {
        Boolean set = this.hasCalendarTypeE;
        if (set == null) {
            synchronized (this) {
                set = this.hasCalendarTypeE;
                if (set == null) {
                    loadCalendarSets();
                    set = this.hasCalendarTypeE;
                }
            }
        }
        // Unlike the other three checks, this one has no locale condition; null counts as false.
        return set == null ? false : set;
    }

    /**
     * 旧暦カレンダーの使用状態を返します。
     * @return 旧暦カレンダーの使用状況
     */
    protected boolean isCalendarTypeB() {
        Boolean set = this.hasCalendarTypeB;
        if (set == null) {
            synchronized (this) {
                set = this.hasCalendarTypeB;
                if (set == null) {
                    loadCalendarSets();
                    set = this.hasCalendarTypeB;
                }
            }
        }
        // The flag also requires LocaleHelper.isCjkOrEnglishDefault.
        return set != null && set && LocaleHelper.isCjkOrEnglishDefault();
    }

    /**
     * イスラム歴カレンダーの使用状態を返します。
     * @return イスラム歴カレンダーの使用状況
     */
    protected boolean isCalendarTypeC() {
        Boolean set = this.hasCalendarTypeC;
        if (set == null) {
            synchronized (this) {
                set = this.hasCalendarTypeC;
                if (set == null) {
                    loadCalendarSets();
                    set = this.hasCalendarTypeC;
                }
            }
        }
        // The flag also requires LocaleHelper.isSpecialCalendarLanguage for the adapter's context.
        return set != null && set && LocaleHelper.isSpecialCalendarLanguage(getContext2());
    }

    /**
     * ローディング状態を返します。
     * @return ローディング状態
     */
    protected boolean isLoading() {
        return loading;
    }

    /**
     * ローディング状態を設定します。
     */
    protected void startLoading() {
        this.loading = true;
    }

    /**
     * ローディング状態を解除します。
     */
    protected void stopLoading() {
        this.loading = false;
    }

    /**
     * リロード待ち状態を返します。
     * @return リロード待ち状態
     */
    protected boolean isPendingReload() {
        return pendingReload;
    }

    /**
     * リロード待ちをマークします。
     */
    protected void markPendingReload() {
        // Mark this while a load is running. onPostExecute then calls refresh() once when that
        // load finishes, if the adapter is Refreshable.
        this.pendingReload = true;
    }

    /**
     * リロード待ちを解除します。
     */
    protected void clearPendingReload() {
        // Called by LoadRefillTask.onPostExecute before it calls refresh().
        this.pendingReload = false;
    }

    /**
     * 「カレンダー名を添付」の設定を返します。
     * @return 「カレンダー名を添付」の設定
     */
    public VisibilityMode getAttachCalendarNameSetting() {
        // Converts the stored integer setting with VisibilityMode.valueOfSelf. The result goes to
        // the mode checks below, where null counts as AUTO.
        return VisibilityMode.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_eventlist_attach_calendar_name"));
    }

    /**
     * 「エディタを添付」の設定を返します。
     * @return 「エディタを添付」の設定
     */
    public VisibilityMode getAttachEditorSetting() {
        return VisibilityMode.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_eventlist_attach_editor"));
    }

    /**
     * 予定リスト要素にアタッチメントを添付すべきか判定します。
     * <p>自動の場合、カレンダーソース数が4以上のときにアタッチメントを添付します。
     * @param mode 表示設定
     * @return 予定リスト要素にアタッチメントを添付すべき場合、true
     */
    public boolean shouldShowAttachments(VisibilityMode mode) {
        Context context = getContext2();
        EventManager settings = getSettings();
        if (mode == null || VisibilityMode.AUTO.equals(mode)) {
            // In AUTO mode, or when mode is null, the number of entries in the event map decides:
            // 3 entries give false and 4 give true.
            return settings.getEventMap(context).size() >= 4;
        } else {
            // Outside AUTO, only SHOW returns true; any other mode returns false.
            return VisibilityMode.SHOW.equals(mode);
        }
    }

    /**
     * 指定項目にアタッチメントを添付すべきか判定します。
     * @return 指定項目にアタッチメントを添付すべき場合、true
     */
    public boolean shouldShowAttachment(EventItem item, VisibilityMode mode) {
        if (mode == null || VisibilityMode.AUTO.equals(mode)) {
            // In AUTO mode, a null item, null event or null hasContents all give false. Otherwise
            // the event's hasContents value decides.
            return item != null && item.event != null && item.event.hasContents != null && item.event.hasContents;
        } else {
            return VisibilityMode.SHOW.equals(mode);
        }
    }

    /**
     * Read once in the constructor into WITH_DATE. Overriding it later does not change the options
     * that were already set.
     */
    protected boolean isWithDate() {
        return false;
    }

    /**
     * Read once in the constructor into WITH_MONTH.
     */
    protected boolean isWithMonth() {
        return false;
    }
}
