/*
 * Base theme source that keeps the application context, measures the screen lazily and turns its
 * style state into preview bytes. The resolve methods ignore mode and indices and pass through to
 * the single color, text, title and header styles. resolveColorId turns a percentage transparency
 * from the text style, or else from the current theme's color set, into a 0–255 alpha.
 * buildStyleKey joins theme flags, color set, font and typefaces into one string, and
 * getPreviewBytes hashes it with MD5. Screen sizes read -1 until a context has been set and
 * measuring has succeeded.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.market.content.item.CalendarStyle;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.util.DimensionConverter;

/**
 * スタイル情報プロバイダの基底部品です。
 *
 */
public abstract class AbstractThemeProvider implements ThemeSource {
    /** アプリケーションコンテキスト */
    private Context appContext;

    /** コンポーネントパレット */
    private DimensionConverter displayHelper;

    /** ディスプレイサイズの短い側の解像度 */
    private Integer shortSide = null;

    /** ディスプレイサイズの長い側の解像度 */
    private Integer longSide = null;

    /**
     * コンテキストを取得します。
     * @return
     */
    protected Context getContext() {
        return appContext;
    }

    @Override
    public void setContext(Context context) {
        // Only the application context is stored, so the provider does not keep the passed
        // context; a null argument throws here. Measuring then runs right away.
        this.appContext = context.getApplicationContext();
        updateScreenSize();
    }

    @Override
    public int getScreenShortSide() {
        if (shortSide == null) {
            // Measuring is locked on FallbackThemeManager.class, which every instance shares; the
            // second check stops a thread that waited from measuring again.
            synchronized (FallbackThemeManager.class) {
                if (shortSide == null) {
                    updateScreenSize();
                }
            }
        }
        // -1 means the size could not be read, for example because no context was set and
        // updateScreenSize returned early.
        return shortSide == null ? -1 : shortSide;
    }

    @Override
    public int getScreenLongSide() {
        if (longSide == null) {
            synchronized (FallbackThemeManager.class) {
                if (longSide == null) {
                    updateScreenSize();
                }
            }
        }
        return longSide == null ? -1 : longSide;
    }

    @Override
    public DimensionConverter getDimensionConverter() {
        // Created on first use from the context held at that moment, then reused.
        if (displayHelper == null) {
            displayHelper = new DimensionConverter(appContext);
        }
        return displayHelper;
    }

    @Override
    public CalendarColorSet resolveColorSet(ViewMode mode, Integer monthIndex, Integer dayIndex, Integer timeIndex) {
        // The base version ignores mode and indices and returns the one color set.
        return getColorSet();
    }

    @Override
    public Integer resolveColorId(ViewMode mode, Integer monthIndex, Integer dayIndex, Integer timeIndex) {
        LongImages images = resolveTextColorSet(mode, monthIndex, dayIndex, timeIndex);
        FontResource res = images == null ? null : images.getYLong();
        Float lightTransparency = res == null ? null : res.getTransparency();
        if (lightTransparency != null) {
            // The percentage becomes an alpha byte: 50 gives 50 * 255 / 100 = 127.5, rounded to
            // 128; 100 gives 255.
            return Math.round(lightTransparency * 255f / 100f) % 256;
        }
        // Falls back to the calendar transparency only when the current theme is a
        // ThemeDescriptor.
        Theme theme = hasTheme() ? getCurrentTheme() : null;
        CalendarStyle calStyle = theme instanceof ThemeDescriptor ? ((ThemeDescriptor) theme).getColorSet() : null;
        Float calendarTransparency = calStyle == null ? null : calStyle.calendarTransparency;
        if (calendarTransparency != null) {
            return Math.round(calendarTransparency * 255f / 100f) % 256;
        }
        // If neither transparency is set, a present font resource still gets alpha 127, about
        // half; with no resource the result is null.
        return res != null ? 127 : null;
    }

    @Override
    public LongImages resolveTextColorSet(ViewMode mode, Integer monthIndex, Integer dayIndex, Integer timeIndex) {
        return getTextStyle();
    }

