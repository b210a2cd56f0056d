/*
 * Fills a JToolbar with a fixed list of ToolbarItem entries for each screen type. showToolbar
 * picks the builder for the type, records the type as a view tag, and makes the toolbar visible;
 * clearToolbar removes the items and hides it. The main and time-view layouts insert one item per
 * theme link shortcut just before the settings item; the data list adds a notification item only
 * when notifications are available.
 */
package com.quatefen.open.util;

import android.view.View;

import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.view.JToolbar;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_ui.theme.BackgroundImageSpec;
import com.quatefen.sdk_ui.theme.Theme;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.theme2.LinkSource;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ツールバーを生成するBuilder
 */
public class ToolbarBuilder {
    /**
     * ツールバーの種別
     */
    public enum ToolbarType {
        /** JORTEメイン */
        QUATEFEN_MAIN,
        /** カレンダー選択 */
        CALENDAR_LIST,
        /** データ選択 */
        DATA_LIST,
        /** タイムビュー */
        TIMEVIEW,
        ;
    }

    /**
     * ツールバー種別をセットする
     * @param toolbar
     * @param type
     */
    public static void setToolbarType(JToolbar toolbar, ToolbarType type) {
        if (toolbar != null) {
            // Storing the type in the toolbar's view tag lets other code read which item set is
            // shown; a null toolbar is ignored.
            toolbar.setTag(R.id.vtag_toolbar_type, type);
        }
    }

