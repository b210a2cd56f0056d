/*
 * Gives widget services shared helpers for reading per-widget settings and for preparing a
 * CalendarLayout and RemoteViews. bindWidgetSettings starts from the current theme and replaces
 * the colors or fonts when a widget names a known id. It then reads general preferences and the
 * widget event map to set display flags, week start and transparency on the layout.
 * applyWidgetStyle paints the settings button from the same color set.
 */
package com.quatefen.open.appwidget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.quatefen.open.EventManager;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.WidgetSettingDao;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.VisibilityMode;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.prefs.ThemePreferences;
import com.quatefen.sdk_common.LocaleHelper;
import com.quatefen.sdk_common.base.JobHandlerService;
import com.quatefen.sdk_common.model.StartDayOfWeek;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ColorSetManager;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.refill.CalendarLayout;
import com.quatefen.sdk_ui.view.refill.eventlist.CellColorizer;
import com.pasonatquila.pasonamypage.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * ウィジットのサービス共通情報
 */
public abstract class BaseWidgetService extends JobHandlerService {

    protected BaseWidgetService(String serviceName, int priority) {
        super(serviceName, priority);
    }

    /**
     * UIテーマ設定情報を返す
     */
    protected ThemeSource getSettings() {
        return ThemeManager.getInstance().getThemeSource();
    }

