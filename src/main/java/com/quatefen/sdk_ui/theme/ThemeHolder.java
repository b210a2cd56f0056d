/*
 * Keeps the app's current theme state: a bound Theme, an overlay theme and a base theme, the
 * active color selection (a ViewMode and up to three color ids), an optional custom color set and
 * font, and a cached palette. getCurrentTheme picks the first enabled theme among bound, overlay
 * and base. Almost every style accessor forwards the stored selection to that theme and returns
 * null when none is enabled. getColorSet and getFont try the bound theme, then the custom value,
 * then the current theme, and record in a flag whether the result came from a theme.
 * setThemeFromCalendar and setThemeFromSource replace the base and overlay themes.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.graphics.Typeface;

import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.theme2.QuadrantImages;
import com.quatefen.sdk_ui.theme2.ResponsiveImages;
import com.quatefen.sdk_ui.theme2.StateImages;
import com.quatefen.sdk_ui.theme2.TripleImages;
import com.quatefen.sdk_ui.util.ThemeColors;

import java.lang.ref.WeakReference;

/**
 * テーマ情報を保持するProvider
 */
public class ThemeHolder extends AbstractThemeProvider implements ThemeBinder {

    private ViewMode colorSetType;
    private Integer primaryColor;
    private Integer secondaryColor;
    private Integer tertiaryColor;
    /**
     * Built by setThemeFromSource; in getCurrentTheme it ranks between the bound theme and the
     * base theme.
     */
    private ThemeDescriptor overlayTheme;
    /**
     * Read by isHighlighted, isOutlined and isUserSet; setThemeFromCalendar and setThemeFromSource
     * reset it to false.
     */
    private boolean customized = false;
    /**
     * Side result of the latest getColorSet call, stale until that method runs again;
     * fontFromTheme below plays the same role for getFont.
     */
    private boolean colorSetFromTheme = false;
    private boolean fontFromTheme = false;
    /**
     * Base theme built by the factory in setThemeFromCalendar; it has the lowest priority in
     * getCurrentTheme.
     */
    private FontLoadListener baseTheme;
    /**
     * Bound theme from setThemeProvider. It has top priority and is the only theme whose entries
     * override a custom color set or font.
     */
    private Theme theme;
    /**
     * Cached palette. updateSelection drops it, and getPaletteHolder rebuilds it when the color
     * set no longer equals the one it was made from.
     */
    private ThemeColors palette;
    private CalendarColorSet colorSet;
    private FontSpec font;

    /**
     * Jorteテーマをバインドする
     * @param provider テーマ
     */
    @Override
    public void setThemeProvider(Theme provider) {
        theme = provider;
    }

    /** バインドされたテーマを解除する */
    public void updateScreenSize() {
        // Only unbinds the theme; the overlay and base themes, the selection and the custom values
        // are kept.
        theme = null;
    }

    /** 設定をリセットする */
    @Override
    public void reset() {
        updateScreenSize();
    }

    /**
     * 配色選択を設定する
     * @param colorSetTypeSource 配色エンコーディング
     * @param primaryColorSource 優先色
     * @param secondaryColorSource 2番目色 (省略可能)
     * @param tertiaryColorSource 3番目色 (省略可能)
     */
    @Override
    public void updateSelection(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource) {
        // 配色情報を更新
        this.colorSetType = colorSetTypeSource;
        this.primaryColor = primaryColorSource;
        this.secondaryColor = secondaryColorSource;
        this.tertiaryColor = tertiaryColorSource;
        // A new selection can change the color set, so the cached palette is dropped and rebuilt
        // by the next getPaletteHolder.
        this.palette = null;
    }

    @Override
    public boolean hasTheme() {
        return getCurrentTheme() != null;
    }