    /**
     * ツールバーをクリアする
     * @param toolbar
     */
    public static void clearToolbar(JToolbar toolbar) {
        if (toolbar != null) {
            toolbar.removeAllViews();
            // GONE, unlike INVISIBLE, removes the toolbar from the layout so it takes no space.
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * ツールバーを表示する
     * @param toolbar ツールバー
     * @param themeSource
     * @param type ツールバーの種類
     */
    public static void showToolbar(JToolbar toolbar, ThemeSource themeSource, ToolbarType type) {
        // The builders call setItems on the toolbar without a null check, so a non-null toolbar is
        // needed on this path; the default branch is reached only by a constant with no case
        // above.
        switch (type) {
            case QUATEFEN_MAIN:
                buildMainItems(toolbar, themeSource);
                break;
            case CALENDAR_LIST:
                buildCalendarListItems(toolbar, themeSource);
                break;
            case DATA_LIST:
                buildDataListItems(toolbar, themeSource);
                break;
            case TIMEVIEW:
                buildTimeViewItems(toolbar, themeSource);
                break;
            default:
                throw new RuntimeException(String.format("Unimplemented toolbar type. [%s]", type.name()));
        }
        // The type tag is written only after the items have been built.
        setToolbarType(toolbar, type);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * メイン画面用のツールバーを生成する
     * @param toolbar
     * @param themeSource
     */
    private static void buildMainItems(JToolbar toolbar, ThemeSource themeSource) {
        // A missing theme source, theme or link source just means no shortcut items are added.
        Theme theme = themeSource == null ? null : themeSource.getCurrentTheme();
        LinkSource shortcuts = theme == null ? null : theme.getLinkSource();
        List<ToolbarItem> toolbarItems = new ArrayList<ToolbarItem>();
        // Fixed order: my page, work time, create, list, then theme shortcuts, with settings
        // always last.
        toolbarItems.add(new ToolbarItem(MenuItem2.MY_PAGE, R.string.toolbar_mypage, R.drawable.ic_toolbar_mypage));
        toolbarItems.add(new ToolbarItem(MenuItem2.WORK_TIME, R.string.toolbar_worktime, R.drawable.ic_toolbar_attendance));
        toolbarItems.add(new ToolbarItem(MenuItem2.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_plus));
        toolbarItems.add(new ToolbarItem(MenuItem2.LIST, R.string.toolbar_list, R.drawable.ic_toolbar_list));
        if (shortcuts != null) {
            for (int xn = 0; xn < shortcuts.size(); xn++) {
                BackgroundImageSpec imageSpec = shortcuts.get(xn);
                // Each shortcut item is built only from the link entry's getFirstName value.
                toolbarItems.add(new ToolbarItem(imageSpec.getFirstName()));
            }
        }
        toolbarItems.add(new ToolbarItem(MenuItem2.PREFERENCES, R.string.toolbar_setting, R.drawable.ic_toolbar_settings));
        toolbar.setItems(toolbarItems);
    }

    /**
     * カレンダー一覧画面用のツールバーを生成する
     * @param toolbar
     * @param themeSource
     */
    private static void buildCalendarListItems(JToolbar toolbar, ThemeSource themeSource) {
        List<ToolbarItem> toolbarItems = new ArrayList<ToolbarItem>();
        // Fixed order: back, info, share, then new calendar; the theme source is not read here.
        toolbarItems.add(new ToolbarItem(MenuItem2.BACK, R.string.toolbar_back, R.drawable.ic_toolbar_back));
        toolbarItems.add(new ToolbarItem(MenuItem2.INFO, R.string.toolbar_info, R.drawable.ic_toolbar_calendar_info));
        toolbarItems.add(new ToolbarItem(MenuItem2.SHARE, R.string.toolbar_share, R.drawable.ic_toolbar_share));
        toolbarItems.add(new ToolbarItem(MenuItem2.NEW_CALENDAR, R.string.toolbar_calendar_create,
                R.drawable.ic_toolbar_plus));
        toolbar.setItems(toolbarItems);
    }

    /**
     * データ一覧画面用のツールバーを生成する
     * @param toolbar
     * @param themeSource
     */
    private static void buildDataListItems(JToolbar toolbar, ThemeSource themeSource) {
        List<ToolbarItem> toolbarItems = new ArrayList<ToolbarItem>();
        toolbarItems.add(new ToolbarItem(MenuItem2.TODAY, R.string.toolbar_today, R.drawable.ic_toolbar_today));
        toolbarItems.add(new ToolbarItem(MenuItem2.EVENT, R.string.toolbar_event, R.drawable.ic_toolbar_event));
        toolbarItems.add(new ToolbarItem(MenuItem2.DIARY, R.string.toolbar_diary, R.drawable.ic_toolbar_diary));
        toolbarItems.add(new ToolbarItem(MenuItem2.TODO, R.string.toolbar_todo, R.drawable.ic_toolbar_todo));
        // The notification item is added last, and only when CalendarRepository reports it
        // available for the toolbar's context.
        if (CalendarRepository.isNotificationAvailable(toolbar.getContext())) {
            toolbarItems.add(new ToolbarItem(MenuItem2.NOTIFICATION, R.string.toolbar_notification, R.drawable.ic_toolbar_notice));
        }
        toolbar.setItems(toolbarItems);
    }

    /**
     * タイムビュー画面用のツールバーを生成する
     * @param toolbar
     * @param themeSource
     */
    private static void buildTimeViewItems(JToolbar toolbar, ThemeSource themeSource) {
        Theme theme = themeSource == null ? null : themeSource.getCurrentTheme();
        LinkSource shortcuts = theme == null ? null : theme.getLinkSource();
        List<ToolbarItem> toolbarItems = new ArrayList<ToolbarItem>();
        toolbarItems.add(new ToolbarItem(MenuItem2.MY_PAGE, R.string.toolbar_mypage, R.drawable.ic_toolbar_mypage));
        toolbarItems.add(new ToolbarItem(MenuItem2.WORK_TIME, R.string.toolbar_worktime, R.drawable.ic_toolbar_attendance));
        toolbarItems.add(new ToolbarItem(MenuItem2.NEW_EVENT, R.string.toolbar_create, R.drawable.ic_toolbar_plus));
        // Same layout as the main toolbar, except that the monthly item takes the list item's
        // place.
        toolbarItems.add(new ToolbarItem(MenuItem2.MONTHLY, R.string.toolbar_monthly, R.drawable.ic_toolbar_calendar));
        if (shortcuts != null) {
            for (int xn = 0; xn < shortcuts.size(); xn++) {
                BackgroundImageSpec imageSpec = shortcuts.get(xn);
                toolbarItems.add(new ToolbarItem(imageSpec.getFirstName()));
            }
        }
        toolbarItems.add(new ToolbarItem(MenuItem2.PREFERENCES, R.string.toolbar_setting, R.drawable.ic_toolbar_settings));
        toolbar.setItems(toolbarItems);
    }
}
