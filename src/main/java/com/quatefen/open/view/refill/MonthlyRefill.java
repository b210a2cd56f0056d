/*
 * Renders a month-view calendar as horizontally paged bitmaps. draw() cancels background render
 * tasks outside the current/next page window, paints cached page bitmaps through drawPage, and
 * asks the animator for a delayed redraw while a page is unfinished. drawPage calls scheduleDraw,
 * which submits a task to the shared executor; that task allocates the slot bitmap, runs
 * renderPage, and uses the result code to retry after 150 ms, redraw, or stop tracking the month.
 * initialize builds each CalendarLayout from the theme color set, preferences and a per-calendar
 * style that loadCalendarStyle caches. pendingDraws (keyed by month index) is shared between the
 * UI thread and workers under drawLock, and both LRU caches are emptied together under cacheLock.
 */
package com.quatefen.open.view.refill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.quatefen.open.EventManager;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendarset.CalendarResourceHelper;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ItemImageKind;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.TimingLog;
import com.quatefen.sdk_common.market.content.item.CalendarStyle;
import com.quatefen.sdk_common.model.IconStyle;
import com.quatefen.sdk_common.model.ImageMode;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_common.model.ThemeSettings;
import com.quatefen.sdk_common.model.TitlePosition;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_common.pair.LongLongPair;
import com.quatefen.sdk_common.pair.PairFactory;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.RefillCacheBase;
import com.quatefen.sdk_ui.view.refill.RefillView;
import com.quatefen.sdk_ui.view.refill.YearMonth;
import com.quatefen.sdk_ui.view.refill.cell.CellRenderer;
import com.quatefen.sdk_ui.view.refill.cell.DetailedCellRenderer;
import com.quatefen.sdk_ui.view.refill.cell.MonthPainter;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 月単位表示のリフィル実装クラスです。
 */
public class MonthlyRefill extends RefillCacheBase {

    /**
     * スケジューラ
     */
    private final ExecutorService executor;

    /**
     * スレッドプールに格納された描画タスク
     */
    private final Map<Integer, Future> pendingDraws = Collections.synchronizedMap(new LinkedHashMap<Integer, Future>());

    /**
     * キャンセルしたようとしている描画タスク
     */
    private final List<Map.Entry<Integer, Future>> cancelQueue = new ArrayList<Map.Entry<Integer, Future>>();

    /**
     * Canvasへの描画オブジェクト
     */
    private final Paint paint = new Paint();

    /**
     * 描画オフセット
     */
    private final Matrix matrix = new Matrix();

    /**
     * セルの描画実装
     */
    private CellRenderer presenter = null;

    /**
     * 描画キャッシュの同期ロック
     */
    private final Object drawLock = new Object();

    /**
     * データキャッシュの同期ロック
     */
    private final Object cacheLock = new Object();

