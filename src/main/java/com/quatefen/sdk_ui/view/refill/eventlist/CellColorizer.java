/*
 * Chooses paint colours for calendar day cells and for event text, using the ThemeColors palette.
 * applyColors reads the month, view mode and alpha from a CalendarLayout and flags from a
 * DayBucket. It then writes a background colour, a day-number colour and a stroke width into the
 * layout's paints. For events, getColorForEvent finds a base colour from EventAppearanceCache.
 * resolveTitleColor then overrides that colour with a fixed sequence of rules, and the last rule
 * that matches wins.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import android.graphics.Color;
import android.text.TextUtils;

import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;

import java.util.Date;

/**
 * EL用のThemeColors
 *
 */
public class CellColorizer extends ThemeColors {

    public CellColorizer() {
        super();
    }

    public CellColorizer(ThemeSource mThemeSource) {
        // The palette is the ThemeManager singleton's colour set at the moment of construction.
        super(mThemeSource, ThemeManager.getInstance().getColorSet());
    }

    public CellColorizer(ThemeSource themeSource, CalendarColorSet palette) {
        super(themeSource, palette);
    }
    /**
     * 塗る色の決定
     */
    public void applyColors(CalendarLayout lay, DayBucket bkt, Integer day, boolean isSelected, boolean isToday) {

        Integer month = lay.month;
        int mode = lay.viewMode;
        int farAlpha = lay.cellAlpha;
        CalendarColorSet palette = getPalette();
        Date date = QuatefenDateUtils.julianDayToDate(day);
        // Date.getDay() gives the weekday, 0 for Sunday through 6 for Saturday, and it picks the
        // per-weekday palette colours.
        int wd = date.getDay();

        int time = bkt != null && bkt.firstMinute != null ?  bkt.firstMinute : 0;

        int color;
        // Background precedence is a selected day first, then a bucket holding repeated items,
        // then the weekday colour. Each result has its alpha replaced by lay.cellAlpha.
        if (isSelected) {
            color = (applyAlpha(palette.cell_back_color_selected, farAlpha));
        } else

        if (bkt != null && bkt.hasRepeats) {
            color = (applyAlpha(palette.cell_back_color_red, farAlpha));
        } else

        if (month != null && month != date.getMonth() && mode != 1) {
            color = (applyAlpha(palette.getCellBackColor(wd), farAlpha));
        } else {
            color = (applyAlpha(palette.getCellBackColor(wd), farAlpha));
        }


        // Selected days draw their number with stroke width 2, and other days with width 1.
        if (isSelected) {
            lay.dayNumberPaint.setStrokeWidth(2);
        } else {
            lay.dayNumberPaint.setStrokeWidth(1);
        }

        // Today always uses day_number_color_base. A day outside lay.month blends the already
        // chosen background with the weekday or holiday title colour, using weights 7 and 3,
        // except in view mode 1. An in-month day with repeats uses holiday_title_color directly.
        int number = palette.getDayNumberColor(wd);
        if(isToday) {
            number = palette.day_number_color_base;
        } else
        if (month != null && month != date.getMonth() && mode != 1) {
            number = blend(color, palette.getDayNumberColor(wd),7,3);
            if(bkt != null && bkt.hasRepeats) {
                number = blend(color, palette.holiday_title_color.intValue(),7,3);
            }
        } else {
            if(bkt != null && bkt.hasRepeats) {
                number = (palette.holiday_title_color);
            }
        }

        lay.cellBackPaint.setColor(color);
        lay.dayNumberPaint.setColor(number);
    }

    /** A colour with its alpha replaced; a missing colour gives transparent black. */
    protected int applyAlpha(Integer color, int alpha) {
        return withAlpha(color == null ? 0 : color, alpha);
    }

    /** The event's own colour: its appearance colour, else its colour name in the palette, else the title colour. */
    public int getColorForEvent(EventData event) {
        EventAppearanceCache.EventAppearance ea = event == null ? null : EventAppearanceCache.getAppearance(event);
        Integer color = ea == null ? null : ea.colorValue;
        // A null event has no appearance, so the name lookup is skipped and the result falls to
        // getTitleColor().
        if (color == null && ea != null) {
            color = getPalette().getColorByName(ea.colorName);
        }
        return color != null ? color : getTitleColor();
    }

    public int getColorForItem(EventItem item) {
        return getColorForEvent(item.event);
    }

    /**
     * Finds the base colour first and then passes it through resolveTitleColor, so per-event
     * overrides still apply.
     */
    public int colorOfItem(EventItem item, boolean contrastAdjusted) {
        int color = getColorForItem(item);
        return colorOfItemWith(item, color, contrastAdjusted);
    }

    public int colorOfEvent(EventData event, boolean contrastAdjusted) {
        int color = getColorForEvent(event);
        return resolveTitleColor(event, color, contrastAdjusted);
    }

    public int colorOfItemWith(EventItem item, int color, boolean contrastAdjusted) {
        return resolveTitleColor(item.event, color, contrastAdjusted);
    }

    /**
     * ev must be non-null. Rules run in this order, with later ones overwriting earlier ones: deco
     * colour, important, complete, weather flag. For example, an event that is both important and
     * complete gets complete_text_color.
     */
    public int resolveTitleColor(EventData ev, int default_color, boolean adjustContrast) {
        CalendarColorSet palette = getPalette();
        Integer color = default_color;
        if (!TextUtils.isEmpty(ev.decoColorArgb) || !TextUtils.isEmpty(ev.decoColorId)){

            // 予定ごとの文字色を可能にする
            if (!TextUtils.isEmpty(ev.decoColorArgb)) {
                // Color.parseColor accepts #RRGGBB or #AARRGGBB, so decoColorArgb must hold 6 or 8
                // hex digits. Any other value throws IllegalArgumentException.
                color = Color.parseColor("#" + ev.decoColorArgb);
            } else
                if (!TextUtils.isEmpty(ev.decoColorId) && !"title_color".equals(ev.decoColorId) ) {
                    color = palette.getColorByName(ev.decoColorId);
            }
        }

        if (ev.important) {
            color = palette.important_text_color;
        }

        if (ev.complete != null && ev.complete) {
            color = palette.complete_text_color;
        }

        if(EventAppearanceCache.hasWeatherFlag(ev)) {
            color = palette.holiday_title_color;
        }

        // A null left by the name lookup falls back to palette.title_color.
        return color == null ? palette.title_color : color;
    }
}
