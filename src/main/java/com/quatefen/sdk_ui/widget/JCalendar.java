/*
 * Draws one month of a calendar as an Android view, keeps its display options, and turns taps into
 * year, month or day callbacks on a listener. onDraw builds or reuses a CalendarLayout from a
 * three-entry LRU cache keyed by month index. With no executor set, it paints directly with a
 * MonthPainter. With an executor, it shows a cached PageBitmap and queues a background pass that
 * redraws that bitmap. The background pass reports back through a main-looper Handler, whose
 * messages invalidate the view so the next onDraw picks up the new bitmap. Each option setter
 * empties the layout cache under the view's monitor so the next draw rebuilds the layout, and
 * SavedState carries the options across instance-state saves.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.YearMonth;
import com.quatefen.sdk_ui.view.refill.cell.MonthPainter;
import com.quatefen.sdk_ui.view.refill.eventlist.CellColorizer;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

/**
 * 多機能カレンダーWidget
 */
public class JCalendar extends View implements Handler.Callback, GestureDetector.OnGestureListener, View.OnClickListener, IViewInstanceState, EventHandler {
    private static final String TAG = "JCalendar";

    /**
     * Message codes read by handleMessage: code 1 only asks for a repaint, while code 2 reports a
     * finished background render and also plays a short fade-in when the rendered page is still
     * the current one.
     */
    private static final int MSG_RENDER_PROGRESS_UPDATE = 1;
    private static final int MSG_RENDER_COMPLETED = 2;

    /**
     * Receives every touch event from onTouchEvent; of its callbacks only onSingleTapUp does any
     * work, the others return false or do nothing.
     */
    private final GestureDetector gestureDetector;
    /**
     * Bound to the main looper with this view as its callback, so messages posted from executor
     * threads run handleMessage on the UI thread, where invalidating the view is allowed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    /**
     * Month being shown; null until setYearAndMonth or a restore supplies one, and onDraw, onClick
     * and every hit test return early while it is null.
     */
    private CalendarDate2 currentPage = null;
    /**
     * Written by the background render task after each pass and read only through
     * getLastDrawPageInfo.
     */
    private CalendarDate2 lastDrawPage = null;

    private boolean displayRokuyo = false;

    private boolean displayOldCal = false;

    private boolean displayIslamicCal = false;

    private boolean displayWeekNumber = false;

    private boolean displayMoonAge = false;

    private boolean displayEventDetail = false;

    /**
     * Null leaves the layout's showEventIcons as initialize set it; a non-null value overrides it
     * in configurePage.
     */
    private Boolean displayIconAndMark = null;

    /**
     * Null makes configurePage fall back to displayEventDetail for showPhotos.
     */
    private Boolean displayEventImage = null;

    /** 週の開始曜日 */
    private StartDayOfWeek startDayOfWeek = null;

    /** 左右のpadding */
    private int paddingWidth = -1;

    /** 上下のpadding */
    private int paddingHeight = -1;

    /** 文字列の拡大率 */
    private Float textScale = null;

    /**
     * This field and the next are copied unchanged into the layout by configurePage; their setters
     * empty the layout cache so a new value takes effect on the next rebuild.
     */
    private int eventCountViewMode = 0;

    private int eventCountViewType = 0;

    /** カレンダーのセルに表示する予定の塗りつぶし色の表示タイプ */
    private int eventColorType = 0;

    /** カレンダーのセルの表示タイプ */
    private int calendarCellSizeType = 0;

    /** 前後月のイベントを表示 (false で非表示) */
    private boolean displayOutOfMonth = true;

    /** redraw検知用、前回のサイズ変更時の幅 **/
    private Integer cachedWidth = null;

    /** redraw検知用、前回のサイズ変更時の高さ **/
    private Integer cachedHeight = null;

    /**
     * Holds layouts for at most three months, keyed by getMonthIndex(). LruCache calls
     * entryRemoved on eviction, on replacement by put and on evictAll, so in each case the
     * outgoing layout's dayBuckets are cleared.
     */
    private final LruCache<Integer, CalendarLayout> pageCache = new LruCache<Integer, CalendarLayout>(3) {
        @Override
        protected void entryRemoved(boolean evicted, Integer key, CalendarLayout oldValue, CalendarLayout newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (AppBuildConfig.debugEnabled) {
                // Debug-only log naming the evicted month and this view instance.
                Log.d(TAG, String.format("entryRemoved : %s : 0x%08x", new CalendarTime(YearMonth.ofMonthIndex(key).toDayNumber()).formatDate(true), JCalendar.this.hashCode()));
            }
            // Skips layouts that have no dayBuckets map.
            if (oldValue != null && oldValue.dayBuckets != null) {
                oldValue.dayBuckets.clear();
            }
        }
    };

    /** カレンダーの描画済みビットマップ */
    private PageBitmap pageBitmap = null;

    /**
     * Built lazily in onDraw for currentPage and eventListLoader; set back to null when the page,
     * the loader or restored state changes, so the next draw builds a new one.
     */
    private MonthPainter pageRenderer = null;

    /**
     * Null selects synchronous painting in onDraw; a non-null executor routes rendering through
     * PageBitmap and scheduleRender.
     */
    private ExecutorService executorService = null;

    /** イベントリストのキャッシュ */
    private EventListCache eventListLoader = null;

    /** 日付選択リスナ **/
    private CalendarSelectedListener calendarSelectedListener = null;

    /** 強調表示対象セルの日付リスナ **/
    private EmphasisListener emphasisListener = null;

    /** 描画キャッシュリスナ **/
    private DrawCacheListener drawCacheListener = null;

    /** タッチ中のセル **/
    private Point2 highlightedCell = null;

