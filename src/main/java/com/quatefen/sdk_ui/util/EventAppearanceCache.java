/*
 * Caches per-event display data derived from EventData: a decoration summary (title, color, icon,
 * mark), JSON settings parsed from the extension field, and tag, content and reminder rows loaded
 * from the database. Entries live in a weak map keyed by the EventData instance, so they disappear
 * once the event object is no longer strongly reachable. Each slot is filled on its first request
 * using double-checked locking on its entry. Nothing here refreshes a filled slot, so callers keep
 * seeing the first loaded values for the life of that EventData. Static predicates read either raw
 * fields or the parsed settings, and the date helpers compare Julian day numbers against the
 * event's expanded begin and end days.
 */
package com.quatefen.sdk_ui.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.types.ThemeConfig;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.model.ExtraSettings;
import com.quatefen.sdk_common.types.GraphType;
import com.quatefen.sdk_common.types.MarkerShape;
import com.quatefen.sdk_common.types.TitleStyle;
import com.quatefen.sdk_common.types.WeatherForecast;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventReminderDao;
import com.quatefen.sdk_db.dao.EventTagDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.sql.SqlUtils;
import com.quatefen.sdk_ui.model.CustomIcon;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.model.PresetIcon;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class EventAppearanceCache {
    /**
     * Eleven unmodifiable key names: the plain key followed by numbered variants 01 through 10;
     * trying to modify the list throws UnsupportedOperationException.
     */
    public static final List<String> titleColorKeys = Collections.unmodifiableList(Arrays.asList(
            "title_color", "title_color_01", "title_color_02", "title_color_03", "title_color_04",
            "title_color_05", "title_color_06", "title_color_07", "title_color_08", "title_color_09", "title_color_10"));
    /**
     * Shared fallback stored whenever extension JSON is absent, belongs to another source type, or
     * cannot be parsed; every such event receives this same instance, so mutating it affects them
     * all.
     */
    private static final ThemeConfig defaultAppearance = new ThemeConfig();
    private static final ExtraSettings defaultExtras = new ExtraSettings();
    /**
     * Shared fallback returned by getWeatherSettings in the same cases.
     */
    private static final WeatherForecast defaultWeather = new WeatherForecast();
    /**
     * Each thread lazily gets its own ObjectMapper on its first get(), so the two settings parsers
     * never share a mapper across threads.
     */
    private static final ThreadLocal<ObjectMapper> threadLocalJsonMapper = new ThreadLocal<ObjectMapper>() {
        @Override
        protected ObjectMapper initialValue() {
            return createMapper();
        }

        protected ObjectMapper createMapper() {
            return new ObjectMapper();
        }
    };
    static {
        // Gives the fallback a non-null appearance object, so the style predicates still compare
        // against its values when parsing fails.
        defaultAppearance.appearance = new ThemeConfig.Appearance();
    }

    public interface IconProvider {
        PresetIcon findPresetIcon(String name);
    }
    /**
     * Replaces the provider consulted by buildAppearance; appearances already cached keep whatever
     * icon they were built with.
     */
    public static void setIconProvider(IconProvider _iconProvider) {
        iconProvider = _iconProvider;
    }

    /**
     * Per-event slots, each null until first requested and then filled once while holding this
     * entry's own lock.
     */
    private static class EventCacheEntry {
        public EventAppearance appearance;
        public List<QuatefenContract.EventTag> tags;
        public List<QuatefenContract.EventContent> contents;
        public List<QuatefenContract.EventReminder> reminders;
        /**
         * While null, getCachedStartDay falls back to the event's expandBeginDay.
         */
        public Integer cachedStartDay;
        private ThemeConfig appearanceSettings;
        private WeatherForecast weatherSettings;
    }

    /**
     * Weak keys let an entry be discarded once its EventData is no longer strongly reachable; the
     * synchronized wrapper makes single calls atomic and uses itself as the lock, which
     * getCacheEntry relies on.
     */
    private static final Map<EventData, EventCacheEntry> cache = Collections.synchronizedMap(new WeakHashMap<EventData, EventCacheEntry>());
    private static IconProvider iconProvider;

    /**
     * The unlocked get serves the common hit, and the re-check inside synchronized(cache) stops
     * two threads from each inserting a fresh entry for the same key. With create false a missing
     * entry yields null; every caller in this class passes true.
     */
    private static EventCacheEntry getCacheEntry(EventData data, boolean create) {
        EventCacheEntry result = cache.get(data);
        if (result == null) {
            synchronized (cache) {
                result = cache.get(data);
                if (result == null && create) {
                    cache.put(data, result = new EventCacheEntry());
                }
            }
        }
        return result;
    }

    /**
     * Picks title, then altTitle, then the caller's fallback, but diary entries never take the
     * fallback. Example: an empty title with altTitle "Lunch" gives "Lunch"; a diary entry with
     * both empty returns the altTitle value unchanged, which may be null or empty.
     */
    public static CharSequence getDisplayTitle(EventData data, String displayTitleFallback) {
        String result = data.title;
        if (TextUtils.isEmpty(result)) {
            result = data.altTitle;
        }
        if (TextUtils.isEmpty(result) && !EntryKind.DIARY.equals(EntryKind.valueOfSelf(data.kind))) {
            result = displayTitleFallback;
        }
        return result;
    }

    /** 表示に必要な情報をまとめてキャッシュに読み込む */
    public static void preload(Context context, EventData data) {
        // Warms four slots; getAppearance builds nothing for events without decoration fields, and
        // the parsed settings slots are left for later calls.
        getAppearance(data);
        getTags(context, data);
        getContents(context, data);
        getReminders(context, data);
    }

    /**
     * 日記向けサブタイトルを付加した表示文字列。diaryAvailable が false の場合は付加しない
     */
    public static CharSequence getDisplaySubtitle(EventData data, String subtitleFallback, boolean diaryAvailable) {
        // Starting from "" means the method never returns null, even when both the fallback and
        // the diary text are missing.
        String result = "";
        if (diaryAvailable) {
            if (!TextUtils.isEmpty(data.location)) {
                result = data.location;
            } else if (!TextUtils.isEmpty(data.summary)) {
                result = data.summary;
            }
        }
        // Joins with " / " only when both parts are non-empty. Example: fallback "Work" and
        // location "Room 3" give "Work / Room 3"; an empty fallback gives just "Room 3"; with
        // diaryAvailable false the fallback is returned as is.
        if (!TextUtils.isEmpty(subtitleFallback)) {
            if (!TextUtils.isEmpty(result)) {
                subtitleFallback = subtitleFallback + " / " + result;
            }
        } else {
            subtitleFallback = result;
        }
        return subtitleFallback;
    }

    public static EventAppearance getAppearance(EventData data) {
        // Returns null without creating a cache entry when hasAppearance finds no decoration
        // fields.
        if (!hasAppearance(data)) return null;

        EventCacheEntry entry = getCacheEntry(data, true);
        EventAppearance result = entry.appearance;
        // If buildAppearance throws, for example on a color string that Color.parseColor rejects,
        // the slot stays null and the next call tries again.
        if (result == null) {
            synchronized (entry) {
                if ((result = entry.appearance) == null) {
                    entry.appearance = result = buildAppearance(data);
                }
            }
        }
        return result;
    }

    public static List<QuatefenContract.EventTag> getTags(Context context, EventData data) {
        if (data == null) {
            return null;
        }
        EventCacheEntry entry = getCacheEntry(data, true);
        List<QuatefenContract.EventTag> result = entry.tags;
        // Rows are queried once and kept, so later database changes are not seen through the same
        // EventData object; a missing cursor caches an empty list, which is not queried again.
        if (result == null) {
            synchronized (entry) {
                if ((result = entry.tags) == null) {
                    entry.tags = result = queryTags(context, data);
                }
            }
        }
        return result;
    }

    public static List<QuatefenContract.EventContent> getContents(Context context, EventData data) {
        if (data == null) {
            return null;
        }
        // Same lazy pattern as getTags, for content rows.
        EventCacheEntry entry = getCacheEntry(data, true);
        List<QuatefenContract.EventContent> result = entry.contents;
        if (result == null) {
            synchronized (entry) {
                if ((result = entry.contents) == null) {
                    entry.contents = result = queryContents(context, data);
                }
            }
        }
        return result;
    }
    public static List<QuatefenContract.EventReminder> getReminders(Context context, EventData data) {
        if (data == null) {
            return null;
        }
        // Same lazy pattern as getTags, for reminder rows.
        EventCacheEntry entry = getCacheEntry(data, true);
        List<QuatefenContract.EventReminder> result = entry.reminders;
        if (result == null) {
            synchronized (entry) {
                if ((result = entry.reminders) == null) {
                    entry.reminders = result = queryReminders(context, data);
                }
            }
        }
        return result;
    }

    public static boolean hasWeatherFlag(EventData data) {
        // Maps the type string through CalendarSource.valueOfSelf and compares it with the weather
        // source.
        return CalendarSource.QUATEFEN_WEATHER == CalendarSource.valueOfSelf(data.type);
    }

    public static boolean isAllDay(EventData data) {
        return data.allDay;
    }

    public static boolean hasRecurrence(EventData data) {
        return data.recurrence != null;
    }

    public static boolean hasNoTitle(EventData data) {
        // Every style predicate below shares this guard: package "com.quatefen", the events source
        // type and a non-empty extension; failing it returns false. Here the parsed title style is
        // compared with the no-title value.
        if ("com.quatefen".equals(data.packageName)
                && CalendarSource.QUATEFEN_EVENTS == CalendarSource.valueOfSelf(data.type)
                && !TextUtils.isEmpty(data.extension)) {
            ThemeConfig appearance = getAppearanceSettings(data);
            if (appearance.appearance != null) {
                return TitleStyle.NOTITLE.value().equals(appearance.appearance.title);
            }
        }
        return false;
    }

    public static boolean hasLineBar(EventData data) {
        // Same guard; true only when the parsed bar value is the line graph type.
        if ("com.quatefen".equals(data.packageName)
                && CalendarSource.QUATEFEN_EVENTS == CalendarSource.valueOfSelf(data.type)
                && !TextUtils.isEmpty(data.extension)) {
            ThemeConfig appearance = getAppearanceSettings(data);
            if (appearance.appearance != null) {
                return GraphType.LINE.value().equals(appearance.appearance.bar);
            }
        }
        return false;
    }

    public static boolean isBar(EventData data) {
        // Same guard; true only for the plain bar graph type.
        if ("com.quatefen".equals(data.packageName)
                && CalendarSource.QUATEFEN_EVENTS == CalendarSource.valueOfSelf(data.type)
                && !TextUtils.isEmpty(data.extension)) {
            ThemeConfig appearance = getAppearanceSettings(data);
            if (appearance.appearance != null) {
                return GraphType.BAR.value().equals(appearance.appearance.bar);
            }
        }
        return false;
    }
    public static boolean isFilledBar(EventData data) {
        // Same guard; true only for the filled bar graph type.
        if ("com.quatefen".equals(data.packageName)
                && CalendarSource.QUATEFEN_EVENTS == CalendarSource.valueOfSelf(data.type)
                && !TextUtils.isEmpty(data.extension)) {
            ThemeConfig appearance = getAppearanceSettings(data);
            if (appearance.appearance != null) {
                return GraphType.FILLED_BAR.value().equals(appearance.appearance.bar);
            }
        }
        return false;
    }

    public static boolean hasNoTitleNoIcon(EventData data) {
        // Same guard; true only for the style that hides both title and icon.
        if ("com.quatefen".equals(data.packageName)
                && CalendarSource.QUATEFEN_EVENTS == CalendarSource.valueOfSelf(data.type)
                && !TextUtils.isEmpty(data.extension)) {
            ThemeConfig appearance = getAppearanceSettings(data);
            if (appearance.appearance != null) {
                return TitleStyle.NOTITLE_NOICON.value().equals(appearance.appearance.title);
            }
        }
        return false;
    }

    public static ThemeConfig getAppearanceSettings(EventData data) {
        // Parses extension as ThemeConfig only for the events source type, here matched by
        // comparing the raw type string with value(). Any other type, an empty extension or an
        // IOException stores defaultAppearance, so a failure is cached and not retried for that
        // EventData.
        EventCacheEntry entry = getCacheEntry(data, true);
        ThemeConfig settings = entry.appearanceSettings;
        if (settings == null) {
            synchronized (entry) {
                settings = entry.appearanceSettings;
                if ((settings == null)) {
                    try {
                        if (!TextUtils.isEmpty(data.extension)
                                && CalendarSource.QUATEFEN_EVENTS.value().equals(data.type)) {
                            settings = threadLocalJsonMapper.get().readValue(data.extension, ThemeConfig.class);
                            entry.appearanceSettings = settings;
                        }
                    } catch (IOException ioe) {
                        // Parse errors are printed only in debug builds and are otherwise
                        // swallowed.
                        if (AppBuildConfig.debugEnabled) {
                            ioe.printStackTrace();
                        }
                    } finally {
                        // The finally block runs on the skipped, the failed and the successful
                        // path, so after the first call this slot is never null again.
                        if (settings == null) {
                            entry.appearanceSettings = settings = defaultAppearance;
                        }
                    }
                }
            }
        }
        return settings;
    }

    public static WeatherForecast getWeatherSettings(EventData data) {
        // Mirrors getAppearanceSettings for the weather source type, falling back to
        // defaultWeather.
        EventCacheEntry entry = getCacheEntry(data, true);
        WeatherForecast settings = entry.weatherSettings;
        if (settings == null) {
            synchronized (entry) {
                settings = entry.weatherSettings;
                if (settings == null) {
                    try {
                        if (!TextUtils.isEmpty(data.extension)
                                && CalendarSource.QUATEFEN_WEATHER.value().equals(data.type)) {
                            settings = threadLocalJsonMapper.get().readValue(data.extension, WeatherForecast.class);
                            entry.weatherSettings = settings;
                        }
                    } catch (IOException ioe) {
                        if (AppBuildConfig.debugEnabled) {
                            ioe.printStackTrace();
                        }
                    } finally {
                        if (settings == null) {
                            entry.weatherSettings = settings = defaultWeather;
                        }
                    }
                }
            }
        }
        return settings;
    }

    private static EventAppearance buildAppearance(EventData data) {
        // Color strings get a "#" prefix before Color.parseColor, so the stored values carry no
        // prefix; an empty string leaves the field null.
        EventAppearance result = new EventAppearance();
        result.title = data.altTitle;
        result.colorValue = TextUtils.isEmpty(data.decoColorArgb) ? null : Color.parseColor("#" + data.decoColorArgb);
        result.colorName = data.decoColorId;
        if (hasIcon(data)) {
            result.icon = new EventIcon();
            if (!TextUtils.isEmpty(data.decoIconUrl)) {
                // A name the provider recognises becomes a preset icon; otherwise, including when
                // no provider is set, the string is kept as a custom icon.
                PresetIcon presetIcon = iconProvider == null ? null : iconProvider.findPresetIcon(data.decoIconUrl);
                if (presetIcon != null) {
                    result.icon.presetIcon = presetIcon;
                } else {
                    result.icon.customIcon = new CustomIcon(data.decoIconUrl);
                }
            }
        }
        if (hasMark(data)) {
            result.mark = new EventMark();
            result.mark.name = data.decoMarkText;
            result.mark.type = MarkerShape.valueOfSelf(data.decoMarkShape);
            // A color code object exists only when a color id is present; its enabled flag copies
            // decoMarkColorFill.
            if (!TextUtils.isEmpty(data.decoMarkColorId)){
                result.mark.colorCode = new EventMark.ColorCode();
                result.mark.colorCode.code = data.decoMarkColorId;
                result.mark.colorCode.enabled = data.decoMarkColorFill;
            }
            // Created when at least one of the three mark color strings is set; the frame,
            // background and foreground strings go into the alpha, red and green fields
            // respectively, each staying null when its string is empty.
            if (!TextUtils.isEmpty(data.decoMarkColorArgbFrame) || !TextUtils.isEmpty(data.decoMarkColorArgbBackground) || !TextUtils.isEmpty(data.decoMarkColorArgbForeground)) {
                result.mark.colorArgb = new EventMark.ColorArgb();
                result.mark.colorArgb.alpha = TextUtils.isEmpty(data.decoMarkColorArgbFrame) ? null : Color.parseColor("#" + data.decoMarkColorArgbFrame);
                result.mark.colorArgb.red = TextUtils.isEmpty(data.decoMarkColorArgbBackground) ? null : Color.parseColor("#" + data.decoMarkColorArgbBackground);
                result.mark.colorArgb.green = TextUtils.isEmpty(data.decoMarkColorArgbForeground) ? null : Color.parseColor("#" + data.decoMarkColorArgbForeground);
            }
        }
        return result;
    }

    private static List<QuatefenContract.EventTag> queryTags(Context context, EventData data) {
        EntityCursor<QuatefenContract.EventTag> cursor = null;
        try {
            // Selects tag rows whose event_id equals data.eventId, ordered by sequence.
            cursor = ((EventTagDao) DaoManager.getDao(QuatefenContract.EventTag.class)).query(context, "event_id=?", SqlUtils.valuesToStringArray(new Object[]{data.eventId}), "sequence");
            if (cursor != null) {
                // getEntities runs before the finally block closes the cursor, so the list is read
                // while the cursor is still open.
                return cursor.getEntities();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the DAO returned no cursor.
        return new ArrayList<QuatefenContract.EventTag>();
    }

    private static List<QuatefenContract.EventContent> queryContents(Context context, EventData data) {
        EntityCursor<QuatefenContract.EventContent> cursor = null;
        try {
            // Content rows for this eventId, ordered by sequence.
            cursor = ((EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class)).query(context, "event_id=?", SqlUtils.valuesToStringArray(new Object[]{data.eventId}), "sequence");
            if (cursor != null) {
                return cursor.getEntities();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<QuatefenContract.EventContent>();
    }

    private static List<QuatefenContract.EventReminder> queryReminders(Context context, EventData data) {
        EntityCursor<QuatefenContract.EventReminder> cursor = null;
        try {
            // Reminder rows for this eventId, ordered by method and then minutes.
            cursor = ((EventReminderDao) DaoManager.getDao(QuatefenContract.EventReminder.class)).query(context, "event_id=?", SqlUtils.valuesToStringArray(new Object[]{data.eventId}), "method,minutes");
            if (cursor != null) {
                return cursor.getEntities();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<QuatefenContract.EventReminder>();
    }

    public static boolean hasMark(EventData data) {
        // True if any of the six mark fields is non-empty.
        return !TextUtils.isEmpty(data.decoMarkText) || !TextUtils.isEmpty(data.decoMarkShape) || !TextUtils.isEmpty(data.decoMarkColorId) || !TextUtils.isEmpty(data.decoMarkColorArgbFrame) || !TextUtils.isEmpty(data.decoMarkColorArgbBackground) || !TextUtils.isEmpty(data.decoMarkColorArgbForeground);
    }
    public static boolean hasIcon(EventData data) {
        return !TextUtils.isEmpty(data.decoIconUrl);
    }
    public static boolean hasColor(EventData data) {
        return !TextUtils.isEmpty(data.decoColorId);
    }
    public static boolean hasAppearance(EventData data) {
        // Gate for getAppearance: any one of altTitle, the ARGB color, the color id, an icon or a
        // mark is enough.
        return !TextUtils.isEmpty(data.altTitle) || !TextUtils.isEmpty(data.decoColorArgb) || hasColor(data) || hasIcon(data) || hasMark(data);
    }
    public static boolean hasIconOrMark(EventData data) {
        return hasIcon(data) || hasMark(data);
    }
    public static boolean hasColorValue(EventData data) {
        // Checks decoColorId exactly like hasColor, not the ARGB string.
        return hasColor(data);
    }
    public static boolean hasColorName(EventData data) {
        // Side effect: builds and caches the appearance when the event has decoration.
        EventAppearance appearance = getAppearance(data);
        return appearance != null && !TextUtils.isEmpty(appearance.colorName);
    }

    /**
     * Asks each provider in array order and returns the first non-null preset icon; null elements
     * are skipped and a null array yields null. The array is stored as passed.
     */
    public static class CompositeIconProvider implements IconProvider {
        private IconProvider[] providers;
        public CompositeIconProvider(IconProvider[] providers) {
            this.providers = providers;
        }
        @Override
        public PresetIcon findPresetIcon(String name) {
            PresetIcon result = null;
            if (providers != null) {
                for (IconProvider provider: providers) {
                    if ((result = provider == null ? null : provider.findPresetIcon(name)) != null) {
                        break;
                    }
                }
            }
            return result;
        }
    }

    private static final DateFormat dateFormat = new SimpleDateFormat("");
    @Deprecated
    static final DateFormat legacyDateFormat = new SimpleDateFormat("");

    public static int getRemainingDays(EventData data, int baseJulianDay) {
        // Inclusive day count; expandEndDay is unboxed, so it must not be null. Example: end 105
        // and base 103 give 3; a base after the end gives zero or less.
        return data.expandEndDay - baseJulianDay + 1;
    }

    public static int getRemainingDaysInMonth(EventData data, int baseJulianDay) {
        Date base = QuatefenDateUtils.julianDayToDate(baseJulianDay);
        Date date = QuatefenDateUtils.julianDayToDate(data.expandEndDay);
        // When the end falls in a different month from the base, the count stops at the last day
        // of the base's month.
        if (base.getMonth() == date.getMonth()) {
            return getRemainingDays(data, baseJulianDay);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(base);
        // First day of the base month, plus one month, minus one day gives the month's last day;
        // for a base on the 10th of a 30-day month that is the 30th, so the result is 21.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return QuatefenDateUtils.toJulianDay(cal) - baseJulianDay + 1;
    }
    public static boolean isStartDay(EventData data, int baseJulianDay) {
        // Unboxes expandBeginDay, so it must not be null; isStartDayOf below performs the same
        // test.
        return data.expandBeginDay == baseJulianDay;
    }

    public static boolean isEndDay(EventData data, int baseJulianDay) {
        return data.expandEndDay == baseJulianDay;
    }

    public static boolean isStartDayOf(EventData data, int baseJulianDay) {
        return data.expandBeginDay == baseJulianDay;
    }

    public static int getCachedStartDay(EventData data) {
        EventCacheEntry entry = getCacheEntry(data, true);
        if (entry.cachedStartDay == null) {
            // Uses a stored start day when present, otherwise expandBeginDay, otherwise -1.
            return data.expandBeginDay == null ? -1 : data.expandBeginDay;
        }
        return entry.cachedStartDay;
    }

    public static boolean needsSpanBar(EventData data, int baseJulianDay) {
        // && binds tighter than ||, so a bar or filled-bar style alone is enough; otherwise the
        // event must span more than one day. intValue avoids comparing the Integer objects by
        // identity.
        return isBar(data) || isFilledBar(data) || data.expandBeginDay.intValue() != data.expandEndDay.intValue() && isEnabled(data);
    }
    public static boolean isTask(EventData data) {
        return EntryKind.TASK == EntryKind.valueOfSelf(data.kind);
    }
    public static boolean isAllDayOrSingleDay(EventData data) {
        // True for all-day events or when the begin and end days match according to
        // equalsNullable.
        return data.allDay || ValueUtils.equalsNullable(data.expandBeginDay, data.expandEndDay);
    }

    public static boolean isEnabled(EventData data) {
        return true;
    }

    public static String getEventKey(EventData data) {
        return buildEventKey(data);
    }

    private static String buildEventKey(EventData data) {
        // Example: package "p", account "a", eventId 7 and id 12 give "//p/a/7#12"; null fields
        // appear as the text "null".
        return "//" + data.packageName + "/" + data.syncAccount + "/" + data.eventId + "#" + data.id;
    }

    /**
     * Decoration summary produced by buildAppearance and cached per event.
     */
    public static class EventAppearance {
        /** 文字表示 */
        public String title;
        /** 色 */
        public Integer colorValue;
        /** 色名 */
        public String colorName;
        /** アイコン */
        public EventIcon icon;
        /** マーク */
        public EventMark mark;
    }

}
