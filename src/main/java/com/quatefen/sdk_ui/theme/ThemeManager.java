/*
 * Process-wide entry point for theme settings that forwards almost every call to one ThemeHolder
 * created in the constructor. init gives that holder the application context. When its flag is
 * true, init also starts loading the preset color sets and fonts. Callers select colors with
 * setStyleSelection, install themes with the setTheme methods, and read colors, fonts and
 * dimensions back from the same holder, so every caller in the process shares one state.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.graphics.Typeface;

import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ThemeColors;

import java.lang.ref.WeakReference;

public class ThemeManager {

    /**
     * Written by init but not read anywhere in this class.
     */
    private Context context = null;

    /**
     * Always a ThemeHolder, so the ThemeBinder checks at the end of this class always pass.
     */
    private final ThemeSource theme;

    public static ThemeManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ThemeManager instance = new ThemeManager();
    }

    private ThemeManager() {
        theme = new ThemeHolder();
    }

    /**
     * テーマ設定を初期化する。
     *
     * @param context コンテキスト
     * @param fast trueの場合、色セット・フォント設定も初期化する
     */
    public void init(Context context, boolean fast) {
        // The application context is stored instead of the caller's, so an Activity passed in is
        // not held by this singleton.
        this.context = context.getApplicationContext();
        this.theme.setContext(context.getApplicationContext());
        // A true flag runs loadHeavyResources here; with false, loadHeavyResources has to be
        // called separately for the preset color sets to load.
        if (fast) {
            loadHeavyResources(context);
        }
    }

    /**
     * 色セット・フォント設定を初期化する。
     * @param context コンテキスト
     */
    public void loadHeavyResources(final Context context) {
        // The tasks receive only a weak reference, and each task reads the context from it when it
        // runs.
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        Runnable asyncHeavyColorSet = new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                // No file is passed, because ColorSetManager reads its sets from a raw resource;
                // its own init guard makes repeated calls load only once.
                ColorSetManager.getInstance().init(context, null);
            }
        };
        Runnable asyncHeavyFont = new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                FontManager.getInstance().init(context, null);
            }
        };
        AppUtils.runParallel(ThemeManager.class.getSimpleName(),
                ThemeManager.class.getSimpleName() + "#initHeavy",
                new Runnable[]{asyncHeavyColorSet, asyncHeavyFont});
    }

    /**
     * 画面の短辺の長さを取得する。
     * @return 画面の短辺の長さ (px)
     */
    public int getScreenShortSide() {
        return theme.getScreenShortSide();
    }

    /**
     * 画面の長辺の長さを取得する。
     * @return 画面の長辺の長さ (px)
     */
    public int getScreenLongSide() {
        return theme.getScreenLongSide();
    }

    /**
     * テーマが選択されているかどうか判定する
     * @return テーマが選択されている場合、true
     */
    public boolean hasTheme() {
        return theme.hasTheme();
    }

    /**
     * 色選択を設定する
     * @param colorSetType 配色エンコーディング
     * @param primaryColor 優先色
     * @param secondaryColor 2番目色 (省略可能)
     * @param tertiaryColor 3番目色 (省略可能)
     * @see ThemeSource#updateSelection
     */
    public void setStyleSelection (ViewMode colorSetType, Integer primaryColor, Integer secondaryColor, Integer tertiaryColor) {
        // 配色情報を更新
        theme.updateSelection(colorSetType, primaryColor, secondaryColor, tertiaryColor);
    }

    /**
     * 操作中のテーマ設定を取得
     * @return テーマ設定
     */
    public ThemeSource getThemeSource () {
        return theme;
    }

    /**
     * 操作中の色セットを取得する。
     * @return 色セット
     */
    public ThemeColors getColorSetHolder() {
        // Returns the holder's cached palette, which is rebuilt when the resolved color set has
        // changed.
        return theme.getPaletteHolder();
    }

    /**
     * テーマを設定する。
     * @param calendar カレンダー
     */
    public  void setThemeFromCalendar(QuatefenContract.Calendar calendar, LightThemeFactory lightThemeFactory, CacheDirProvider cacheDirProvider) {
        theme.setThemeFromCalendar(calendar, lightThemeFactory, cacheDirProvider);
    }

    /**
     * テーマを設定する。
     * @param calendar カレンダー
     */
    public  void setThemeFromSource(ThemeSource2 calendar, LightThemeFactory lightThemeFactory, CacheDirProvider cacheDirProvider) {
        theme.setThemeFromSource(calendar, lightThemeFactory, cacheDirProvider);
    }

    /**
     * 操作中のカレンダーのテーマをリセットする
     */
    public void resetTheme() {
        // Clears only the base and overlay themes; a theme bound by setThemeProvider stays until
        // resetThemeProvider.
        theme.clearTheme();
    }

    /**
     * カスタムカラーセットを設定する。
     * @param colorSet 色セット
     */
    public void setColorSet(CalendarColorSet colorSet) {
        theme.setColorSet(colorSet);
    }

    /**
     * カスタムカラーセットを取得する。
     * @return 色セット
     */
    public CalendarColorSet getColorSet() {
        // Returns the resolved color set, which may come from a theme rather than the custom one
        // set above, and is never null.
        return theme.getColorSet();
    }

    /**
     * カスタムカラーセットを解除する。
     */
    public void clearColorSet() {
        theme.clearColorSet();
    }

    /**
     * フォントを設定する。
     * @param fontSpec フォント
     */
    public void setFont(FontSpec fontSpec) {
        theme.setFont(fontSpec);
    }

    /**
     * デフォルトのフォントを取得する。
     * テーマが適用されていない場合nullが返る場合があるため、デフォルトのフォントを取得したい場合はこちらを使用する。
     * @return フォント情報
     */
    public Typeface getDefaultTypeface() {
        // The holder computes this exactly as getTypeface.
        return theme.getDefaultTypeface();
    }

    /**
     * 現在のフォントを取得する。
     * @return フォント情報
     */
    public Typeface getTypeface() {
        return theme.getTypeface();
    }

    /**
     * 現在のフォントを太字で取得する。
     * @return フォント情報
     */
    public Typeface getBoldTypeface() {
        return theme.getBoldTypeface();
    }

    /**
     * 登録されているフォント情報を取得する。
     * @return フォント情報
     */
    public FontSpec getFont() {
        return theme.getFont();
    }

    /**
     * フォント設定を解除する。
     */
    public void clearFont() {
        theme.clearFont();
    }

    /**
     * 寸法変換を取得する。
     * @return 寸法変換
     */
    public DimensionConverter getDimensionConverter() {
        return theme.getDimensionConverter();
    }

    /**
     * スタイル選択をリセットする
     */
    public void resetThemeProvider() {
        // The holder's reset unbinds the provider theme, while the selection and the custom
        // settings remain.
        if (theme instanceof ThemeBinder) {
            ((ThemeBinder) theme).reset();
        }
    }

    /**
     * Jorteテーマをバインドする
     * @param provider テーマ
     */
    public void setThemeProvider(Theme provider) {
        if (theme instanceof ThemeBinder) {
            ((ThemeBinder) theme).setThemeProvider(provider);
        }
    }

}
