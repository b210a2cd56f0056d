package com.quatefen.sdk_ui.theme;

import android.graphics.Typeface;

import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_ui.theme2.LinkSource;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.theme2.ResponsiveImages;
import com.quatefen.sdk_ui.theme.image.ShortLongImages;
import com.quatefen.sdk_ui.theme2.StateImages;
import com.quatefen.sdk_ui.theme2.TripleImages;

import java.util.Locale;

/** テーマクラス */
public interface Theme {
    /** カスタマイズ可能かを返す. */
    boolean isCustomized();

    /** 有効かを返す. */
    boolean isAvailable();

    /** タイポグラフィを返す. */
    Typeface getTypeface();

    /** カラーセットの変更ができない状態かを返す. */
    boolean hasAllFixedPreferences();

    /** フォントの変更ができない状態かを返す. */
    boolean hasFontPreference();

    /** ローカライズされた文字列をIDから取得する. */
    String getLocalizedNameById(Locale locale, String id);

    /**
     * In ThemeManager2 this is null when no style file matches. All four arguments may be null, as
     * hasColorSet passes them.
     */
    CalendarColorSet loadColorSet(ViewMode type, Integer width, Integer height, Integer density);

    LongImages resolveDividerColor(ViewMode type, Integer width, Integer height, Integer density);

    /**
     * In ThemeManager2, the quadrant methods take each part from the first window image set and
     * fall back to the second.
     */
    ShortLongImages resolveColorSet(ViewMode type, Integer width, Integer height, Integer density, Integer quadrant);

    ResponsiveImages resolveToolbarStyle(ViewMode type, Integer width, Integer height, Integer density);

    ShortLongImages resolveIconSet(ViewMode type, Integer width, Integer height, Integer density, Integer quadrant);

    String getCalendarId();

    TripleImages resolveStyleSet(ViewMode type, Integer width, Integer height, Integer density, Integer quadrant);

    FontSpec findThemeFont();

    /**
     * In ThemeManager2, reserved names map to system icons, and other names to link sources
     * matched by first name.
     */
    FontFile findStyleByName(String name);

    StateImages resolveRadioStyle(ViewMode type, Integer width, Integer height, Integer density);

    StateImages resolveCheckBoxStyle(ViewMode type, Integer width, Integer height, Integer density);

    StateImages resolveButtonStyle(ViewMode type, Integer width, Integer height, Integer density);

    /**
     * In ThemeManager2 this loads the color set with all-null arguments and caches the result.
     */
    boolean hasColorSet();

    LongImages resolvePrimaryColor(ViewMode type, Integer width, Integer height, Integer density);

    boolean hasFont();

    LongImages resolveSecondaryColor(ViewMode type, Integer width, Integer height, Integer density);

    LinkSource getStyleSheet();
}
