/*
 * Base for drawing one calendar cell for a given date. The drawCell and drawCellBackground entry
 * points allocate rectangles and hand off to subclass hooks. A dirty flag, set from image-loading
 * and from mark or icon rendering callbacks, is reported through isClean until clearDirty resets
 * it. applyColors prepares the shared fill and stroke paints of a CalendarLayout for an event
 * before a subclass draws it. The header, footer, icon, badge, mark and visibility methods of the
 * renderer interfaces are left to subclasses.
 */
package com.quatefen.sdk_ui.view.refill.cell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.image.CacheStore;
import com.quatefen.sdk_ui.drawing.EventIconDrawable;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.util.ImageLoader;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.eventlist.DayBucket;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.EventListCache;

/**
 * セル描画クラスの抽象クラスです。
 */
public abstract class CellPainter implements EventIconDrawable.RenderCallback, ImageLoader.FullImageListener, DetailedCellRenderer {
    protected Context context;
    protected final CalendarDate2 date;
    protected final EventListCache style;
    /**
     * Starts false; it is set by onLoadingDetected, by changed mark or icon renders and by
     * markDirty, and cleared only by clearDirty.
     */
    private boolean dirty = false;

    public CellPainter(Context context, CalendarDate2 date, EventListCache styleCache) {
        this.context = context;
        this.date = date;
        this.style = styleCache;
    }

    /**
     * Allocates fresh rectangles on every call for the subclass to fill, and passes the frame flag
     * in the currentTime position. An InterruptedException ends the draw silently and is logged
     * only when debug output is enabled.
     */
    @Override
    public void drawCell(Canvas canvas, CalendarLayout layout, Point2 offset, boolean frame, DayBucket bucket) {
        try {
            drawCellInRect(canvas, layout, offset, new RectF(), new RectF(), frame, bucket);
        } catch (InterruptedException e) {
            if (AppBuildConfig.debugEnabled) {
                Log.v(getClass().getSimpleName(), "Failed to drawCell.", e);
            }
        }
    }

    @Override
    public void drawCellBackground(Canvas canvas, CalendarLayout layout, Point2 offset, boolean frame, DayBucket bucket) {
        try {
            drawCellBackgroundInRect(canvas, layout, offset, new RectF(), new RectF(), frame, bucket);
        } catch (InterruptedException e) {
            if (AppBuildConfig.debugEnabled) {
                Log.v(getClass().getSimpleName(), "Failed to drawCellBackground.", e);
            }
        }
    }

    @Override
    public void onLoadingDetected(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey key) {
        this.dirty = true;
    }

    /**
     * Of the image-loading callbacks, only onLoadingDetected changes state; the rest do nothing.
     */
    @Override
    public void onLoadingDuplicated(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey key) {
    }

    @Override
    public void onLoadingStarted(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey key) {
    }

    @Override
    public void onLoadingFailed(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey key) {
    }

    @Override
    public void onLoadingCancelled(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey key) {
    }

    @Override
    public void onLoadingComplete(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey key) {
    }

    @Override
    public void onDetectedChange(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey key) {
    }

    @Override
    public void onLoadingFinished(CacheStore.ImageSourceType sourceType, CacheStore.ImageKey key) {
    }

    /**
     * An unchanged render leaves the flag as it is, so repeated identical renders do not make the
     * cell dirty.
     */
    @Override
    public void onMarkRendered(EventMark mark, boolean changed) {
        if (changed) {
            this.dirty = true;
        }
    }

    @Override
    public void onIconRendered(EventIcon icon, boolean changed) {
        if (changed) {
            this.dirty = true;
        }
    }

    @Override
    public boolean isClean() {
        return !this.dirty;
    }

    @Override
    public void clearDirty() {
        this.dirty = false;
    }

    public void markDirty() {
        this.dirty = true;
    }

    protected int resolveColor(CalendarLayout layout, EventItem item) {
        return layout.eventColorizer.colorOfItem(item, false);
    }

    /**
     * Shorthand for no current time with highlight on, so the fill ends up in the stroke color.
     */
    protected void applyColors(EventItem event, CalendarLayout layout) {
        applyColors(event, layout, false, true);
    }

    /**
     * Picks colors in three steps. A plain event, neither repeated nor important, takes the
     * colorizer color for both paints at fill alpha 24 and stroke alpha 160. If the colorizer
     * gives null, it falls back to the theme bar colors with fill alpha 160, and stroke alpha 255
     * when currentTime, else 160. Repeated or important events use resolveColor for both paints.
     * currentTime then swaps the fill to the selected-cell color, and highlight overrides the fill
     * last.
     */
    protected void applyColors(EventItem event, CalendarLayout layout, boolean currentTime, boolean highlight) {
        int fillColor;
        int strokeColor;
        int fillAlpha = 24;
        int strokeAlpha = 160;
        if (!event.isRepeated() && !event.isImportant()) {
            Integer c = layout.eventColorizer.colorOfItem(event, false);
            if (c != null) {
                fillColor = c.intValue();
                strokeColor = fillColor;
            } else {
                strokeColor = layout.colorSet.bar_event_border_color;
                strokeAlpha = currentTime ? 255 : 160;
                fillColor = layout.colorSet.bar_event_fill_color;
                if (layout.colorSet.line_event_color != null) {
                    layout.colorSet.line_event_color.intValue();
                } else {
                    layout.colorSet.title_color.intValue();
                }
                fillAlpha = 160;
            }
        } else {
            fillColor = resolveColor(layout, event);
            strokeColor = fillColor;
        }
        Paint fillPaint = layout.fillPaint;
        Paint strokePaint = layout.strokePaint;
        // setAlpha must follow setColor, because setColor replaces the whole ARGB value including
        // alpha.
        fillPaint.setColor(fillColor);
        fillPaint.setAlpha(fillAlpha);
        strokePaint.setColor(strokeColor);
        strokePaint.setAlpha(strokeAlpha);
        if (currentTime) {
            fillPaint.setColor(layout.colorSet.cell_back_color_selected.intValue());
            fillPaint.setAlpha(160);
        }
        // Runs last, so it overrides the currentTime fill. The fill copies the stroke color, which
        // carries strokeAlpha, then takes opacity 255, or 128 for a completed event. A completed
        // plain event therefore ends with its fill in its colorizer color at alpha 128.
        if (highlight) {
            int overlayOpacity = 255;
            if (event.isComplete()) {
                overlayOpacity = 128;
            }
            fillPaint.setColor(layout.strokePaint.getColor());
            fillPaint.setAlpha(overlayOpacity);
        }
    }

    /**
     * Subclass hooks; only the first three may throw InterruptedException.
     */
    protected abstract void drawSimpleCell(Canvas canvas, CalendarLayout calendarLayout, Point2 offset) throws InterruptedException;

    protected abstract void drawCellInRect(Canvas canvas, CalendarLayout layout, Point2 offset, RectF rect, RectF rowRect, boolean currentTime, DayBucket bucket) throws InterruptedException;

    protected abstract void drawCellBackgroundInRect(Canvas canvas, CalendarLayout layout, Point2 offset, RectF rect, RectF rowRect, boolean currentTime, DayBucket bucket) throws InterruptedException;

    protected abstract void drawOutline(Canvas canvas, CalendarLayout layout, RectF rect, RectF rowRect);

    protected abstract void drawContent(Canvas canvas, CalendarLayout layout, RectF rect, RectF contentRect, int position, int activeIndex, DayBucket bucket);

    protected abstract void drawLabel(Canvas canvas, CalendarLayout layout, RectF rect, RectF labelRect, DayBucket bucket, int activeIndex);
}
