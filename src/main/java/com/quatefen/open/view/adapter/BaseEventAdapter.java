/*
 * A base list adapter for event rows from a cursor. Each row is read into an EventData, and its
 * calendarType selects an EventViewRenderer from the plugin set that getSettings() supplies; that
 * renderer creates and binds the row view. View types are laid out as back-to-back ranges, one per
 * renderer, each sized by that renderer's getViewType(). Taps and long presses go to the attached
 * parent adapter when it implements the ViewCallbacks listeners. CursorQueryTask fetches a cursor
 * in the background, swaps it in, clears the loading flag and replays any reload requested during
 * the load.
 */
package com.quatefen.open.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.quatefen.open.IEventManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.EventGroup;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.widget.CursorAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply getSettings() and may override getTargetDay, isWithDate and isWithMonth to
 * change how rows are rendered.
 */
public abstract class BaseEventAdapter extends CursorAdapterBase implements View.OnClickListener, View.OnLongClickListener, SectionIndexer, AdapterAttachable {
    /** 読込中フラグ */
    private boolean loading = false;

    /** 再読込フラグ */
    private boolean reloadPending = false;

    /** A:六曜表示オプション */
    private Boolean hasCalendarA = null;

    /** B:旧暦表示オプション */
    private Boolean hasCalendarB = null;

    /** C:イスラム暦表示オプション */
    private Boolean hasCalendarC = null;

    /** D:週番号表示オプション */
    private Boolean hasCalendarD = null;

    /** E:月齢表示オプション */
    private Boolean hasCalendarE = null;
    /**
     * 親アダプタ
     */
    private BaseAdapter adapter = null;
    /**
     * アイテム描画プラグイン
     */
    private EventGroup itemTypeRegistry = getSettings().getPluginSet();
    /**
     * プラグインとビュータイプの対応表
     */
    private final Map<EventViewRenderer, Integer> typeOffsets = new HashMap<>();
    /**
     * アイテム描画引数
     */
    private final Bundle displayArgs;
    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public BaseEventAdapter(Context context) {
        // getSettings() has already run in the itemTypeRegistry field initializer, during base
        // construction, before any subclass constructor body, so its implementation must not rely
        // on subclass fields. Each renderer gets a start offset equal to the sum of getViewType()
        // of the renderers before it; for sizes 2 and 3 the offsets are 0 and 2.
        super(context);
        int offset = 0;
        for (EventViewRenderer renderer : itemTypeRegistry.getItems()) {
            typeOffsets.put(renderer, offset);
            offset += renderer.getViewType();
        }

        // One Bundle is shared by every bindView call, so any per-row key must be set or removed
        // on each bind. isWithDate and isWithMonth are read only here, so later changes in their
        // result never reach this Bundle.
        displayArgs = new Bundle();
        displayArgs.putString(EventViewRenderer.EventDisplayOption.MONTH_CHAR.name(), context.getString(R.string.month_char));
        displayArgs.putString(EventViewRenderer.EventDisplayOption.DAY_CHAR.name(), context.getString(R.string.day_char));
        displayArgs.putString(EventViewRenderer.EventDisplayOption.EMPTY_TITLE.name(), context.getString(R.string.no_title));
        displayArgs.putBoolean(EventViewRenderer.EventDisplayOption.DARK_BG_COLOR.name(), false);
        displayArgs.putBoolean(EventViewRenderer.EventDisplayOption.WITH_DATE.name(), isWithDate());
        displayArgs.putBoolean(EventViewRenderer.EventDisplayOption.WITH_MONTH.name(), isWithMonth());
    }

    /**
     * 指定したデータの描画日時を取得する
     * @param data データ
     * @return 描画時刻
     */
    protected Integer getTargetDay(EventData data) {
        // A null result makes bindView drop TARGET_DAY for that row.
        return EventAppearanceCache.getCachedStartDay(data);
    }


    @Override
    public void attachAdapter(BaseAdapter adapter) {
        // With no parent attached, or one that implements no listener, the click handlers do
        // nothing and onLongClick returns false.
        this.adapter = adapter;
    }

