/*
 * Acts as the theme provider when no theme is set: no theme is ever current, so the theme queries
 * return null or false and the theme setters do nothing. It keeps only a color set and a font, set
 * by the constructors or setters and read back with fallbacks. A missing color set becomes a new
 * default CalendarColorSet built from the context, and a missing font becomes the system typeface.
 * The style getters forward to public hook methods that return null here, so a subclass can
 * override a hook to supply images.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.graphics.Typeface;

import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.theme2.LongImageSet;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.theme2.ResponsiveImages;
import com.quatefen.sdk_ui.theme2.ShortLongImageSet;
import com.quatefen.sdk_ui.theme2.QuadrantImages;
import com.quatefen.sdk_ui.theme2.StateImageMap;
import com.quatefen.sdk_ui.theme2.StateImages;
import com.quatefen.sdk_ui.theme2.TripleImageSet;
import com.quatefen.sdk_ui.theme2.TripleImages;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * テーマ未設定時の画像群取得用ダミークラス.
 */
public class FallbackThemeManager extends AbstractThemeProvider {

    /**
     * Null means unset; getColorSet then builds a default set from the context.
     */
    private CalendarColorSet colorSet;
    private FontSpec fontSpec;
    /**
     * Palette holder kept by getPaletteHolder and reused while its palette still equals the
     * current color set.
     */
    private ThemeColors themeColors;

    /**
     * Null is accepted for the color set and the font; each getter then falls back on its own.
     */
    public FallbackThemeManager(Context context, CalendarColorSet colorSet, FontSpec fontSpec) {
        setContext(context);
        setColorSet(colorSet);
        setFont(fontSpec);
    }

    public FallbackThemeManager(Context context, CalendarColorSet colorSet) {
        // Reads the ThemeManager singleton's font once, here, and keeps that reference.
        this(context, colorSet, ThemeManager.getInstance().getFont());
    }

    public FallbackThemeManager(Context context, FontSpec fontSpec) {
        // Reads the ThemeManager singleton's color set once, here, and keeps that reference.
        this(context, ThemeManager.getInstance().getColorSet(), fontSpec);
    }

    @Override
    public boolean hasTheme() {
        // Always false here because getCurrentTheme returns null; a subclass that overrides
        // getCurrentTheme changes this result too.
        return getCurrentTheme() != null;
    }

    @Override
    public Theme getCurrentTheme() {
        return null;
    }

    @Override
    public void setThemeFromSource(ThemeSource2 themeSource, LightThemeFactory factory, CacheDirProvider cacheProvider) {
    }

    @Override
    public void setThemeFromCalendar(QuatefenContract.Calendar calendar, LightThemeFactory factory, CacheDirProvider cacheProvider) {
    }

    @Override
    public void clearTheme() {
    }

    @Override
    public boolean isUserSet() {
        return false;
    }

    @Override
    public boolean isOutlined() {
        return false;
    }

    @Override
    public boolean isHighlighted() {
        return false;
    }

    @Override
    public boolean isDarkTheme() {
        return false;
    }

    @Override
    public boolean isColorSetFromTheme() {
        return false;
    }

    @Override
    public Integer getColorId() {
        return null;
    }

    @Override
    public CalendarColorSet getDefaultColorSet() {
        return null;
    }

    @Override
    public CalendarColorSet getColorSet() {
        // While unset, a new default set is built on every call, so no instance is kept between
        // calls.
        return colorSet == null ? new CalendarColorSet(getContext()) : colorSet;
    }

    @Override
    public ThemeColors getPaletteHolder() {
        CalendarColorSet colorSet = getColorSet();
        // Reuses the kept holder only when its palette equals the current color set. For example,
        // after setColorSet with a different set the comparison fails, so a new ThemeColors is
        // built for the new set and stored in place of the old one.
        ThemeColors themeColors = (this.themeColors == null || !colorSet.equals(this.themeColors.getPalette()) ? null : this.themeColors);
        if (themeColors == null) {
            themeColors = new ThemeColors(this, colorSet);
            if (this.themeColors == null || !colorSet.equals(this.themeColors.getPalette())) {
                this.themeColors = themeColors;
            }
        }
        return themeColors;
    }

