package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.graphics.Typeface;

import com.quatefen.sdk_common.model.ViewMode;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.theme2.LongImages;
import com.quatefen.sdk_ui.theme2.QuadrantImages;
import com.quatefen.sdk_ui.theme2.ResponsiveImages;
import com.quatefen.sdk_ui.theme2.StateImages;
import com.quatefen.sdk_ui.theme2.TripleImages;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * Theme state behind ThemeManager, which holds a ThemeHolder through this type. The no-argument
 * style getters use the selection stored by updateSelection. The resolve methods take the
 * selection as arguments.
 */
public interface ThemeSource {

    /**
     * 現在のスタイルラベル
     */
    byte[] getPreviewBytes();

    /**
     * テーマが選択されているかどうか判定する
     * @return テーマが選択されている場合、true
     */
    boolean hasTheme();

    /**
     * 暗いテーマかどうかを判定する。
     * @return 暗いテーマの場合true
     */
    boolean isDarkTheme();

    /**
     * 明度が低いかどうかを判定する。
     * @return 明度が低い場合true
     */
    boolean isHighlighted();

    /**
     * 被覆属性を保持しているかどうかを判定する。
     * @return 被覆属性を保持している場合true
     */
    boolean isOutlined();

    /**
     * ユーザー設定のテーマかどうかを判定する。
     * @return ユーザー設定のテーマの場合にtrue
     */
    boolean isUserSet();

    /**
     * 現在のスタイルを取得する。
     * @return 現在のスタイル
     */
    Theme getCurrentTheme();

    /**
     * カスタムテーマをリセットする。
     */
    void clearTheme();

    /**
     * 現在の色セットを取得する。
     * @return 色セット
     */
    CalendarColorSet getColorSet();

    /**
     * 独自の色セットを設定する。
     * @param colorSet 色セット
     */
    void setColorSet(CalendarColorSet colorSet);

    /**
     * カスタム色セットを解除する。
     */
    void clearColorSet();

    /**
     * 色セットがテーマから取得されたかどうかを判定する。
     * @return テーマの色セットの場合にtrue
     */
    boolean isColorSetFromTheme();

    /**
     * 初期スタイルの色セットを取得する。
     * @return 色セット
     */
    CalendarColorSet getDefaultColorSet();

    /**
     * 色セットIDを取得する
     * @return 色セットID
     */
    Integer getColorId();

    /**
     * 配色の選択状態を設定する。
     *
     * @param colorSetTypeSource 配色エンコーディング
     * @param primaryColorSource     第一優先色ID
     * @param secondaryColorSource   予備第一優先色ID(省略可能)
     * @param tertiaryColorSource 優先色が不検出の場合の優先色ID(省略可能)
     */
    void updateSelection(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource);

    /**
     * 現在のパレットを取得する。
     * @return パレット
     */
    ThemeColors getPaletteHolder();

    /**
     * 寸法変換を取得する。
     * @return 寸法変換
     */
    DimensionConverter getDimensionConverter();

    /**
     * Text style for the stored selection. ThemeHolder returns null when no theme is current.
     */
    LongImages getTextStyle();

    /**
     * 現在のカバータイプを取得する
     * @return カバータイプ
     */
    LongImages getTitleStyle();

    /**
     * 現在のカバータイプを取得する
     * @return カバータイプ
     */
    LongImages getHeaderStyle();

    /**
     * 現在の日付セルスタイルを取得する。
     * @return 日付セルスタイル
     */
    StateImages getWeekStyle();

    /**
     * 現在の列セルスタイルを取得する。
     * @return 列セルスタイル
     */
    StateImages getHolidayStyle();

    /**
     * 現在の列セルスタイルを取得する。
     * @return 列セルスタイル
     */
    StateImages getSundayStyle();

    /**
     * 現在のカバータイプを取得する
     * @return カバータイプ
     */
    ResponsiveImages getCellStyle();

    /**
     * フォントを保持する
     * @param fontSpec フォント
     */
    void setFont(FontSpec fontSpec);

    /**
     * フォント設定を解除する。
     */
    void clearFont();

    /**
     * フォントがテーマから取得されたかどうかを判定する。
     * @return テーマのフォントの場合にtrue
     */
    boolean isFontFromTheme();