    /**
     * 暗いテーマかどうかを判定する。
     * @return 暗いテーマの場合true
     */
    @Override
    public boolean isDarkTheme() {
        Theme currentTheme = getCurrentTheme();
        // True only when some theme is enabled and that theme reports preview mode.
        return currentTheme != null && hasTheme() && currentTheme.isPreviewMode();
    }

    /**
     * コントラストが低いかどうかを判定する。
     * @return コントラストが低い場合true
     */
    @Override
    public boolean isHighlighted() {
        Theme currentTheme = getCurrentTheme();
        // A customized holder reports true without consulting any theme.
        return customized || (currentTheme != null && hasTheme() && currentTheme.isTransparent());
    }

    /**
     * 被覆属性を保持しているかどうかを判定する。
     * @return 被覆属性を保持している場合true
     */
    @Override
    public boolean isOutlined() {
        Theme currentTheme = getCurrentTheme();
        // Same shape as isHighlighted, but the theme side is the current theme's dark-mode flag.
        return customized || (currentTheme != null && hasTheme() && currentTheme.isDarkMode());
    }

    /**
     * ユーザー設定のテーマかどうかを判定する。
     * @return ユーザー設定のテーマの場合にtrue
     */
    @Override
    public boolean isUserSet() {
        return customized;
    }

    @Override
    public Theme getCurrentTheme() {
        // Priority order is bound, overlay, base, and a theme that exists but is disabled is
        // skipped; for example, a disabled bound theme and an enabled base theme yield the base
        // theme.
        if (theme != null && theme.isEnabled()) {
            return theme;
        }
        if (overlayTheme != null && overlayTheme.isEnabled()) {
            return overlayTheme;
        }
        if (baseTheme != null && baseTheme.isEnabled()) {
            return baseTheme;
        }
        return null;
    }

    @Override
    public void setThemeFromCalendar(final QuatefenContract.Calendar calendar, final LightThemeFactory factory, final CacheDirProvider cacheDirProvider) {
        customized = false;
        // Weak references let the holder and the context be collected before the tasks run, and a
        // task that finds the holder gone does nothing.
        final WeakReference<ThemeHolder> holderRef = new WeakReference<>(this);
        final WeakReference<Context> contextRef = new WeakReference<>(getContext());
        Runnable asyncBase = new Runnable() {
            @Override
            public void run() {
                ThemeHolder holder = holderRef.get();
                if (holder == null) {
                    return;
                }
                // The context may already have been collected, in which case the factory receives
                // null.
                holder.baseTheme = factory.createLightStyle(contextRef.get(), calendar, cacheDirProvider);
            }
        };
        Runnable asyncOverlay = new Runnable() {
            @Override
            public void run() {
                ThemeHolder holder = holderRef.get();
                if (holder == null) {
                    return;
                }
                // Clearing the overlay lets the new base theme come through in getCurrentTheme
                // unless a theme is bound.
                holder.overlayTheme = null;
            }
        };
        // The two tasks write different fields, base and overlay, so neither depends on the
        // other's result.
        AppUtils.runParallel(this.getClass().getSimpleName(),
                this.getClass().getSimpleName() + "#setTheme",
                new Runnable[]{asyncBase, asyncOverlay});
    }

    @Override
    public void setThemeFromSource(ThemeSource2 calendar, LightThemeFactory factory, CacheDirProvider cacheDirProvider) {
        customized = false;
        baseTheme = null;
        // Unlike setThemeFromCalendar, no tasks are used: the base theme is dropped and the
        // factory's result becomes the overlay, which outranks any base theme.
        overlayTheme = factory.createStyle(getContext(), calendar, cacheDirProvider);
    }

    @Override
    public void clearTheme() {
        // The bound theme, the selection and the custom values survive; reset is what unbinds the
        // theme.
        baseTheme = null;
        overlayTheme = null;
    }