    /**
     * アダプタを取得する
     */
    public final BaseAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public int getViewTypeCount() {
        // The total matches the offset ranges built in the constructor; with sizes 2 and 3 this
        // returns 5.
        int count = 0;
        for (EventViewRenderer renderer : itemTypeRegistry.getItems()) {
            count += renderer.getViewType();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Each call reads the full row into a new EventData just to find its renderer and color.
        EventData data = new EventData();
        EventDataDao.rowHandler.readFromCursor(getCursorAt(position), data);
        String pluginKey = data.calendarType;
        EventViewRenderer renderer = itemTypeRegistry.findItem(pluginKey);
        // findItem must return a renderer registered at construction, or unboxing the missing
        // offset throws. getEventColor must stay within 0 to getViewType()-1; with offset 2, size
        // 3 and color 1 the type is 3, still below the count of 5.
        int base = typeOffsets.get(renderer);
        return base + renderer.getEventColor(data);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        EventData data = new EventData();
        EventDataDao.rowHandler.readFromCursor(cursor, data);
        EventViewRenderer renderer = itemTypeRegistry.findItem(data.calendarType);
        // The view is built by the row's renderer, so a recycled view always comes from the same
        // view-type range.
        return renderer.createView(getContext(), getInflater(), data, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        EventData data = new EventData();
        EventDataDao.rowHandler.readFromCursor(cursor, data);
        EventViewRenderer renderer = itemTypeRegistry.findItem(data.calendarType);

        // 描画パラメータを設定
        Integer targetDay = getTargetDay(data);
        // The key must be removed here because the shared Bundle would otherwise carry the day of
        // the row bound just before.
        if (targetDay == null) {
            displayArgs.remove(EventViewRenderer.EventDisplayOption.TARGET_DAY.name());
        } else {
            // -1 is the default when the key is absent; the Bundle is written only when the stored
            // day differs from this row's.
            int day = displayArgs.getInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), -1);
            if (day != targetDay) {
                // 描画する日付をパラメータの描画日時に設定
                displayArgs.putInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), targetDay);
            }
        }

        ToolbarBinder.bindDefault(view);

        // アイテムを描画
        renderer.bindView(getContext(), getInflater(), displayArgs, data, view, ThemeManager.getInstance().getColorSet(), null);
        // The background is rebuilt on each bind from the current theme, through
        // createItemBackground.
        view.setBackgroundDrawable(new CellStateDrawable(getContext(), createItemBackground()));
        // Listeners are cleared and then set to this adapter, so onClick and onLongClick read the
        // EventData stored as the vtag_item tag on the next line.
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        view.setTag(R.id.vtag_item, data);
    }

    protected boolean isWithDate() {
        return false;
    }

    protected boolean isWithMonth() {
        return false;
    }
    
    /**
     * Copies the theme's color set and replaces only back_color with the palette's back color; the
     * other colors stay as the theme gives them.
     */
    private CalendarColorSet createItemBackground() {
        ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
        CalendarColorSet colorSet = new CalendarColorSet(getContext(), themeSource.getColorSet());
        colorSet.back_color = themeSource.getPaletteHolder().getBackColor();
        return colorSet;
    }

    @Override
    public void onClick(View v) {
        // A view with no tag fails every instanceof check below, so nothing is dispatched.
        BaseEntity tag = (BaseEntity)v.getTag(R.id.vtag_item);
        if (tag instanceof EventData) {
            EventData data = (EventData)tag;
            BaseAdapter adapter = getAdapter();
            if (adapter instanceof ViewCallbacks.EventActionListener) {
                ViewCallbacks.EventActionListener listener = (ViewCallbacks.EventActionListener)adapter;
                // The row's id, packageName, begin and end are passed as separate values along
                // with the EventData itself.
                listener.onEventAction(data.id, data.packageName, data.begin, data.end, data);
            }
        } else if (tag instanceof QuatefenContract.PasonaEvent) {
            QuatefenContract.PasonaEvent data = (QuatefenContract.PasonaEvent)tag;
            BaseAdapter adapter = getAdapter();
            if (adapter instanceof ViewCallbacks.EventActionListener) {
                ViewCallbacks.EventActionListener listener = (ViewCallbacks.EventActionListener)adapter;
                listener.onPasonaEventAction(data);
            }
        } else if (tag instanceof EventLink) {
            EventLink data = (EventLink)tag;
            BaseAdapter adapter = getAdapter();
            if (adapter instanceof ViewCallbacks.EventActionListener) {
                ViewCallbacks.EventActionListener listener = (ViewCallbacks.EventActionListener)adapter;
                listener.onEventLinkAction(data);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the EventData branch returns true; the PasonaEvent and EventLink branches still
        // call their listener but fall through to return false.
        BaseEntity tag = (BaseEntity)v.getTag(R.id.vtag_item);
        if (tag instanceof EventData) {
            EventData data = (EventData)tag;
            BaseAdapter adapter = getAdapter();
            if (adapter instanceof ViewCallbacks.CalendarSelectListener) {
                ViewCallbacks.CalendarSelectListener listener = (ViewCallbacks.CalendarSelectListener)adapter;
                // Rows whose packageName is "google" are reported under the GOOGLE_CALENDARS type
                // and not under their own calendarType.
                if ("google".equals(data.packageName)) {
                    listener.onCalendarSelected(new CalendarId(CalendarType.GOOGLE_CALENDARS, data.calendarId));
                    return true;
                }
                listener.onCalendarSelected(new CalendarId(data.calendarType, data.calendarId));
                return true;
            }
        } else if (tag instanceof QuatefenContract.PasonaEvent) {
            QuatefenContract.PasonaEvent data = (QuatefenContract.PasonaEvent)tag;
            BaseAdapter adapter = getAdapter();
            if (adapter instanceof ViewCallbacks.CalendarSelectListener) {
                ViewCallbacks.CalendarSelectListener listener = (ViewCallbacks.CalendarSelectListener)adapter;
                listener.onCalendarSelected(CalendarId.pasona);
            }
        } else if (tag instanceof EventLink) {
            EventLink data = (EventLink)tag;
            BaseAdapter adapter = getAdapter();
            if (adapter instanceof ViewCallbacks.EventActionListener) {
                ViewCallbacks.EventActionListener listener = (ViewCallbacks.EventActionListener)adapter;
                listener.onEventLinkAction(data);
            }
        }

        return false;
    }

    @Override
    public Object[] getSections() {
        // The list has a single section, this adapter, so every position maps to section 0 and
        // that section maps back to position 0.
        return new Object[]{this};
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
    public void notifyDataSetChanged() {
        // Flags are cleared after the base notification, so the next isCalendarA, B, C or E call
        // reloads them from settings; after that the plugin set is refreshed.
        super.notifyDataSetChanged();
        clearCalendarFlags();
        itemTypeRegistry.refresh();
    }

    private synchronized void loadCalendarFlags() {
        // A calendar's flag is true only when the event map holds a non-empty set for its id; a
        // missing key gives false.
        Map<StringLongPair, Set<StringIntegerPair>> excludes = getSettings().getEventMap(getContext());

        Set<StringIntegerPair> ka = excludes.get(CalendarId.rokuyo.toPair());
        hasCalendarA = (ka != null && ka.size() > 0);
        Set<StringIntegerPair> kb = excludes.get(CalendarId.oldCalendar.toPair());
        hasCalendarB = (kb != null && kb.size() > 0);
        Set<StringIntegerPair> kc = excludes.get(CalendarId.islamicCalendar.toPair());
        hasCalendarC = (kc != null && kc.size() > 0);
        Set<StringIntegerPair> kd = excludes.get(CalendarId.weekNumber.toPair());
        hasCalendarD = (kd != null && kd.size() > 0);
        Set<StringIntegerPair> ke = excludes.get(CalendarId.moonAge.toPair());
        hasCalendarE = (ke != null && ke.size() > 0);
    }

    protected synchronized void clearCalendarFlags() {
        hasCalendarA = null;
        hasCalendarB = null;
        hasCalendarC = null;
        hasCalendarD = null;
        hasCalendarE = null;
    }

    /**
     * 六曜が表示できる環境か
     * @return true:六曜が表示できる環境
     */
    protected boolean isCalendarA() {
        // The field is read once into a local, then checked again under the lock, so only one
        // thread loads. Any null flag causes all five flags to be loaded at once.
        Boolean _hasCalendarA = hasCalendarA;
        if(_hasCalendarA == null) {
            synchronized (this) {
                if (hasCalendarA == null) {
                    loadCalendarFlags();
                }
                _hasCalendarA = hasCalendarA;
            }
        }
        // The rokuyo flag counts only when the default locale is East Asian.
        return (_hasCalendarA != null && _hasCalendarA && LocaleHelper.isEastAsianDefault());
    }

    /**
     * 月齢が表示できる環境か
     * @return true:月齢が表示できる環境
     */
    protected boolean isCalendarE() {
        // MEMO isCalendarAと違い、暦言語で判断しない。
        Boolean _hasCalendarE = hasCalendarE;
        if(_hasCalendarE == null) {
            synchronized (this) {
                if (hasCalendarE == null) {
                    loadCalendarFlags();
                }
                _hasCalendarE = hasCalendarE;
            }
        }
        // A null value that survives the load is treated as false.
        return (_hasCalendarE == null ? false : _hasCalendarE);
    }

    /**
     * 旧暦が表示できる環境か
     * @return true:旧暦が表示できる環境
     */
    protected boolean isCalendarB() {
        Boolean _hasCalendarB = hasCalendarB;
        if(_hasCalendarB == null) {
            synchronized (this) {
                if (hasCalendarB == null) {
                    loadCalendarFlags();
                }
                _hasCalendarB = hasCalendarB;
            }
        }
        // The old calendar also needs a CJK or English default locale.
        return (_hasCalendarB != null && _hasCalendarB && LocaleHelper.isCjkOrEnglishDefault());
    }

    /**
     * イスラム暦が表示できる環境か
     * @return true:イスラム暦が表示できる環境
     */
    protected boolean isCalendarC() {
        Boolean _hasCalendarC = hasCalendarC;
        if(_hasCalendarC == null) {
            synchronized (this) {
                if (hasCalendarC == null) {
                    loadCalendarFlags();
                }
                _hasCalendarC = hasCalendarC;
            }
        }
        // The Islamic calendar also needs the language check made through this adapter's context.
        return (_hasCalendarC != null && _hasCalendarC && LocaleHelper.isSpecialCalendarLanguage(getContext()));
    }

    /**
     * 読込中フラグを取得する
     * @return true:読込中
     */
    protected boolean isLoading() {
        return loading;
    }

    /**
     * 読込中フラグをセットする
     */
    protected void startLoading() {
        // startLoading and markReloadPending together record a request that arrives mid-load;
        // CursorQueryTask.onPostExecute clears loading and replays the pending request.
        loading = true;
    }

    /**
     * 読込中フラグをリセットする。
     */
    protected void stopLoading() {
        loading = false;
    }

    /**
     * 再読込(読込中の追加読込要求)フラグを取得する
     * @return true:再読込必要
     */
    protected boolean isReloadPending() {
        return reloadPending;
    }

    /**
     * 再読込(読込中の追加読込要求)フラグをセットする
     */
    protected void markReloadPending() {
        reloadPending = true;
    }

    /**
     * 再読込(読込中の追加読込要求)フラグをリセットする
     */
    protected void clearReloadPending() {
        reloadPending = false;
    }

    /**
     * 設定取得
     * @return 設定
     */
    protected abstract IEventManager getSettings();
    /**
     * Cursor取得用スレッド
     *
     */
    public abstract class CursorQueryTask extends ParallelAsyncTask<Void, Void, Cursor> {
        /**
         * Both references are weak, so a pending task does not keep the context or the adapter
         * reachable; either may be gone when the task runs.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<BaseEventAdapter> ownerRef;

        public CursorQueryTask(Context context, BaseEventAdapter adapter) {
            this.contextRef = new WeakReference<>(context);
            this.ownerRef = new WeakReference<>(adapter);
        }

        protected Context getContext() {
            return contextRef.get();
        }

        protected BaseEventAdapter getOwner() {
            return ownerRef.get();
        }

        protected abstract Object getLock();

        @Override
        protected Cursor compute(Void... arg0) {
            // Tasks returning the same lock object run their queries one at a time.
            synchronized (getLock()) {
                Context context = getContext();
                if (context == null) {
                    // A null cursor is still handed to changeCursor if the adapter is still
                    // reachable.
                    return null;
                }
                return queryCursor(context);
            }
        }

        protected abstract Cursor queryCursor(Context context);

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            BaseEventAdapter owner = getOwner();
            if (owner == null) {
                return;
            }
            BaseEventAdapter adapter = owner;
            // The cursor is swapped before notifyDataSetChanged, so the refresh and the flag reset
            // see the new rows. Loading is cleared next, so a refresh started from here is not
            // seen as a request made mid-load.
            adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();
            // 読み込みフラグ無効化
            adapter.stopLoading();
            // 読み込みリクエスト有りの場合は再読み込み
            if (adapter.isReloadPending()) {
                // The flag is cleared before refresh so a request made during that reload is kept
                // for the next round; adapters that are not Refreshable drop the request.
                adapter.clearReloadPending();
                if (adapter instanceof Refreshable) {
                    ((Refreshable)adapter).refresh();
                }
            }
        }
    }
}