    /**
     * 月ごとの描画キャッシュ
     */
    private final LruCache<CalendarDate2, DetailedCellRenderer> drawCache = new LruCache<CalendarDate2, DetailedCellRenderer>(4) {
        // Holds at most four month painters keyed by month, so renderPage reuses one painter per
        // month across passes; the override only delegates to the default removal handling.
        @Override
        protected void entryRemoved(boolean evicted, CalendarDate2 key, DetailedCellRenderer oldValue, DetailedCellRenderer newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    };

    /**
     * カレンダーのスタイルキャッシュ
     */
    private final LruCache<CalendarId, RefillView.EventData> styleCache = new LruCache<CalendarId, RefillView.EventData>(2) {
        // Holds the parsed style of at most two calendars, filled by loadCalendarStyle; the
        // override only delegates to the default handling.
        @Override
        protected void entryRemoved(boolean evicted, CalendarId key, RefillView.EventData oldValue, RefillView.EventData newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    };

    /**
     * カレンダーデータソース
     */
    private final EventManager calendarSource;

    /**
     * コンストラクタです。
     *
     * @param executor 実行スレッドプール
     * @param calendarSource    カレンダーデータソース
     */
    public MonthlyRefill(ExecutorService executor, EventManager calendarSource) {
        // The superclass gets the refill manager from the same calendar source; the executor is
        // the pool scheduleDraw submits page renders to.
        super(calendarSource.getRefillManager());
        this.executor = executor;
        this.calendarSource = calendarSource;
    }

    @Override
    public ViewMode getEventStore() {
        // initialize also passes this view mode to the theme source when it resolves the
        // background alpha.
        return ViewMode.MONTHLY;
    }

    @Override
    public void setOffset(Point2 loc) {
        // draw() paints the month overlay through drawMonth only while this offset is non-null.
        offset = loc;
    }

    @Override
    public void setSelection(int selection, int base) {
        // The view is collapsed when the offered size is smaller than the base; only an expanded
        // view loses the header height from its width budget.
        boolean collapsed = selection < base;
        int headerHeight = getMode();
        int width = Math.min(selection, base);
        if (headerHeight > 0 && !collapsed) {
            width -= headerHeight;
        }
        int height;
        // Without a header the grid is square, width by width.
        if (headerHeight <= 0) {
            height = width;
        } else if (!collapsed) {
            // 7列・6.3行の比率に収まる幅を反復して求める
            int candidate = width;
            height = candidate;
            // Finds a width whose 7 columns times 6.3 rows matches the available height. Example:
            // selection 800, base 900, header 60 gives width 740; candidates go 740, 814, 821,
            // 822, where 822/7*6.3 = 739.8 is within 1 of 740, so width is 822 and height 740+60 =
            // 800.
            for (int i = 0; i < 5; i++) {
                float candidateWidth = candidate;
                float cellSize = candidateWidth / 7f;
                float rowsHeight = cellSize * 6f + cellSize * 0.3f;
                float diff = width - rowsHeight;
                if (Math.abs(diff) < 1f) {
                    break;
                }
                // Moving the candidate by the whole height gap overshoots less each step because
                // the grid height grows by only 0.9 per unit of width; five steps bound the work.
                candidate = (int) (candidateWidth + diff);
                // Height is recomputed after the loop from the rows height of the final candidate,
                // plus the header (699.3 rounded + header in the example).
                height = Math.round(rowsHeight) + headerHeight;
            }
            width = candidate;
            float finalCellSize = candidate / 7f;
            height = Math.round(finalCellSize * 6f + finalCellSize * 0.3f) + headerHeight;
        } else {
            // A collapsed view keeps the full width and adds the header. Example: width 500 gives
            // cell 71.43, rows 450, height 510 with a 60 px header.
            float cellSize = width / 7f;
            height = Math.round(6f * cellSize + cellSize * 0.3f) + headerHeight;
        }
        // The superclass reacts to the new size through onPositionChanged.
        setPosition(width, height);
    }

    @Override
    protected void onPositionChanged(int from, int point, int selection, int base) {
        // Any size or position change makes the rendered cells stale so pages are drawn again.
        invalidateCells();
    }

    @Override
    public void draw(final Context context, final Canvas canvas, float selection, final CalendarDate2 current, final RefillView.RefillAnimator animator) {
        final int clmCount = getColumnCount();
        final int rowCount = getRowCount();
        // Column and row counts are the bitmap width and height; nothing is drawn before
        // setSelection has sized the view.
        if (clmCount == 0 || rowCount == 0) {
            return;
        }

        boolean scrolling = false;
        // The fraction of the page position becomes a pixel shift. Example: selection 3.25 with
        // 700 columns gives rate 0.25 / (1/700) = 175.
        float rate = (selection % 1f);
        rate = rate / (1f / clmCount);
        int selPos = (int)selection;
        int selPos0 = selPos;
        // For a whole-number selection selNext equals selPos, so only one page is drawn.
        int selNext = (int)Math.ceil(selection);
        scrolling = rate != 0;
        setScale(selection);

        // 古い描画タスクをキャンセル
        synchronized (drawLock) {
            // Entries are collected first and removed afterwards, since removing from pendingDraws
            // while iterating its entry set would throw ConcurrentModificationException.
            cancelQueue.clear();
            for (Map.Entry<Integer, Future> entry : pendingDraws.entrySet()) {
                int key = entry.getKey();
                // Only keys selPos0 and selPos0+1 are kept. Example: at page 5, tasks for keys 5
                // and 6 stay, those for 4 and 7 are cancelled.
                if (selPos0 - 1 >= key || key >= selPos0 + 2) {
                    // 保持対象の枠外ははずす
                    cancelQueue.add(entry);
                }
            }
            for (Map.Entry<Integer, Future> entry : cancelQueue) {
                int key = entry.getKey();
                Future future = entry.getValue();
                if (!future.isDone() && !future.isCancelled()) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.d("MonthlyRefill", "Cancel draw of queuing. pos : " + key + "(" + key / 12 + "/" + (((key % 12) + 1)) + ")");
                    }
                    // Cancelling with interrupt makes a running renderPage throw
                    // InterruptedException; the entry is removed whether or not the task was still
                    // running.
                    future.cancel(true);
                }
                removeFuture(entry.getKey());
            }
        }

        // 描画
        paint.reset();
        // Paint is reset every frame because drawPage changes its alpha per page.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        matrix.reset();
        // The current page slides left by the scroll fraction; the next page is placed one page
        // width to its right.
        matrix.postTranslate(-rate, 0);
        TimingLog.markInterval();

        // 基準日付のページを描画
        boolean pendingStart = false;
        boolean pendingCurrent;
        boolean pendingNext = false;
        {
            // A slot that exists but is not complete keeps the view redrawing while it is at rest.
            RefillView.DrawState slot = acquireSlot(selPos);
            pendingStart = slot != null && !slot.isComplete();
            RefillView.DrawState currentState = drawPage(context, canvas, paint, matrix, selPos, selection, current, animator);
            // drawPage returns null when no slot exists for the page, which counts as nothing
            // pending.
            pendingCurrent = currentState != null && !currentState.isFinished();
            if (!scrolling) {
                // The overlay is skipped mid-scroll and while renderPage has the page marked as
                // exiting, so it is not drawn over a half-rendered bitmap.
                if (offset != null && (currentState == null || !currentState.isExiting())) {
                    drawMonth(context, canvas, selPos, current, offset);
                }
            }
        }

        // スクロールする場合はスクロール先のページを描画
        if (scrolling && selPos != selNext) {
            matrix.reset();
            matrix.postTranslate(clmCount - rate, 0);
            // The month for the following page is derived from its index, not from the caller's
            // current date.
            CalendarDate2 next = YearMonth.ofMonthIndex(selNext);
            RefillView.DrawState nextState = drawPage(context, canvas, paint, matrix, selNext, selection, next, animator);
            pendingNext = nextState != null && !nextState.isFinished();
        }
        // Redraw requests stop once no visible page is pending. The shorter 150 ms delay is used
        // when only the resting page's slot is incomplete, otherwise 300 ms.
        if ((!scrolling && pendingStart) || pendingCurrent || (scrolling && pendingNext)) {
            animator.redrawDelayed(this, selection, !pendingCurrent && !pendingNext ? 150 : 300);
        }
    }