    @Override
    public CalendarColorSet getColorSet() {
        Theme theme = this.theme;
        // Only the bound theme is consulted at this step; the overlay and base themes come after a
        // custom color set.
        CalendarColorSet colorSet = theme != null && theme.isEnabled() ? theme.getColorSetEntry(colorSetType, primaryColor, secondaryColor, tertiaryColor) : null;
        if (colorSet != null) {
            colorSetFromTheme = true;
        }
        if (colorSet == null && this.colorSet != null) {
            colorSetFromTheme = false;
            colorSet = this.colorSet;
        }
        // Example: with no bound theme, no custom set and an enabled base theme, the base theme's
        // entry for the current selection is returned and the flag becomes true.
        if (colorSet == null && (colorSet = getDefaultColorSet()) != null) {
            colorSetFromTheme = true;
        }
        if (colorSet == null) {
            // Last resort, so this never returns null; the new set is not stored, so every call in
            // this state builds a fresh one.
            colorSet = new CalendarColorSet(getContext());
            colorSetFromTheme = false;
        }
        return colorSet;
    }

    @Override
    public void setColorSet(CalendarColorSet newColorSet) {
        colorSet = newColorSet;
    }

    @Override
    public void clearColorSet() {
        colorSet = null;
    }

    @Override
    public boolean isColorSetFromTheme() {
        return colorSetFromTheme;
    }

    @Override
    public CalendarColorSet getDefaultColorSet() {
        Theme theme = getCurrentTheme();
        // Unlike getColorSet, there is no custom set and no fallback: the result is null when no
        // theme is enabled or the theme has no entry.
        return theme != null ? theme.getColorSetEntry(colorSetType, primaryColor, secondaryColor, tertiaryColor) : null;
    }

    @Override
    public CalendarColorSet resolveColorSet(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource) {
        Theme currentTheme = getCurrentTheme();
        // Same lookup as getDefaultColorSet, but for a selection passed as arguments instead of
        // the stored one.
        return currentTheme == null ? null : currentTheme.getColorSetEntry(colorSetTypeSource, primaryColorSource, secondaryColorSource, tertiaryColorSource);
    }

    @Override
    public ThemeColors getPaletteHolder() {
        CalendarColorSet colorSet = getColorSet();
        ThemeColors palette = this.palette;
        // Compares with equals, so a resolved color set that is a different object but equal still
        // keeps the cached palette.
        if (palette != null && !colorSet.equals(palette.getPalette())) {
            palette = null;
        }
        if (palette == null) {
            // A new palette is built from this holder and the resolved set, and the branch below
            // stores it as the cache.
            palette = new ThemeColors(this, colorSet);
            if (this.palette == null || !colorSet.equals(this.palette.getPalette())) {
                this.palette = palette;
            }
        }
        return palette;
    }

    @Override
    public FontSpec getFont() {
        FontSpec fontSpec = null;
        Theme theme = this.theme;
        // Resolution mirrors getColorSet: bound theme, then custom font, then current theme.
        fontSpec = theme != null && theme.isEnabled() ? theme.getFontEntry() : null;
        if (fontSpec != null) {
            fontFromTheme = true;
        }
        if (fontSpec == null && this.font != null) {
            fontFromTheme = false;
            fontSpec = this.font;
        }
        if (fontSpec == null && (fontSpec = getDefaultFont()) != null) {
            fontFromTheme = true;
        }
        // Unlike getColorSet, there is no constructed fallback here, so the result can be null.
        if (fontSpec == null) {
            fontFromTheme = false;
        }
        return fontSpec;
    }

    @Override
    public boolean isFontFromTheme() {
        return fontFromTheme;
    }

    public FontSpec getDefaultFont() {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getFontEntry();
    }

    @Override
    public Typeface getTypeface() {
        FontSpec fontSpec = getFont();
        // A null font means the platform default, which matches the fallback inside
        // FontSpec.getTypeface.
        return fontSpec != null ? fontSpec.getTypeface(getContext()) : FontSpec.getSystemTypeface();
    }

