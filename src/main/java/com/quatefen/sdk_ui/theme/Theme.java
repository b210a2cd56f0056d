/*
 * Declares what a loaded theme offers the UI: state flags, a typeface and font entry, localized
 * names, lookups of links and font files, and image sets for each part of the screen. Most image
 * getters take a view mode plus width, height and density, so an implementation can return the
 * variant that fits the current screen. The getters that take a quadrant add an index that picks
 * one of several parts. hasColorSet and hasFont report whether the theme supplies a color set or a
 * font.
 */
package com.quatefen.sdk_ui.theme;

import android.graphics.Typeface;

import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_ui.theme2.LinkSource;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.theme2.ResponsiveImages;
import com.quatefen.sdk_ui.theme2.QuadrantImages;
import com.quatefen.sdk_ui.theme2.StateImages;
import com.quatefen.sdk_ui.theme2.TripleImages;

import java.util.Locale;

/** テーマクラス */
public interface Theme {
    /** カスタマイズ可能かを返す. */
    boolean isPreviewMode();

    /** 有効かを返す. */
    boolean isEnabled();

    /** タイポグラフィを返す. */
    Typeface getTypeface();

    /** カラーセットの変更ができない状態かを返す. */
    boolean isTransparent();

    /** フォントの変更ができない状態かを返す. */
    boolean isDarkMode();

    /** ローカライズされた文字列をIDから取得する. */
    String localizeName(Locale locale, String id);

    /**
     * The size selectors are boxed Integers, so any of them may be passed as null.
     */
    CalendarColorSet getColorSetEntry(ViewMode type, Integer width, Integer height, Integer density);

    LongImages getCoverImage(ViewMode type, Integer width, Integer height, Integer density);

    QuadrantImages getFooterImages(ViewMode type, Integer width, Integer height, Integer density, Integer quadrant);

    ResponsiveImages getResponsiveImages(ViewMode type, Integer width, Integer height, Integer density);

    QuadrantImages getHeaderImages(ViewMode type, Integer width, Integer height, Integer density, Integer quadrant);

    String getCalendarTitle();

    TripleImages getTripleImageSet(ViewMode type, Integer width, Integer height, Integer density, Integer quadrant);

    /**
     * Returns the font the theme names, or null when it names none.
     */
    FontSpec getFontEntry();

    FontFile findFontFile(String name);

    StateImages getTabImages(ViewMode type, Integer width, Integer height, Integer density);

    StateImages getToolbarButtonImages(ViewMode type, Integer width, Integer height, Integer density);

    StateImages getButtonImages(ViewMode type, Integer width, Integer height, Integer density);

    boolean hasColorSet();

    LongImages getLongImages(ViewMode type, Integer width, Integer height, Integer density);

    boolean hasFont();

    LongImages getBackgroundImage(ViewMode type, Integer width, Integer height, Integer density);

    LinkSource getLinkSource();
}
