/*
 * Paints one month grid of a calendar onto an Android Canvas: a body background, a title band with
 * month and year labels, a weekday header row, and per-day cells with photos, day numbers, event
 * rows, bars, spans, icons and dots, plus grid lines and frames. drawBody runs the weekday header,
 * the cells and the frame in that order. Cell drawing reads layout.dayBuckets, which
 * expandEventCacheToMemory (reached through isVisible) must fill first for the 42 days from the
 * grid's top-left cell. All sizes, colors and reusable Paint objects live on the CalendarLayout
 * argument, and settings changed on those shared paints stay set for later calls. Frequent
 * Thread.interrupted checks throw InterruptedException so a frame can be abandoned between steps.
 */
package com.quatefen.sdk_ui.view.refill.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.IconStyle;
import com.quatefen.sdk_common.model.ImageMode;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.date.LocaleDateNames;
import com.quatefen.sdk_ui.util.BitmapCache;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.CanvasTextWriter;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.decor.BadgeDrawer;
import com.quatefen.sdk_ui.view.refill.decor.CellDrawer;
import com.quatefen.sdk_ui.view.refill.decor.EventCountDrawer;
import com.quatefen.sdk_ui.view.refill.decor.EventIconDrawer;
import com.quatefen.sdk_ui.view.refill.decor.InfoTextDrawer;
import com.quatefen.sdk_ui.view.refill.decor.OldCalendarTextDrawer;
import com.quatefen.sdk_ui.view.refill.decor.RokuyoTextDrawer;
import com.quatefen.sdk_ui.view.refill.decor.WeekNumberDrawer;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListMap;
import com.quatefen.sdk_ui.view.refill.eventlist.PasonaEventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.view.refill.eventlist.WorkTimeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Month painter built on CellPainter; context, date, style and markDirty come from the superclass,
 * while every geometry and color value is read from the CalendarLayout given to each call.
 */
public class MonthPainter extends CellPainter {

    /**
     * Cell drawers tried in order by drawLabel; the first whose draw returns true ends the loop,
     * so list order is priority: event count, badge, week number, rokuyo, info text, old-calendar
     * text.
     */
    private List<CellDrawer> decorators = new ArrayList<>();
    /**
     * Icon drawer held apart from the decorator list; drawDay calls its drawIcons directly when
     * showEventIcons is on and uses the returned value to shrink the event dots.
     */
    private EventIconDrawer eventPainter;

    /**
     * コンストラクタ
     */
    public MonthPainter(Context context, CalendarDate2 date, EventListCache iconCache) {
        super(context, date, iconCache);
        decorators.add(new EventCountDrawer());
        // Created between the list additions but not added to decorators; the painter passes
        // itself for both constructor arguments.
        eventPainter = new EventIconDrawer(this, this);
        decorators.add(new BadgeDrawer());
        decorators.add(new WeekNumberDrawer());
        decorators.add(new RokuyoTextDrawer());
        decorators.add(new InfoTextDrawer());
        decorators.add(new OldCalendarTextDrawer());
    }

    /**
     * Fills the body background with colorSet.back_color at backgroundAlpha, from the bottom of
     * the title band down to layoutHeight; mini calendars without compact cells get no fill.
     */
    @Override
    public void drawHeader(Canvas canvas, CalendarLayout layout) throws InterruptedException {
        // Thread.interrupted clears the flag as it reports it, so throwing here is the only way
        // the cancellation reaches the caller.
        if(Thread.interrupted()) {
            throw new InterruptedException("drawBackground 1");
        }
        if(layout.miniCalendar && !layout.compactCells) {
            return;
        }

        Paint paint = new Paint();
        paint.setColor(layout.colorSet.back_color);
        paint.setAlpha(layout.backgroundAlpha);
        // Top edge of the fill: with a border color it also skips the weekday header row, e.g.
        // paddingLeft 40 and paddingTop 20 give 60, otherwise 40.
        float v = layout.themeColors.hasCalendarBorderColor() ? layout.getPaddingLeft() + layout.getPaddingTop() : layout.getPaddingLeft();
        // Left and right are pulled in by cellInset, and top and bottom are both moved up by
        // cellInset.
        canvas.drawRect(new RectF(
                layout.toCanvasX(0) + layout.cellInset,
                layout.toCanvasY(v) - layout.cellInset,
                layout.toCanvasX(layout.layoutWidth) - layout.cellInset,
                layout.toCanvasY(layout.layoutHeight) - layout.cellInset), paint);
    }

    /**
     * Paints the title band at the top and the month and year labels over it. Nothing is drawn
     * when showHeader is false. With no date, the labels are skipped.
     */
    @Override
    public void drawFooter(Canvas canvas, CalendarLayout layout) throws InterruptedException {
        // This paints the title band, the counterpart of the body fill that starts where this band
        // ends.
        if(Thread.interrupted()) {
            throw new InterruptedException("drawHeader 1");
        }
        if(!layout.showHeader) {
            return;
        }

        Paint paint = new Paint();
        paint.setColor(layout.themeColors.getHeaderBackColor());
        paint.setAlpha(layout.backgroundAlpha);
        // Same v as drawHeader, so this band and the body fill meet without a gap or overlap; the
        // band's top starts at y 0 with no inset.
        float v = layout.themeColors.hasCalendarBorderColor() ? layout.getPaddingLeft() + layout.getPaddingTop() : layout.getPaddingLeft();
        canvas.drawRect(new RectF(
                layout.toCanvasX(0) + layout.cellInset,
                layout.toCanvasY(0),
                layout.toCanvasX(layout.layoutWidth) - layout.cellInset,
                layout.toCanvasY(v) - layout.cellInset), paint);

        if(Thread.interrupted()) {
            throw new InterruptedException("drawHeader 2");
        }

        if(this.date != null) {
            this.drawHeaderLabels(canvas, layout, this.date.getYear(), this.date.getMonth());
        }
    }

    /**
     * Right-to-left layouts need the label width first: a pass with draw false only moves the
     * writer, layoutWidth minus the x it ends at becomes the start offset, and a second pass
     * draws. Example: width 300 and end x 120 give offset 180.
     */
    private void drawHeaderLabels(Canvas canvas, CalendarLayout layout, int year, int month) {
        float offset = 0;
        if(layout.isRightToLeft()) {
            // 右寄せのため、描画せずに幅を測ってから描画する
            offset = layout.layoutWidth - this.drawHeaderRow(canvas, layout, year, month, 0, false);
        }
        this.drawHeaderRow(canvas, layout, year, month, offset, true);
    }

