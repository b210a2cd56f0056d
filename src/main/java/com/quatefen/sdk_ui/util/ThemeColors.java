package com.quatefen.sdk_ui.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;

/**
 * Colours of one colour set as the views use them: each getter reads the colour set's field and
 * falls back to the field the screen would otherwise show, so a colour set that leaves a field
 * out still draws. Also the colour arithmetic (alpha, blending, darkness).
 */
public class ThemeColors {
    private final ThemeSource theme;
    private final CalendarColorSet palette;

    /** Colours of the current theme. */
    public ThemeColors() {
        this(ThemeManager.getInstance().getThemeSource(), ThemeManager.getInstance().getColorSet());
    }

    public ThemeColors(ThemeSource theme, CalendarColorSet palette) {
        this.theme = theme;
        this.palette = palette;
    }

    /** The colour set these colours come from. */
    public CalendarColorSet getPalette() {
        return palette;
    }

    public CalendarColorSet getColorSet() {
        return palette;
    }

    public CalendarColorSet getCommonPalette() {
        return palette;
    }

    /** Background alpha (0-255) the theme asks for; 255 when it asks for none. */
    public int getAlpha() {
        Integer alpha = theme == null ? null : theme.getColorId();
        return alpha == null ? 255 : alpha;
    }

    public int getBackColor() {
        return color(palette.back_color, Color.WHITE);
    }

    public int getTitleColor() {
        return color(palette.title_color, Color.BLACK);
    }

    /** Tint of icons and plain text: the title colour. */
    public int getColor() {
        return getTitleColor();
    }

    public int getIconColor() {
        return getTitleColor();
    }

    /**
     * Title colour of a palette slot: 0 is title_color, 1 to 10 are title_color_01 to _10. An
     * unknown or empty slot gives the title colour.
     */
    public Integer getPaletteColor(Integer index) {
        int i = index == null ? 0 : index;
        Integer c = i == 0 ? palette.title_color
                : i > 0 && i <= 10 ? palette.getColorByName(String.format(java.util.Locale.US, "title_color_%02d", i)) : null;
        return c != null ? c : Integer.valueOf(getTitleColor());
    }

    public boolean hasCalendarBorderColor() {
        return palette.calendar_border_color != null;
    }

    public int getCalendarBorderColor() {
        return color(palette.calendar_border_color, getLineColor());
    }

    public boolean hasSectionBorderColor() {
        return palette.section_border_color != null;
    }

    public int getSectionBorderColor() {
        return color(palette.section_border_color, getLineColor());
    }

    public int getSectionBackColor() {
        return color(palette.section_back_color, getHeaderBackColor());
    }

    public int getSectionTextColor() {
        return color(palette.section_text_color, getTitleColor());
    }

    /**
     * Text colour of a weekday in section headers (0 = Sunday ... 6 = Saturday): the weekday's
     * header text colour where the set gives one for it, otherwise the section week text colour.
     */
    public int getSectionWeekTextColor(int weekday) {
        int base = color(palette.section_week_text_color, getSectionTextColor());
        if (weekday == 0) {
            return color(palette.week_header_text_color_red, base);
        }
        if (weekday == 6) {
            return color(palette.week_header_text_color_blue, base);
        }
        return base;
    }

    public int getHeaderBackColor() {
        return color(palette.header_back_color, getBackColor());
    }

    public int getHeaderTextColor() {
        return color(palette.header_text_color, getTitleColor());
    }

    public int getFooterBackColor() {
        return color(palette.footer_back_color, getHeaderBackColor());
    }

    public int getToolbarBackColor() {
        return color(palette.toolbar_back_color, getHeaderBackColor());
    }

    public int getToolbarColor() {
        return getToolbarBackColor();
    }

    public int getToolbarTextColor() {
        return color(palette.toolbar_text_color, getHeaderTextColor());
    }

    public int getDatalistBackColor() {
        return color(palette.datalist_back_color, getBackColor());
    }

    public int getLineColor() {
        return color(palette.line_color, blend(getTitleColor(), getBackColor(), 1, 4));
    }

    public Drawable getListLineDrawable() {
        return new ColorDrawable(color(palette.list_line_color, getLineColor()));
    }

    public Drawable getDatalistLineDrawable() {
        return new ColorDrawable(color(palette.datalist_line_color, color(palette.list_line_color, getLineColor())));
    }

    /** Thickness of list dividers in pixels: 1dp, at least one pixel. */
    public int getScaledLineHeight() {
        return Math.max(1, Math.round(dp(1f)));
    }

    public int getScaledLineWidth() {
        return Math.max(1, Math.round(dp(1f)));
    }

    /** A hairline: half a dp, at least one pixel. */
    public int getScaledSmallSize() {
        return Math.max(1, Math.round(dp(0.5f)));
    }

    /** Whether titles are drawn light on a dark background, so tints mix toward the title colour. */
    public boolean isTitleTinted() {
        return isDark(palette.back_color) && !isDark(palette.title_color);
    }

    /** Whether the colour is dark (perceived brightness below half); null is not dark. */
    public boolean isDark(Integer color) {
        if (color == null) {
            return false;
        }
        int c = color;
        double y = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        return y < 128;
    }

    private float dp(float value) {
        DimensionConverter converter = theme == null ? null : theme.getDimensionConverter();
        return converter == null ? value : converter.dpToPx(value);
    }

    private static int color(Integer value, int fallback) {
        return value != null ? value : fallback;
    }

    /** The colour with its alpha replaced (0-255). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Mixes two colours channel by channel (alpha too), weighted w1 : w2. */
    public static int blend(int color1, int color2, int w1, int w2) {
        int sum = w1 + w2;
        if (sum == 0) {
            return color1;
        }
        int a = (((color1 >>> 24) & 0xFF) * w1 + ((color2 >>> 24) & 0xFF) * w2) / sum;
        int r = (((color1 >> 16) & 0xFF) * w1 + ((color2 >> 16) & 0xFF) * w2) / sum;
        int g = (((color1 >> 8) & 0xFF) * w1 + ((color2 >> 8) & 0xFF) * w2) / sum;
        int b = ((color1 & 0xFF) * w1 + (color2 & 0xFF) * w2) / sum;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Mixes two colours half and half. */
    public static int blendEvenly(int color1, int color2) {
        return blend(color1, color2, 1, 1);
    }
}