    @Override
    public void initialize(final Context context, CalendarLayout layout, Integer year, Integer month, Integer date) {
        // The later assignments override values set by the superclass, and the steps below
        // override each other in order: theme alpha, then color set, then preferences, then
        // calendar style.
        super.initialize(context, layout, year, month, date);
        Map<StringLongPair, Set<StringIntegerPair>> map = calendarSource.getEventMap(context);
        Set<StringIntegerPair> set;
        set = map.get(CalendarId.rokuyo.toPair());
        // Each optional row is shown only when the event map has a non-empty set for that
        // calendar.
        layout.showRokuyo = set != null && set.size() > 0;
        set = map.get(CalendarId.oldCalendar.toPair());
        layout.showOldCalendar = set != null && set.size() > 0;
        set = map.get(CalendarId.islamicCalendar.toPair());
        layout.showIslamicCalendar = set != null && set.size() > 0;
        set = map.get(CalendarId.weekNumber.toPair());
        layout.showWeekNumber = set != null && set.size() > 0;

        // ActiveTheme
        ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
        // The resolved alpha sets both background and week title; the color set and calendar style
        // below may replace either.
        Integer alpha = themeSource.resolveColorId(getEventStore(), year, month, date);
        if (alpha != null) {
            layout.backgroundAlpha = alpha;
            layout.weekTitleAlpha = alpha;
        }

        // Theme
        final Theme theme = ThemeManager.getInstance().hasTheme() ? themeSource.getCurrentTheme() : null;
        CalendarStyle colorSet = null;
        if (theme instanceof ThemeDescriptor) {
            colorSet = ((ThemeDescriptor)theme).getColorSet();
        }
        if (colorSet != null) {
            if (colorSet.calendarBorderLine != null) {
                layout.calendarBorderLine = colorSet.calendarBorderLine;
            }
            if (colorSet.cellSplit != null) {
                layout.cellSplit = colorSet.cellSplit;
            }
            if (colorSet.cellSplitBorderLine != null) {
                layout.cellSplitBorderLine = colorSet.cellSplitBorderLine;
            }
            if (colorSet.cellRound != null) {
                layout.cellRound = colorSet.cellRound;
            }
            if (colorSet.cellNoEventTrans != null) {
                // 予定がない日のセルを透明にするかどうか
                layout.cellNoEventTrans = colorSet.cellNoEventTrans;
            }
            if (colorSet.startWeek != null) {
                // 週始まり
                layout.weekStart = colorSet.startWeek;
            }
            if (colorSet.barItem != null) {
                layout.barItem = colorSet.barItem;
            }
            if (colorSet.barReverse != null) {
                layout.barReverse = colorSet.barReverse;
            }
            if (colorSet.lineTransparency != null) {
                // 罫線の透明度
                int aT = Math.round(colorSet.lineTransparency * 255f / 100f) % 256;
                layout.lineAlpha = aT;
            }
            if (colorSet.weekTitleTransparency != null) {
                // 曜日項目の透明度
                int aT = Math.round(colorSet.weekTitleTransparency * 255f / 100f) % 256;
                layout.weekTitleAlpha = aT;
            }
            if (colorSet.calendarTransparency != null) {
                // カレンダーの透明度
                int aT = Math.round(colorSet.calendarTransparency * 255f / 100f) % 256;
                layout.backgroundAlpha = aT;
            }
            if (colorSet.dispEngInKanjiYM != null) {
                layout.shortMonthName = colorSet.dispEngInKanjiYM;
            }
            if (colorSet.dispEngInKanjiW != null) {
                layout.altWeekdayNames = colorSet.dispEngInKanjiW;
            }
            if (colorSet.calendarMargin != null) {
                // The boolean margin flag is stored as 1 or 0.
                layout.calendarMargin = colorSet.calendarMargin ? 1 : 0;
            }
            if (colorSet.titleTextSizeRatio != null) {
                // ヘッダ文字サイズ比
                layout.titleTextSizeRatio = colorSet.titleTextSizeRatio;
            }
            if (colorSet.iconSizeLevel != null) {
                layout.iconSizeLevel = colorSet.iconSizeLevel;
            }
            if (colorSet.displayPresentMonthOnly != null) {
                // 当月のみ表示
                layout.currentMonthOnly = colorSet.displayPresentMonthOnly;
            }
            if (colorSet.sectionTransparency != null) {
                // 領域透明度
                layout.sectionTransparency = Math.round(colorSet.sectionTransparency);
            }
            if (colorSet.buttonTransparency != null) {
                // ボタン領域透明度
                layout.buttonTransparency = Math.round(colorSet.buttonTransparency);
            }
        }

        // 週始まり設定
        final StartDayOfWeek startDayOfWeek = StartDayOfWeek.valueOfSelf(ThemePreferences.getInstance().getInt("start_day_of_week", LocaleHelper.getWeekStart(context).value()));
        // The stored preference overrides any color set week start. value() + 1 moves it to the
        // 1-based form; an unrecognised stored value falls back to SUNDAY.
        layout.weekStart = (startDayOfWeek != null ? startDayOfWeek : StartDayOfWeek.SUNDAY).value() + 1;
        // 外の月の日付表示
        if (GeneralSettings.getInstance().contains("display_setting_calendar_out_of_month")) {
            // Applied only when the user has stored the setting; showing out-of-month dates means
            // currentMonthOnly is false.
            layout.currentMonthOnly = !GeneralSettings.getInstance().getBoolean("display_setting_calendar_out_of_month", true);
        }
        // カレンダースタイル
        RefillView.EventData style = loadCalendarStyle(context, GeneralSettings.getInstance().getActiveCalendarId());
        // Null when there is no active calendar or it is not a Quatefen-type calendar, leaving the
        // theme values in place.
        if (style != null) {
            layout.accountType = style.accountType;
            // ヘッダアイコン
            layout.headerIcon = style.icon;
            // カバー画像
            layout.coverImage = style.coverImage;
            // 背景画像
            layout.backgroundImage = style.backgroundImage;
            // 年月ヘッダ位置
            layout.monthHeaderPosition = style.monthHeaderPosition;
            // 背景透明度
            if ((!TextUtils.isEmpty(layout.backgroundImage) || !TextUtils.isEmpty(layout.coverImage)) && style.backgroundAlpha != null) {
                // The calendar's background alpha applies only when a background or cover image is
                // set. Example: 40 gives round(102.0) = 102.
                layout.backgroundAlpha = Math.round((style.backgroundAlpha * 255f) / 100f);
            }
            // リフィルスタイル
            layout.refill = style.refill;
            // 日記アイコンスタイル
            layout.iconStyle = style.diaryIconStyle;
            // 写真モード
            layout.imageMode = style.photoMode;
            // アイコン表示位置
            layout.titlePosition = style.iconPosition;
        }
        layout.diaryMarkResId = R.drawable.ic_diary_mark;
    }