    @Override
    public void setColorSet(CalendarColorSet colorSet) {
        this.colorSet = colorSet;
    }

    @Override
    public void clearColorSet() {
        this.colorSet = null;
    }

    @Override
    public FontSpec getFont() {
        return this.fontSpec;
    }

    @Override
    public boolean isFontFromTheme() {
        return false;
    }

    @Override
    public Typeface getTypeface() {
        Theme theme = getCurrentTheme();
        Typeface tf = theme == null ? null : theme.getTypeface();
        // Tries the theme's typeface first (never present here, since no theme is current), then
        // the stored font's typeface, then the system typeface when no font is set.
        tf = tf == null ? (this.fontSpec != null ? this.fontSpec.getTypeface(getContext()) : FontSpec.getSystemTypeface()) : tf;
        return tf;
    }

    @Override
    public Typeface getBoldTypeface() {
        Theme theme = getCurrentTheme();
        Typeface tf = theme == null ? null : theme.getTypeface();
        // Without a font this falls back to getTypeface, which then yields the regular system
        // typeface rather than a bold one.
        tf = tf == null ? (this.fontSpec != null ? this.fontSpec.getBoldTypeface(getContext()) : getTypeface()) : tf;
        return tf;
    }

    @Override
    public Typeface getDefaultTypeface() {
        return getTypeface();
    }

    @Override
    public void setFont(FontSpec fontSpec) {
        this.fontSpec = fontSpec;
    }

    @Override
    public void clearFont() {
        this.fontSpec = null;
    }

    /**
     * Ignored, since there are no theme images to choose among.
     */
    @Override
    public void updateSelection(ViewMode type, Integer width, Integer height, Integer density) {
    }

    /**
     * Each style getter delegates to a public hook below, and every hook returns null. A style
     * therefore stays null unless a subclass overrides the matching hook.
     */
    @Override
    public LongImages getTextStyle() {
        return updateScreenSize();
    }

    @Override
    public LongImages getHeaderStyle() {
        // Header and cell styles have no hook and stay null.
        return null;
    }

    @Override
    public LongImages getTitleStyle() {
        return getDefaultBackgroundColor();
    }

    @Override
    public ResponsiveImages getCellStyle() {
        return null;
    }

    @Override
    public StateImages getWeekStyle() {
        return getDefaultButtonStyle();
    }

    @Override
    public StateImages getHolidayStyle() {
        return getDefaultHeaderStyle();
    }

    @Override
    public StateImages getSundayStyle() {
        return getDefaultFooterStyle();
    }

    @Override
    public TripleImages getIndexedStyle(Integer index) {
        return getDefaultTextSpec(index);
    }

    @Override
    public QuadrantImages getPaletteStyle(Integer index) {
        return getDefaultTextStyle(index);
    }

    @Override
    public QuadrantImages getPaletteItem(Integer index) {
        return getDefaultTextColorStyle(index);
    }

    /**
     * Hook behind getTextStyle. The others pair up as: getTitleStyle uses
     * getDefaultBackgroundColor, getWeekStyle uses getDefaultButtonStyle, getHolidayStyle uses
     * getDefaultHeaderStyle, and getSundayStyle uses getDefaultFooterStyle.
     */
    public LongImageSet updateScreenSize() {
        return null;
    }

    /**
     * The indexed hooks get the caller's index unchanged: getIndexedStyle uses this one,
     * getPaletteStyle uses getDefaultTextStyle, and getPaletteItem uses getDefaultTextColorStyle.
     */
    public TripleImageSet getDefaultTextSpec(Integer index) {
        return null;
    }

    public StateImageMap getDefaultButtonStyle() {
        return null;
    }

    public ShortLongImageSet getDefaultTextStyle(Integer index) {
        return null;
    }

    public ShortLongImageSet getDefaultTextColorStyle(Integer index) {
        return null;
    }

    public LongImageSet getDefaultBackgroundColor() {
        return null;
    }

    public StateImageMap getDefaultFooterStyle() {
        return null;
    }

    public StateImageMap getDefaultHeaderStyle() {
        return null;
    }
}