    /**
     * Lays out the month and year labels with a CanvasTextWriter cursor and returns the cursor's
     * final x, which the measuring pass uses as the row's extent. One layout prints the month and
     * year numbers with unit strings; the other prints a month name and the year number.
     */
    private float drawHeaderRow(Canvas canvas, CalendarLayout layout, final int year, final int month, float offsetX, boolean draw) {
        CanvasTextWriter writer;

        // 月・年ラベル
        if(layout.font == null) {
            writer = new CanvasTextWriter(canvas);
        } else {
            // With a configured font, its typeface resolved through the context is used; otherwise
            // the writer's defaults apply.
            writer = new CanvasTextWriter(canvas, layout.font, layout.font.getTypeface(context));
        }

        // Color only matters when painting; the measuring pass skips it.
        if(draw) {
            writer.setColor(layout.themeColors.getTitleColor());
        }
        writer.setDrawing(draw);
        // The cursor starts 3dp in from the header's left plus offsetX, on a baseline 4dp above
        // getPaddingLeft().
        writer.setPosition(layout.toHeaderX(
                layout.metrics.dpToPx(3)) + offsetX,
                layout.toHeaderY(layout.getPaddingLeft() - layout.metrics.dpToPx(4) * 1f + 0));
        // Numbers-with-units layout only when a locale is set and short month names are off; all
        // other cases fall to the month-name layout.
        if(layout.isLocaleSet() && !layout.shortMonthName) {
            // 月・年を数字と単位で描画
        	float textSize = layout.headerTextSize;
            writer.moveY(-layout.getPaddingLeft() * 0.05f);
        	// Right-to-left puts the year first, then a 1dp gap, then the month, mirroring the
        	// left-to-right order below.
        	if(layout.isRightToLeft()) {
	            this.drawYearLabel(layout, writer, textSize, year);
	            writer.moveX(layout.metrics.dpToPx(1));
	            this.drawMonthLabel(layout, writer, textSize, month);
        	} else {
	            this.drawMonthLabel(layout, writer, textSize, month);
	            writer.moveX(layout.metrics.dpToPx(1));
	            this.drawYearLabel(layout, writer, textSize, year);
        	}
        } else {
            writer.moveY(layout.metrics.dpToPx(-5));
            writer.moveX(layout.metrics.dpToPx(3));

            // Month names use 63% of headerTextSize, e.g. a 40px header gives 25.2px.
            float textSize = layout.headerTextSize * 0.63f;
            CalendarTime time = new CalendarTime();
            time.setDate(1, month, year);
            // Inside this branch a set locale implies shortMonthName, so the short name is chosen
            // exactly when a locale is set.
            String monthName = (layout.isLocaleSet() && layout.shortMonthName) ? QuatefenDateUtils.getMonthShortName(context, time) : QuatefenDateUtils.getMonthName(context, time);
            // Mirrored layouts print the year first and then the month name, both at yearTextSize.
            if(layout.mirrored) {
                String yearText = String.valueOf(year);

                // Year text scales with the title band height, e.g. getPaddingLeft() 40 gives
                // 17px.
                float yearTextSize = layout.getPaddingLeft() * 0.425f;
                writer.setTextSize(yearTextSize);

                writer.drawText(yearText);

                writer.setTextSize(yearTextSize);
                writer.moveX(layout.metrics.dpToPx(4));

                writer.moveX(layout.metrics.dpToPx(8));
                writer.moveY(layout.metrics.dpToPx(-0.5f));
                writer.setTextSize(yearTextSize);
                writer.moveY(-layout.getPaddingLeft() * 0.05f);
                writer.drawText(monthName);
                writer.moveX(layout.metrics.dpToPx(4));

            } else {
                // Left-to-right: month name at the name size, an 8dp gap with a 0.5dp rise, then
                // the year at the smaller year size.
                writer.setTextSize(textSize);
                writer.moveY(-layout.getPaddingLeft() * 0.05f);
                writer.drawText(monthName);

                writer.moveX(layout.metrics.dpToPx(8));
                writer.moveY(layout.metrics.dpToPx(-0.5f));

                String yearText = String.valueOf(year);
                float yearTextSize = layout.getPaddingLeft() * 0.425f;
                writer.setTextSize(yearTextSize);
                writer.drawText(yearText);
                writer.setTextSize(yearTextSize);
                writer.moveX(layout.metrics.dpToPx(4));
            }
        }
        // Final cursor x after the last moveX, including the trailing gap.
        return writer.getX();
    }

    /**
     * 月ラベルを描画
     */
    private void drawMonthLabel(CalendarLayout layout, CanvasTextWriter writer, float textSize, int month) {
        // Unit string printed after the month digits, read from string resources on each call.
        String monthNum = context.getString(ResourceIds.StringResIds.quatefen_res_month);

        // 月数字
        writer.setTextSize(textSize);

        // 補正
        float dx = 0;
        // Left-to-right only: pushes the digits right so they end near 75% of getPaddingLeft().
        // With 40 and a 18px-wide number, dx = 30 - 18 = 12; wider numbers clamp to 0.
        if(!layout.isRightToLeft()) {
            dx = Math.max(layout.getPaddingLeft() * 0.75f - writer.measureText(String.valueOf(month + 1)), 0);
        }
        writer.moveX(dx);
        writer.useBoldTypeface();
        // Prints month + 1, so a month value of 0 shows as 1.
        writer.drawText(String.valueOf(month + 1));

        // 単位：月
        writer.setTextSize(textSize * 0.4f);
        writer.moveX(layout.metrics.dpToPx(3));
        writer.moveY(-layout.metrics.dpToPx(1.5f));
        writer.useNormalTypeface();
        writer.drawText(monthNum);
        writer.setTextSize(textSize);
        writer.moveY(layout.metrics.dpToPx(1.5f));
        writer.moveX(layout.metrics.dpToPx(4));
    }

    /**
     * 年ラベルを描画
     */
    private void drawYearLabel(CalendarLayout layout, CanvasTextWriter writer, float textSize, int year) {
        // Year digits use 55% of textSize and the unit 40%; the vertical moves sum to -1 - 0.5 +
        // 1.5 = 0dp, so the baseline returns to where it started.
        String yearNum = context.getString(ResourceIds.StringResIds.quatefen_res_year);

        writer.moveY(-layout.metrics.dpToPx(1));
        writer.useBoldTypeface();
        // 年数字
        writer.setTextSize(textSize * 0.55f);
        writer.drawText(String.valueOf(year));

        // 単位：年
        writer.setTextSize(textSize * 0.4f);
        writer.moveX(layout.metrics.dpToPx(2));
        writer.moveY(-layout.metrics.dpToPx(0.5f));
        writer.useNormalTypeface();
        writer.drawText(yearNum);
        writer.setTextSize(textSize);
        writer.moveX(layout.metrics.dpToPx(4));
        writer.moveY(layout.metrics.dpToPx(1.5f));
    }

    /**
     * Weekday header first, then cells, then the frame; the frame is left out for mini calendars.
     */
    public void drawBody(Canvas canvas, CalendarLayout layout) throws InterruptedException {
        if(Thread.interrupted()) {
            throw new InterruptedException("drawBody 1");
        }

        // 曜日ヘッダー描画
        this.drawIcon(canvas, layout);

        if(Thread.interrupted()) {
            throw new InterruptedException("drawBody 2");
        }

        // 日付セル描画
        this.drawBadge(canvas, layout);

        if(!layout.miniCalendar) {
            // 外枠描画
            this.drawMark(canvas, layout);
        }
    }

    /**
     * Draws one weekday header cell per column: background and optional border only in flat mode
     * (no calendar border color), and the weekday name centered in every column.
     */
    @Override
    public void drawIcon(Canvas canvas, CalendarLayout layout) throws InterruptedException {
        if(!layout.showWeekHeader) {
            return;
        }
        Paint paint = new Paint();
        RectF target = new RectF();

    	LocaleDateNames dateNames = QuatefenDateUtils.getInstance().getLocalizedNames(context);
        boolean flat = !layout.themeColors.hasCalendarBorderColor();
        for(int i=0; i<layout.columns + layout.extraColumns; i++) {
            // Mirroring flips only the screen column; the weekday still follows i, so with 7
            // columns the first weekday lands in column 6.
            int column = layout.mirrored ? layout.columns + layout.extraColumns - 1 - i : i;
            if(Thread.interrupted()) {
                throw new InterruptedException("drawWeekHeader 1");
            }

            // 曜日ヘッダーの背景
            int cell = layout.toWeekday(layout.weekStart + i);
            float h = layout.cellWidth * column;
            paint.setColor(layout.adjustColor(layout.themeColors.getSectionWeekTextColor(cell)));
            paint.setAlpha(layout.backgroundAlpha);
            String weekdayName = !layout.altWeekdayNames ? dateNames.shortWeekdays[cell] : dateNames.altWeekdays[cell];
            // The right edge is rounded after adding 1px so adjacent header cells overlap slightly
            // instead of leaving seams.
            target.set(
                    layout.toCanvasX(h)+ layout.cellInset,
                    layout.toCanvasY(layout.getPaddingLeft()),
                    layout.toCanvasX((float)Math.round(h + layout.cellWidth + 1))- layout.cellInset,
                    layout.toCanvasY(layout.getPaddingLeft() + layout.getPaddingTop()) - layout.cellInset);
            // layout.linePaint is shared; the stroke style and color set here stay on it for later
            // users.
            Paint strokePaint = layout.linePaint;
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(layout.colorSet.getWeekHeaderTextColor(cell));

            // Header backgrounds follow the layout's anti-alias switch.
            if (layout.antiAlias) {
                paint.setAntiAlias(true);
            } else {
                paint.setAntiAlias(false);
            }

            if(flat) {
                if (layout.cellRound) {
                    canvas.drawRoundRect(target, layout.cornerRadius, layout.cornerRadius, paint);
                    if(layout.cellBorder) {
                        canvas.drawRoundRect(target, layout.cornerRadius, layout.cornerRadius, strokePaint);
                    }
                } else {
                    canvas.drawRect(target, paint);
                    if(layout.cellBorder) {
                        canvas.drawRect(target, strokePaint);
                    }
                }
            }

            // 曜日名
            Paint textPaint = layout.weekdayPaint;
            textPaint.setTextSize(layout.weekTextSize);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative, so this sum is usually negative and subtracting half of it
            // lowers the baseline. Example: paddingTop 30, ascent -12, descent 3 give textHeight
            // -9 and y = 15 + 4.5 before the density offset.
            float textHeight = metrics.ascent + metrics.descent;
            float y = layout.getPaddingTop()/2 - textHeight/2 + DensityUtil.getTextOffset(context, textPaint, layout.isLocaleSet())/2;
            // With a calendar border color the name is raised a further 2dp.
            if(layout.themeColors.hasCalendarBorderColor()) {
                y -= layout.metrics.dpToPx(2);
            }
            textPaint.setColor(layout.colorSet.getWeekHeaderTextColor(cell));
            // Centers the name in its column by subtracting half its measured width from the
            // column's middle.
            float x = h + layout.cellWidth / 2 - textPaint.measureText(weekdayName) / 2;
            // WeekDays
            canvas.drawText(weekdayName, layout.toCanvasX(x), layout.toCanvasY(layout.getPaddingLeft()) + y, textPaint);
        }
    }

