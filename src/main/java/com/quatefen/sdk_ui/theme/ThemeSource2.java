package com.quatefen.sdk_ui.theme;

import com.quatefen.sdk_db.QuatefenContract;

/**
 * Supplies what ThemeManager2 needs to fetch a theme. Any getter may return null.
 */
public interface ThemeSource2 {
    /**
     * カレンダーIDを返す.<br/>
     * カレンダー未指定の場合はnullを返す.
     * @return カレンダーID
     */
    String getThemeId();

    /**
     * テーマ保持に使用するカレンダーIDを返す.<br/>
     * カレンダー未指定の場合はnullを返す.
     * @return カレンダーID
     */
    String getThemeName();

    /**
     * 画像群参照Urlを返す.<br/>
     * @return 画像群参照Url
     */
    String getThemeUrl();

    /**
     * Read only when getThemeName() is empty. Its syncId then names the archive.
     */
    QuatefenContract.Calendar getCalendar();
}
