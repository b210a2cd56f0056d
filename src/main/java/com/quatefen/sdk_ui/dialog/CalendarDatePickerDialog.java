/*
 * Shows a dialog holding a paged month calendar in which the user picks one day, and reports that
 * day through a DatePickerDialog.OnDateSetListener. The chosen day is kept in currentDay as a
 * Julian day number. It is set from the constructor's arguments, changed by cell taps and kept
 * across saved instance state. Each pager page is a JCalendar built by the inner adapter, which
 * forwards taps, emphasis lookups and layout cache calls back to the dialog. Every page therefore
 * shares the dialog's currentDay and its month layout cache, and page positions count months as
 * year * 12 + month.
 */
package com.quatefen.sdk_ui.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.YearMonth;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;
import com.quatefen.sdk_ui.widget.HeightProvider;
import com.quatefen.sdk_ui.widget.JCalendar;
import com.quatefen.sdk_ui.widget.JViewPager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

/**
 * 日付選択ダイアログ
 */
public class CalendarDatePickerDialog extends QuatefenAlertDialog
        implements DialogInterface.OnClickListener, EventHandler, JCalendar.DrawCacheListener, JCalendar.EmphasisListener, JCalendar.CalendarSelectedListener, HeightProvider {
    /**
     * May be null; then neither the OK button nor a cell tap reports anything.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Found in the inflated body; getPagerWidth, onCellClick and onRestoreInstanceState check it
     * for null before use.
     */
    private final JViewPager pager;

    /** 選択日 */
    private Integer currentDay = null;
    /** カレンダーキャッシュ */
    @Deprecated
    private final LruCache<Integer, CalendarLayout> monthCache = new LruCache<Integer, CalendarLayout>(6) {
        // With LruCache's default entry size of one, the cache holds at most six month layouts
        // keyed by month index. LruCache calls this on eviction, on evictAll, and when a put
        // replaces an entry or a remove drops one. The removed layout's dayBuckets are cleared so
        // it keeps no day data once it leaves the cache.
        @Override
        protected void entryRemoved(boolean evicted, Integer key, CalendarLayout oldValue, CalendarLayout newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (AppBuildConfig.debugEnabled) {
                // The key is turned back into a date only for this debug log.
                Log.d(CalendarDatePickerDialog.class.getSimpleName(), String.format("entryRemoved : %s", new CalendarTime(YearMonth.ofMonthIndex(key).toDayNumber()).formatDate(true)));
            }
            if (oldValue != null && oldValue.dayBuckets != null) {
                oldValue.dayBuckets.clear();
            }
        }
    };

    /**
     * コンストラクタ
     */
    public CalendarDatePickerDialog(Context context, int theme, DatePickerDialog.OnDateSetListener listener, final EventListCache loader, ExecutorService executor, int year, int month, int dayOfMonth, StartDayOfWeek startWeekday) {
        // A theme of 0 is replaced by the context's date picker dialog theme through
        // resolveDialogTheme.
        super(context, resolveDialogTheme(context, theme));

        this.dateSetListener = listener;

        // 初期日を計算
        CalendarTime current = new CalendarTime();
        // Time of day is zeroed and toMillis runs before the Julian day is read; onCellClick takes
        // the same steps, so both store currentDay in one form.
        current.setFields(0, 0, 0, dayOfMonth, month, year);
        current.toMillis(false);
        this.currentDay = QuatefenDateUtils.getJulianDay(current);

        // 画面生成
        View body = LayoutInflater.from(context).inflate(
                ResourceIds.LayoutIds.quatefen_calendar_date_picker_dialog, null);
        setView(body);

        // Both buttons route to onClick, which reports the day on OK and cancels on Cancel.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

        // カレンダーを初期化
        this.pager = body.findViewById(ResourceIds.ViewIds.pager);
        // The dialog serves the adapter as height provider, tap listener, emphasis source and
        // cache. All setters run before setAdapter because instantiateItem reads startDayOfWeek
        // and the executor only when it builds a page.
        final CalendarPagerAdapter adapter = new CalendarPagerAdapter(context, this, loader);
        adapter.setDateListener(this);
        adapter.setSelectedDayProvider(this);
        adapter.setCacheListener(this);
        adapter.setStartDayOfWeek(startWeekday);
        if (executor != null) {
            adapter.setExecutorService(executor);
        }
        pager.setAdapter(adapter);
        // Must follow setAdapter. The day plays no part in the position, so the pager opens on the
        // month holding the initial day; for year 10 and month 3 that is page 123.
        pager.setCurrentItem(adapter.toPosition(year, month, dayOfMonth));
        super.setTitle(ResourceIds.StringResIds.quatefen_res_date_picker_dialog_title);

        // イベント設定
        onEventChanged(ThemeManager.getInstance().getThemeSource());
    }

    public CalendarDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, final EventListCache loader, ExecutorService executor, int year, int month, int dayOfMonth, StartDayOfWeek startWeekday) {
        this(context, 0, listener, loader, executor, year, month, dayOfMonth, startWeekday);
    }

    /**
     * Returns optional unless it is 0. Then it looks up android:datePickerDialogTheme in the
     * context's theme and returns its resource id, which stays 0 if the attribute does not
     * resolve.
     */
    static int resolveDialogTheme(Context context, int optional) {
        if (optional == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.datePickerDialogTheme, outValue, true);
            return outValue.resourceId;
        }
        return optional;
    }

    /**
     * ViewPager幅を取得
     */
    public int getPagerWidth() {
        // -1 when no pager was found; before the pager is laid out its width is 0.
        return pager != null ? pager.getWidth() : -1;
    }

    @Override
    public int getPreferredHeight() {
        // Pages are asked to be as tall as the pager is wide, which makes each month square.
        return getPagerWidth();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch(i) {
        case BUTTON_POSITIVE:
            Integer jdate = this.currentDay;
            DatePickerDialog.OnDateSetListener listener = this.dateSetListener;
            if (listener != null && jdate != null) {
                // The Julian day is turned back into year, month and day for the listener; the
                // view argument is null because there is no DatePicker.
                CalendarTime current = new CalendarTime(jdate);
                listener.onDateSet(null, current.year, current.month, current.day);
            }
            break;

        case BUTTON_NEGATIVE:
            cancel();
        }
    }

    @Override
    public void onCalendarClick(int type, int row) {
        // A tap on the calendar that no cell or header handled closes the dialog as cancelled.
        cancel();
    }

    @Override
    public boolean onHeaderClick(int type, int row) {
        // Header taps are never consumed here.
        return false;
    }

    @Override
    public boolean onCellClick(int y, int m, int d) {
        // A tapped cell becomes currentDay and is reported at once, with a null view.
        // Returns true only when a listener took the date.
        CalendarTime tapped = new CalendarTime();
        tapped.setFields(0, 0, 0, d, m, y);
        tapped.toMillis(false);
        this.currentDay = QuatefenDateUtils.getJulianDay(tapped);
        // Every page the pager still holds is redrawn, not only the visible one, so neighbouring
        // months drop the old emphasis. Each page asks getEmphasizedDay during the redraw, which
        // now returns the new day.
        if (pager != null) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View calendarView = pager.getChildAt(i).findViewById(ResourceIds.ViewIds.calendar);
                if (calendarView != null) {
                    calendarView.invalidate();
                }
            }
        }
        DatePickerDialog.OnDateSetListener listener = this.dateSetListener;
        if (listener != null) {
            listener.onDateSet(null, y, m, d);
            return true;
        }
        return false;
    }

    @Override
    public Integer getEmphasizedDay() {
        // Null only after a restore from a bundle that held no saved day.
        return currentDay;
    }


    /**
     * カレンダーキャッシュを取得
     * @param date
     */
    @Override
    public CalendarLayout getCache(CalendarDate2 date) {
        // Keyed by month index, so any date in a month finds that month's layout; a miss returns
        // null.
        return this.monthCache.get(date.getMonthIndex());
    }

    /**
     * カレンダーキャッシュに格納
     * @param date
     * @param calendarLayout
     */
    @Override
    public void putCache(CalendarDate2 date, CalendarLayout calendarLayout) {
        // A put for a month already cached replaces the entry, and entryRemoved clears the old
        // layout's day buckets.
        this.monthCache.put(date.getMonthIndex(), calendarLayout);
    }

    /**
     * カレンダーキャッシュを消去
     */
    @Override
    public void clearCache() {
        // evictAll passes every entry through entryRemoved, so every cached layout has its day
        // buckets cleared.
        this.monthCache.evictAll();
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The day is stored only when set, so onRestoreInstanceState can tell a missing key from a
        // saved value.
        Bundle bundle = super.onSaveInstanceState();
        if (currentDay != null) {
            bundle.putInt("current_day", currentDay);
        }
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key yields null, which leaves the OK button with nothing to report until a
        // cell is tapped.
        Integer current = savedInstanceState.containsKey("current_day") ? savedInstanceState.getInt("current_day") : null;
        currentDay = current;
        if (current != null && pager != null) {
            PagerAdapter adapter = pager.getAdapter();
            if (adapter instanceof CalendarPagerAdapter) {
                // Moves the pager to the month of the restored day, using the same year * 12 +
                // month positions.
                pager.setCurrentItem(((CalendarPagerAdapter) adapter).toPosition(new CalendarTime(current)));
            }
        }
    }

    @Override
    public void onEventChanged(ThemeSource source) {
    }

    /**
     * カレンダーViewPager用アダプタ
     */
    private class CalendarPagerAdapter extends PagerAdapter
            implements JCalendar.DrawCacheListener, JCalendar.EmphasisListener, JCalendar.CalendarSelectedListener, HeightProvider {
        /** Context(Weak) */
        private final WeakReference<Context> contextRef;
        /** 高さプロバイダ */
        private final HeightProvider listener;
        /** インフレーター */
        private LayoutInflater inflater = null;
        /** スレッドプール */
        private ExecutorService executorService = null;
        /** タップ操作リスナ */
        private JCalendar.CalendarSelectedListener dateListener = null;
        /** 選択日プロバイダ */
        private JCalendar.EmphasisListener selectedDayProvider = null;
        /** カレンダーキャッシュ */
        private JCalendar.DrawCacheListener cacheListener = null;
        /** 週開始日 */
        private StartDayOfWeek startDayOfWeek = null;
        /** イベントリストローダ */
        private final EventListCache eventLoader;

        /**
         * コンストラクタ
         */
        public CalendarPagerAdapter(Context context, HeightProvider listener, EventListCache eventLoader) {
            super();
            // The context is held weakly; the height provider and event loader are kept for the
            // adapter's lifetime.
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
            this.eventLoader = eventLoader;
        }

        protected Context getContext() {
            return contextRef.get();
        }

        protected LayoutInflater getInflater() {
            // Built once on first use, with a second check under the adapter's lock. While the
            // context has been collected the inflater stays null, and the next call tries again.
            if (inflater == null) {
                synchronized (this) {
                    if (inflater == null) {
                        Context context = getContext();
                        inflater = context == null ? null : LayoutInflater.from(context);
                    }
                }
            }
            return inflater;
        }

        private int yearOf(int position) {
            // Positions count months from year 0. Position 123 gives year 10 by division by 12 and
            // month 3 by the remainder.
            return position / 12;
        }
        private int monthOf(int position) {
            return position % 12;
        }
        public int toPosition(CalendarTime target) {
            return target.year * 12 + target.month;
        }
        public int toPosition(int year, int month, int dayOfMonth) {
            // dayOfMonth is ignored, so every day of a month maps to that month's page.
            return year * 12 + month;
        }

        @Override
        public int getCount() {
            // 48000 pages cover years 0 through 3999 under the year * 12 + month scheme.
            return 48000; // 48000ヶ月(4000年)
        }
        @Override
        public int getPreferredHeight() {
            HeightProvider listener = this.listener;
            // Forwards to the provider given at construction, here the dialog; returns -1 when
            // there is none.
            return listener != null ? listener.getPreferredHeight() : -1;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page fills the pager's full width.
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a page matches only its
            // own view.
            return ValueUtils.equalsNullable(view, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container below. The page's JCalendar
            // reports to this adapter, which forwards to the listeners passed to the setters.
            View view = getInflater().inflate(ResourceIds.LayoutIds.quatefen_item_calendar, null);
            JCalendar calendarView = view.findViewById(ResourceIds.ViewIds.calendar);
            calendarView.setOnCalendarSelectedListener(this);
            calendarView.setEmphasisListener(this);
            calendarView.setDrawCacheListener(this);
            // Splits the position back into the year and month this page shows.
            calendarView.setYearAndMonth(yearOf(position), monthOf(position));
            calendarView.setStartDayOfWeek(startDayOfWeek);
            if (this.eventLoader != null) {
                calendarView.setEventListLoader(this.eventLoader);
            }
            if (executorService != null) {
                calendarView.setExecutorService(executorService);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned as the page key.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public void onCalendarClick(int type, int row) {
            // Each forwarding method reads its listener once into a local. When none is set it
            // does nothing, or returns false or null.
            JCalendar.CalendarSelectedListener listener = this.dateListener;
            if (listener != null) {
                listener.onCalendarClick(type, row);
            }
        }

        @Override
        public boolean onHeaderClick(int type, int row) {
            JCalendar.CalendarSelectedListener listener = this.dateListener;
            return listener != null ? listener.onHeaderClick(type, row) : false;
        }

        @Override
        public boolean onCellClick(int y, int m, int d) {
            JCalendar.CalendarSelectedListener listener = this.dateListener;
            return listener != null ? listener.onCellClick(y, m, d) : false;
        }

        @Override
        public Integer getEmphasizedDay() {
            JCalendar.EmphasisListener provider = this.selectedDayProvider;
            return provider != null ? provider.getEmphasizedDay() : null;
        }

        @Override
        public CalendarLayout getCache(CalendarDate2 calendar) {
            JCalendar.DrawCacheListener listener = this.cacheListener;
            return listener != null ? listener.getCache(calendar) : null;
        }

        @Override
        public void putCache(CalendarDate2 calendar, CalendarLayout layout) {
            JCalendar.DrawCacheListener listener = this.cacheListener;
            if (listener != null) {
                listener.putCache(calendar, layout);
            }
        }

        @Override
        public void clearCache() {
            JCalendar.DrawCacheListener listener = this.cacheListener;
            if (listener != null) {
                listener.clearCache();
            }
        }

        public void setExecutorService(ExecutorService executorService) {
            this.executorService = executorService;
        }

        public void setDateListener(JCalendar.CalendarSelectedListener listener) {
            this.dateListener = listener;
        }

        public void setSelectedDayProvider(JCalendar.EmphasisListener provider) {
            this.selectedDayProvider = provider;
        }

        public void setCacheListener(JCalendar.DrawCacheListener cacheListener) {
            this.cacheListener = cacheListener;
        }

        public void setStartDayOfWeek(StartDayOfWeek startDayOfWeek) {
            this.startDayOfWeek = startDayOfWeek;
        }
    }
}