    /**
     * Each constructor wires gesture detection and registers the view as its own click listener;
     * when the gesture detector does not consume the up event, View's own click handling calls
     * onClick.
     */
    public JCalendar(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, this);
        setOnClickListener(this);
    }

    public JCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, this);
        setOnClickListener(this);
    }

    public JCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, this);
        setOnClickListener(this);
    }

    /**
     * year is saved only when the page is valid and month only when it is enabled; if either is
     * null, onRestoreInstanceState leaves currentPage null and nothing is drawn until a page is
     * set again.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        CalendarDate2 current = currentPage;
        savedState.year = (current != null && current.isValid() ? current.getYear() : null);
        savedState.month = (current != null && current.isEnabled() ? current.getMonth() : null);
        savedState.displayRokuyo = displayRokuyo;
        savedState.displayOldCal = displayOldCal;
        savedState.displayIslamicCal = displayIslamicCal;
        savedState.displayWeekNumber = displayWeekNumber;
        savedState.displayMoonAge = displayMoonAge;
        savedState.displayEventDetail = displayEventDetail;
        savedState.displayIconAndMark = displayIconAndMark;
        savedState.displayEventImage = displayEventImage;
        savedState.startDayOfWeek = startDayOfWeek;
        savedState.paddingWidth = paddingWidth;
        savedState.paddingHeight = paddingHeight;
        savedState.textScale = textScale;
        savedState.displayOutOfMonth = displayOutOfMonth;
        savedState.eventCountViewMode = eventCountViewMode;
        savedState.eventCountViewType = eventCountViewType;
        savedState.eventColorType = eventColorType;
        savedState.calendarCellSizeType = calendarCellSizeType;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not produced by onSaveInstanceState go straight to View.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The page is rebuilt as a YearMonth only when both parts were saved.
        currentPage = (savedState.year != null && savedState.month != null ? new YearMonth(savedState.year, savedState.month) : null);
        // Dropping the renderer makes the next onDraw build one for the restored page.
        this.pageRenderer = null;
        this.displayRokuyo = savedState.displayRokuyo;
        this.displayOldCal = savedState.displayOldCal;
        this.displayIslamicCal = savedState.displayIslamicCal;
        this.displayWeekNumber = savedState.displayWeekNumber;
        this.displayMoonAge = savedState.displayMoonAge;
        this.displayEventDetail = savedState.displayEventDetail;
        this.displayIconAndMark = savedState.displayIconAndMark;
        this.displayEventImage = savedState.displayEventImage;
        this.startDayOfWeek = savedState.startDayOfWeek;
        this.paddingWidth = savedState.paddingWidth;
        this.paddingHeight = savedState.paddingHeight;
        this.textScale = savedState.textScale;
        this.eventCountViewMode = savedState.eventCountViewMode;
        this.eventCountViewType = savedState.eventCountViewType;
        this.eventColorType = savedState.eventColorType;
        this.calendarCellSizeType = savedState.calendarCellSizeType;
        this.displayOutOfMonth = savedState.displayOutOfMonth;
    }

    /**
     * When the view matches its parent in one dimension and wraps in the other, the wrapped side's
     * spec is rebuilt from the matched side's size, taking the mode bits from the matched side's
     * spec, so both sides measure the same.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null) {
                if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // 画面に限界まで広げ、縦横比を保つ
                    int defaultHeight = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(defaultHeight, widthMeasureSpec);
                } else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // 画面に限界まで広げ、縦横比を保つ
                    int defaultWidth = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(defaultWidth, heightMeasureSpec);
                }
            }

        } finally {
            // finally makes sure super.onMeasure runs and sets the measured dimensions even if
            // building a spec throws.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * For match/wrap layouts a size change is ignored while the matched side keeps its cached
     * length. Otherwise the drawn bitmap is recycled and dropped, so the next draw creates a fresh
     * holder and the render task allocates a bitmap at the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Example: with width 1080 cached, going from 1080x1000 to 1080x1080 returns here
                // and the existing bitmap is kept.
                if (cachedWidth != null && cachedWidth.equals(new Integer(w))) {
                    return;
                }
                cachedWidth = w;

            } else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                if (cachedHeight != null && cachedHeight.equals(new Integer(h))) {
                    return;
                }
                cachedHeight = h;
            }
        }
        // Checked again under the view's monitor, the same lock drawPage holds when it creates the
        // holder, so a holder being created and one being dropped cannot interleave.
        if (this.pageBitmap != null) {
            synchronized (this) {
                if (this.pageBitmap != null) {
                    this.pageBitmap.recycleBitmap();
                }
                this.pageBitmap = null;
            }
            invalidateView();
        }
    }

    /**
     * Reached only through View's click handling and reports the page as a whole, never a cell.
     */
    @Override
    public void onClick(View view) {
        CalendarDate2 page = currentPage;
        if (page == null) {
            return;
        }
        CalendarSelectedListener l = this.calendarSelectedListener;
        if (l != null) {
            l.onCalendarClick(page.getYear(), page.getMonth());
        }
    }

    /**
     * Tracks a pressed cell for highlighting. Down picks the cell under the finger, moving into
     * another cell clears it, and up or cancel clears it in finally, after the gesture detector
     * has seen the event so onSingleTapUp still runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        try {
            if (action == MotionEvent.ACTION_DOWN) {
                Point2 at = getCellAt(ev.getX(), ev.getY());
                // Repaints only when the cell changed; getCellAt returns null over the header or
                // before a layout is cached.
                if (!ValueUtils.equalsNullable(this.highlightedCell, at)) {
                    this.highlightedCell = at;
                    invalidateView();
                }

            } else if (action == MotionEvent.ACTION_MOVE) {
                // A move only clears the highlight and never moves it, so sliding across cells
                // leaves nothing highlighted until the next down.
                Point2 from = this.highlightedCell;
                if (from != null) {
                    Point2 to = getCellAt(ev.getX(), ev.getY());
                    if (!ValueUtils.equalsNullable(from, to)) {
                        this.highlightedCell = null;
                        invalidateView();
                    }
                }
            }
            GestureDetector gestureDetector = this.gestureDetector;
            if (gestureDetector != null) {
                // Returning true skips View's own handling, which is how a single tap consumed by
                // the listener keeps onClick from firing as well.
                if (gestureDetector.onTouchEvent(ev)) {
                    return true;
                }
            }
            return super.onTouchEvent(ev);

        } finally {
            // Runs even when the gesture detector consumed the event.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                this.highlightedCell = null;
                invalidateView();
            }
        }
    }

    /**
     * Returning false lets ACTION_DOWN reach View.onTouchEvent, which is what lets View's click
     * handling start.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A tap at or above the header bottom goes to onHeaderClick with the page. Below it, the
     * cell's day number is turned into CalendarTime fields for onCellClick. The listener's return
     * value decides whether the tap is consumed; false lets onClick fire too.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        CalendarSelectedListener l = this.calendarSelectedListener;
        if (l == null) {
            return false;
        }
        final float x = e.getX();
        final float y = e.getY();

        if (isInCalendarArea(x, y)) {
            // Calendar Header
            CalendarDate2 page = currentPage;
            if (page == null) {
                return false;
            }
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, String.format("onCalendarHeaderClick : y=%d, m=%d", page.getYear(), page.getMonth() + 1));
            }
            return l.onHeaderClick(page.getYear(), page.getMonth());

        } else {
            // Calendar cell
            Integer ci = getCellIdAt(x, y);
            // Null when no layout is cached for the page yet or the point falls in the header.
            if (ci == null) {
                return false;
            }
            CalendarTime t = new CalendarTime(ci);
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, String.format("onCalendarCellClick : %s", t));
            }
            return l.onCellClick(t.year, t.month, t.day);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Paints the page, then the highlighted cell, then the emphasized days, so both overlays sit
     * on top whichever path painted the page.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CalendarDate2 page = currentPage;
        if (page == null) {
            return;
        }
        // Double-checked creation under the view's monitor; the setters that null pageRenderer
        // take the same lock.
        MonthPainter renderer = this.pageRenderer;
        if (renderer == null) {
            synchronized (this) {
                renderer = this.pageRenderer;
                if (renderer == null) {
                    renderer = new MonthPainter(getContext(), page, eventListLoader);
                    this.pageRenderer = renderer;
                }
            }
        }

        // layoutを更新
        CalendarLayout layout = getCache(page);
        // A missing layout is built from the canvas size and the current option fields, then
        // cached; the evictions done by the setters and invalidate are what force this rebuild.
        if (layout == null) {
            synchronized (this) {
                layout = getCache(page);
                if (layout == null) {
                    layout = new CalendarLayout();
                    configurePage(getContext(), layout, canvas.getWidth(), canvas.getHeight());
                    putCache(page, layout);
                }
            }
        }
        // Set on every draw, so a layout taken from the cache also carries this page's year and
        // month.
        layout.setYearMonth(page.getYear(), page.getMonth());

        final ExecutorService executor = this.executorService;
        if (executor == null) {
            // 非同期レンダリングを行わず描画
            renderer.clearDirty();
            try {
                // Starts loading the month's events; until they are in, the page draws without them and is redrawn.
                renderer.isVisible(layout);
            } catch (InterruptedException e) {
                // この処理では発生しない
            }
            // Paints synchronously on the UI thread with the shared renderer.
            drawCalendar(canvas, renderer, layout);
            // While the painter still reports work left after a draw, a repaint is queued 300 ms
            // later; this repeats on each draw until it reports clean.
            if (!renderer.isClean()) {
                sendUpdateDelayed(300);
            }

        } else {
            // (1)描画済みビットマップがあれば即時描画
            // (2) なければ描画
            // (3) 非同期でビットマップを描画
            drawPage(canvas, page, renderer, layout, executor);
        }

        // The pressed cell is redrawn in its highlighted look from its DayBucket; with no bucket
        // for that day yet, a repaint is queued for 300 ms later to try again.
        Point2 hilighted = this.highlightedCell;
        if (hilighted != null) {
            DayBucket bucket = (layout.dayBuckets == null ? null : layout.dayBuckets.get(layout.getJulianDay(hilighted)));
            if (bucket != null) {
                renderer.drawCellBackground(canvas, layout, hilighted, true, bucket);
                renderer.drawCell(canvas, layout, hilighted, true, bucket);
            } else {
                sendUpdateDelayed(300);
            }
        }

        // 日付の強調指定
        EmphasisListener emphasisListener = this.emphasisListener;
        // Asked on every draw for the day to emphasize.
        if (emphasisListener != null) {
            renderer.drawDaysMatching(canvas, layout, emphasisListener.getEmphasizedDay());
        }
    }

    /**
     * Frees the bitmap's pixels when the view leaves the window; a later draw creates a new
     * holder.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.pageBitmap != null) {
            synchronized (this) {
                if (this.pageBitmap != null) {
                    this.pageBitmap.recycleBitmap();
                }
                this.pageBitmap = null;
            }
        }
    }

    /**
     * Runs on the main thread. Both codes repaint only when obj is a CalendarDate2, so a message
     * sent while currentPage was null is dropped. The fade-in from 0.3 to full opacity over 100 ms
     * plays only when the completed page equals the current page.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RENDER_PROGRESS_UPDATE:
                if (msg.obj instanceof CalendarDate2) {
                    invalidateView();
                }
                return true;

            case MSG_RENDER_COMPLETED:
                if (msg.obj instanceof CalendarDate2) {
                    invalidateView();
                    CalendarDate2 page = getCurrentPageInfo();
                    if (ValueUtils.equalsNullable((CalendarDate2)msg.obj, page)) {
                        // 再描画アニメーション
                        AlphaAnimation ani = new AlphaAnimation(0.3f, 1.0f);
                        ani.setDuration(100);
                        startAnimation(ani);
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Empties the layout cache and, through markClean, sets the bitmap's dirty flag to true, so
     * the next draw rebuilds the layout and scheduleRender queues a new pass. invalidateView calls
     * View.invalidate directly where only a repaint is wanted.
     */
    @Override
    public void invalidate() {
        synchronized (this) {
            clearCache();
            final PageBitmap bitmap = this.pageBitmap;
            if (bitmap != null) {
                synchronized (bitmap.drawLock) {
                    // 再描画タイミングでの描画をさせる
                    bitmap.markClean();
                }
            }
        }
        super.invalidate();
    }

    /**
     * 指定したカレンダーページの表示用パラメータを取得する
     * @param month 表示月
     * @return パラメータ
     */
    public CalendarLayout getCache(CalendarDate2 month) {
        // Keyed by month index, the same key putCache uses.
        return pageCache.get(month.getMonthIndex());
    }

    /**
     * 指定したカレンダーページの表示用パラメータを登録する
     * @param month     表示月
     * @param params    パラメータ
     */
    public void putCache(CalendarDate2 month, CalendarLayout params) {
        // When params equals the cached entry by CalendarLayout.equals, no put happens, so
        // entryRemoved is not called and the cached entry keeps its dayBuckets.
        final int key = month.getMonthIndex();
        final CalendarLayout cached = pageCache.get(key);
        if (!params.equals(cached)) {
            pageCache.put(key, params);
        }
    }

    /**
     * 表示用パラメータキャッシュを破棄する
     */
    public void clearCache() {
        // evictAll calls entryRemoved for each entry, so every cached layout's dayBuckets are
        // cleared too.
        pageCache.evictAll();
    }

    protected void invalidateView() {
        super.invalidate();
    }

    /**
     * Footer first, then body; also called from the executor thread with a canvas over the page
     * bitmap.
     */
    protected void drawCalendar(Canvas canvas, MonthPainter renderer, CalendarLayout layout) {
        try {
            renderer.drawFooter(canvas, layout);
            renderer.drawBody(canvas, layout);
        } catch (InterruptedException e) {
            // この処理では発生しない
        }
    }

    /**
     * Size used for the off-screen bitmap created in the render task; subclasses may return
     * another size.
     */
    protected int getCalendarWidth() {
        return getWidth();
    }

    protected int getCalendarHeight() {
        return getHeight();
    }

    /**
     * Synchronized so the executor thread reads the page under the same monitor that
     * setYearAndMonth writes it under.
     */
    private synchronized CalendarDate2 getCurrentPageInfo() {
        return this.currentPage;
    }

    private synchronized CalendarDate2 getLastDrawPageInfo() {
        return this.lastDrawPage;
    }

    /**
     * Called from the render task after each pass.
     */
    private synchronized void setLastDrawPageInfo(CalendarDate2 page) {
        this.lastDrawPage = page;
    }

    /**
     * Shows the last rendered bitmap when its rendered flag is set and its pixels are alive.
     * Otherwise it paints directly with a MonthPainter built with a null event loader instead of
     * the shared renderer. In both cases a render is then offered to scheduleRender.
     */
    private void drawPage(Canvas canvas, final CalendarDate2 page, final MonthPainter renderer, final CalendarLayout layout, final ExecutorService executor) {
        // (1)描画済みビットマップがあれば即時描画
        // (2)描画済みビットマップがなければかく描画
        // (3) 非同期でビットマップを描画

        PageBitmap pageBitmap = this.pageBitmap;
        // Double-checked creation under the view's monitor, the lock onSizeChanged,
        // onDetachedFromWindow and clearPageBitmap hold when they drop the holder.
        if (pageBitmap == null) {
            synchronized (this) {
                pageBitmap = this.pageBitmap;
                if (pageBitmap == null) {
                    pageBitmap = new PageBitmap();
                    this.pageBitmap = pageBitmap;
                }
            }
        }

        boolean completed = false;
        // The bitmap is checked again under drawLock because recycleBitmap changes it while
        // holding that lock.
        if (pageBitmap.rendered && pageBitmap.bitmap != null && !pageBitmap.bitmap.isRecycled()) {
            // 描画済みビットマップを表示する
            synchronized (pageBitmap.drawLock) {
                if (pageBitmap.bitmap != null && !pageBitmap.bitmap.isRecycled()) {
                    // An identity matrix draws the bitmap at the origin, unscaled.
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                    Matrix matrix = new Matrix();
                    canvas.drawBitmap(pageBitmap.bitmap, matrix, paint);
                    completed = true;
                }
            }
        }
        if (!completed) {
            // Fallback for frames with no finished bitmap, such as the first draw or while a pass
            // is running and rendered is false.
            MonthPainter directPainter = new MonthPainter(getContext(), page, null);
            try {
                directPainter.drawFooter(canvas, layout);
                directPainter.drawBody(canvas, layout);
            } catch (InterruptedException e) {
                // この処理では発生しない
            }
        }

        // Offered on every draw; scheduleRender itself decides whether a pass is needed.
        scheduleRender(page, renderer, layout, pageBitmap, executor);
    }

    /**
     * Returns at once unless the holder's dirty flag is true, so each markClean call allows one
     * more pass. The task keeps only weak references to the view, renderer, layout, holder and
     * handler, so a queued task does not keep the view alive. It gives up if any of these is gone
     * or the current page changed since scheduling.
     */
    private void scheduleRender(final CalendarDate2 page, final MonthPainter renderer, final CalendarLayout layout, final PageBitmap pageBitmap, ExecutorService executor) {
        // 描画を依頼
        if (!pageBitmap.isDirty()) {
            return;
        }

        final WeakReference<JCalendar> viewRef = new WeakReference<JCalendar>(this);
        final WeakReference<MonthPainter> rendererRef = new WeakReference<MonthPainter>(renderer);
        final WeakReference<CalendarLayout> layoutRef = new WeakReference<CalendarLayout>(layout);
        final WeakReference<PageBitmap> bitmapRef = new WeakReference<PageBitmap>(pageBitmap);
        final WeakReference<Handler> handlerRef = new WeakReference<Handler>(this.handler);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final JCalendar view = viewRef.get();
                if (view == null) {
                    return;
                }

                if (!ValueUtils.equalsNullable(page, view.getCurrentPageInfo())) {
                    // ページが変わっている場合はレンダリングキャンセル
                    return;
                }

                MonthPainter targetRenderer = rendererRef.get();
                CalendarLayout layout = layoutRef.get();
                PageBitmap pageBitmap = bitmapRef.get();
                if (pageBitmap == null || layout == null || targetRenderer == null) {
                    return;
                }

                // The bitmap is created at the view's current size on first use or after
                // recycling; Bitmap.createBitmap throws IllegalArgumentException when width or
                // height is zero.
                if (pageBitmap.bitmap == null || pageBitmap.bitmap.isRecycled()) {
                    synchronized (pageBitmap.drawLock) {
                        if (pageBitmap.bitmap == null || pageBitmap.bitmap.isRecycled()) {
                            pageBitmap.bitmap = Bitmap.createBitmap(view.getCalendarWidth(), view.getCalendarHeight(), Bitmap.Config.ARGB_8888);
                        }
                    }
                }
                // markDirty sets dirty to false, so draws during this pass queue no further pass;
                // setRendering clears rendered, so drawPage paints directly until the pass ends.
                synchronized (pageBitmap.drawLock) {
                    pageBitmap.markDirty();
                    pageBitmap.setRendering();
                }
                boolean updateRequired = false;
                try {
                    // renderLock makes passes run one at a time and shuts out recycleBitmap, which
                    // takes renderLock before drawLock in the same order as this task.
                    synchronized (pageBitmap.renderLock) {
                        targetRenderer.clearDirty();
                        boolean eventListUpdated = false;
                        try {
                            // A false result means the event list is not yet fully in memory,
                            // which makes this pass request another.
                            eventListUpdated = targetRenderer.expandEventCacheToMemory(layout, false);
                        } catch (InterruptedException e) {
                            // ここでは発生しない
                        }
                        // Checked again because the bitmap may have been recycled before this
                        // thread took renderLock; returning here still runs setRendered in finally
                        // but sends no message.
                        if (pageBitmap.bitmap == null || pageBitmap.bitmap.isRecycled()) {
                            return;
                        }
                        final Canvas canvasBitmap = new Canvas(pageBitmap.bitmap);
                        // bitmapを透明化
                        canvasBitmap.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        // 描画
                        view.drawCalendar(canvasBitmap, targetRenderer, layout);

                        // 描画またはイベントリストの更新が完了していない場合は再描画を要求
                        if (!targetRenderer.isClean() || !eventListUpdated) {
                            // markClean sets dirty back to true, so the next draw schedules
                            // another pass.
                            synchronized (pageBitmap.drawLock) {
                                pageBitmap.markClean();
                                updateRequired = true;
                            }
                        }

                    }
                } finally {
                    // rendered is set even when the pass returned early or threw, so drawPage
                    // shows whatever is in the bitmap from then on.
                    synchronized (pageBitmap.drawLock) {
                        pageBitmap.setRendered();
                    }
                }
                view.setLastDrawPageInfo(page);

                final Handler handler = handlerRef.get();
                if (handler == null) {
                    return;
                }

                // Both branches first remove pending messages of both codes, so at most one render
                // message is queued. The progress message waits 300 ms, and the repaint it
                // triggers lets scheduleRender start the next pass.
                if (updateRequired) {
                    // 未完了のため遅延して再描画
                    Message msg = handler.obtainMessage(MSG_RENDER_PROGRESS_UPDATE, JCalendar.this.currentPage);
                    handler.removeMessages(MSG_RENDER_PROGRESS_UPDATE);
                    handler.removeMessages(MSG_RENDER_COMPLETED);
                    handler.sendMessageDelayed(msg, 300);

                } else {
                    // 描画完了を通知
                    Message msg = handler.obtainMessage(MSG_RENDER_COMPLETED, JCalendar.this.currentPage);
                    handler.removeMessages(MSG_RENDER_PROGRESS_UPDATE);
                    handler.removeMessages(MSG_RENDER_COMPLETED);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 指定時間遅れてカレンダーの再描画を行う
     * @param millis 遅延時間(ミリ秒)
     */
    protected void sendUpdateDelayed(long millis) {
        Handler handler = this.handler;
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_RENDER_PROGRESS_UPDATE, JCalendar.this.currentPage);
            handler.removeMessages(MSG_RENDER_PROGRESS_UPDATE);
            if (millis > 0) {
                handler.sendMessageDelayed(msg, millis);
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 表示用パラメータを設定する
     * @param context       コンテキスト
     * @param layout        設定対象の表示用パラメータ
     * @param width         カレンダーの表示可能範囲の幅
     * @param height        カレンダーの表示可能範囲の高さ
     * @param paddingWidth  カレンダーの左右の余白
     * @param paddingHeight カレンダーの上下の余白
     */
    protected void configurePage(Context context, CalendarLayout layout, int width, int height, int paddingWidth, int paddingHeight) {
        ThemeSource theme = ThemeManager.getInstance().getThemeSource();
        layout.initialize(context, width, height, 0, paddingWidth, paddingHeight, textScale, calendarCellSizeType);
        layout.font = theme.getFont();
        layout.colorSet = ThemeManager.getInstance().getColorSet();
        layout.eventColorizer = layout.colorizer = new CellColorizer(theme, layout.colorSet);
        layout.showEvents = displayEventDetail;
        // Only a non-null value overrides what initialize set.
        if (displayIconAndMark != null) {
            layout.showEventIcons = displayIconAndMark;
        }
        if (displayEventImage != null) {
            layout.showPhotos = displayEventImage;
        } else {
            layout.showPhotos = displayEventDetail;
        }
        layout.showRokuyo = displayRokuyo;
        layout.showOldCalendar = displayOldCal;
        layout.showIslamicCalendar = displayIslamicCal;
        layout.showWeekNumber = displayWeekNumber;
        layout.showMoonAge = displayMoonAge;
        layout.eventCountViewMode = eventCountViewMode;
        layout.eventCountViewType = eventCountViewType;
        layout.eventColorType = eventColorType;
        layout.scaleMode = calendarCellSizeType;
        layout.compactCells = !displayEventDetail;
        if (startDayOfWeek == null) {
            layout.weekStart = StartDayOfWeek.SUNDAY.value() + 1;
        } else {
            layout.weekStart = startDayOfWeek.value() + 1;
        }
        Integer cid = theme.getColorId();
        if (cid != null) {
            layout.backgroundAlpha = cid;
            // Worked values: cid 100 gives 255 - 155/2 + 32 = 255 - 77 + 32 = 210, cid 255 gives
            // 287, capped at 255, and any cid of 0 or below gives 0.
            layout.cellAlpha = (cid <= 0 ? 0 : Math.min(255 - ((255 - cid) / 2) + 32, 255));
            layout.overrideAlpha = cid;
        }
        // The option is stored inverted: currentMonthOnly is true when out-of-month display is
        // off.
        layout.currentMonthOnly = !displayOutOfMonth;
    }

    /**
     * 表示用パラメータを更新する
     * @param context       コンテキスト
     * @param params        設定対象の表示用パラメータ
     * @param width         カレンダーの表示可能範囲の幅
     * @param height        カレンダーの表示可能範囲の高さ
     */
    protected void configurePage(Context context, CalendarLayout params, int width, int height) {
        // Uses the padding fields, which stay -1 until setPaddingWidth or setPaddingHeight changes
        // them or a restore brings other values.
        configurePage(context, params, width, height, paddingWidth, paddingHeight);
    }


    // cache

    /**
     * 描画済みビットマップを破棄して再描画する。
     */
    @Deprecated
    public void clearPageBitmap() {
        // Recycles and drops the bitmap; the following invalidate also empties the layout cache.
        if (this.pageBitmap != null) {
            synchronized (this) {
                if (this.pageBitmap != null) {
                    this.pageBitmap.recycleBitmap();
                }
                this.pageBitmap = null;
            }
        }
        invalidate();
    }


    // settings

    public void setYearAndMonth(int year, int month) {
        // Page and renderer change together under the monitor. A render task already queued sees
        // the new page only at its start check and then cancels itself.
        synchronized (this) {
            currentPage = new YearMonth(year, month);
            this.pageRenderer = null;
        }
        // Public invalidate, so the layout cache is emptied and the bitmap marked for a new pass.
        invalidate();
    }

    /**
     * Each option setter from here to setDisplayOutOfMonth writes its field and empties the layout
     * cache under the view's monitor, which onDraw also holds while rebuilding a layout. None of
     * them requests a repaint, so a change shows on the next draw.
     */
    public void setDisplayRokuyo(boolean visible) {
        // クリアキャッシュと同期
        synchronized (this) {
            this.displayRokuyo = visible;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayOldCal(boolean visible) {
        // クリアキャッシュと同期
        synchronized (this) {
            this.displayOldCal = visible;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayIslamicCal(boolean visible) {
        // クリアキャッシュと同期
        synchronized (this) {
            this.displayIslamicCal = visible;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayWeekNumber(boolean visible) {
        // クリアキャッシュと同期
        synchronized (this) {
            this.displayWeekNumber = visible;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayMoonAge(boolean visible) {
        synchronized (this) {
            this.displayMoonAge = visible;
            this.pageCache.evictAll();
        }
    }

    /**
     * This setter and the next three store a plain int taken as is; no range is checked here.
     */
    public void setEventCountViewMode(int visible) {
        synchronized (this) {
            this.eventCountViewMode = visible;
            this.pageCache.evictAll();
        }
    }

    public void setEventCountViewType(int visible) {
        synchronized (this) {
            this.eventCountViewType = visible;
            this.pageCache.evictAll();
        }
    }

    public void setEventColorType(int visible) {
        synchronized (this) {
            this.eventColorType = visible;
            this.pageCache.evictAll();
        }
    }

    public void setCalendarCellSizeType(int visible) {
        synchronized (this) {
            this.calendarCellSizeType = visible;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayEventDetail(boolean visible) {
        synchronized (this) {
            this.displayEventDetail = visible;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayIconAndMark(Boolean visible) {
        synchronized (this) {
            this.displayIconAndMark = visible;
            this.pageCache.evictAll();
        }
    }

    public void setDisplayEventImage(Boolean visible) {
        synchronized (this) {
            this.displayEventImage = visible;
            this.pageCache.evictAll();
        }
    }

    public void setStartDayOfWeek(StartDayOfWeek startDayOfWeek) {
        synchronized (this) {
            this.startDayOfWeek = startDayOfWeek;
            this.pageCache.evictAll();
        }
    }

    /**
     * An unchanged value returns before locking and leaves the cache intact.
     */
    public void setPaddingWidth(int paddingWidth) {
        if (this.paddingWidth == paddingWidth) {
            // 差異がなければ更新しない
            return;
        }
        synchronized (this) {
            this.paddingWidth = paddingWidth;
            this.pageCache.evictAll();
        }
    }

    public void setPaddingHeight(int paddingHeight) {
        if (this.paddingHeight == paddingHeight) {
            // 差異がなければ更新しない
            return;
        }
        synchronized (this) {
            this.paddingHeight = paddingHeight;
            this.pageCache.evictAll();
        }
    }

    /**
     * Compared with equalsNullable, so setting null twice also leaves the cache intact.
     */
    public void setTextScale(Float textScale) {
        if (ValueUtils.equalsNullable(this.textScale, textScale)) {
            return;
        }
        synchronized (this) {
            this.textScale = textScale;
            this.pageCache.evictAll();
        }
    }

    /**
     * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setDisplayOutOfMonth(final Boolean displayOutOfMonth) {
        synchronized (this) {
            this.displayOutOfMonth = displayOutOfMonth;
            this.pageCache.evictAll();
        }
    }

    /**
     * Read on the next onDraw; null switches back to synchronous painting.
     */
    public void setExecutorService(final ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Dropping the renderer makes the next draw build one with this loader.
     */
    public void setEventListLoader(EventListCache eventListLoader) {
        synchronized (this) {
            this.eventListLoader = eventListLoader;
            this.pageRenderer = null;
        }
    }

    public void setOnCalendarSelectedListener(CalendarSelectedListener l) {
        this.calendarSelectedListener = l;
    }

    public void setEmphasisListener(EmphasisListener l) {
        this.emphasisListener = l;
    }

    /**
     * Also invalidates, which empties the layout cache and requests a repaint.
     */
    public void setDrawCacheListener(DrawCacheListener l) {
        this.drawCacheListener = l;
        invalidate();
    }


    /**
     * True when y lies at or above the header bottom, taken as getPaddingLeft() plus
     * getPaddingTop() of the cached layout, the same bound getCellAt uses; x is ignored. With no
     * page or no cached layout it returns false, so such taps go to the cell branch.
     */
    private boolean isInCalendarArea(float x, float y) {
        // ヘッダ領域
        CalendarDate2 page = currentPage;
        if (page == null) {
            return false;
        }
        CalendarLayout params = getCache(page);
        if (params == null) {
            return false;
        }
        return (y <= params.getPaddingLeft() + params.getPaddingTop());
    }

    private Point2 getCellAt(float x, float y) {
        CalendarDate2 page = currentPage;
        if (page == null) {
            return null;
        }
        CalendarLayout params = getCache(page);
        if (params == null) {
            return null;
        }

        final float headerHeight = params.getPaddingLeft() + params.getPaddingTop();
        if (y <= headerHeight) {
            // ヘッダ領域
            return null;
        }

        // Example: cellWidth 150 and x 400 give column 2; with mirrored set and 7 columns it
        // becomes 7 - 2 - 1 = 4. Rows count from the header bottom, so y equal to headerHeight
        // plus one cellHeight lands in row 1.
        final int px = (params.mirrored ? params.columns - (int)Math.floor(x / params.cellWidth) - 1 : (int)Math.floor(x / params.cellWidth));
        final int py = (int)Math.floor((y - headerHeight) / params.cellHeight);
        return new Point2(px, py);
    }

    /**
     * Turns the hit cell into the layout's day number through getJulianDay; onSingleTapUp passes
     * it to CalendarTime.
     */
    private Integer getCellIdAt(float x, float y) {
        CalendarDate2 page = currentPage;
        if (page == null) {
            return null;
        }
        CalendarLayout params = getCache(page);
        if (params == null) {
            return null;
        }
        Point2 point = getCellAt(x, y);
        if (point != null) {
            return params.getJulianDay(point);
        }
        return null;
    }


    // Components

    public interface CalendarSelectedListener {
        /**
         * The results of onCellClick and onHeaderClick become onSingleTapUp's result, so returning
         * false also lets onClick fire.
         */
        boolean onCellClick(int year, int month, int day);
        /**
         * Called from onClick with the current page.
         */
        void onCalendarClick(int year, int month);
        boolean onHeaderClick(int year, int month);
    }

    /**
     * Its day is handed to drawDaysMatching on every draw, after the highlighted cell.
     */
    public interface EmphasisListener {
        /** 強調したい日付 */
        Integer getEmphasizedDay();
    }

    /**
     * Same methods as this view's own layout cache methods; stored by setDrawCacheListener.
     */
    public interface DrawCacheListener {
        CalendarLayout getCache(CalendarDate2 month);
        void putCache(CalendarDate2 month, CalendarLayout params);
        void clearCache();
    }

    /**
     * Eventのテーマ一括更新時に呼び出される。
     *  このViewも読み込んでいるテーマに依存するためキャッシュのクリア等が必要。
     *
     * @param theme カラーなどを更新するためのテーマのクラス
     */
    @Override
    public void onEventChanged(ThemeSource theme) {
        // Emptying the layout cache makes configurePage read the new theme font, colors and alpha
        // on the next draw.
        invalidate();
    }


    // Classes

    protected class PageBitmap {
        /**
         * Created by the render task and recycled by recycleBitmap; reads and writes happen under
         * drawLock.
         */
        public Bitmap bitmap;
        /**
         * drawLock guards the bitmap and the flags; renderLock is held for a whole render pass.
         */
        public final Object drawLock = new Object();
        public final Object renderLock = new Object();

        /**
         * rendered is what drawPage checks before showing the bitmap; dirty starts true so the
         * first draw queues a pass.
         */
        private boolean rendering = false;
        private boolean rendered = false;
        private boolean dirty = true;

        public PageBitmap() {
            reset();
        }

        public void reset() {
            rendering = false;
            rendered = false;
            dirty = true;
        }

        public void setRendering() {
            rendering = true;
            rendered = false;
        }

        public void setRendered() {
            rendering = false;
            rendered = true;
        }

        public boolean isDirty() {
            return dirty;
        }

        /**
         * Sets dirty to true; invalidate and the render task call it to request another pass.
         */
        public void markClean() {
            dirty = true;
        }

        /**
         * Sets dirty to false; the render task calls it when a pass starts.
         */
        public void markDirty() {
            dirty = false;
        }

        /**
         * Takes renderLock first, so it waits for a running pass to finish before recycling.
         */
        public void recycleBitmap() {
            synchronized (renderLock) {
                synchronized (drawLock) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = null;
                }
            }
        }
    }

    protected static class SavedState extends ViewSavedState {
        /**
         * Null when the page was not saved, which onRestoreInstanceState turns into a null
         * currentPage.
         */
        public Integer year;
        public Integer month;
        public boolean displayRokuyo;
        public boolean displayOldCal;
        public boolean displayIslamicCal;
        public boolean displayWeekNumber;
        public boolean displayMoonAge;
        public boolean displayEventDetail;
        public Boolean displayIconAndMark;
        public Boolean displayEventImage;
        public StartDayOfWeek startDayOfWeek;
        public int paddingWidth;
        public int paddingHeight;
        public Float textScale;
        public int eventCountViewMode;
        public int eventCountViewType;
        public int eventColorType;
        public int calendarCellSizeType;

        /** 前後月のイベントを表示 (false で非表示) */
        public boolean displayOutOfMonth;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            // read と同じ順序で
            ParcelUtil.writeNullableInt(out, this.year);
            ParcelUtil.writeNullableInt(out, this.month);
            ParcelUtil.writeNullableBoolean(out, this.displayRokuyo);
            ParcelUtil.writeNullableBoolean(out, this.displayOldCal);
            ParcelUtil.writeNullableBoolean(out, this.displayIslamicCal);
            ParcelUtil.writeNullableBoolean(out, this.displayWeekNumber);
            ParcelUtil.writeNullableBoolean(out, this.displayMoonAge);
            ParcelUtil.writeNullableBoolean(out, this.displayEventDetail);
            ParcelUtil.writeNullableBoolean(out, this.displayIconAndMark);
            ParcelUtil.writeNullableBoolean(out, this.displayEventImage);
            // Stored as the enum's value() and turned back by valueOfSelf in readInstanceState.
            ParcelUtil.writeNullableInt(out, this.startDayOfWeek == null ? null: this.startDayOfWeek.value());
            ParcelUtil.writeNullableInt(out, this.paddingWidth);
            ParcelUtil.writeNullableInt(out, this.paddingHeight);
            ParcelUtil.writeNullableFloat(out, this.textScale);
            ParcelUtil.writeNullableInt(out, this.eventCountViewMode);
            ParcelUtil.writeNullableInt(out, this.eventCountViewType);
            ParcelUtil.writeNullableInt(out, this.eventColorType);
            ParcelUtil.writeNullableInt(out, this.calendarCellSizeType);
            ParcelUtil.writeNullableBoolean(out, this.displayOutOfMonth);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            // Must read fields in the write order above; the defaults match the field
            // initializers: false for flags, -1 for paddings, 0 for the mode and type ints, true
            // for displayOutOfMonth.
            this.year = ParcelUtil.readNullableInt(in);
            this.month = ParcelUtil.readNullableInt(in);
            this.displayRokuyo = ParcelUtil.readBooleanOrDefault(in, false);
            this.displayOldCal = ParcelUtil.readBooleanOrDefault(in, false);
            this.displayIslamicCal = ParcelUtil.readBooleanOrDefault(in, false);
            this.displayWeekNumber = ParcelUtil.readBooleanOrDefault(in, false);
            this.displayMoonAge = ParcelUtil.readBooleanOrDefault(in, false);
            this.displayEventDetail = ParcelUtil.readBooleanOrDefault(in, false);
            this.displayIconAndMark = ParcelUtil.readNullableBoolean(in);
            this.displayEventImage = ParcelUtil.readNullableBoolean(in);
            this.startDayOfWeek = StartDayOfWeek.valueOfSelf(ParcelUtil.readNullableInt(in));
            this.paddingWidth = ParcelUtil.readIntOrDefault(in, -1);
            this.paddingHeight = ParcelUtil.readIntOrDefault(in, -1);
            this.textScale = ParcelUtil.readNullableFloat(in);
            this.eventCountViewMode = ParcelUtil.readIntOrDefault(in, 0);
            this.eventCountViewType = ParcelUtil.readIntOrDefault(in, 0);
            this.eventColorType = ParcelUtil.readIntOrDefault(in, 0);
            this.calendarCellSizeType = ParcelUtil.readIntOrDefault(in, 0);
            this.displayOutOfMonth = ParcelUtil.readBooleanOrDefault(in, true);
        }

        /**
         * Lets the platform rebuild the state from a Parcel through the Parcel constructor, which
         * hands reading to readInstanceState.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