    /**
     * ウィジットの設定値を読み込んで返す
     * @return Map&lt;Key, Value&gt;
     */
    protected Map<String, String> loadWidgetSettings(Context context, int widgetId) {
        // An empty map is returned when no URI can be built or the query finds no rows.
        Map<String, String> settings = new HashMap<String, String>();
        Uri uri = QuatefenWidgetDataProvider.buildWidgetSettingsUri(QuatefenWidgetDataProvider.UriOperation.READ, widgetId, null);
        if (uri != null) {
            WidgetSettingDao dao = (WidgetSettingDao) DaoManager.getDao(InternalContract.WidgetSetting.class);
            Cursor cursor = null;
            try {
                // One setting object is reused for every row. Each row's key and value strings are
                // stored before the next read, and a repeated key keeps its last value.
                InternalContract.WidgetSetting setting = new InternalContract.WidgetSetting();
                for (cursor = context.getContentResolver().query(uri, dao.getColumns(), null, null, null);
                     cursor != null && cursor.moveToNext();) {
                    WidgetSettingDao.rowHandler.readFromCursor(cursor, setting);
                    settings.put(setting.key, setting.value);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return settings;
    }

    /**
     * ウィジットの設定値をカレンダーへ反映する
     */
    public static void bindWidgetSettings(Context context, CalendarLayout calendarLayout, int baseWidth, int baseHeight, String widgetCalendarColors, String widgetCalendarFonts) {
        ThemeSource settings = ThemeManager.getInstance().getThemeSource();
        CalendarColorSet colorSet = settings.getColorSet();
        // An empty id, or one that matches no known color set, keeps the theme's colors; fonts
        // below follow the same rule.
        if (!TextUtils.isEmpty(widgetCalendarColors)) {
            ColorSetSource colorsetSource = ColorSetManager.getInstance().findColorsetById(widgetCalendarColors);
            if (colorsetSource != null) {
                colorSet = colorsetSource.loadColors(context);
            }
        }
        FontSpec fontSpec = settings.getFont();
        if (!TextUtils.isEmpty(widgetCalendarFonts)) {
            FontSpec spec = FontManager.getInstance().findFontById(widgetCalendarFonts);
            if (spec != null) {
                fontSpec = spec;
            }
        }
        calendarLayout.initialize(context,
                new CellColorizer(settings, colorSet),
                colorSet,
                fontSpec,
                baseWidth, baseHeight, 0, -1, -1, null, 0);
        // Both colorizers are rebuilt from the color set held by the layout after initialize, and
        // the same instance is shared by both fields.
        calendarLayout.eventColorizer = calendarLayout.colorizer = new CellColorizer(settings, calendarLayout.colorSet);

        Map<StringLongPair, Set<StringIntegerPair>> eventMap = EventManager.getInstance(EventManager.ManagerScope.WIDGET).getEventMap(context);
        // With no event map, every calendar overlay is turned off.
        if (eventMap == null) {
            // 無条件でオフ
            calendarLayout.showRokuyo = false;
            calendarLayout.showOldCalendar = false;
            calendarLayout.showIslamicCalendar = false;
            calendarLayout.showWeekNumber = false;
            calendarLayout.showMoonAge = false;
        } else {
            // ロケールが指定言語の場合のみ表示可能
            Set<StringIntegerPair> events = eventMap.get(CalendarId.rokuyo.toPair());
            // An overlay is shown only when its calendar has at least one entry in the map; some
            // also require a matching default locale.
            calendarLayout.showRokuyo = events != null && events.size() > 0 && LocaleHelper.isEastAsianDefault();
            events = eventMap.get(CalendarId.oldCalendar.toPair());
            calendarLayout.showOldCalendar = events != null && events.size() > 0 && LocaleHelper.isCjkOrEnglishDefault();
            events = eventMap.get(CalendarId.islamicCalendar.toPair());
            calendarLayout.showIslamicCalendar = events != null && events.size() > 0 && LocaleHelper.isSpecialCalendarLanguage(context);
            events = eventMap.get(CalendarId.weekNumber.toPair());
            calendarLayout.showWeekNumber = events != null && events.size() > 0;
            events = eventMap.get(CalendarId.moonAge.toPair());
            calendarLayout.showMoonAge = events != null && events.size() > 0;
        }
        calendarLayout.showEvents = GeneralSettings.getInstance().getBoolean("show_event_detail_on_calendar", false);
        StartDayOfWeek startDayOfWeek = StartDayOfWeek.valueOfSelf(
                ThemePreferences.getInstance().getInt(
                        "start_day_of_week",
                        LocaleHelper.getWeekStart(context).value()));
        // An unknown stored value falls back to SUNDAY, and the layout gets the enum's value()
        // plus one.
        calendarLayout.weekStart = (startDayOfWeek != null
                ? startDayOfWeek
                : StartDayOfWeek.SUNDAY).value() + 1;
        calendarLayout.eventCountViewMode = GeneralSettings.getInstance().getInt("display_setting_event_count_view_mode", 0);
        calendarLayout.eventCountViewType = GeneralSettings.getInstance().getInt("display_setting_event_count_view_type", 0);
        calendarLayout.eventColorType = GeneralSettings.getInstance().getInt("display_setting_event_color_type", 0);
        calendarLayout.scaleMode = GeneralSettings.getInstance().getInt("display_setting_calendar_cell_height", 0);
        // Without the preference, currentMonthOnly keeps whatever initialize left. When it is
        // stored, showing out-of-month days means currentMonthOnly is false.
        if (GeneralSettings.getInstance().contains("display_setting_calendar_out_of_month")) {
            calendarLayout.currentMonthOnly = !GeneralSettings.getInstance().getBoolean("display_setting_calendar_out_of_month", true);
        }

        // スタイル値によるウィジット表示のデフォルト設定
        calendarLayout.compactCells = !calendarLayout.showEvents;
        VisibilityMode attachIconMode = VisibilityMode.valueOfSelf(GeneralSettings.getInstance().getInt("display_setting_calendar_attach_icon", -1));
        // A missing or unknown mode acts as AUTO, which follows showEvents.
        switch (attachIconMode == null ? VisibilityMode.AUTO : attachIconMode) {
            case AUTO:
                calendarLayout.showEventIcons = calendarLayout.showEvents;
                break;
            case HIDE:
                calendarLayout.showEventIcons = false;
                break;
            case SHOW:
                calendarLayout.showEventIcons = true;
                break;
        }
        calendarLayout.showPhotos = calendarLayout.showEvents;
        Integer colorBack = settings.getColorId();
        if (colorBack != null) {
            calendarLayout.backgroundAlpha = colorBack;
            // Cells are more opaque than the background. For example, 128 gives min(255 - 127/2 +
            // 32, 255) = 224, 1 gives 160, 255 is capped at 255, and 0 stays 0.
            calendarLayout.cellAlpha = colorBack > 0 ? Math.min(255 - (255-colorBack) / 2 + 32, 255) : 0;
            calendarLayout.overrideAlpha = colorBack;
        }
    }

    /**
     * ウィジットのスタイルを適用する
     */
    protected void applyWidgetStyle(RemoteViews views, int appWidgetId, CalendarColorSet colorSet) {
        if (colorSet == null) {
            colorSet = ThemeManager.getInstance().getColorSet();
        }
        Integer back_color = colorSet.back_color;
        Integer button_back_color = colorSet.button_back_color;
        Bitmap bitmap;
        Canvas canvas;
        bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
        canvas = new Canvas(bitmap);
        // A 10x10 bitmap is filled with the button color, or with the back color when that is
        // null, and shown as the settings background.
        canvas.drawColor(button_back_color != null ? button_back_color : back_color);//background color.
        views.setImageViewBitmap(R.id.setting_background, bitmap);
        views.setImageViewResource(R.id.setting_icon, R.drawable.ic_toolbar_settings);
        // The title color is forced fully opaque by OR with 0xFF000000 and then passed to
        // withAlpha with 160 to tint the settings icon.
        views.setInt(R.id.setting_icon, "setColorFilter", ThemeColors.withAlpha((colorSet.title_color | 0xFF000000), 160));
    }
}
