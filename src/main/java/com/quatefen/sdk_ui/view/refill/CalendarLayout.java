/*
 * Holds every size, paint, flag and colour setting the month grid is drawn with, and maps grid
 * cells to julian days and canvas rectangles. Callers set the option flags, call initialize() to
 * derive cell sizes, text sizes, row counts and paints from the view size and theme, then call
 * setMonth() to fix the first grid day. The cell geometry, date lookups and event-slot methods
 * read that state afterwards. Event rows are handed out through an occupancy array and a
 * key-to-slot map that persist until cleared, and the colour helpers rewrite alpha from minAlpha
 * or overrideAlpha.
 */
package com.quatefen.sdk_ui.view.refill;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.model.IconStyle;
import com.quatefen.sdk_common.model.ImageMode;
import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_common.model.TitlePosition;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.cell.PaintFactory;
import com.quatefen.sdk_ui.view.refill.eventlist.CellColorizer;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * レイアウト設定を保持する
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CalendarLayout {
    // Static but not final. Instance fields such as defaultLineAlpha read it when each layout is
    // created, so changing it later affects only layouts created afterwards. 0xC0 is 192 of 255.
    public static int DEFAULT_ALPHA_LOW = 0xC0;

    public static int DEFAULT_ALPHA_HIGH = 0xFF;

    private final int defaultHeaderSize = 20;

    public Paint titlePaint;
    public Paint monthLabelPaint;
    public Paint weekdayPaint;
    public Paint fillPaint;
    public Paint textPaint;
    public Paint altFillPaint;
    public Paint altTextPaint;
    public Paint dayNumberPaint;
    public Paint rokuyoPaint;
    public Paint boldRightPaint;
    public Paint smallRightPaint;
    public Paint cellBackPaint;
    public Paint cellBorderPaint;
    public Paint markPaint;
    public Paint linePaint;
    public Paint strokePaint;
    public Paint framePaint;
    public DimensionConverter metrics;
    public CalendarColorSet colorSet;

    /** 各日セルの高さ */
    public float cellHeight;
    /** レイアウトの列数 */
    public int columns;
    /** レイアウトの行数 */
    public int rows;
    /** レイアウトの追加列 */
    public int extraColumns;

    public int extraMode = 0;
    public float extraTop = 0f, extraLeft = 0f;
    public Float overrideSizeA;
    public Float overrideSizeB;

    public boolean showRokuyo = false;
    public boolean showOldCalendar = false;
    public boolean showIslamicCalendar = false;
    public boolean mirrored = false;
    public boolean useDefaultLayout = true;
    public boolean cellBorder = false;
    public boolean hasInsets = false;
    public boolean allowSmallInsets = false;
    public boolean hasExtraFlag = false;
    public boolean showWeekHeader = true;
    public boolean showHeader = true;

    public boolean isJapaneseLocale;
    public boolean isChineseLocale;
    public boolean isKoreanLocale;

    // Header height in px: the size argument of initialize(), or 0.7 of the smaller cell side when
    // size is not positive. getPaddingLeft() and getMode() read it.
    private float iconSizePx;
    // Week-header height: 0.3 or 0.32 of the smaller cell side, depending on whether the theme has
    // a border colour.
    private float topPadding;
    public float labelSize;

    public float textSizeDp = 10;
    public float lineSpacingDp = 1.5f;

    /** 見出し文字の高さ */
    public float eventTextTop = 16f;
    // Starts equal to the dp value (10). initialize() scales it by fontScale.
    public float textSizePx = textSizeDp;
    public float lineSpacingPx = lineSpacingDp;
    /** イベントタイトルの表示可能行数 */
    public int maxEventRows = 2;
    public boolean compactCells = false;
    public boolean isHighlighted = false;
    /** イベントタイトル表示の有無 */
    public boolean showEvents = true;
    public int eventCountViewMode = 0;
    /** 日付の表示の有無 */
    public boolean showDays = true;
    /** 曜日見出しの表示有無 */
    public boolean weekdaysVisible = true;
    public boolean weekStartSunday = false;
    public int eventCountViewType = 0;
    /** スケール可能なテキストサイズ */
    public float dayLabelHeight;
    public float dayTextSize;
    public float headerTextSize;
    public float smallTextSize;
    public boolean outerFrame = true;
    public String fontFamily;
    public String textAlignDirection;
    public String weekendColorName;
    public String todayColorName;
    public String noteText;
    public int scrollOffset;
    public ThemeColors themeColors;
    public CellColorizer colorizer;
    public FontSpec font;
    public Map<Integer, DayBucket> dayBuckets;

    public String timeLabel;

    // Set from getFirstDayOffset() in initialize(); columnForWeekday() subtracts it.
    private int firstWeekdayOffset = 0;
    public Integer firstJulianDay;
    public Integer todayJulianDay;
    public int year;
    public int month;

    public float marginTop = 0f;
    public float marginBottom = 0f;
    public float marginLeft = 0f;
    public float marginRight = 0f;
    public float paddingTop = 0f;
    public float paddingRight = 0f;
    public float paddingLeft = 0f;
    public float paddingBottom = 0f;

    public boolean showHeaders = false;
    public boolean showWeekNumber = true;
    public boolean squareCells = false;
    public boolean showGrid = true;
    public boolean showTitle = false;
    public boolean enlargeTitle = false;
    public boolean compactWeekHeader = false;
    public float cellInset;
    public float borderWidth;
    public float labelGap;
    public float borderScale = 1.2f;
    public float insetScale = 1.2f;
    public float gapScale = 5f;
    public boolean useWeekHeaderBorder;
    public int defaultLineAlpha = DEFAULT_ALPHA_LOW;
    public int lineAlpha = 0x80;
    public int defaultTextAlpha = DEFAULT_ALPHA_HIGH;
    public int rotation = 180;
    public boolean lineFlag = true;
    public boolean isCustomLayout = false;

    /** セル幅 */
    public float cellWidth;
    public float cellSizeBase;
    public int layoutWidth;
    public int layoutHeight;
    public int viewWidth;
    public int viewHeight;
    public int scaleMode = 0;
    /** フォントサイズの補正係数 */
    public float textScale = 1f;
    /** ボディの補正係数 */
    private float bodyScaleRatio = 1f;
    /** フォントのオフセット */
    public float fontOffsetX = 0, fontOffsetY = 0;

    /** 使用済みスロット */
    public boolean[] cellOccupied = new boolean[100];
    /** キーごとのスロット */
    public HashMap<String, Integer> slotMap = new HashMap<String, Integer>();

    // Uses Calendar's DAY_OF_WEEK numbering, where SUNDAY is 1, because firstDayOfMonth()
    // subtracts DAY_OF_WEEK from it.
    public int weekStart = Calendar.SUNDAY;

    // minAlpha is written as the alpha in adjustColor() and is the floor in withMaxAlpha(); at its
    // default of 255 both give opaque colours.
    public int maxAlpha = 255;
    // When non-null, this replaces minAlpha in withOverrideAlpha().
    public Integer overrideAlpha = null;
    public int minAlpha = 255;
    public Integer overrideColor;
    public Boolean overrideRtl;
    public Float overrideSize;

    public int selectedIndex = -1;


    public boolean boldFontEnabled = true;
    protected boolean timestampDisplay = false;

    public int pendingCount;
    /** フォント係数 */
    public float fontScale = 1.0f;

    public IconStyle iconStyle = IconStyle.DEFAULT;
    public ImageMode imageMode = ImageMode.DEFAULT;
    public TitlePosition titlePosition = TitlePosition.DEFAULT;

    /**
     * Top inset
     */
    public float getPaddingLeft() {
        // The left inset is iconSizePx. getCellTop() adds this value as well as the top padding.
        return showHeader ? iconSizePx : 0f;
    }

    // Zero while showWeekHeader is false, so getCellTop() then starts the rows right below the
    // header.
    public float getPaddingTop() {
        return showWeekHeader ? topPadding : 0f;
    }

    public boolean isWeekStartSunday() {
        return weekStartSunday;
    }

    public boolean isRokuyoEnabled() {
        // Needs both the flag and an East Asian default locale; the flag alone shows nothing.
        return showRokuyo && LocaleHelper.isEastAsianDefault();
    }

    public boolean isInfoTextEnabled() {
        // Also requires LocaleHelper to report a CJK or English default locale.
        return showOldCalendar && LocaleHelper.isCjkOrEnglishDefault();
    }

    public boolean isOldCalendarEnabled(Context context) {
        // Reads showIslamicCalendar, not showOldCalendar, and checks the language of the given
        // context rather than the default locale.
        return showIslamicCalendar && LocaleHelper.isSpecialCalendarLanguage(context);
    }

    // && binds tighter than ||, so this reads as mode 1, or mode 0 with count > maxEventRows. Null or
    // zero counts are always rejected.
    public boolean isCountVisible(Integer count) {
        return eventCountViewType == 1 && showEvents && count != null && count != 0 && (eventCountViewMode == 1 || eventCountViewMode == 0 && count > maxEventRows);
    }

    // With maxEventRows 2, a count of 3 returns true and a count of 2 returns false.
    public boolean hasHiddenEvents(Integer count) {
        return eventCountViewType == 0 && showEvents && count != null && count != 0 && (eventCountViewMode == 0 && count > maxEventRows);
    }

    public int columnForWeekday(int weekday) {
        // Works out (weekday - offset) % 7 against the residue set in initialize(). Java's % keeps
        // the sign of the left side, so weekday 2 with offset 4 gives -2, not 5.
        return (weekday - firstWeekdayOffset) % 7;
    }

    // A non-null direction overrides mirrored. Any value other than "right" means left-to-right.
    public boolean isRightToLeft() {
        return textAlignDirection == null ? mirrored : textAlignDirection.equals("right");
    }

    public boolean isTodayCell() {
        // Compares today's julian day only with firstJulianDay, the first grid cell; no other cell
        // is looked at.
        return null != todayJulianDay && todayJulianDay.equals(firstJulianDay);
    }

    public boolean isInCurrentMonth(CalendarTime c) {
        // Compares only the month field, not the year, so the same month of another year also
        // passes.
        return month == c.month;
    }

    public RectF getCellRect(RectF r, Point2 cellUnit) {
        // Fills the caller's rect in place and returns it, so one RectF can be reused across
        // cells. The rect is inset by cellInset on every side.
        float x = getCellLeft(cellUnit);
        float y = getCellTop(cellUnit);
        r.set(x, y, getCellWidth() + x, getCellHeight() + y);
        return r;
    }

    public float getCellTop(Point2 cellUnit) {
        // Rows start below the header height (getPaddingLeft()) plus the week-header height
        // (getPaddingTop()). For example, a header of 50, a week header of 30 and a cellHeight of
        // 100 put row 2 at 280 before margins and inset.
        return toCanvasY(getPaddingLeft() + getPaddingTop() + cellUnit.y * cellHeight) + cellInset;
    }

    public float getCellLeft(Point2 cellUnit) {
        // Mirrored grids flip the column, so with 7 columns x 0 lands in the rightmost slot 6 and
        // x 6 lands in slot 0.
        if (mirrored) {
            return toCanvasX((columns - cellUnit.x - 1) * cellWidth) + cellInset;
        } else {
            return toCanvasX(cellUnit.x * cellWidth) + cellInset;
        }
    }

    public float getCellWidth() {
        // The inset is taken from both sides: a width of 100 with an inset of 2 gives 96.
        return cellWidth - cellInset * 2;
    }

    public float getCellHeight() {
        return cellHeight - cellInset * 2;
    }

    // metrics is assigned in initialize(), so this must not run before initialize().
    public float getLineHeight() {
        return metrics.dpToPx(textSizePx + lineSpacingPx);
    }

    public void clearEventRows() {
        // Frees every slot but keeps slotMap, so pinned keys claim the same slot again on the next
        // findEventRow().
        for (int i = 0; i < cellOccupied.length; i++) {
            cellOccupied[i] = false;
        }
    }

    /**
     * 指定のキーに対して、予め指定スロットを固定する
     * @param key 情報
     * @param index 対象となるセルインデックス
     */
    public void setEventRow(String key, int index) {
        // Only records the pin. The slot is marked as used when addEventRow() or findEventRow()
        // later meets the key.
        slotMap.put(key, index);
    }

    public int findEventRow(String key, int index) {
        // A pinned key gets its mapped slot back even if another key already took it; any other
        // key claims the lowest free slot. When all 100 slots are taken, the index argument comes
        // back unchanged and nothing is marked.
        Integer dup = addEventRow(key);
        if (dup == null) {
            for (int i = 0; i < cellOccupied.length; i++) {
                if (!cellOccupied[i]) {
                    cellOccupied[i] = true;
                    index = i;
                    break;
                }
            }
        }
        return dup == null ? index : dup;
    }

    public Integer addEventRow(String key) {
        // Returns null for unpinned keys. A key pinned to a null value also returns null, so
        // findEventRow() treats it as unpinned.
        if (slotMap.containsKey(key)) {
            Integer index = slotMap.get(key);
            // A pinned index at or past the array length is returned without being marked.
            if (index != null && index < cellOccupied.length) {
                cellOccupied[index] = true;
            }
            return index;
        }
        return null;
    }

    // firstJulianDay is the first grid cell, not day 1. It depends on weekStart, so set that
    // first, as the three-argument overload does.
    public void setYearMonth(int thisYear, int thisMonth) {
        firstJulianDay = QuatefenDateUtils.toJulianDay(firstDayOfMonth(thisYear, thisMonth));
        year = thisYear;
        month = thisMonth;
    }

    public void setMonth(int thisYear, int thisMonth, StartDayOfWeek weekStart) {
        // A null argument falls back to SUNDAY. The enum value plus one is stored and compared
        // with Calendar.DAY_OF_WEEK in firstDayOfMonth().
        this.weekStart = (weekStart == null ? StartDayOfWeek.SUNDAY : weekStart).value() + 1;
        setYearMonth(thisYear, thisMonth);
    }

    // The first argument steps one day and the second steps columns days, e.g. (2, 1) with 7
    // columns is first + 9. Callers here pass (col, row). Returns null before setMonth().
    public Integer dateAt(int row, int col) {
        return null == firstJulianDay ? null : firstJulianDay + (row + col * columns);
    }

    public Integer getJulianDay(Point2 p) {
        // Passes x as the one-day step and y as the row step, so (3, 1) with 7 columns is first +
        // 10.
        return dateAt(p.x, p.y);
    }

    public Point2 getCellPoint(int day) {
        // Scans the grid row by row and returns the first cell whose day number equals day. It
        // returns null when the day lies outside the grid or setMonth() has not run. With
        // extraColumns above zero, the extra columns repeat day numbers of the next row, and the
        // earlier hit wins.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns + extraColumns; col++) {
                Integer julian = dateAt(col, row);
                if (julian != null && julian.equals(day)) {
                    return new Point2(col, row);
                }
            }
        }
        return null;
    }

    public boolean isCellInMonth(int col, int row) {
        Integer julian = dateAt(col, row);
        // Null when no month is set, which makes the cell count as outside the month.
        CalendarTime c = julian == null ? null : new CalendarTime(julian);
        return c != null && isInCurrentMonth(c);
    }

    /**
     * カレンダーグリッドの描画開始ポイントを用意する
     * @param thisYear 年
     * @param thisMonth 月
     * @return 第一日目の日付情報
     */
    private Calendar firstDayOfMonth(int thisYear, int thisMonth) {
        final Calendar firstCalendar = Calendar.getInstance();
        // clear() drops the current time fields, so the result is midnight of day 1 with no
        // leftover milliseconds.
        firstCalendar.clear();
        firstCalendar.set(thisYear, thisMonth, 1, 0, 0, 0);
        int weekDay = firstCalendar.get(Calendar.DAY_OF_WEEK);
        // Steps back to the nearest weekStart on or before day 1, so the grid begins with a full
        // week. With weekStart Sunday (1) and day 1 a Wednesday (4), the offset is -3, three days
        // back. With weekStart Monday (2) and day 1 a Sunday (1), the offset is +1, turned into -6
        // by the second branch, six days back. Zero keeps day 1.
        int weekDayOffset = weekStart - weekDay;
        if (weekDayOffset < 0) {
            firstCalendar.add(Calendar.DAY_OF_MONTH, weekDayOffset);
        }
        if (weekDayOffset > 0) {
            weekDayOffset -= 7;
            firstCalendar.add(Calendar.DAY_OF_MONTH, weekDayOffset);
        }
        return firstCalendar;
    }

    public int getFirstDayOffset() {
        Calendar first = Calendar.getInstance();
        // A cleared Calendar sits at the epoch date 1970-01-01 as a fixed reference. Its julian
        // day minus its zero-based weekday (Sunday is 0) steps back to a Sunday, and that number
        // mod 7 is returned.
        first.clear();
        int j = QuatefenDateUtils.toJulianDay(first);
        int d = first.get(Calendar.DAY_OF_WEEK) - 1;
        return (j - d) % 7;
    }

    public void initialize(Context context, int width, int height, int size, int cardAreaWidth, int cardAreaHeight, Float fontScale, int scaleMode) {
        // Pulls the colour set, font and typefaces from the shared ThemeManager instance, then
        // delegates.
        initialize(context,
                ThemeManager.getInstance().getColorSetHolder(),
                ThemeManager.getInstance().getColorSet(),
                ThemeManager.getInstance().getFont(),
                ThemeManager.getInstance().getTypeface(),
                ThemeManager.getInstance().getBoldTypeface(),
                width, height, size,
                cardAreaWidth, cardAreaHeight,
                fontScale, scaleMode);
    }

    public void initialize(Context context, ThemeColors themeColors, CalendarColorSet colorSet, FontSpec fontSpec, int width, int height, int size, int cardAreaWidth, int cardAreaHeight, Float fontScale, int scaleMode) {
        // Resolves typefaces from the FontSpec. A null spec passes null typefaces, and the full
        // overload then substitutes a default spec.
        initialize(context, themeColors, colorSet, fontSpec,
                fontSpec != null ? fontSpec.getTypeface(context) : null,
                fontSpec != null ? fontSpec.getBoldTypeface(context) : null,
                width, height, size,
                cardAreaWidth, cardAreaHeight,
                fontScale, scaleMode);
    }

    // squareCells, hasInsets, allowSmallInsets, enlargeTitle and the scale fields are read here,
    // so set them before calling initialize(). colorSet and themeColors must be non-null.
    public void initialize(Context context, ThemeColors themeColors, CalendarColorSet colorSet, FontSpec fontSpec, Typeface font, Typeface headerFont, int width, int height, int size, int cardAreaWidth, int cardAreaHeight, Float fontScale, int scaleMode) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.scaleMode = scaleMode;
        // Null, zero or negative scales fall back to 1.
        this.fontScale = (fontScale == null || fontScale <= 0f ? 1f : fontScale);
        if (fontSpec == null) {
            fontSpec = FontSpec.createDefault();
        }
        // mirrored is overwritten from the locale here, so any value set before initialize() is
        // lost.
        this.mirrored = LocaleHelper.isArabic(context);

        colorSet.buildDayColorArrays(context);
        this.themeColors = themeColors;
        this.colorSet = colorSet;
        this.font = fontSpec;

        this.metrics = ThemeManager.getInstance().getDimensionConverter();


        // Seven columns share the width left after the card area; a width of 700 with no card area
        // gives 100 px cells.
        this.cellWidth = (cardAreaWidth <= 0 ? width : width - cardAreaWidth) / 7f;
        if (squareCells) {
            // In square mode the first cell height comes from the height. It is recomputed further
            // down, once the paddings are known.
            this.cellSizeBase = this.cellHeight = (cardAreaHeight <= 0 ? height : height - cardAreaHeight) / 7f;
        } else {
            // Outside square mode the base side comes from the width. scaleMode 1 or 2 stretches
            // only cellHeight, to 1.5× or 2×, and leaves cellSizeBase at the unscaled value.
            this.cellSizeBase = this.cellHeight = (cardAreaHeight <= 0 ? width : width - cardAreaHeight) / 7f;
            switch (this.scaleMode) {
                case 1:
                    this.cellHeight *= 1.5f;
                    break;
                case 2:
                    this.cellHeight *= 2f;
                    break;
            }
        }
        // This local shadows the field: it is the smaller of cellWidth and cellSizeBase. The icon,
        // label and padding sizes below use it, while the header text sizing further down reads
        // the field.
        final float cellSizeBase = Math.min(this.cellWidth, this.cellSizeBase);
        this.layoutWidth = width;
        this.layoutHeight = height;
        this.columns = 7;
        this.rows = 6;
        // For example, a smaller cell side of 100 with size 0 gives a 70 px header.
        this.iconSizePx = (size > 0 ? size : cellSizeBase * 0.7f);
        this.labelSize = cellSizeBase * 0.63f;

        // A theme border colour gives slightly less padding (0.3 instead of 0.32) but larger small
        // text (0.8 of the padding instead of 0.7).
        if (themeColors.hasCalendarBorderColor()) {
            this.topPadding = cellSizeBase * 0.3f;
            this.smallTextSize = topPadding * 0.8f;
        } else {
            this.topPadding = cellSizeBase * 0.32f;
            this.smallTextSize = topPadding * 0.7f;
        }
        if (squareCells) {
            // Six rows share the height left under the header, the week header and the card area.
            // For example, a height of 680, a header of 50 and a week header of 30 give 100 each.
            this.cellHeight = cardAreaHeight <= 0
                    ? (height - getPaddingLeft() - getPaddingTop()) / this.rows
                    : (height - getPaddingLeft() - getPaddingTop() - cardAreaHeight) / rows;
        }
        this.isJapaneseLocale = LocaleHelper.isJapanese(context);
        this.isChineseLocale = LocaleHelper.isChinese(context);
        this.isKoreanLocale = LocaleHelper.isKorean(context);

        // Must run before any columnForWeekday() call, which subtracts this residue.
        firstWeekdayOffset = getFirstDayOffset();
        DimensionConverter dp = this.metrics;
        this.titlePaint = PaintFactory.createTextPaint(dp.dpToPx(24), fontSpec, headerFont);
        this.monthLabelPaint = PaintFactory.createSizedPaint(dp.dpToPx(16), fontSpec, font);
        this.weekdayPaint = PaintFactory.createSizedPaint(dp.dpToPx(8), fontSpec, font);
        if (this.mirrored) {
            weekdayPaint.setTextAlign(Paint.Align.RIGHT);
        }

        this.cellBackPaint = new Paint();
        this.cellBorderPaint = new Paint();
        this.markPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // This centred paint is replaced further down by a left-aligned one sized from
        // dayTextSize, and that one is what stays in the field.
        this.dayNumberPaint = PaintFactory.createAlignedTextPaint(dp.dpToPx(9), Paint.Align.CENTER, fontSpec, headerFont);
        this.rokuyoPaint = PaintFactory.createAlignedPaint(dp.dpToPx(9), Paint.Align.RIGHT, fontSpec, font);
        this.boldRightPaint = PaintFactory.createAlignedTextPaint(dp.dpToPx(9), Paint.Align.RIGHT, fontSpec, headerFont);
        this.smallRightPaint = PaintFactory.createAlignedPaint(dp.dpToPx(9), Paint.Align.RIGHT, fontSpec, font);

        // Square cells turn off both header options even when the caller set them.
        if (this.squareCells) {
            this.showHeaders = false;
            this.compactWeekHeader = false;
        }
        this.fillPaint = PaintFactory.createFillPaint(true);
        this.textPaint = PaintFactory.createStrokePaint(dp.dpToPx(1), true);
        this.textPaint.setSubpixelText(true);
        this.altFillPaint = PaintFactory.createFillPaint(true);
        this.altTextPaint = PaintFactory.createStrokePaint(dp.dpToPx(1), true);
        this.altTextPaint.setSubpixelText(true);
        this.strokePaint = PaintFactory.createStrokePaint(1, false);
        this.framePaint = PaintFactory.createDefaultStrokePaint(2);

        // The day label is at most 14 dp and never more than half a cell width; its text is 0.786
        // of that.
        this.dayLabelHeight = Math.min(metrics.dpToPx(14), cellWidth / 2);
        this.dayTextSize = this.dayLabelHeight * 0.786f;

        this.dayNumberPaint = PaintFactory.createTextPaint(dayTextSize * 0.91f, fontSpec, headerFont);
        this.dayNumberPaint.setTextAlign(Paint.Align.LEFT);

        this.linePaint = PaintFactory.createDefaultStrokePaint(1);

        if (fontSpec != null) {
            if (fontSpec.offsetX != null) {
                this.fontOffsetX = dp.dpToPx(fontSpec.offsetX);
            }
            if (fontSpec.offsetY != null) {
                this.fontOffsetY = dp.dpToPx(fontSpec.offsetY);
            }
        }

        // セルから自動サイズ
        float baseSize = dp.dpToPx(20f);
        // The header text size is picked against 20 dp in three bands: cellSizeBase / 2.4 for
        // small cells, cellSizeBase / 3.2 when even that exceeds 20 dp, and 20 dp otherwise. For
        // example, with 20 dp = 40 px and cellSizeBase 100, neither bound applies, so the size is
        // 40. The 0.9 factor then makes it 36, giving a bodyScaleRatio of 0.9.
        boolean adjusted = false;
        if (this.cellSizeBase / 2.4f < baseSize) {
            this.headerTextSize = this.cellSizeBase / 2.4f;
        } else if (this.cellSizeBase / 3.2f > baseSize) {
            // セルに余裕のある場合
            this.headerTextSize = this.cellSizeBase / 3.2f;
            // Marks the roomy case, which later enlarges the event text by 4/3.
            adjusted = true;
        } else {
            this.headerTextSize = baseSize;
        }
        // セル幅以下
        this.headerTextSize = Math.min(this.headerTextSize, this.cellWidth);
        // With insets, the size shrinks by the share of the cell taken by cellInset. cellInset
        // still holds its value from before this call here, as it is assigned further down.
        this.headerTextSize *= hasInsets ? (this.cellSizeBase - cellInset) / this.cellSizeBase : 1;
        this.headerTextSize *= 0.9f;
        // bodyScaleRatio is taken before the 1.3 title enlargement, and textScale after it.
        this.bodyScaleRatio = headerTextSize / baseSize;
        if (enlargeTitle) {
            this.headerTextSize *= 1.3f;
        }
        this.textScale = headerTextSize / baseSize;
        // Shrinks titlePaint until its ascent fits within the header size.
        this.fitText(titlePaint, headerTextSize);
        // eventTextTop is later passed through dpToPx, so it is in dp units.
        this.eventTextTop = this.textScale * 16;

        if (adjusted) {
            // In this branch the sizes start at 4/3 of the dp values, and fontScale is applied below.
            // For example, 1.2 gives 10 × 4/3 × 1.2 = 16.
            this.textSizePx = this.textSizeDp * 1.3333333f;
            this.lineSpacingPx = this.lineSpacingDp * 1.3333333f;
        }
        // fontScale applies in both branches, after any 4/3 enlargement.
        this.textSizePx *= this.fontScale;
        this.lineSpacingPx *= this.fontScale;
        // If the free height fits more than 0.4 of an extra line, maxEventRows is rounded up and text
        // and spacing shrink to fit. For example, 3.5 lines gives 4 lines with a scale of 0.875 ×
        // 0.92. Otherwise the count is floored, e.g. 3.3 gives 3.
        if ((cellHeight - (dp.dpToPx(eventTextTop))) / dp.dpToPx(textSizePx + lineSpacingPx) % 1.0f > 0.4) {
            this.maxEventRows = (int)((cellHeight - (dp.dpToPx(eventTextTop))) / dp.dpToPx(textSizePx + lineSpacingPx)) + 1;
            final float scaleRate = (cellHeight - (dp.dpToPx(eventTextTop))) / (dp.dpToPx(textSizePx + lineSpacingPx)) / maxEventRows;
            this.textSizePx *= (0.92f * scaleRate);
            this.lineSpacingPx *= (0.92f * scaleRate);
        } else {
            this.maxEventRows = (int)((cellHeight - (dp.dpToPx(eventTextTop))) / dp.dpToPx(textSizePx + lineSpacingPx));
        }
        // weekdayPaint gets the final event text size, replacing its starting 8 dp size.
        this.weekdayPaint.setTextSize(dp.dpToPx(textSizePx));
        if (hasInsets) {
            // The inset, the gap and the border width come from the scale fields, taken as dp.
            this.cellInset = dp.dpToPx(insetScale);
            this.labelGap = dp.dpToPx(gapScale);
            this.borderWidth = dp.dpToPx(borderScale);
            // Views under 300 px in both directions cap the inset at 1 px unless allowSmallInsets
            // is set.
            if (viewWidth < 300 && viewHeight < 300) {
                if (!allowSmallInsets && cellInset > 1) {
                    this.cellInset = 1;
                }
            }
            this.useDefaultLayout = false;
        } else {
            // Without insets every inset-related value and flag is reset, including
            // allowSmallInsets and cellBorder set by the caller.
            this.allowSmallInsets = false;
            this.cellBorder = false;
            this.cellInset = 0;
            this.labelGap = 0;
            this.borderWidth = 0;
            this.useDefaultLayout = true;
        }
        // Paints and sizes of the event titles and cell decorations, from the sizes worked out above.
        this.weekTextSize = weekdayPaint.getTextSize();
        this.eventTextPaint = PaintFactory.createSizedPaint(dp.dpToPx(textSizePx), fontSpec, font);
        this.badgePaint = PaintFactory.createAlignedPaint(dp.dpToPx(9), Paint.Align.CENTER, fontSpec, font);
        this.spanPaint = PaintFactory.createFillPaint(true);
        this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.cellBorderPaint.setStyle(Paint.Style.STROKE);
        // Badges take a third of the cell, capped at 18 × 12 dp.
        this.badgeWidth = Math.min(cellWidth / 3f, dp.dpToPx(18));
        this.badgeHeight = Math.min(cellHeight / 3f, dp.dpToPx(12));
        this.cornerRadius = dp.dpToPx(3);
    }

    public void initialize(Context context, int width, int height, int size, int cardAreaWidth, int cardAreaHeight) {
        initialize(context, width, height, size, cardAreaWidth, cardAreaHeight, null, 0);
    }

    public void initialize(Context context, int width, int height, int size) {
        // The -1 card areas fail the <= 0 checks, so the whole width and height are used; there is
        // no font scale and scaleMode is 0.
        initialize(context, width, height, size, -1, -1, null, 0);
    }

    // Needs initialize() first, because linePaint and titlePaint are created there.
    public void updatePaints() {
        Paint p = this.linePaint;
        // setColor also sets alpha, so setAlpha must follow it for lineAlpha to take effect.
        p.setColor(this.titlePaint.getColor());
        p.setAlpha(lineAlpha);
        p.setStrokeWidth(borderWidth);
    }

    protected void fitText(Paint p, float height) {
        fitTextScaled(p, height, 1.0f);
    }

    protected void fitTextScaled(Paint p, float height, float scale) {
        // A non-positive height leaves the paint untouched.
        if (height <= 0) return;

        float fontSize = height * scale;
        // The ascent must fit within 80% of the height, or 85% for the system default font, and
        // the size shrinks by 5% per pass until it does. For example, height 40 with an ascent of
        // 0.93 of the size goes 40 → 38 → 36.1 → 34.3, where the ascent of about 31.9 fits under
        // 32.
        float requireHeight = 0.8f * height;
        if (font != null && font.isSystemDefault()) {
            requireHeight = 0.85f * height;
        }
        while (true) {
            p.setTextSize(fontSize);
            if (requireHeight < Math.abs(p.getFontMetrics().ascent)) {
                fontSize *= 0.95f;
            } else {
                return;
            }
        }
    }

    public boolean isLocaleSet() {
        return isJapaneseLocale || isChineseLocale || isKoreanLocale;
    }

    // This includes extraLeft, while toHeaderX() does not. Pick the one matching the content
    // being placed.
    public float toCanvasX(float x) {
        return x + marginLeft + paddingLeft + extraLeft;
    }

    public float toCanvasY(float y) {
        // Same offsets as toCanvasX(), on the vertical axis with extraTop.
        return y + marginTop + paddingTop + extraTop;
    }

    public float toHeaderX(float x) {
        // Leaves out extraLeft, so headers stay put when the grid body is shifted.
        return x + marginLeft + paddingLeft;
    }

    public float toHeaderY(float y) {
        return y + marginTop + paddingTop;
    }

    public int adjustColor(int color) {
        // Replaces the alpha with minAlpha, whatever alpha the input had.
        return Color.argb(
                minAlpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    public int withMaxAlpha(int color, int alpha) {
        // Takes the larger of minAlpha and alpha, so with the default minAlpha of 255 every result
        // is opaque.
        return Color.argb(
                Math.max(minAlpha, alpha),
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    public int withOverrideAlpha(int color) {
        // overrideAlpha takes precedence; without it, the result is the same as adjustColor().
        return overrideAlpha == null ? adjustColor(color)
                : Color.argb(
                overrideAlpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    public void setMargins(float left, float top, float right, float bottom) {
        this.marginLeft = left;
        this.marginTop = top;
        this.marginRight = right;
        this.marginBottom = bottom;
    }

    public void setMargin(int hMargin, int vMargin) {
        // Uses the same horizontal margin on both sides and the same vertical margin on top and
        // bottom.
        this.setMargins(hMargin, vMargin, hMargin, vMargin);
    }

    /**
     * 線描画の太さを調整して返す
     * @return ストロークの太さ
     */
    public float getStrokeScale() {
        // At least one pixel, so thin lines stay visible at low densities.
        return Math.max(metrics.dpToPx(0.4f), 1f);
    }

    /** Alpha of the header and cell backgrounds (0-255). */
    public int backgroundAlpha = DEFAULT_ALPHA_HIGH;
    /** Alpha of the cell colours (0-255). */
    public int cellAlpha = DEFAULT_ALPHA_HIGH;
    public int weekTitleAlpha = DEFAULT_ALPHA_HIGH;

    /** 月の見出しを描かない小型カレンダー */
    public boolean miniCalendar = false;
    public boolean antiAlias = false;
    /** 角丸のセル */
    public boolean cellRound = false;
    public float cornerRadius;
    /** 予定のないセルは描画しない */
    public boolean cellNoEventTrans = false;
    /** 表示月以外の日付を描画しない */
    public boolean currentMonthOnly = false;
    public boolean showBlankRows = false;
    public boolean invertEventColors = false;
    /** アイコン・マークを表示 */
    public boolean showEventIcons = false;
    /** 写真を背景に表示 */
    public boolean showPhotos = false;
    public boolean showScale = false;
    /** 月齢を表示 */
    public boolean showMoonAge = false;
    /** 曜日を英語表記にする */
    public boolean altWeekdayNames = false;
    /** 年月を英語表記にする */
    public boolean shortMonthName = false;
    /** 描画中のセルにチェック項目がある */
    public boolean checkMarked = false;
    public boolean hideMarks = false;
    /** キャッシュ範囲外の日も読み込む */
    public boolean eventFilter = false;
    public boolean widgetMode = false;
    /** ウィジェットの表示モード：予定を含める */
    public boolean showSchedules = true;
    /** ウィジェットの表示モード：日付のみ */
    public boolean dateOnly = false;
    /** 月末の余り行を含めて高さを決める */
    public boolean autoSize = false;
    /** 1 のとき表示月以外の日も同じ配色にする */
    public int viewMode;
    /** バー表示する項目の種別 */
    public int barItem;
    public Boolean barReverse;
    public int eventColorType;
    public Boolean calendarBorderLine;
    public Boolean cellSplit;
    public Boolean cellSplitBorderLine;
    public Integer calendarMargin;
    public Float titleTextSizeRatio;
    public Integer iconSizeLevel;
    public Integer sectionTransparency;
    public Integer buttonTransparency;
    public String accountType;
    public String headerIcon;
    public String coverImage;
    public String backgroundImage;
    public String monthHeaderPosition;
    public String refill;
    public int diaryMarkResId;
    public Integer diaryIconColor;

    /** 予定の文字色 */
    public CellColorizer eventColorizer;

    public Paint eventTextPaint;
    public Paint badgePaint;
    public Paint spanPaint;
    public Paint bitmapPaint;
    public float weekTextSize;
    public float badgeWidth;
    public float badgeHeight;

    public int getColumnCount() {
        return columns;
    }

    public int getRowCount() {
        return rows;
    }

    public float getRowHeight() {
        return cellHeight;
    }

    /** Canvas X of a grid position, with the cell inset as for a cell. */
    public float getCellLeft(float x) {
        return toCanvasX(x) + cellInset;
    }

    /** The header height the layout was set up with. */
    public int getMode() {
        // The header height in px from initialize(), rounded.
        return Math.round(iconSizePx);
    }

    /** Index into the weekday tables (0 = Sunday) of a Calendar day constant, which may run past SATURDAY. */
    public int toWeekday(int calendarDay) {
        // For example, SATURDAY (7) gives 6, 8 gives 0, and the +7 makes 0 give 6 rather than -1.
        return ((calendarDay - 1) % 7 + 7) % 7;
    }

    /** 1 for a day in the first column of the grid (where its week begins), else 0. */
    public int getDayFlag(int julianDay) {
        // For example, first + 14 gives 1, and first - 7 also gives 1 because the +7 keeps the
        // remainder non-negative.
        return firstJulianDay != null && ((julianDay - firstJulianDay) % 7 + 7) % 7 == 0 ? 1 : 0;
    }

    public boolean isWeekNumberEnabled() {
        return showWeekNumber;
    }

    /** The colour with the given alpha; a missing colour is transparent. */
    public int applyAlpha(Integer color, int alpha) {
        // Keeps the RGB and drops the colour's own alpha in favour of the argument.
        return color == null ? Color.TRANSPARENT : Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public int applyAlpha(Integer color) {
        // The alpha comes from overrideAlpha, or from minAlpha when no override is set.
        return color == null ? Color.TRANSPARENT : withOverrideAlpha(color);
    }
}