    /**
     * カレンダーIDに該当するスタイル情報を読み込みます。
     *
     * @param context   コンテキスト
     * @param calendarId    カレンダーID
     * @return  スタイル情報
     */
    private RefillView.EventData loadCalendarStyle(final Context context, final CalendarId calendarId) {
        // A null id yields no style; callers keep their previous layout values.
        if (calendarId == null) {
            return null;
        }
        // The lock-free read is the fast path; a miss is checked again inside the styleCache lock
        // so one thread builds the entry.
        RefillView.EventData data = styleCache.get(calendarId);
        if (data != null) {
            return data;
        }
        // 不正なカレンダー
        if (!calendarId.isQuatefenType()) {
            // Ids of other types return null without being cached, so they are checked again on
            // each call.
            return null;
        }
        synchronized (styleCache) {
            data = styleCache.get(calendarId);
            if (data != null) {
                return data;
            }
            data = new RefillView.EventData();
            // The entry is cached once it is filled. A calendar with no row still yields an
            // empty, cached style and is not looked up again until the cache is cleared.

            // カレンダー情報と対応するスタイルを読み込みます。
            final QuatefenContract.Calendar calendar = CalendarRepository.getCalendar(context, calendarId.calendarValue.longValue());
            if (calendar == null) {
                // A missing calendar row still caches the empty style.
                styleCache.put(calendarId, data);
                return data;
            }
            final SourceType type = SourceType.valueOfSelf(calendar.type);
            final ThemeSettings settings;
            // Theme settings are parsed from extension only for QUATEFEN_CALENDARS sources with a
            // non-empty mark; otherwise all style fields stay null.
            if (!SourceType.QUATEFEN_CALENDARS.equals(type) || TextUtils.isEmpty(calendar.extension)) {
                settings = null;
            } else {
                settings = JsonUtils.fromJson(calendar.extension, ThemeSettings.class);
            }

            final ThemeSettings.Style style = settings == null ? null : settings.style;
            final ThemeSettings.Appearance appearance = settings == null ? null : settings.appearance;
            data.accountType = calendar.name;
            data.icon = style == null ? null : style.icon;
            data.coverImage = style == null ? null : style.coverImage;
            data.backgroundImage = style == null ? null : style.backgroundImage;
            // Resource records fill only the image fields the theme left out. An empty but
            // non-null string triggers the lookup yet is kept, since the inner checks test for
            // null.
            if (TextUtils.isEmpty(data.icon) || TextUtils.isEmpty(data.coverImage) || TextUtils.isEmpty(data.backgroundImage)) {
                final Map<ItemImageKind, InternalContract.CalendarResource> resources = CalendarResourceHelper.getResourceMap(context, calendarId.calendarValue.longValue());
                if (data.icon == null && resources.containsKey(ItemImageKind.ICON)) {
                    data.icon = resources.get(ItemImageKind.ICON).localValue;
                }
                if (data.coverImage == null && resources.containsKey(ItemImageKind.COVER_IMAGE)) {
                    data.coverImage = resources.get(ItemImageKind.COVER_IMAGE).localValue;
                }
                if (data.backgroundImage == null && resources.containsKey(ItemImageKind.BACKGROUND)) {
                    data.backgroundImage = resources.get(ItemImageKind.BACKGROUND).localValue;
                }
            }
            data.monthHeaderPosition = style == null ? null : style.monthHeaderPosition;
            data.backgroundAlpha = style == null ? null : style.backgroundAlpha;
            data.colorSetType = style == null || style.colorSet == null ? null : style.colorSet.type;
            data.colorSetId = style == null || style.colorSet == null ? null : style.colorSet.id;
            data.fontType = style == null || style.font == null ? null : style.font.type;
            data.fontId = style == null || style.font == null ? null : style.font.id;
            data.refill = style == null ? null : style.refill;
            // valueOfSelf receives null when the appearance block is absent.
            data.diaryIconStyle = IconStyle.valueOfSelf(appearance == null ? null : appearance.diary);
            data.photoMode = ImageMode.valueOfSelf(appearance == null ? null : appearance.photo);
            data.iconPosition = TitlePosition.valueOfSelf(appearance == null ? null : appearance.icon);
            styleCache.put(calendarId, data);
            return data;
        }
    }