    /**
     * Draws the outer frame: compact non-mini layouts return at once, mini calendars get a rounded
     * outline, others get a line under the weekday header only when a border color exists.
     */
    @Override
    public void drawMark(Canvas canvas, CalendarLayout layout) throws InterruptedException {
        if(layout.compactCells && !layout.miniCalendar) {
            return;
        }

        {
            // 外枠を線で描画
            Paint paint = layout.framePaint;
            paint.setAntiAlias(true);
            paint.setColor(layout.themeColors.getCalendarBorderColor());
            if(layout.themeColors.hasCalendarBorderColor()) {
                // Border-colored themes use a 0.7dp stroke, others 0.6dp.
                paint.setStrokeWidth(layout.metrics.dpToPx(0.7f));
            } else {
                paint.setStrokeWidth(layout.metrics.dpToPx(0.6f));
            }

            if(layout.miniCalendar) {
                // Mini calendars draw the frame at alpha 96 after setColor, since setColor
                // replaces the alpha.
                paint.setAlpha(96);
                // ミニカレンダー
                float linesOffset = layout.themeColors.hasCalendarBorderColor() ? layout.getPaddingTop() : 0;
                canvas.drawRoundRect(new RectF(
                        layout.toCanvasX(0),
                        layout.toCanvasY(layout.getPaddingLeft() + linesOffset - paint.getStrokeWidth()),
                        layout.toCanvasX(layout.cellWidth * (layout.columns + layout.extraColumns)),
                        layout.toCanvasY(layout.layoutHeight - paint.getStrokeWidth())), layout.metrics.dpToPx(1), layout.metrics.dpToPx(1), paint);

            } else {
                // 曜日ヘッダーの下に線を描画
                if(layout.themeColors.hasCalendarBorderColor()) {
                    canvas.drawLine(
                            layout.toCanvasX(0),
                            layout.toCanvasY(layout.getPaddingLeft() + layout.getPaddingTop() - paint.getStrokeWidth()),
                            layout.toCanvasX(layout.cellWidth * (layout.columns + layout.extraColumns)),
                            layout.toCanvasY(layout.getPaddingLeft() + layout.getPaddingTop() - paint.getStrokeWidth()), paint);
                }
            }
        }
    }

    /**
     * True once layout.dayBuckets has been set, which only expandEventCacheToMemory does in this
     * class.
     */
    public boolean hasEventCache(CalendarLayout layout) throws InterruptedException {
        if(Thread.interrupted()) {
            throw new InterruptedException("isExpandEventCacheToMemory 1");
        }
        return layout.dayBuckets != null;
    }

    /**
     * forView true means only the prefetch path is tried, never the marked-only fallback.
     */
    @Override
    public boolean isVisible(CalendarLayout layout) throws InterruptedException {
        return expandEventCacheToMemory(layout, true);
    }

    /**
     * Ensures layout.dayBuckets exists for the grid's 42 days. Without a style it returns false;
     * with a cache already present it returns true. Otherwise style.prefetch is asked for 7 * 6
     * days from the top-left cell and success wraps the style in an EventListMap; on failure only
     * non-view callers try prefetchMarked before giving up.
     */
    public boolean expandEventCacheToMemory(CalendarLayout layout, boolean forView) throws InterruptedException {
        if(Thread.interrupted()) {
            throw new InterruptedException("expandEventCacheToMemory 1");
        }
        if(style == null) {
            return false;
        }
        // The grid's first day, position (0, 0), anchors the 42-day window.
        int julianDay = layout.getJulianDay(new Point2(0, 0));
        if(hasEventCache(layout)) {
            // 既にキャッシュ済み
            return true;
        }

        // 6週分
        if(style.prefetch(julianDay, 7 * 6, forView, layout.eventFilter)) {
            layout.dayBuckets = new EventListMap(style);
            return true;
        } else {
            if(Thread.interrupted()) {
                throw new InterruptedException("expandEventCacheToMemory 2");
            }
            if(forView) {
                return false;
            }
            if(style.prefetchMarked(julianDay, 7 * 6, layout.eventFilter)) {
                layout.dayBuckets = new EventListMap(style);
                return true;
            }
            return false;
        }
    }