    @Override
    public Typeface getBoldTypeface() {
        FontSpec fontSpec = getFont();
        // With no font, getTypeface already yields the system default, so the bold request returns
        // that same face.
        return fontSpec != null ? fontSpec.getBoldTypeface(getContext()) : getTypeface();
    }

    @Override
    public Typeface getDefaultTypeface() {
        // Gives exactly the same result as getTypeface.
        return getTypeface();
    }

    @Override
    public void setFont(FontSpec newFont) {
        font = newFont;
    }

    @Override
    public void clearFont() {
        font = null;
    }

    /**
     * 選択状態の色を取得する。
     * @return 色
     * @see #updateSelection
     */
    @Override
    public Integer getColorId() {
        // resolveColorId is defined outside this class; this method passes it the stored
        // selection.
        return resolveColorId(colorSetType, primaryColor, secondaryColor, tertiaryColor);
    }

    @Override
    public LongImages getTextStyle() {
        Theme currentTheme = getCurrentTheme();
        // Each accessor from here on uses the stored selection, and its resolve counterpart takes
        // the selection as arguments; both return null without an enabled theme. Accessor names
        // map to differently named Theme getters: getTextStyle reads getBackgroundImage, for
        // example.
        return currentTheme == null ? null : currentTheme.getBackgroundImage(colorSetType, primaryColor, secondaryColor, tertiaryColor);
    }

    @Override
    public LongImages resolveTextColorSet(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource) {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getBackgroundImage(colorSetTypeSource, primaryColorSource, secondaryColorSource, tertiaryColorSource);
    }

    @Override
    public LongImages getTitleStyle() {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getCoverImage(colorSetType, primaryColor, secondaryColor, tertiaryColor);
    }

    @Override
    public LongImages resolveFontStyle(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource) {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getCoverImage(colorSetTypeSource, primaryColorSource, secondaryColorSource, tertiaryColorSource);
    }

    @Override
    public LongImages getHeaderStyle() {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getLongImages(colorSetType, primaryColor, secondaryColor, tertiaryColor);
    }

    @Override
    public LongImages resolveBackgroundColorSet(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource) {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getLongImages(colorSetTypeSource, primaryColorSource, secondaryColorSource, tertiaryColorSource);
    }

    @Override
    public TripleImages getIndexedStyle(Integer index) {
        Theme currentTheme = getCurrentTheme();
        // The index is forwarded unchanged along with the stored selection.
        return currentTheme == null ? null : currentTheme.getTripleImageSet(colorSetType, primaryColor, secondaryColor, tertiaryColor, index);
    }

    @Override
    public QuadrantImages getPaletteStyle(Integer index) {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getHeaderImages(colorSetType, primaryColor, secondaryColor, tertiaryColor, index);
    }

    @Override
    public QuadrantImages getPaletteItem(Integer index) {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getFooterImages(colorSetType, primaryColor, secondaryColor, tertiaryColor, index);
    }

    @Override
    public ResponsiveImages getCellStyle() {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getResponsiveImages(colorSetType, primaryColor, secondaryColor, tertiaryColor);
    }

    @Override
    public StateImages getWeekStyle() {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getButtonImages(colorSetType, primaryColor, secondaryColor, tertiaryColor);
    }

    @Override
    public StateImages getHolidayStyle() {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getToolbarButtonImages(colorSetType, primaryColor, secondaryColor, tertiaryColor);
    }

    @Override
    public StateImages getSundayStyle() {
        Theme currentTheme = getCurrentTheme();
        return currentTheme == null ? null : currentTheme.getTabImages(colorSetType, primaryColor, secondaryColor, tertiaryColor);
    }

    @Override
    protected StringBuilder buildStyleKey() {
        // Appends a part for each of the base, overlay and bound themes to the superclass key, so
        // replacing any of them can change the key.
        return super.buildStyleKey().append(styleHashToString(baseTheme))
                .append(styleHashToString(overlayTheme))
                .append(styleHashToString(theme));
    }

}