    @Override
    public void clearCache() {
        // The same pair of evictions runs before each superclass hook in clearCache, reloadData
        // and release, so styles and painters are rebuilt from fresh data.
        synchronized (cacheLock) {
            styleCache.evictAll();
            drawCache.evictAll();
        }
        super.clearCache();
    }

    @Override
    public void reloadData() {
        synchronized (cacheLock) {
            styleCache.evictAll();
            drawCache.evictAll();
        }
        super.reloadData();
    }

    @Override
    public void release() {
        synchronized (cacheLock) {
            styleCache.evictAll();
            drawCache.evictAll();
        }
        super.release();
    }

    /**
     * 指定した月をオフセット位置に描画します。
     * @param context   コンテキスト
     * @param canvas    描画先
     * @param pageIndex ページ位置
     * @param current   描画する月
     * @param o         描画オフセット
     */
    public void drawMonth(Context context, Canvas canvas, int pageIndex, CalendarDate2 current, Point2 o) {
        // Reuses the cached layout for the month if any, but initialize runs again on each call,
        // re-reading the event map, theme and preferences.
        CalendarLayout cellSize = layoutFor(current);
        if (cellSize == null) {
            cellSize = new CalendarLayout();
        }
        initialize(context, cellSize, current.getYear(), current.getMonth(), current.getOffset());
        cellSize.setYearMonth(current.getYear(), current.getMonth());
        // A new painter is built per call instead of reusing drawCache, and it paints straight
        // onto the target canvas on the calling thread.
        DetailedCellRenderer presenter = new MonthPainter(context.getApplicationContext(), current, getHost());
        // Background goes first so the cell content is painted over it.
        presenter.drawCellBackground(canvas, cellSize, o, true, null);
        presenter.drawCell(canvas, cellSize, o, true, null);
    }

    /**
     * 指定ページの描画済み画像をCanvasへ描画し、必要なら描画をスケジュールします。
     * @param context   コンテキスト
     * @param canvas    描画先
     * @param paint     描画オブジェクト
     * @param matrix    描画オフセット
     * @param pageIndex ページ位置
     * @param selection 選択位置
     * @param cachedAnchor  描画する月
     * @param anim      アニメータ
     * @return DrawState
     */
    private RefillView.DrawState drawPage(Context context, Canvas canvas, Paint paint, Matrix matrix, int pageIndex, float selection, CalendarDate2 cachedAnchor, RefillView.RefillAnimator anim) {
        // No slot means nothing to draw; draw() treats the null as not pending.
        RefillView.DrawState state = acquireSlot(pageIndex);
        if (state == null) {
            return null;
        }
        boolean asic = false;
        // renderPage calls show() when a pass left work undone. The flag is checked again and
        // cleared under the slot lock so only one caller acts on it and schedules the next pass.
        if (state.isVisible()) {
            synchronized (state.lock) {
                asic = state.isVisible();
                state.hide();
            }
        }
        if (asic) {
            state.touch();
            scheduleDraw(context, pageIndex, selection, cachedAnchor, anim);
        }
        // 描画する
        if (!state.isStarted()) {
            // Until renderPage has called start() on this slot, the bitmap of getCurrent() stands
            // in, at no less than alpha 100.
            paint.setAlpha(Math.max(100, state.getMaxAlpha()));
            RefillView.DrawState current = getCurrent();
            if (current != null && current.bitmap != null && !current.bitmap.isRecycled()) {
                synchronized (current.lock) {
                    // The bitmap is rechecked under the slot lock because the worker thread may
                    // replace it after a recycle.
                    if (current.bitmap != null && !current.bitmap.isRecycled()) {
                        canvas.drawBitmap(current.bitmap, matrix, paint);
                    }
                }
            }
        } else {
            paint.setAlpha(state.getMaxAlpha());
            if (state.bitmap != null && !state.bitmap.isRecycled()) {
                synchronized (state.lock) {
                    if (state.bitmap != null && !state.bitmap.isRecycled()) {
                        canvas.drawBitmap(state.bitmap, matrix, paint);
                    }
                }
            }
        }

        return state;
    }