    /**
     * Two passes over every cell: backgrounds first, grid lines next (unless compact), then day
     * contents, so lines sit above backgrounds and below numbers and events.
     */
    @Override
    public void drawBadge(Canvas canvas, CalendarLayout layout) throws InterruptedException {
        if(!layout.showDays) {
            // セルを描画しない
            return;
        }

        if(Thread.interrupted()) {
            throw new InterruptedException("drawMonthlyDays 1");
        }
        // Without the event cache, the painter is marked dirty and no cell is drawn.
        // expandEventCacheToMemory is what sets layout.dayBuckets.
        if(!hasEventCache(layout)) {
            markDirty();
            return;
        }

        Point2 position = new Point2(0, 0);
        RectF target = new RectF();
        RectF label = new RectF();
        int julianDay = layout.getJulianDay(position);
        // Buckets are looked up by julian day; the expression row * 7 + column + julianDay turns a
        // grid position into that key, e.g. row 2 column 3 gives the first day + 17.
        Map<Integer, DayBucket> cache = layout.dayBuckets;
        // セルの背景色を描画
        for (int row = 0; row < layout.rows; row++) {
            for (int column = 0; column < layout.columns + layout.extraColumns; column++) {
                if(Thread.interrupted()) {
                    throw new InterruptedException("drawMonthlyDays 2");
                }
                if(cache != null) {
                    position.setCoordinates(column, row);
                    // layout.isHighlighted is passed as forView, which in the background code
                    // widens borders and keeps empty cells.
                    this.drawCellBackgroundInRect(canvas, layout, position, target, label, layout.isHighlighted, cache.get(row * 7 + column + julianDay));
                }
            }
        }

        if(Thread.interrupted()) {
            throw new InterruptedException("drawMonthlyDays 3");
        }
        if(!layout.compactCells) {
            // グリッドを描画
            drawGridLines(canvas, layout);
        }

        // セル（＝イベント）を描画
        for (int row = 0; row < layout.rows; row++) {
            for (int column = 0; column < layout.columns + layout.extraColumns; column++) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("drawMonthlyDays 4");
                }
                if (cache != null) {
                    position.setCoordinates(column, row);
                    // The content pass always draws with forView false and selected false.
                    this.drawCellInRect(canvas, layout, position, target, label, false, cache.get(row * 7 + column + julianDay));
                }
            }
        }
    }

    /**
     * Starts the label as a copy of the cell rectangle, then either draws a check-mark bitmap or
     * runs the decorators.
     */
    @Override
    protected void drawLabel(Canvas canvas, CalendarLayout layout, RectF target, RectF label, DayBucket events, int julianDay) {
        // 文字色を決定 ＋ 描画
        label.set(target);
        // The check mark shows only when drawDay found a matching item for this day and a
        // shared-preferences flag, true when absent, is on.
        if(layout.checkMarked
                && this.context.getSharedPreferences("PASONA_CALENDAR_SET_PREFS", 0).getBoolean("PASONA_VISIBLE", true)) {
            // セル右上にチェックマークを描画
            RectF rectF = new RectF(label.left + label.width() * 0.75f, label.top, label.right, label.top + label.height() * 0.25f);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ResourceIds.ColorIds.pasona_check);
            canvas.drawBitmap(bitmap, null, rectF, null);
        } else {
            // && binds tighter than ||, so compact cells are lifted when the bucket has a scale or
            // when scale or icons are shown at all.
            if(layout.compactCells
                    && (events != null && events.scale != null
                    || layout.showScale || layout.showEventIcons)) {
                // ラベルを一段上に持ち上げる
                label.offset(0, -target.height() * 0.2F);
            }

            // Stops at the first drawer that reports drawing, except EventIconDrawer instances,
            // which let the loop go on to later drawers.
            for (CellDrawer row : decorators) {
                if (row.draw(context, canvas, events, layout, label, julianDay)) {
                    // アイコンは複数描画のため停止しない
                    if(row instanceof EventIconDrawer) {

                    } else {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void drawOutline(Canvas canvas, CalendarLayout layout, RectF target, RectF label) {
        // 今日の日付を囲む四角形を描画
        if (layout.compactCells) {
            // Compact mode marks today with a translucent filled rounded rect and a stronger
            // outline; both reuse layout.markPaint after reset.
            Paint paint = layout.markPaint;
            paint.reset();
            paint.setColor(layout.applyAlpha(layout.colorSet.today_mark_color, 180));
            int alpha = paint.getAlpha();
            paint.setAntiAlias(true);
            // Fill and outline take 25% and 75% of the alpha set by applyAlpha; if that is 180,
            // they get 45 and 135.
            paint.setAlpha((int)(alpha * 0.25));
            // Margin is 10% of the cell height, or 6% when icons are shown, e.g. 80px gives 8px or
            // 4.8px, before a further 1dp inset.
            float margin = (float)target.height() * 0.1F;
            if(layout.compactCells && layout.showEventIcons) {
                margin = (float)target.height() * 0.06F;
            }
            label.set(target.left + margin, target.top + margin, target.right - margin, target.bottom - margin);
            label.inset(layout.metrics.dpToPx(1), layout.metrics.dpToPx(1));
            canvas.drawRoundRect(label, layout.metrics.dpToPx(2), layout.metrics.dpToPx(2), paint);
            paint.setStyle(Paint.Style.STROKE);
            // Outline width scales with the cell, e.g. 90px wide gives a 3px stroke.
            paint.setStrokeWidth((float)target.width() / 30);
            paint.setAntiAlias(true);
            paint.setAlpha((int)(alpha * 0.75));
            canvas.drawRoundRect(label, layout.metrics.dpToPx(2), layout.metrics.dpToPx(2), paint);
        } else {
            // Non-compact mode marks today with a solid bar across the cell top, 90% of
            // dayLabelHeight tall.
            Paint paint = layout.markPaint;
            paint.reset();
            float canvasPadding = layout.compactCells ? layout.metrics.dpToPx(1) : 0;
            paint.setColor(layout.applyAlpha(layout.colorSet.today_mark_color, 180));
            label.set(target.left, target.top, target.right, target.top + layout.dayLabelHeight * 0.9f + canvasPadding);
            canvas.drawRect(label, paint);
        }
    }

    /**
     * Draws the marker of a selected day, with the same inset geometry as the compact today
     * marker.
     */
    private void drawDayCellBackground(Canvas canvas, CalendarLayout layout, RectF cellRect, RectF bounds, int julianDay, DayBucket events) {
        Paint paint = layout.markPaint;
        paint.reset();
        CalendarTime time = new CalendarTime();
        time.setJulianDay(julianDay);

        // 祝日判定
        int week = time.weekday + 1;
        // Color priority: a bucket with hasRepeats takes the red header color at 192, then a
        // weekday with its own cell color at 192, then the action button color or the today color
        // at 128.
        if(events != null
                && events.hasRepeats) {
            // RED
            paint.setColor(ThemeColors.withAlpha(layout.colorSet.week_header_text_color_red, 192));
        } else if(layout.colorSet.isCellColorDifferent(week - 1)) {
            paint.setColor(ThemeColors.withAlpha(layout.colorSet.getWeekHeaderTextColor(time.weekday), 192));
        } else {
            if(layout.colorSet.button_back_color_action != null) {
                paint.setColor(ThemeColors.withAlpha(layout.colorSet.button_back_color_action, 128));
            } else {
                paint.setColor(ThemeColors.withAlpha(layout.colorSet.today_mark_color, 128));
            }
        }
        float margin = cellRect.height() * 0.1F;
        if(layout.compactCells && layout.showEventIcons) {
            margin = cellRect.height() * 0.06F;
        }
        bounds.set(cellRect.left + margin, cellRect.top + margin, cellRect.right - margin, cellRect.bottom - margin);
        bounds.inset(layout.metrics.dpToPx(1), layout.metrics.dpToPx(1));
        canvas.drawRoundRect(bounds, layout.metrics.dpToPx(2), layout.metrics.dpToPx(2), paint);
        // When the selected day is also today an outline is added at 75% of the fill's alpha, e.g.
        // 128 becomes 96.
        if(julianDay == QuatefenDateUtils.getTodayJulianDay()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((float)cellRect.width() / 30);
            paint.setAntiAlias(true);
            paint.setAlpha((int)(paint.getAlpha() * 0.75));
            canvas.drawRoundRect(bounds, layout.metrics.dpToPx(2), layout.metrics.dpToPx(2), paint);
        }
    }

    /**
     * Redraws as selected every grid cell whose julian day equals the given one; null does
     * nothing.
     */
    public void drawDaysMatching(Canvas canvas, CalendarLayout layout, Integer julianDay) {
        if(julianDay == null) {
            return;
        }
        Point2 position = new Point2(0, 0);
        RectF target = new RectF();
        RectF label = new RectF();

        for(position.y = 0; position.y < layout.rows; position.y++) {
            for(position.x = 0; position.x < layout.columns + layout.extraColumns; position.x++) {
                if(ValueUtils.equalsNullable(julianDay, layout.getJulianDay(position))) {
                    try {
                        // events null makes drawDay look the bucket up itself; an interruption
                        // here is caught and ignored, so this method never throws it.
                        drawDay(canvas, layout, position, target, label, false, true, null);
                    } catch (InterruptedException e) { }
                }
            }
        }
    }

    @Override
    protected void drawContent(Canvas canvas, CalendarLayout layout, RectF paddedTarget, RectF label, int julianDay, int dayOfWeek, DayBucket events) {
        // drawDay passes time.day here, so this value is the day of the month and is printed as
        // is.
        final String day = String.valueOf(dayOfWeek);
        // Default placement: 2.5dp scaled by textScale from the left, baseline at 80% of
        // dayLabelHeight, plus 2dp in compact mode.
        float x = paddedTarget.left + layout.metrics.dpToPx(2.5F) * layout.textScale;
        float y = paddedTarget.top + layout.dayLabelHeight * 0.8F + (layout.compactCells ? layout.metrics.dpToPx(2) : 0);

        Paint labelPaint = layout.dayNumberPaint;
        Paint paint = layout.markPaint;
        if(layout.compactCells) {
            float labelSize = layout.dayTextSize * 0.4F;
            labelPaint.setTextSize(labelSize);
            // This alignment stays on the shared layout.dayNumberPaint after this call.
            labelPaint.setTextAlign(Paint.Align.CENTER);

            x = paddedTarget.left + paddedTarget.width() / 2;
            y = paddedTarget.top + labelSize;
            // Example: height 80 and label size 12 give y = top + 12 + 20 = 32, and lifting for
            // scale or icons subtracts 16 to give 16.
            y = y + (float)paddedTarget.height() / 4;
            if((events != null && events.scale != null)
                    || (layout.showScale || layout.showEventIcons)) {
                // ラベルを一段上に持ち上げる
                y = y - paddedTarget.height() * 0.2F;
            }
        }

        // 日記がある日は日付の下に枠をつける
        if(layout.showEvents && layout.iconStyle.equals(IconStyle.DEFAULT)) {
            if(events == null) {
                events = findEvent(julianDay, layout);
            }
            if(events != null && events.hasDiary) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setColor(layout.applyAlpha(layout.colorSet.diary_mark_color, 180));
                // The marker spans 50% to 90% of dayLabelHeight and the width of "99" plus 2dp, so
                // one- and two-digit days get the same size box.
                label.set(
                        paddedTarget.left + layout.metrics.dpToPx(2),
                        paddedTarget.top + layout.dayLabelHeight * 0.5f + layout.metrics.dpToPx(2),
                        paddedTarget.left + layout.metrics.dpToPx(4) + labelPaint.measureText("99"),
                        paddedTarget.top + layout.dayLabelHeight * 0.9f - layout.metrics.dpToPx(1));
                canvas.drawRoundRect(label, layout.metrics.dpToPx(2), layout.metrics.dpToPx(2), paint);
            }
        }

        // 日付番号を描画
        canvas.drawText(day, x, y + layout.fontOffsetY, labelPaint);
    }

    /**
     * Draws a multi-day event bar starting in this cell and stretching right (or left when
     * mirrored) over the days it covers, with its title clipped to the bar.
     */
    private void drawEventBar(Canvas canvas, CalendarLayout layout, Point2 position, RectF target, RectF bounds, EventItem event, int julianDay, boolean forView, float offsetY, float lineHeight) {
        float w = layout.cellWidth - layout.cellInset * 2;
        String title = event.title;
        int days;
        if(layout.currentMonthOnly) {
            // Days covered, capped by the columns left in the row: a 5-day event in column 4 of 7
            // gives min(5, 3) = 3; view mode forces 1.
            days = Math.min(event.getLimitFor(julianDay), layout.columns + layout.extraColumns - position.x);
        } else {
            days = Math.min(event.getValueFor(julianDay), layout.columns + layout.extraColumns - position.x);
        }
        if(forView) {
            days = 1;
        }
        // Top becomes target.top + 2dp + eventTextTop + lineHeight * row, because offsetY is
        // lineHeight * (row + 1) and this subtracts one lineHeight; row 0 sits at 2dp +
        // eventTextTop.
        float y = layout.metrics.dpToPx(2) - lineHeight;
        if(layout.mirrored) {
            // Each extra day adds one cell width w; the 2dp left start and 4dp right cut keep gaps
            // to the neighbouring bars.
            bounds.set(target.left + layout.metrics.dpToPx(2) - w * (days - 1), target.top + y + layout.metrics.dpToPx(layout.eventTextTop) + offsetY, target.left + layout.metrics.dpToPx(2) + w - layout.metrics.dpToPx(4), y + target.top + layout.metrics.dpToPx(layout.eventTextTop) + offsetY + lineHeight);
        } else {
            bounds.set(target.left + layout.metrics.dpToPx(2), target.top + y + layout.metrics.dpToPx(layout.eventTextTop) + offsetY, target.left + layout.metrics.dpToPx(2) + w - layout.metrics.dpToPx(4) + w * (days - 1), y + target.top + layout.metrics.dpToPx(layout.eventTextTop) + offsetY + lineHeight);
        }
        boolean inverse = false;
        // Inverse colors apply to unflagged events that are archived or when the layout asks for
        // inversion; inverse bars skip the outline and use the cell background color for text.
        if(!event.isFlagged() && (event.isArchived() || layout.invertEventColors)) {
            inverse = true;
        }
        applyColors(event, layout, false, inverse);

        {
            canvas.drawRoundRect(bounds, 3, 3, layout.fillPaint);
            if(!inverse) {
                canvas.drawRoundRect(bounds, 3, 3, layout.strokePaint);
            }

            // テキストを矩形で切り取る
            float left = target.left + layout.metrics.dpToPx(3);
            float top = target.top + layout.metrics.dpToPx(layout.eventTextTop);
            float width = w - layout.metrics.dpToPx(5) + w * (days - 1);
            // Clips horizontally to the bar's extent and vertically to the whole view, and restore
            // pops it after the title.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            if(layout.mirrored) {
                canvas.clipRect(left + w - layout.metrics.dpToPx(5) - width, layout.toCanvasY(0), left + w - layout.metrics.dpToPx(5), layout.toCanvasY(layout.viewHeight));
            } else {
                canvas.clipRect(left, layout.toCanvasY(0), left + width, layout.toCanvasY(layout.viewHeight));
            }

            if(inverse) {
                layout.eventTextPaint.setColor(layout.colorSet.cell_back_color);
            } else {
                int textColor = resolveColor(layout, event);
                layout.eventTextPaint.setColor(textColor);
            }
            // Mirrored titles start at the right end of the clip.
            canvas.drawText(title, layout.mirrored ? left + w - layout.metrics.dpToPx(5) : left, top + offsetY, layout.eventTextPaint);
            canvas.restore();
        }
    }

    /**
     * Draws a pinned event as a thin 2.5dp color strip along the cell bottom, spanning the covered
     * days like drawEventBar.
     */
    public void drawEventSpan(Canvas canvas, CalendarLayout layout, Point2 position, RectF target, RectF bounds, EventItem event, int julianDay, boolean forView, float offsetY, float lineHeight) {
        float w = layout.cellWidth - layout.cellInset * 2;
        int days = Math.min(layout.currentMonthOnly ? event.getLimitFor(julianDay) : event.getValueFor(julianDay), layout.columns + layout.extraColumns - position.x);
        if(forView) {
            days = 1;
        }
        float h = layout.metrics.dpToPx(2.5F);
        applyColors(event, layout);

        {
            // カラーバーを角丸枠に描画
            Paint mask = layout.spanPaint;
            mask.setAntiAlias(true);
            mask.setColor(layout.fillPaint.getColor());
            // Fill color from applyColors with alpha forced to 192.
            mask.setAlpha(192);
            if(layout.mirrored) {
                bounds.set(target.left + layout.metrics.dpToPx(2) - w * (days - 1), target.top, target.left + layout.metrics.dpToPx(2) + w - layout.metrics.dpToPx(4), target.top + h);
            } else {
                bounds.set(target.left + layout.metrics.dpToPx(2), target.top, target.left + layout.metrics.dpToPx(2) + w - layout.metrics.dpToPx(4) + w * (days - 1), target.top + h);
            }

            // 開始・終了時刻に応じてカラーバーを内側に詰める
            float paddingLeft = 0;
            float paddingRight = 0;

            // Recurring holidays are never trimmed to their times.
            boolean isHoliday = event.isRecurring() && event.isHoliday();
            if(!isHoliday) {
                if (event.hasStateFor(julianDay) && event.hasStartTime()) {
                    // Start and end times are minutes of the day: with a 100px inner width, start
                    // 360 trims 25px on the left, and end 1080 trims (1440 - 1080) / 1440 = 25% on
                    // the right.
                    paddingLeft = (w - layout.metrics.dpToPx(2) * 2) * (event.getStartTime() / 1440f);
                }
                // The right trim checks the last covered day, julianDay + days - 1.
                if (event.hasMarkFor(julianDay + days - 1) && event.hasEndTime()) {
                    paddingRight = (w - layout.metrics.dpToPx(2) * 2) * ((1440 - event.getEndTime()) / 1440f);
                }
            }

            bounds.left += paddingLeft;
            bounds.right -= paddingRight;

            // テキストと高さを合わせる
            bounds.top += layout.cellHeight - h - layout.metrics.dpToPx(2);
            bounds.bottom += layout.cellHeight - h - layout.metrics.dpToPx(2);
            canvas.drawRoundRect(bounds, layout.metrics.dpToPx(2), layout.metrics.dpToPx(2), mask);
        }
    }

    /**
     * Draws the hidden-events marker: a filled triangle in the cell's bottom-right corner outlined
     * in the cell background color.
     */
    @Override
    protected void drawSimpleCell(Canvas canvas, CalendarLayout layout, Point2 position) {
        float margin = layout.metrics.dpToPx(1);
        // Legs are 16% of the cell size after a 1dp margin, e.g. 100x80 with a 3px margin gives
        // about 15.5px by 12.3px.
        float w = layout.getCellWidth() - margin;
        float h = layout.getCellHeight() - margin;

        float lx = layout.getCellLeft(position);
        float ly = layout.getCellTop(position);
        Paint paint = layout.markPaint;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Border color for bar events when set, otherwise the title color.
        if(layout.colorSet.bar_event_border_color != null) {
            paint.setColor(layout.colorSet.bar_event_border_color);
        } else {
            paint.setColor(layout.colorSet.title_color);
        }
        // セル右下に三角形を描画
        Path path = new Path();
        path.moveTo(lx + w, ly + h);
        path.lineTo(lx + w, ly + h - h * 0.16f);
        path.lineTo(lx + w - w * 0.16f, ly + h);
        path.close();
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(layout.colorSet.cell_back_color);
        paint.setStrokeWidth(layout.metrics.dpToPx(0.7F));
        canvas.drawPath(path, paint);
    }

    /**
     * セルの背景色を描画
     * @param forView 選択表示
     * @param events イベントキャッシュ
     */
    @Override
    protected void drawCellBackgroundInRect(Canvas canvas, CalendarLayout layout, Point2 position, RectF target, RectF empty, boolean forView, DayBucket events) throws InterruptedException {
        // Compact cells get a background only in view mode.
        if(layout.compactCells && !forView) {
            return;
        }
        int julianDay = layout.getJulianDay(position);

        // キャッシュの検索
        if(events == null) {
            events = findEvent(julianDay, layout);
        }

        // With cellNoEventTrans, empty cells keep whatever lies beneath unless drawn for view.
        if(layout.cellNoEventTrans && !forView && (events == null || events.getItemCount() == 0)) {
            // イベントの存在しないセルは描画をスキップ(forView時は選択表示のためスキップしない)
            return;
        }

        // 矩形領域を導出
        layout.getCellRect(target, position);

        // 背景画像を描画したか
        boolean bgDrawn = false;

        // A photo is drawn when photos are on, the image mode is DEFAULT and the bucket label is
        // non-empty; the label is parsed as a Uri.
        if(layout.showPhotos && layout.imageMode.equals(ImageMode.DEFAULT)
                && events != null && !TextUtils.isEmpty(events.label)) {
            Uri uri = Uri.parse(events.label);

            empty.set(target);
            if (forView) {
                empty.inset(1, 1);
            }

            // 画像の要求サイズ
            int requiredWidth = Math.round(target.width() * 2);
            int requiredHeight = Math.round(target.height() * 2);
            Bitmap image = BitmapCache.getInstance().loadBitmapFromUriDefault(uri, requiredWidth, requiredHeight, Bitmap.Config.RGB_565, true, this);

            // 背景画像を描画
            if(image != null && !image.isRecycled()) {
                bgDrawn = true;
                // セルを覆うように拡大し中央に配置
                float scale = Math.min(target.width(), target.height()) / Math.min(image.getWidth(), image.getHeight());
                int width = Math.round(image.getWidth() * scale);
                int height = Math.round(image.getHeight() * scale);

                // The finally restore keeps the canvas save stack balanced even if drawing throws.
                canvas.save();
                try {
                    canvas.clipRect(empty);

                    Matrix m = new Matrix();
                    m.reset();
                    m.postScale(scale, scale);
                    m.postTranslate(
                            empty.left + Math.round((empty.width() - width) / 2),
                            Math.round(empty.top + (empty.height() - height) / 2));
                    canvas.drawBitmap(image, m, layout.bitmapPaint);
                } finally {
                    canvas.restore();
                }
            }
        }

        // セルの配色を決定
        layout.colorizer.applyColors(layout, events, julianDay, forView, false);
        layout.updatePaints();

        // 背景色の描画
        if (layout.antiAlias) {
            layout.cellBackPaint.setAntiAlias(true);
        } else {
            layout.cellBackPaint.setAntiAlias(false);
        }
        // View mode uses a 2dp border, otherwise 1dp.
        if(forView) {
            layout.cellBorderPaint.setStrokeWidth(layout.metrics.dpToPx(2));
        } else {
            layout.cellBorderPaint.setStrokeWidth(layout.metrics.dpToPx(1));
        }

        // 背景を描画
        if(!bgDrawn) {
            if (layout.cellRound) {
                canvas.drawRoundRect(target, layout.cornerRadius, layout.cornerRadius, layout.cellBackPaint);
            } else {
                canvas.drawRect(target, layout.cellBackPaint);
            }
        }

        {
            // 領域を外枠で囲む
            empty.set(target);
            if (forView) {
                // View mode grows the border rectangle by 1px on each side.
                empty.inset(-1, -1);
            }
            // Square cells get a border in view mode even without cellBorder; rounded cells only
            // with cellBorder.
            if(!layout.compactCells) {
                if (layout.cellRound) {
                    if (layout.cellBorder) {
                        canvas.drawRoundRect(empty, layout.cornerRadius, layout.cornerRadius, layout.cellBorderPaint);
                    }
                } else {
                    if (layout.cellBorder || forView) {
                        canvas.drawRect(empty, layout.cellBorderPaint);
                    }
                }
            }
        }
    }

    /**
     * Per-cell pipeline: marker, day number, event rows, icons, check-mark label, hidden marker
     * and dots, with colors set once per cell by the colorizer.
     */
    private void drawDay(Canvas canvas, CalendarLayout layout, Point2 position, RectF target, RectF label, boolean forView, boolean selected, DayBucket events) throws InterruptedException {
        int julianDay = layout.getJulianDay(position);
        CalendarTime time = new CalendarTime();
        time.setJulianDay(julianDay);
        // With currentMonthOnly, days of other months are left blank.
        if(layout.currentMonthOnly && !layout.isInCurrentMonth(time)) {
            // 現在月に所属しない日付は描画しない
            return;
        }

        final float lineHeight = layout.getLineHeight();
        // 矩形領域を導出
        layout.getCellRect(target, position);

        // キャッシュの検索
        if(events == null) {
            events = findEvent(julianDay, layout);
        }

        // セルの配色を決定
        layout.colorizer.applyColors(layout, events, julianDay, forView, selected);

        // Selected cells get the selection marker in place of the today outline.
        if(selected) {
            drawDayCellBackground(canvas, layout, target, label, julianDay, events);

        } else {
            // 今日日付を囲む四角形を描画
            if (julianDay == QuatefenDateUtils.getTodayJulianDay()) {
                drawOutline(canvas, layout, target, label);
            }
        }

        /** 日付番号の描画 */
        drawContent(canvas, layout, target, label, julianDay, time.day, events);

        int rowCount = 0;	// 行を使った予定の数
        List<SortableItem> dayItems = events != null ? events.getItemList() : null;

        /** 予定を描画 */
        if(layout.showEvents && dayItems != null){

            // The row registry is rebuilt for each day from the labels of EventItem and
            // WorkTimeEvent items before rows are assigned.
            layout.clearEventRows();
            for(SortableItem item : dayItems) {
                if(item instanceof EventItem || item instanceof WorkTimeEvent) {
                    layout.addEventRow(item.getLabel());
                }
            }

            for(int index = 0; index < dayItems.size(); index++) {
                try {
                    SortableItem item = dayItems.get(index);
                    // These item types never take a row and do not increase rowCount.
                    if(item instanceof PasonaEventItem) {
                        continue;
                    } else if(item instanceof WorkTimeEvent) {
                        // 業務時間は描画しない
                        continue;
                    }
                    if(!(item instanceof EventItem)) {
                        continue;
                    }
                    EventItem event = (EventItem) item;
                    if(event.isFinished()) {
                        continue;
                    }

                    // Text color is resolved before the skip checks below, so resolveColor runs
                    // for every unfinished EventItem.
                    final int textColor = resolveColor(layout, event);
                    if(event.isNoTitle()) {
                        continue;
    				} else if(event.isDiary()) {
    					// 日記のタイトルは描画しない
                        continue;
                    } else if(CalendarSource.QUATEFEN_WEATHER.equals(CalendarSource.valueOfSelf(event.event.calendarType))) {
                        // Weather
                        continue;
                    }
                    String title = event.title;
                    if(TextUtils.isEmpty(title)) {
                        // タイトル未記入は描画しない
                        continue;
                    }
                    layout.eventTextPaint.setColor(textColor);

                    int row;
                    // Pinned events use the current rowCount and never raise it, so they do not
                    // push later events down.
                    if(event.isPinned()) {
                        row = rowCount;
                    } else {
                        // 何行目の予定か
                        row = layout.findEventRow(event.getDetail(), rowCount);
                    }
                    // Rows at or past maxEventRows are not drawn but still counted, e.g. with 3
                    // rows only rows 0 to 2 appear.
                    boolean visible = row < layout.maxEventRows;
                    float offset = lineHeight * (row + 1);

                    if(event.isPinned()) {
                        // 週の先頭、開始日、月初のみ描画する
                        final boolean spans = (position.x == 0 || forView || event.hasFlagFor(julianDay) || (layout.currentMonthOnly && time.day == 1));
                        if(spans && visible) {
                            drawEventSpan(canvas, layout, position, target, label, event, julianDay, forView, offset, lineHeight);
                        }
                    } else if(event.isSetFor(layout.barItem)) {
                        // 週の先頭、開始日、月初のみ描画する
                        if(position.x == 0 || forView || event.hasFlagFor(julianDay) || (layout.currentMonthOnly && time.day == 1)) {
                            // Recording the row outside view mode lets later cells of the same
                            // event find the same row.
                            if(!forView) {
                                layout.setEventRow(event.getDetail(), row);
                            }
                            if(visible) {
                                drawEventBar(canvas, layout, position, target, label, event, julianDay, forView, offset, lineHeight);
                            }
                        }
                    } else if(visible) {
                        // タイトルをセル幅で切り取って描画
                        float left = target.left + layout.metrics.dpToPx(3);
                        float top = target.top + layout.metrics.dpToPx(layout.eventTextTop);
                        float width = target.width() - layout.metrics.dpToPx(5);
                        canvas.save(Canvas.CLIP_SAVE_FLAG);
                        if(layout.mirrored) {
                            canvas.clipRect(left + width, layout.toCanvasY(0), left, layout.toCanvasY(layout.viewHeight));
                        } else {
                            canvas.clipRect(left, layout.toCanvasY(0), left + width, layout.toCanvasY(layout.viewHeight));
                        }
                        // Mirrored text starts at the clip's right edge.
                        if(layout.mirrored) {
                            left += width;
                        }
                        canvas.drawText(title, left, top + offset, layout.eventTextPaint);
                        canvas.restore();
                    }

                    // Counts every non-pinned event that reached this point, drawn or not, which
                    // hasHiddenEvents uses below.
                    if(!event.isPinned()) {
                        rowCount ++;
                    }
                } catch (IndexOutOfBoundsException e) {
                    // An index error skips just that item; the loop continues.
                    e.printStackTrace();
                }
            }
        }

        if(events != null) {
            // The number of row-using events is kept on the bucket as eventRowCount.
            events.eventRowCount = rowCount;
        }

        /** データ付きアイコンを描画 */
        int priority = layout.showEventIcons ? eventPainter.drawIcons(context, canvas, events, layout, target, julianDay, true) : 0;

        // checkMarked is per-cell state: set just before drawLabel when an item matches this day,
        // and cleared right after so it does not leak into the next cell.
        layout.checkMarked = false;
        if(events != null) {
        	for(SortableItem item : events.getItemList()) {
		        if(item instanceof PasonaEventItem
				        && ((PasonaEventItem) item).getDayKey() == julianDay) {
		            layout.checkMarked = true;
		        	break;
		        }
		    }
        }

        drawLabel(canvas, layout, target, label, events, julianDay);

        layout.checkMarked = false;
        // Draws the corner triangle when the layout judges rowCount to exceed the visible rows.
        if(layout.hasHiddenEvents(Integer.valueOf(rowCount))) {
            drawSimpleCell(canvas, layout, position);
        }

        // Compact mode shows one dot per event that passes the filters below.
        if(layout.compactCells && events != null) {
	        // イベント数に応じてドットを描く
	        List<SortableItem> items = events != null ? events.getItemList() : null;

            int count = 0;
            if(items != null) {
                for (SortableItem item : items) {
                    if (item instanceof PasonaEventItem
                            || item instanceof WorkTimeEvent) {
                        continue;
                    }
                    // Every item other than PasonaEventItem and WorkTimeEvent is cast to EventItem.
                    // Any other SortableItem type here throws ClassCastException.
                    EventItem event = (EventItem) item;
                    if (CalendarSource.QUATEFEN_WEATHER.equals(CalendarSource.valueOfSelf(event.event.calendarType))) {
                        // Weather
                        continue;
                    } else if (event.isRepeated()) {
                        continue;
                    } else if (layout.showEventIcons && event.isMultiDay()) {
                        // 複数日は描画しない
                        continue;
                    }
                    count++;
                }
            }
	        layout.fillPaint.setAntiAlias(true);
	        // Dots share 60% of the width starting at 20%: four dots in a 100px cell are 15px
	        // apart with centers at 27.5, 42.5, 57.5, 72.5; one dot sits at 50.
	        if(count > 0) {
		        float left = target.left + layout.cellWidth * 0.2F;
		        float y = target.top + layout.cellHeight * 0.8F;
		        // Dot diameter is cellWidth / 13.5, or / 17.5 when icons report priority 1.
		        float ow = layout.cellWidth / 13.5F;
                float width = layout.cellWidth * 0.6F;
		        float w = width / count;

		        if(priority == 1) {
		        	// アイコンが出ている場合はドットを縮小する
		        	y -= layout.cellHeight * 0.03F;
		        	ow = layout.cellWidth / 17.5F;
		        }
		        // The dot row moves up by 0.8 diameters when any extra label option is on, and by
		        // 20% of the cell height with a scale or icons.
		        if(layout.checkMarked || layout.showWeekNumber || layout.showRokuyo || layout.showOldCalendar || layout.showIslamicCalendar || layout.showScale || layout.showEventIcons) {
                    // ラベル表示時はドットを上へ移動
                    y -= 0.8F * ow;
                }
                if(events != null && events.scale != null
                        || (layout.showScale || layout.showEventIcons)) {
	                y -= target.height() * 0.2F;
                }
                // Two dots use 40% starting at 30% (centers 40 and 60 in 100px), three use 50%
                // starting at 25% (33.3, 50, 66.7).
                if(count == 2) {
                	left = target.left + layout.cellWidth * 0.3F;
                    w = layout.cellWidth * 0.4F / count;
                } else if(count == 3) {
                    left = target.left + layout.cellWidth * 0.25F;
                    w = layout.cellWidth * 0.5F / count;
                }

                final int alpha;
                if(layout.showEventIcons) {
                    alpha = 160;
                } else {
                    alpha = 184;
                }

                // 領域外の描画をキャンセルする
                canvas.save();
                try {
                    canvas.clipRect(target);

                    int i = 0;
                    // This loop applies the same filters as the counting loop, which keeps i below
                    // count and the dots inside the computed span.
                    for (SortableItem item : items) {
                        if (item instanceof PasonaEventItem
                                || item instanceof WorkTimeEvent) {
                            continue;
                        }
                        EventItem event = (EventItem) item;
                        if (CalendarSource.QUATEFEN_WEATHER.equals(CalendarSource.valueOfSelf(event.event.calendarType))) {
                            // Weather
                            continue;
                        } else if (event.isRepeated()) {
                            continue;
                        } else if (layout.showEventIcons && event.isMultiDay()) {
                            // 複数日は描画しない
                            continue;
                        }

                        int dotColor = resolveColor(layout, event);
                        layout.fillPaint.setColor(ThemeColors.withAlpha(dotColor, alpha));
                        canvas.drawCircle(left + w / 2 + w * i, y, ow / 2, layout.fillPaint);
                        i++;
                    }

                }finally {
                    canvas.restore();
                }
	        }
        }
    }

    /**
     * セル情報描画メイン処理
     * @param position 0始まり（＝0が0行目）
     * @param events イベントキャッシュ
     */
    @Override
    protected void drawCellInRect(Canvas canvas, CalendarLayout layout, Point2 position, RectF target, RectF label, boolean forView, DayBucket events) throws InterruptedException {
        this.drawDay(canvas, layout, position, target, label, forView, false, events);
    }

    /**
     * Draws vertical and horizontal grid lines, border-colored top and bottom lines, and an
     * optional outer frame.
     */
    public void drawGridLines(Canvas canvas, CalendarLayout layout) throws InterruptedException {
	    float lineWidth;
	    if(Thread.interrupted()) {
            throw new InterruptedException("drawGridLines 1");
        }
        lineWidth = layout.getStrokeScale();
        float betLineWidth = layout.themeColors.getScaledLineWidth();
        Paint linePaint = layout.linePaint;
        linePaint.setAntiAlias(true);
        // Here flat means the weekday header is shown, so vertical lines start below it.
        boolean flat = layout.showWeekHeader;
        if (layout.showGrid) {
            linePaint.setStrokeWidth(lineWidth);
            linePaint.setColor(layout.colorSet.line_color);
            linePaint.setAlpha(layout.lineAlpha);

            // 縦軸
            for (int i = 0; i < layout.columns + layout.extraColumns + 1; i++) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("drawGridLines 2");
                }
                if(layout.outerFrame && (i == 0 || i == layout.columns + layout.extraColumns)) {
                    // 外枠を描画する場合は両端の線をスキップ
                    continue;
                }

                // x is clamped to viewWidth - 1 so the right edge stays visible: 7 columns of
                // 51.4px give 359.8, clamped to 359 in a 360px view.
                float x = Math.round(Math.min(layout.cellWidth * i, layout.viewWidth - 1));
                float y = flat ? layout.getPaddingLeft() + layout.getPaddingTop(): layout.getPaddingLeft();

                // 縦線
                canvas.drawLine(
                        layout.toCanvasX(x), layout.toCanvasY(y),
                        layout.toCanvasX(x), layout.toCanvasY(layout.getPaddingLeft() + layout.getPaddingTop() + layout.cellHeight * layout.rows),
                        linePaint);
            }

            // 横軸
            if(Thread.interrupted()) {
                throw new InterruptedException("drawGridLines 3");
            }
            if (!layout.outerFrame && !layout.showHeader && !flat && !layout.miniCalendar) {
                // 最上段の線
                canvas.drawLine(
                        layout.toCanvasX(0), layout.toCanvasY(layout.getPaddingLeft()),
                        layout.toCanvasX(layout.cellWidth * (layout.columns + layout.extraColumns)), layout.toCanvasY(layout.getPaddingLeft()),
                        linePaint
                );
            }
            if(Thread.interrupted()) {
                throw new InterruptedException("drawGridLines 4");
            }
            // Without blank rows, trailing rows whose first cell is outside the month are dropped:
            // with 6 rows and a last row fully in the next month, blankRows ends at 5.
            int blankRows = layout.rows;
            if(!layout.showBlankRows) {
                // 末尾の空行を省略
                for (; blankRows >= 0; --blankRows) {
                    if(layout.isCellInMonth(0, blankRows - 1)) {
                        break;
                    } else {
                        if(Thread.interrupted()) {
                            throw new InterruptedException("drawGridLines 5");
                        }
                    }
                }
            }
            // Runs rows + 1 times, one line per row boundary; with outerFrame it stops at the
            // bottom boundary.
            for (int i = 0; i <= layout.rows; i++) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("drawGridLines 6");
                }
                if(layout.outerFrame && i == blankRows) {
                    break;
                }
                if (i != 0 && i != blankRows) {
                    // Paint.setColor also replaces alpha, so lineAlpha is reapplied after a
                    // border-colored line.
                    linePaint.setColor(layout.colorSet.line_color);
                    linePaint.setAlpha(layout.lineAlpha);
                    linePaint.setStrokeWidth(lineWidth);
                } else {
                    // The top line is drawn only with a border color and not in mini calendars.
                    if((i == 0 && (!layout.themeColors.hasCalendarBorderColor() || layout.miniCalendar))) {
                        continue;
                    }
                    // 最上段・最下段は枠線の色と幅で描画
                    linePaint.setAntiAlias(true);
                    linePaint.setColor(layout.themeColors.getCalendarBorderColor());

                    // The bottom border uses half the scaled width, the top the full width.
                    if(i == blankRows) {
                        linePaint.setStrokeWidth(betLineWidth / 2);
                    } else {
                        linePaint.setStrokeWidth(betLineWidth);
                    }
                }
                // 境界線の位置Yを補正
                float y = layout.getPaddingLeft() + layout.getPaddingTop() + layout.cellHeight * i;
                // Edge lines move up by half the border width, and the bottom one another 1px, to
                // stay inside the grid.
                if(i == 0 || i == blankRows) {
                    y -= betLineWidth / 2;
                }
                if(blankRows == i) {
                    y -= 1;
                }
                // The bottom boundary is left out in compact or mini layouts; interior lines are
                // always drawn.
                if (!layout.compactCells && !layout.miniCalendar || i != blankRows) {
                    canvas.drawLine(
                            layout.toCanvasX(0), layout.toCanvasY(y),
                            layout.toCanvasX(layout.cellWidth * (layout.columns + layout.extraColumns)), layout.toCanvasY(y),
                            linePaint
                    );
                }
            }
        }

        if(Thread.interrupted()) {
            throw new InterruptedException("drawGridLines 7");
        }

        {
            // 最外枠
            if (layout.outerFrame && !layout.antiAlias) {
                RectF target = new RectF(
                        layout.toCanvasX(0), layout.toCanvasY(layout.getPaddingLeft()),
                        layout.toCanvasX(layout.cellWidth * (layout.columns + layout.extraColumns)),
                        layout.toCanvasY(layout.getPaddingLeft() + layout.getPaddingTop() + layout.cellHeight * layout.rows));
                canvas.drawRoundRect(target, 3, 3, layout.framePaint);
            }
        }
    }

    /**
     * Looks in the prefetched buckets first, then asks the style to load the entry; with neither,
     * returns null.
     */
    private DayBucket findEvent(int julianDay, CalendarLayout layout) {
        DayBucket events = null;
        if(layout.dayBuckets != null) {
            events = layout.dayBuckets.get(julianDay);
        }
        if(events == null) {
            if(style == null) {
                return null;
            }
            events = style.getEntryOrLoad(julianDay, layout.eventFilter);
        }
        return events;
    }
}
