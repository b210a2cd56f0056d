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
    // 0xC0 is 192, used as the default line alpha.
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
    public Paint rightAlignedPaint;
    public Paint boldRightPaint;
    public Paint smallRightPaint;
    public Paint cellBackPaint;
    public Paint cellBorderPaint;
    public Paint cellFillPaint;
    public Paint linePaint;
    public Paint strokePaint;
    public Paint thickStrokePaint;
    public DimensionConverter converter;
    public CalendarColorSet colorSet;

    /** 各日セルの高さ */
    public float cellHeight;
    /** レイアウトの列数 */
    public int columnCount;
    /** レイアウトの行数 */
    public int rowCount;
    /** レイアウトの追加列 */
    public int spareColumns;

    public int extraMode = 0;
    public float extraTop = 0f, extraLeft = 0f;
    public Float overrideSizeA;
    public Float overrideSizeB;

    public boolean isEastAsianDefault = false;
    public boolean isCjkDefault = false;
    public boolean isSpecialLanguage = false;
    public boolean isRtl = false;
    public boolean useDefaultLayout = true;
    public boolean hasBorder = false;
    public boolean hasInsets = false;
    public boolean allowSmallInsets = false;
    public boolean hasExtraFlag = false;
    public boolean hasTopPadding = true;
    public boolean hasLeftPadding = true;

    public boolean isJapaneseLocale;
    public boolean isChineseLocale;
    public boolean isKoreanLocale;

    private float iconSizePx;
    private float topPadding;
    public float labelSize;

    public float textSizeDp = 10;
    public float lineSpacingDp = 1.5f;

    /** 見出し文字の高さ */
    public float headerSize = 16f;
    // Starts equal to the dp value (10). setup() scales it by fontScale.
    public float textSizePx = textSizeDp;
    public float lineSpacingPx = lineSpacingDp;
    /** イベントタイトルの表示可能行数 */
    public int maxLines = 2;
    public boolean isCompact = false;
    public boolean isHighlighted = false;
    /** イベントタイトル表示の有無 */
    public boolean eventsEnabled = true;
    public int eventLayoutMode = 0;
    /** 日付の表示の有無 */
    public boolean dayNumberVisible = true;
    /** 曜日見出しの表示有無 */
    public boolean weekdaysVisible = true;
    public boolean weekStartSunday = false;
    public int layoutType = 0;
    /** スケール可能なテキストサイズ */
    public float dayNumberBaseSize;
    public float dayNumberTextSize;
    public float bodyTextSize;
    public float smallTextSize;
    public boolean showOutline = true;
    public String fontFamily;
    public String textAlignDirection;
    public String weekendColorName;
    public String todayColorName;
    public String noteText;
    public int scrollOffset;
    public ThemeColors themeColors;
    public CellColorizer colorizer;
    public FontSpec fontSpec;
    public Map<Integer, DayBucket> dayBuckets;

    public String timeLabel;

    private int firstWeekdayOffset = 0;
    public Integer firstJulianDay;
    public Integer todayJulianDay;
    public int displayYear;
    public int displayMonth;

    public float marginTop = 0f;
    public float marginBottom = 0f;
    public float marginLeft = 0f;
    public float marginRight = 0f;
    public float paddingTop = 0f;
    public float paddingRight = 0f;
    public float paddingLeft = 0f;
    public float paddingBottom = 0f;

    public boolean showHeaders = false;
    public boolean showWeekNumbers = true;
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
    public boolean drawDividers = true;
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
    public float textScaleFactor = 1f;
    /** ボディの補正係数 */
    private float bodyScaleRatio = 1f;
    /** フォントのオフセット */
    public float fontOffsetX = 0, fontOffsetY = 0;

    /** 使用済みスロット */
    public boolean[] cellOccupied = new boolean[100];
    /** キーごとのスロット */
    public HashMap<String, Integer> slotMap = new HashMap<String, Integer>();

    public int weekStartDay = Calendar.SUNDAY;

    public int maxAlpha = 255;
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
        // The left inset is iconSizePx. getCellY() adds this value as well as the top padding.
        return hasLeftPadding ? iconSizePx : 0f;
    }

    public float getPaddingTop() {
        return hasTopPadding ? topPadding : 0f;
    }

    public boolean isWeekStartSunday() {
        return weekStartSunday;
    }

    // Both the layout flag and the current device locale must agree.
    public boolean isEastAsianDefault() {
        return isEastAsianDefault && LocaleHelper.isEastAsianDefault();
    }

    public boolean isCjkDefault() {
        return isCjkDefault && LocaleHelper.isCjkOrEnglishDefault();
    }

    public boolean isSpecialLanguage(Context context) {
        return isSpecialLanguage && LocaleHelper.isSpecialCalendarLanguage(context);
    }

    // && binds tighter than ||, so this reads as mode 1, or mode 0 with count > maxLines. Null or
    // zero counts are always rejected.
    public boolean canShowLeading(Integer count) {
        return layoutType == 1 && eventsEnabled && count != null && count != 0 && (eventLayoutMode == 1 || eventLayoutMode == 0 && count > maxLines);
    }

    // With maxLines 2, a count of 3 returns true and a count of 2 returns false.
    public boolean canShowTrailing(Integer count) {
        return layoutType == 0 && eventsEnabled && count != null && count != 0 && (eventLayoutMode == 0 && count > maxLines);
    }

    // Java % keeps the sign, so a weekday below the offset gives a negative column. For example,
    // (1 - 3) % 7 = -2.
    public int columnForWeekday(int weekday) {
        return (weekday - firstWeekdayOffset) % 7;
    }

    // A non-null direction overrides isRtl. Any value other than "right" means left-to-right.
    public boolean isRightToLeft() {
        return textAlignDirection == null ? isRtl : textAlignDirection.equals("right");
    }

    public boolean isTodayCell() {
        return null != todayJulianDay && todayJulianDay == firstJulianDay;
    }

    public boolean matchesMonth(CalendarTime c) {
        return displayMonth == c.month;
    }

    // Fills and returns the caller's RectF so one instance can be reused. The size excludes the
    // inset on both sides.
    public RectF getCellRect(RectF r, Point2 cellUnit) {
        float x = getCellX(cellUnit);
        float y = getCellY(cellUnit);
        r.set(x, y, getCellWidth() + x, getCellHeight() + y);
        return r;
    }

    public float getCellY(Point2 cellUnit) {
        return withTopOffset(getPaddingLeft() + getPaddingTop() + cellUnit.y * cellHeight) + cellInset;
    }

    // RTL mirrors columns. With 7 columns, x = 0 lands in column 6.
    public float getCellX(Point2 cellUnit) {
        if (isRtl) {
            return withLeftOffset((columnCount - cellUnit.x - 1) * cellWidth) + cellInset;
        } else {
            return withLeftOffset(cellUnit.x * cellWidth) + cellInset;
        }
    }

    // For example, cellWidth 50 with inset 1.2 gives 47.6.
    public float getCellWidth() {
        return cellWidth - cellInset * 2;
    }

    public float getCellHeight() {
        return cellHeight - cellInset * 2;
    }

    // converter is assigned in setup(), so this must not run before setup().
    public float getLineHeight() {
        return converter.dpToPx(textSizePx + lineSpacingPx);
    }

    public void resetDayFlags() {
        for (int i = 0; i < cellOccupied.length; i++) {
            cellOccupied[i] = false;
        }
    }

    /**
     * 指定のキーに対して、予め指定スロットを固定する
     * @param key 情報
     * @param index 対象となるセルインデックス
     */
    public void putSlot(String key, int index) {
        slotMap.put(key, index);
    }

    // An existing key returns its mapped slot. Otherwise the first free slot is marked and
    // returned, but it is not stored in slotMap. When all slots are taken, the caller's index
    // comes back unchanged.
    public int allocSlot(String key, int index) {
        Integer dup = findSlot(key);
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

    // Marks a mapped slot as used as a side effect. An index at or above the array length is
    // returned without marking.
    public Integer findSlot(String key) {
        if (slotMap.containsKey(key)) {
            Integer index = slotMap.get(key);
            if (index != null && index < cellOccupied.length) {
                cellOccupied[index] = true;
            }
            return index;
        }
        return null;
    }

    // firstJulianDay is the first grid cell, not day 1. It depends on weekStartDay, so set that
    // first, as the three-argument overload does.
    public void setMonth(int thisYear, int thisMonth) {
        firstJulianDay = QuatefenDateUtils.toJulianDay(firstDayOfMonth(thisYear, thisMonth));
        displayYear = thisYear;
        displayMonth = thisMonth;
    }

    public void setMonth(int thisYear, int thisMonth, StartDayOfWeek weekStartDay) {
        // value() plus one matches Calendar's day constants, which start at SUNDAY = 1. Null falls
        // back to Sunday.
        this.weekStartDay = (weekStartDay == null ? StartDayOfWeek.SUNDAY : weekStartDay).value() + 1;
        setMonth(thisYear, thisMonth);
    }

    // The first argument steps one day and the second steps columnCount days, e.g. (2, 1) with 7
    // columns is first + 9. Callers here pass (col, row). Returns null before setMonth().
    public Integer julianAt(int row, int col) {
        return null == firstJulianDay ? null : firstJulianDay + (row + col * columnCount);
    }

    public Integer julianOfCell(Point2 p) {
        return julianAt(p.x, p.y);
    }

    // Scans the spare columns too. Returns null if the day is outside the grid or no month is set.
    public Point2 findCell(int day) {
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount + spareColumns; col++) {
                Integer julian = julianAt(col, row);
                if (julian != null && julian.equals(day)) {
                    return new Point2(col, row);
                }
            }
        }
        return null;
    }

    public boolean isCellInMonth(int col, int row) {
        Integer julian = julianAt(col, row);
        CalendarTime c = julian == null ? null : new CalendarTime(julian);
        return c != null && matchesMonth(c);
    }

    /**
     * カレンダーグリッドの描画開始ポイントを用意する
     * @param thisYear 年
     * @param thisMonth 月
     * @return 第一日目の日付情報
     */
    private Calendar firstDayOfMonth(int thisYear, int thisMonth) {
        final Calendar firstCalendar = Calendar.getInstance();
        // clear() zeroes the time fields so only the date affects the Julian day.
        firstCalendar.clear();
        firstCalendar.set(thisYear, thisMonth, 1, 0, 0, 0);
        int weekDay = firstCalendar.get(Calendar.DAY_OF_WEEK);
        int weekDayOffset = weekStartDay - weekDay;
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
        // After clear() the calendar holds the epoch date, so the result does not depend on
        // today's date.
        first.clear();
        int j = QuatefenDateUtils.toJulianDay(first);
        int d = first.get(Calendar.DAY_OF_WEEK) - 1;
        return (j - d) % 7;
    }

    public void setup(Context context, int width, int height, int size, int cardAreaWidth, int cardAreaHeight, Float fontScale, int scaleMode) {
        setup(context,
                ThemeManager.getInstance().getColorSetHolder(),
                ThemeManager.getInstance().getColorSet(),
                ThemeManager.getInstance().getFont(),
                ThemeManager.getInstance().getTypeface(),
                ThemeManager.getInstance().getBoldTypeface(),
                width, height, size,
                cardAreaWidth, cardAreaHeight,
                fontScale, scaleMode);
    }

    public void setup(Context context, ThemeColors themeColors, CalendarColorSet colorSet, FontSpec fontSpec, int width, int height, int size, int cardAreaWidth, int cardAreaHeight, Float fontScale, int scaleMode) {
        setup(context, themeColors, colorSet, fontSpec,
                fontSpec != null ? fontSpec.getTypeface(context) : null,
                fontSpec != null ? fontSpec.getBoldTypeface(context) : null,
                width, height, size,
                cardAreaWidth, cardAreaHeight,
                fontScale, scaleMode);
    }

    // squareCells, hasInsets, allowSmallInsets, enlargeTitle and the scale fields are read here,
    // so set them before calling setup(). colorSet and themeColors must be non-null.
    public void setup(Context context, ThemeColors themeColors, CalendarColorSet colorSet, FontSpec fontSpec, Typeface font, Typeface headerFont, int width, int height, int size, int cardAreaWidth, int cardAreaHeight, Float fontScale, int scaleMode) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.scaleMode = scaleMode;
        // A null, zero or negative scale falls back to 1.
        this.fontScale = (fontScale == null || fontScale <= 0f ? 1f : fontScale);
        if (fontSpec == null) {
            fontSpec = FontSpec.createDefault();
        }
        this.isRtl = LocaleHelper.isArabic(context);

        colorSet.buildDayColorArrays(context);
        this.themeColors = themeColors;
        this.colorSet = colorSet;
        this.fontSpec = fontSpec;

        this.converter = ThemeManager.getInstance().getPalette();


        // A card area of 0 or less means none. For example, width 700 with a card area of 140
        // gives 560 / 7 = 80 per column.
        this.cellWidth = (cardAreaWidth <= 0 ? width : width - cardAreaWidth) / 7f;
        if (squareCells) {
            this.cellSizeBase = this.cellHeight = (cardAreaHeight <= 0 ? height : height - cardAreaHeight) / 7f;
        } else {
            this.cellSizeBase = this.cellHeight = (cardAreaHeight <= 0 ? width : width - cardAreaHeight) / 7f;
            // scaleMode 1 makes rows 1.5 times taller and mode 2 twice as tall. Any other value
            // keeps the base height.
            switch (this.scaleMode) {
                case 1:
                    this.cellHeight *= 1.5f;
                    break;
                case 2:
                    this.cellHeight *= 2f;
                    break;
            }
        }
        // This local shadows the field. Later this.cellSizeBase reads the field, not this minimum.
        final float cellSizeBase = Math.min(this.cellWidth, this.cellSizeBase);
        this.layoutWidth = width;
        this.layoutHeight = height;
        this.columnCount = 7;
        this.rowCount = 6;
        // A positive size overrides the icon size. Otherwise it is 70% of the smaller cell side.
        this.iconSizePx = (size > 0 ? size : cellSizeBase * 0.7f);
        this.labelSize = cellSizeBase * 0.63f;

        if (themeColors.hasCalendarBorderColor()) {
            this.topPadding = cellSizeBase * 0.3f;
            this.smallTextSize = topPadding * 0.8f;
        } else {
            this.topPadding = cellSizeBase * 0.32f;
            this.smallTextSize = topPadding * 0.7f;
        }
        // This must follow the topPadding assignment above, because getPaddingTop() reads it. It
        // replaces the earlier square height with 6 rows below the paddings.
        if (squareCells) {
            this.cellHeight = cardAreaHeight <= 0
                    ? (height - getPaddingLeft() - getPaddingTop()) / this.rowCount
                    : (height - getPaddingLeft() - getPaddingTop() - cardAreaHeight) / rowCount;
        }
        this.isJapaneseLocale = LocaleHelper.isJapanese(context);
        this.isChineseLocale = LocaleHelper.isChinese(context);
        this.isKoreanLocale = LocaleHelper.isKorean(context);

        firstWeekdayOffset = getFirstDayOffset();
        DimensionConverter dp = this.converter;
        this.titlePaint = PaintFactory.createTextPaint(dp.dpToPx(24), fontSpec, headerFont);
        this.monthLabelPaint = PaintFactory.createSizedPaint(dp.dpToPx(16), fontSpec, font);
        this.weekdayPaint = PaintFactory.createSizedPaint(dp.dpToPx(8), fontSpec, font);
        if (this.isRtl) {
            weekdayPaint.setTextAlign(Paint.Align.RIGHT);
        }

        this.cellBackPaint = new Paint();
        this.cellBorderPaint = new Paint();
        this.cellFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        this.dayNumberPaint = PaintFactory.createAlignedTextPaint(dp.dpToPx(9), Paint.Align.CENTER, fontSpec, headerFont);
        this.rightAlignedPaint = PaintFactory.createAlignedPaint(dp.dpToPx(9), Paint.Align.RIGHT, fontSpec, font);
        this.boldRightPaint = PaintFactory.createAlignedTextPaint(dp.dpToPx(9), Paint.Align.RIGHT, fontSpec, headerFont);
        this.smallRightPaint = PaintFactory.createAlignedPaint(dp.dpToPx(9), Paint.Align.RIGHT, fontSpec, font);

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
        this.thickStrokePaint = PaintFactory.createDefaultStrokePaint(2);

        // The day number is capped at 14dp or half the cell width, then the text is set to 78.6%
        // of that.
        this.dayNumberBaseSize = Math.min(converter.dpToPx(14), cellWidth / 2);
        this.dayNumberTextSize = this.dayNumberBaseSize * 0.786f;

        this.dayNumberPaint = PaintFactory.createTextPaint(dayNumberTextSize * 0.91f, fontSpec, headerFont);
        this.dayNumberPaint.setTextAlign(Paint.Align.CENTER);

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
        boolean adjusted = false;
        // These bands switch at cellSizeBase 48dp (2.4 × 20) and 64dp (3.2 × 20). At 2 px per dp,
        // a 90px cell gives 37.5px, and a 150px cell gives 46.9px with adjusted set.
        if (this.cellSizeBase / 2.4f < baseSize) {
            this.bodyTextSize = this.cellSizeBase / 2.4f;
        } else if (this.cellSizeBase / 3.2f > baseSize) {
            // セルに余裕のある場合
            this.bodyTextSize = this.cellSizeBase / 3.2f;
            adjusted = true;
        } else {
            this.bodyTextSize = baseSize;
        }
        // セル幅以下
        this.bodyTextSize = Math.min(this.bodyTextSize, this.cellWidth);
        // cellInset here is the value held before this call. It is assigned further down.
        this.bodyTextSize *= hasInsets ? (this.cellSizeBase - cellInset) / this.cellSizeBase : 1;
        this.bodyTextSize *= 0.9f;
        // bodyScaleRatio is taken before the 1.3 title enlargement, and textScaleFactor after it.
        this.bodyScaleRatio = bodyTextSize / baseSize;
        if (enlargeTitle) {
            this.bodyTextSize *= 1.3f;
        }
        this.textScaleFactor = bodyTextSize / baseSize;
        this.fitText(titlePaint, bodyTextSize);
        // headerSize is later passed through dpToPx, so it is in dp units.
        this.headerSize = this.textScaleFactor * 16;

        if (adjusted) {
            // In this branch fontScale is applied here and again below. For example, 1.2 gives 10
            // × 4/3 × 1.2 × 1.2 = 19.2.
            this.textSizePx = this.textSizeDp * 1.3333333f * this.fontScale;
            this.lineSpacingPx = this.lineSpacingDp * 1.3333333f * this.fontScale;
        }
        this.textSizePx *= this.fontScale;
        this.lineSpacingPx *= this.fontScale;
        // If the free height fits more than 0.4 of an extra line, maxLines is rounded up and text
        // and spacing shrink to fit. For example, 3.5 lines gives 4 lines with a scale of 0.875 ×
        // 0.92. Otherwise the count is floored, e.g. 3.3 gives 3.
        if ((cellHeight - (dp.dpToPx(headerSize))) / dp.dpToPx(textSizePx + lineSpacingPx) % 1.0f > 0.4) {
            this.maxLines = (int)((cellHeight - (dp.dpToPx(headerSize))) / dp.dpToPx(textSizePx + lineSpacingPx)) + 1;
            final float scaleRate = (cellHeight - (dp.dpToPx(headerSize))) / (dp.dpToPx(textSizePx + lineSpacingPx)) / maxLines;
            this.textSizePx *= (0.92f * scaleRate);
            this.lineSpacingPx *= (0.92f * scaleRate);
        } else {
            this.maxLines = (int)((cellHeight - (dp.dpToPx(headerSize))) / dp.dpToPx(textSizePx + lineSpacingPx));
        }
        this.weekdayPaint.setTextSize(dp.dpToPx(textSizePx));
        if (hasInsets) {
            this.cellInset = dp.dpToPx(insetScale);
            this.labelGap = dp.dpToPx(gapScale);
            this.borderWidth = dp.dpToPx(borderScale);
            // Views under 300 on both sides cap the inset at 1px unless allowSmallInsets is set.
            if (viewWidth < 300 && viewHeight < 300) {
                if (!allowSmallInsets && cellInset > 1) {
                    this.cellInset = 1;
                }
            }
            this.useDefaultLayout = false;
        } else {
            // Without insets every inset-related value is zeroed and the flags are reset, whatever
            // was set before.
            this.allowSmallInsets = false;
            this.hasBorder = false;
            this.cellInset = 0;
            this.labelGap = 0;
            this.borderWidth = 0;
            this.useDefaultLayout = true;
        }
    }

    public void setup(Context context, int width, int height, int size, int cardAreaWidth, int cardAreaHeight) {
        setup(context, width, height, size, cardAreaWidth, cardAreaHeight, null, 0);
    }

    public void setup(Context context, int width, int height, int size) {
        setup(context, width, height, size, -1, -1, null, 0);
    }

    // Needs setup() first, because linePaint and titlePaint are created there.
    public void applyPaint() {
        Paint p = this.linePaint;
        p.setColor(this.titlePaint.getColor());
        p.setAlpha(lineAlpha);
        p.setStrokeWidth(borderWidth);
    }

    protected void fitText(Paint p, float height) {
        fitTextScaled(p, height, 1.0f);
    }

    // Shrinks by 5% per step until the ascent fits 80% of the height, or 85% for the default font.
    // A height of 0 or less leaves the paint untouched.
    protected void fitTextScaled(Paint p, float height, float scale) {
        if (height <= 0) return;

        float fontSize = height * scale;
        float requireHeight = 0.8f * height;
        if (fontSpec != null && fontSpec.isDefaultFont()) {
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

    // This includes extraLeft, while withLeftPadding() does not. Pick the one matching the content
    // being placed.
    public float withLeftOffset(float x) {
        return x + marginLeft + paddingLeft + extraLeft;
    }

    public float withTopOffset(float y) {
        return y + marginTop + paddingTop + extraTop;
    }

    public float withLeftPadding(float x) {
        return x + marginLeft + paddingLeft;
    }

    public float withTopPadding(float y) {
        return y + marginTop + paddingTop;
    }

    public int withMinAlpha(int color) {
        return Color.argb(
                minAlpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    // The alpha is raised to at least minAlpha. With the default minAlpha of 255 the result is
    // always opaque.
    public int withMaxAlpha(int color, int alpha) {
        return Color.argb(
                Math.max(minAlpha, alpha),
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    // A null overrideAlpha falls back to minAlpha, keeping the RGB.
    public int withOverrideAlpha(int color) {
        return overrideAlpha == null ? withMinAlpha(color)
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

    public void setMarginsPx(int hMargin, int vMargin) {
        this.setMargins(hMargin, vMargin, hMargin, vMargin);
    }

    /**
     * 線描画の太さを調整して返す
     * @return ストロークの太さ
     */
    public float getStrokeScale() {
        // The stroke is never below 1px. For example, at 2 px per dp 0.8 becomes 1, and at 3 px
        // per dp it is 1.2.
        return Math.max(converter.dpToPx(0.4f), 1f);
    }
}