    /**
     * 描画スレッド
     * @param context   コンテキスト
     * @param pageIndex ページ位置
     * @param selection 選択位置
     * @param cachedAnchor  描画する月
     * @param animator  アニメータ
     */
    private void scheduleDraw(final Context context, final int pageIndex, final float selection, final CalendarDate2 cachedAnchor, final RefillView.RefillAnimator animator) {
        // The counts become the bitmap size below; a task is not submitted before the view is
        // sized.
        final int width = getColumnCount();
        final int height = getRowCount();
        if (width == 0 || height == 0) {
            return;
        }

        // 描画要求生成
        {
            final long tm = System.currentTimeMillis();
            // One task per month: an unfinished task for the same month index makes this call a
            // no-op, while a finished one is replaced.
            Future pending = pendingDraws.get(cachedAnchor.getMonthIndex());
            if (pending != null && !pending.isDone()) {
                // 既に発行済なので無視
                return;
            }
            // Weak references let the context and this refill be collected while a task waits; the
            // task then returns without drawing.
            final WeakReference<Context> contextRef = new WeakReference<Context>(context);
            final WeakReference<MonthlyRefill> instanceRef = new WeakReference<MonthlyRefill>(this);
            if (AppBuildConfig.debugEnabled) {
                Log.d("MonthlyRefill", "submit draw. pos : " + selection + " pi : " + cachedAnchor.getYear() + " reqTm : " + tm);
            }
            Future f = executor.submit(new Runnable() {
                @Override
                public void run() {
                    Context oc = contextRef.get();
                    if (oc == null) {
                        return;
                    }
                    MonthlyRefill ownerInstance = instanceRef.get();
                    if (ownerInstance == null) {
                        return;
                    }

                    int r = -1;
                    try {
                        if (AppBuildConfig.debugEnabled) {
                            Log.d("MonthlyRefill", "start draw. pos : " + selection + " pi : " + cachedAnchor + " reqTm : " + tm);
                        }
                        // The slot is looked up again on the worker thread, since it may be gone
                        // by the time the task runs.
                        RefillView.DrawState state = ownerInstance.acquireSlot(cachedAnchor.getMonthIndex());
                        if (state == null) {
                            // 描画スロットが無い場合は描画しない
                            if (AppBuildConfig.debugEnabled) {
                                Log.d("MonthlyRefill", "invalid draw image. pos : " + selection + " pi : " + cachedAnchor + " reqTm : " + tm);
                            }
                            return;
                        }
                        // The bitmap is created only if missing or recycled, with the size read
                        // when the task was scheduled.
                        if (state.bitmap == null || state.bitmap.isRecycled()) {
                            synchronized (state.lock) {
                                if (state.bitmap == null || state.bitmap.isRecycled()) {
                                    state.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                }
                            }
                        }
                        // renderPage draws in phases and reports one of the RenderResult codes.
                        r = ownerInstance.renderPage(oc, state, pageIndex, selection, cachedAnchor);
                        if (AppBuildConfig.debugEnabled) {
                            String m;
                            switch (r) {
                                case RenderResult.SUCCESS:
                                    m = "finish draw.";
                                    break;
                                case RenderResult.CANCEL:
                                    m = "cancel draw.";
                                    break;
                                case RenderResult.INCOMPLETE:
                                    m = "finish draw (INCOMPLETE).";
                                    break;
                                case RenderResult.LACK_OF_EVENT:
                                    m = "finish draw (LACK_OF_EVENT).";
                                    break;
                                case RenderResult.FAILED:
                                default:
                                    m = "failure draw.";
                                    break;
                            }
                            Log.d("MonthlyRefill", m + " pos : " + selection + " pi : " + cachedAnchor + " reqTm : " + tm);
                        }
                    } catch (InterruptedException e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.v("MonthlyRefill", "interrupted refill draw.", e);
                        }
                        return;
                    } finally {
                        // r starts at -1, equal to FAILED, so an interrupt or a missing slot also
                        // drops the month from pendingDraws.
                        switch (r) {
                            case RenderResult.LACK_OF_EVENT:
                            case RenderResult.INCOMPLETE:
                                // リカバリタイマを起動し再スケジューリング
                            {
                                // Tracking is cleared first and a fresh task is submitted 150 ms
                                // later; the weak references are checked again because the refill
                                // may be gone.
                                animator.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Context lc = contextRef.get();
                                        if (lc == null) {
                                            return;
                                        }
                                        MonthlyRefill lInstance = instanceRef.get();
                                        if (lInstance == null) {
                                            return;
                                        }
                                        lInstance.removeDraw(cachedAnchor);
                                        lInstance.scheduleDraw(lc, pageIndex, selection, cachedAnchor, animator);
                                    }
                                }, 150);
                                // The animator is told that part of the page is available to show
                                // now.
                                animator.onPartialDraw(ownerInstance, selection);
                            }
                            break;
                            case RenderResult.CANCEL:
                            case RenderResult.FAILED:
                                ownerInstance.removeDraw(cachedAnchor);
                                break;
                            case RenderResult.SUCCESS:
                                // An immediate redraw shows the finished page and a second one
                                // follows 150 ms later.
                                animator.redraw(ownerInstance, selection);
                                ownerInstance.removeDraw(cachedAnchor);
                                animator.redrawDelayed(ownerInstance, selection, 150);
                                break;
                        }
                    }
                }
            });
            // Stored under the month index so draw() can cancel it and later scheduleDraw calls
            // skip duplicates.
            trackFuture(cachedAnchor, f);
        }
    }

    /**
     * 描画用Futureをトラッキングします。
     *
     * @param cachedAnchor 保管場所
     * @param f    トラッキングするFuture
     */
    private void trackFuture(CalendarDate2 cachedAnchor, Future f) {
        // The month index is the key used by both the duplicate check and the cancel window.
        putFuture(cachedAnchor.getMonthIndex(), f);
    }

    /**
     * 描画用にFutureを保存します。
     * @param pageIndex 月インデックス
     * @param f         保存するFuture
     */
    private void putFuture(int pageIndex, Future f) {
        // pendingDraws is a synchronized map, but drawLock also keeps puts from interleaving with
        // draw()'s cancel pass.
        synchronized (drawLock) {
            pendingDraws.put(pageIndex, f);
        }
    }

    /**
     * 描画タスクを削除します。
     *
     * @param cachedAnchor 対象の月
     */
    private void removeDraw(CalendarDate2 cachedAnchor) {
        removeFuture(cachedAnchor.getMonthIndex());
    }

    /**
     * 描画スレッドを削除します。
     * @param pageIndex 月インデックス
     */
    private void removeFuture(int pageIndex) {
        synchronized (drawLock) {
            pendingDraws.remove(pageIndex);
        }
    }

    /**
     * 月単位で日付取得・描画を行うメソッドです。
     *
     * @param context   コンテキスト
     * @param state     描画状態
     * @param pageIndex ページ位置
     * @param selection 選択位置
     * @param cachedAnchor  描画する月
     * @return 描画結果
     */
    private int renderPage(Context context, RefillView.DrawState state, int pageIndex, float selection, CalendarDate2 cachedAnchor) throws InterruptedException {
        TimingLog.logMessage("draw1");

        int year = cachedAnchor.getYear();
        int month = cachedAnchor.getMonth();

        // A missing layout is built here; the finally block stores it through putCache even when
        // the pass is cancelled.
        CalendarLayout layout = layoutFor(cachedAnchor);
        if (layout == null) {
            layout = new CalendarLayout();
            initialize(context, layout, cachedAnchor.getYear(), cachedAnchor.getMonth(), cachedAnchor.getOffset());
            layout.setYearMonth(year, month);
        }

        DetailedCellRenderer drawer = null;
        try {
            synchronized (state.lock) {
                // exit() marks the slot as being drawn; a second task for the same slot returns
                // CANCEL instead of drawing into the bitmap concurrently.
                if (state.isExiting()) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.d("caldraw", String.format("MonthlyDraw draw duplicated: %d", pageIndex));
                    }
                    // 二重draw禁止
                    return RenderResult.CANCEL;
                }
                state.exit();
            }

            // 描画用キャッシュ準備
            drawer = drawCache.get(cachedAnchor);
            if (drawer == null) {
                synchronized (cacheLock) {
                    drawer = drawCache.get(cachedAnchor);
                    if (drawer == null) {
                        drawer = new MonthPainter(context, cachedAnchor, getHost());
                        drawCache.put(cachedAnchor, drawer);
                    }
                }
            }

            try {
                // The painter's dirty state is cleared before drawing; isClean() afterwards
                // decides whether this pass finished the body.
                drawer.clearDirty();
                Canvas canvas = new Canvas(state.bitmap);

                // Each step runs only while Phase.X.compare(current phase) is at least 0, then
                // advances the phase, so the slot's phase records which steps have been drawn.
                if (RefillView.Phase.CLEAR.compare(state.getPhase()) >= 0) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    synchronized (state.lock) {
                        state.advancePhase();
                    }
                }
                if (RefillView.Phase.DRAW_BG.compare(state.getPhase()) >= 0) {
                    drawer.drawHeader(canvas, layout);
                    synchronized (state.lock) {
                        state.advancePhase();
                    }
                }
                if (RefillView.Phase.DRAW_HEADER.compare(state.getPhase()) >= 0) {
                    drawer.drawFooter(canvas, layout);
                    synchronized (state.lock) {
                        state.advancePhase();
                    }
                }
                synchronized (state.lock) {
                    state.start();
                }
                boolean visibility = drawer.isVisible(layout);

                // 本体
                final boolean drawContents = visibility;
                if (RefillView.Phase.DRAW_WEEK_HEADER.compare(state.getPhase()) >= 0) {
                    drawer.drawIcon(canvas, layout);
                    synchronized (state.lock) {
                        state.advancePhase();
                    }
                }
                // The body is drawn only when the painter reports it visible, and its phase
                // advances only once the painter is clean.
                if (RefillView.Phase.DRAW_BODY.compare(state.getPhase()) >= 0 && drawContents) {
                    drawer.drawBadge(canvas, layout);
                    if (!layout.hideMarks) {
                        drawer.drawMark(canvas, layout);
                    }
                    if (drawer.isClean()) {
                        synchronized (state.lock) {
                            state.advancePhase();
                        }
                    }
                }
                // 表示フラグの設定
                if (!drawer.isClean() || !drawContents) {
                    synchronized (state.lock) {
                        state.show();
                    }
                }

                if (AppBuildConfig.debugEnabled) {
                    Log.d("caldraw", String.format("MonthlyDraw draw: %d", pageIndex));
                }
                // The checks run in order, so a page with no visible contents reports
                // LACK_OF_EVENT even when the painter is also unclean.
                if (!drawContents) {
                    return RenderResult.LACK_OF_EVENT;
                }
                if (!drawer.isClean()) {
                    return RenderResult.INCOMPLETE;
                }
                return RenderResult.SUCCESS;
            } catch (InterruptedException e) {
                // On interrupt the phase is reset so the next pass starts from the clear step, and
                // the exception propagates to the task.
                synchronized (state.lock) {
                    state.show();
                    state.resetPhase();
                }
                throw e;
            } finally {
                synchronized (state.lock) {
                    // restart() runs after every pass, whether it returned or threw.
                    state.restart();
                }
            }
        } finally {
            // The layout is cached for the month on every exit, including the duplicate-draw
            // return.
            putCache(cachedAnchor, layout);
            TimingLog.logMessage("draw2");
        }
    }

    /**
     * 描画結果
     */
    private @interface RenderResult {
        /**
         * Plain int codes; FAILED equals the -1 that scheduleDraw starts with, so a task that
         * never gets a result is handled as a failure.
         */
        int SUCCESS = 0;
        int FAILED = -1;
        int CANCEL = -2;
        int INCOMPLETE = -3;
        int LACK_OF_EVENT = -4;
    }

    /**
     * 表示開始日を取得します。
     *
     * @param context   コンテキスト
     * @return  開始日JULIANDAY値
     */
    public Integer getStartDateCode(Context context) {
        // Without a selected date there is no start date, and null is returned.
        CalendarDate2 anchor = getSelectedDate();
        if (anchor == null) {
            return null;
        }

        int startWeek = ThemePreferences.getInstance().getInt("start_day_of_week", LocaleHelper.getWeekStart(context).value());
        // 日曜:0〜土曜:6を、日曜:1〜土曜:7に修正
        startWeek = (startWeek > 0) ? startWeek + 1 : 1;

        // 選択日のCalendarを生成
        Calendar cal = Calendar.getInstance();
        // clear() drops leftover time fields so only the date set below counts.
        cal.clear();
        cal.set(anchor.getYear(), anchor.getMonth(), anchor.getDay(), 0, 0, 0);

        int today = cal.get(Calendar.DAY_OF_WEEK);
        // Moves back to the most recent start weekday on or before the selected date. Example:
        // Monday start (2) and a Thursday (5) gives delta -3; a Sunday (1) gives delta 1, so it
        // moves back 6 days.
        int delta = startWeek - today;

        if (delta < 0) {
            cal.add(Calendar.DATE, delta);
        }
        if (delta > 0) {
            cal.add(Calendar.DATE, delta - 7);
        }

        return QuatefenDateUtils.toJulianDay(cal);
    }

    /**
     * 日付範囲を取得します。
     * @param context   コンテキスト
     * @return  ミリ秒(開始日時,終了日時)
     */
    @Override
    public LongLongPair createStyle(Context context) {
        CalendarTime time = new CalendarTime();
        time.setNow();
        // The Integer result is unboxed here.
        int startDate = getStartDateCode(context);
        long rangeStart = time.setJulianDay(startDate);
        // Six weeks, 42 days: the end is one millisecond before the start of the 43rd day, so the
        // range ends inclusively on the last day.
        long rangeEnd = time.setJulianDay(startDate + 6 * 7) - 1;
        return PairFactory.newLongLongPair(rangeStart, rangeEnd);
    }

    /**
     * マルチセレクト可否を通知します。
     * @return  マルチセレクト可否
     */
    @Override
    public boolean isMultiSelect() {
        // Constant: multi-select is reported as allowed in every state.
        return true;
    }

    /**
     * 日付選択可否を通知します。
     * @return  true:選択あり、false:選択なし
     */
    @Override
    public boolean hasSelection() {
        // Constant: no date selection is reported, regardless of getSelectedDate.
        return false;
    }

    /**
     * ロード中フラグを通知します。
     * @return  ロード中フラグ
     */
    @Override
    public boolean isLoading() {
        // Constant: loading is reported in every state.
        return true;
    }

    /**
     * 編集可否を通知します。
     * @return  編集可否
     */
    @Override
    public boolean isEditable() {
        // Constant: editing is reported as allowed in every state.
        return true;
    }
}
