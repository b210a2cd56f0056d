package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_db.QuatefenContract;

/**
 * {@link CalendarBackgroundProvider}を生成します。
 */
public class LightThemeFactory {
    private static final String TAG = "aa";

    /**
     * カレンダー記述から初期値を読み取ります。
     * @param calendar
     * @return
     */
    private static com.fasterxml.jackson.databind.JsonNode parseLightStyle(QuatefenContract.Calendar calendar) {
        // Only QUATEFEN_CALENDARS calendars with a non-empty extension are parsed. Every other
        // calendar yields null.
        com.fasterxml.jackson.databind.JsonNode tree = calendar == null ? null
                : !SourceType.QUATEFEN_CALENDARS.equals(SourceType.valueOfSelf(calendar.type)) ? null
                : TextUtils.isEmpty(calendar.extension) ? null
                : JsonUtils.parseTree(calendar.extension);
        com.fasterxml.jackson.databind.JsonNode treeNodes = tree == null ? null : tree.get("style");
        // A JSON null node is treated the same as no node.
        treeNodes = treeNodes == null ? null : treeNodes.isNull() ? null : treeNodes;
        return treeNodes;
    }

    /**
     * テーマ選択肢を生成します。
     * @param appContext
     * @param calendar
     * @param cacheProvider
     * @return
     */
    public FontLoadListener createLightStyle(Context appContext, QuatefenContract.Calendar calendar, CacheDirProvider cacheProvider) {
        // The parsed style only gates creation. The provider reads the calendar again itself.
        // Returns null for calendars without a usable style.
        if (parseLightStyle(calendar) == null) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "fromCalendarToLight is failed to generate.");
            }
            return null;
        }
        return new CalendarBackgroundProvider(appContext, cacheProvider, calendar).enablePreview();
    }

    /**
     * テーマを生成します。
     *
     * @param appContext
     * @param parent
     * @param cacheProvider
     * @return
     */
    public ThemeDescriptor createStyle(Context appContext, ThemeSource2 parent, CacheDirProvider cacheProvider) {
        // Builds a new instance on every call and does no caching.
        return new ThemeManager2(appContext, parent, cacheProvider);
    }
}