    /**
     * 現在のフォントを取得する。
     * テーマ・設定がない場合はnullを返す。
     * @return フォント
     */
    FontSpec getFont();

    /**
     * デフォルトのフォントを取得する。
     * テーマが適用されていない場合nullが返る場合があるため、デフォルトのフォントを取得したい場合はこちらを使用する。
     * @return フォント情報
     */
    Typeface getDefaultTypeface();

    /**
     * 現在のフォントを取得する。
     * @return フォント情報
     */
    Typeface getTypeface();

    /**
     * 現在のフォントを太字で取得する。
     * @return フォント情報
     */
    Typeface getBoldTypeface();

    /**
     * Context for resources and typeface loading. ThemeManager.init passes the application
     * context.
     */
    void setContext(Context context);

    /**
     * 複合スタイルを取得する。
     * @return 色セット
     */
    TripleImages getIndexedStyle(Integer index);

    /**
     * 複合スタイルを取得する。
     * @return 色セット
     */
    QuadrantImages getPaletteStyle(Integer index);

    /**
     * 操作中の複合スタイルを取得する。
     * @param index リソース番号
     * @return 色セット
     */
    QuadrantImages getPaletteItem(Integer index);

    /**
     * 色SDKに対応する色情報を取得する
     *
     * @param colorSetTypeSource 配色エンコーディング
     * @param primaryColorSource 色指定ID
     * @param secondaryColorSource     第2優先色ID(省略可能)
     * @param tertiaryColorSource   第3優先色ID (省略可能)
     * @return 色ID
     */
    Integer resolveColorId(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource);

    /**
     * 指定した配色選択に対応する色セットを取得する
     *
     * @param colorSetTypeSource 配色エンコーディング
     * @param primaryColorSource 色指定ID
     * @param secondaryColorSource     第2優先色ID(省略可能)
     * @param tertiaryColorSource   第3優先色ID (省略可能)
     * @return 色セット
     */
    CalendarColorSet resolveColorSet(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource);

    /**
     * 色SDKから色見本レイヤーの情報を取得する
     *
     * @param colorSetTypeSource 配色エンコーディング
     * @param primaryColorSource 色指定ID
     * @param secondaryColorSource     第2優先色ID(省略可能)
     * @param tertiaryColorSource   第3優先色ID (省略可能)
     * @return スタイルレイヤーセット
     */
    LongImages resolveTextColorSet(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource);

    /**
     * 色SDKからフォントレイヤーの情報を取得する
     *
     * @param colorSetTypeSource 配色エンコーディング
     * @param primaryColorSource 色指定ID
     * @param secondaryColorSource     第2優先色ID(省略可能)
     * @param tertiaryColorSource   第3優先色ID (省略可能)
     * @return スタイルレイヤーセット
     */
    LongImages resolveFontStyle(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource);

    /**
     * 色SDKから背景レイヤーの情報を取得する
     *
     * @param colorSetTypeSource 配色エンコーディング
     * @param primaryColorSource 色指定ID
     * @param secondaryColorSource     第2優先色ID(省略可能)
     * @param tertiaryColorSource   第3優先色ID (省略可能)
     * @return スタイルレイヤーセット
     */
    LongImages resolveBackgroundColorSet(ViewMode colorSetTypeSource, Integer primaryColorSource, Integer secondaryColorSource, Integer tertiaryColorSource);

    /**
     * Backs ThemeManager.getScreenShortSide.
     */
    int getScreenShortSide();

    /**
     * In ThemeHolder this rebuilds the base theme from the calendar and clears the overlay, both
     * through AppUtils.runParallel.
     */
    void setThemeFromCalendar(QuatefenContract.Calendar calendar, LightThemeFactory lightThemeFactory, CacheDirProvider cacheDirProvider);

    /**
     * In ThemeHolder this clears the base theme and builds the overlay from the given source on
     * the calling thread.
     */
    void setThemeFromSource(ThemeSource2 calendar, LightThemeFactory lightThemeFactory, CacheDirProvider cacheDirProvider);

    /**
     * Backs ThemeManager.getScreenLongSide.
     */
    int getScreenLongSide();
}