    @Override
    public LongImages resolveFontStyle(ViewMode mode, Integer monthIndex, Integer dayIndex, Integer timeIndex) {
        return getTitleStyle();
    }

    @Override
    public LongImages resolveBackgroundColorSet(ViewMode mode, Integer monthIndex, Integer dayIndex, Integer timeIndex) {
        return getHeaderStyle();
    }

    /**
     * スクリーンサイズを更新します。
     */
    @SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
    private void updateScreenSize() {
        // Measures only while a side is missing. min/max store short and long sides, so
        // orientation does not change the stored values.
        if (shortSide == null || longSide == null) {
            WindowManager wm = appContext == null ? null : (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return;
            }
            try {
                Display display = wm.getDefaultDisplay();
                try {
                    // API 17 and later reads the full display size through getRealSize; API 13–16
                    // uses getRawWidth/getRawHeight. Both are called by reflection, and any
                    // failure is swallowed.
                    if (Build.VERSION.SDK_INT >= 17) {
                        Point pt = new Point();
                        Display.class.getMethod("getRealSize", Point.class).invoke(display, pt);
                        shortSide = Math.min(pt.x, pt.y);
                        longSide = Math.max(pt.x, pt.y);
                    } else if (Build.VERSION.SDK_INT >= 13) {
                        final int realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                        final int realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                        shortSide = Math.min(realWidth, realHeight);
                        longSide = Math.max(realWidth, realHeight);
                    }
                } catch (Throwable ignore) {
                    // NOP
                }
                // Falls back to getWidth/getHeight when reflection failed, was skipped below API
                // 13, or gave a zero side.
                if (shortSide == null || longSide == null || shortSide == 0 || longSide == 0) {
                    shortSide = Math.min(display.getWidth(), display.getHeight());
                    longSide = Math.max(display.getWidth(), display.getHeight());
                }
            } catch (Exception ignore) {
                // NOP
            }
        }
    }

    /**
     * スタイルキーを構築します。
     * @return
     */
    protected StringBuilder buildStyleKey() {
        StringBuilder key = new StringBuilder();
        // Fields are appended in a fixed order with no separators. A null Boolean becomes "false",
        // and a null object becomes an empty string.
        key
                .append(booleanToString(hasTheme()))
                .append(booleanToString(isDarkTheme()))
                .append(booleanToString(isUserSet()))
                .append(styleHashToString(getCurrentTheme()))
                .append(booleanToString(isHighlighted()))
                .append(styleToString(getColorSet()))
                .append(booleanToString(isOutlined()))
                .append(objectToString(getFont()))
                .append(typefaceToString(getTypeface()))
                .append(typefaceToString(getBoldTypeface()))
                .append(typefaceToString(getDefaultTypeface()))
        ;
        return key;
    }

    @Override
    public byte[] getPreviewBytes() {
        StringBuilder key = buildStyleKey();
        // Any change in the key text changes the MD5, so these bytes identify a style state.
        return AppUtils.md5(nullToEmpty(key == null ? null : key.toString()).getBytes());
    }

    /* スタイル情報ハッシュ用文字化メソッド群 */

    protected String integerToString(Integer value) {
        return value == null ? "" : String.valueOf(value);
    }

    protected String booleanToString(Boolean value) {
        // A null flag is written the same as false.
        return value == null ? String.valueOf(false) : String.valueOf(value);
    }

    protected String styleHashToString(Theme value) {
        // The theme is identified by its hashCode, not by its content.
        return value == null ? "" : integerToString(value.hashCode());
    }

    protected String styleToString(CalendarColorSet value) {
        // A color set counts only by its presetId.
        return value == null ? "" : nullToEmpty(value.presetId);
    }

    protected String objectToString(FontSpec value) {
        return value == null ? "" : nullToEmpty(value.getKey());
    }

    protected String typefaceToString(Typeface value) {
        // A typeface counts by its hashCode.
        return value == null ? "" : integerToString(value.hashCode());
    }

    protected String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
