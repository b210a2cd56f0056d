/*
 * Loads event instances from the Android Calendar provider for a range of Julian days and turns
 * each row into an EventData entity for the Google calendar type. getEventsInRange gets a
 * selection from the query builder that createTask supplies, queries Instances.CONTENT_BY_DAY_URI
 * with PROJECTION, maps rows through cursorMapper, notifies listeners and closes the cursor. The
 * mapper splits the title through GcalEventConverter, adjusts all-day events, and takes colour,
 * icon and mark from settings and EventManager. GoogleCalendarFilter limits rows to Google
 * calendar ids, taken from the passed values and from EventManager's event map. The other event
 * getters return empty sets.
 */
package com.quatefen.open;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.pair.PairFactory;
import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.repository.EventRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleCalendarEventLoader extends EventQueryBase {

    /** イベント情報の取得カラム群 */
    public static final String[] PROJECTION = new String[] {
            Instances._ID, // 0
            Instances.EVENT_ID, // 1
            Instances.CALENDAR_ID, // 2
            Instances.TITLE, // 3
            Instances.EVENT_LOCATION, // 4
            Instances.DESCRIPTION, // 5
            Instances.EVENT_COLOR, // 6
            Instances.EVENT_TIMEZONE, // 7
            Instances.EVENT_END_TIMEZONE, // 8
            Instances.ALL_DAY, // 9
            Instances.DTSTART, // 10
            Instances.DTEND, // 11
            Instances.BEGIN, // 12
            Instances.END, // 13
            Instances.START_DAY, // 14
            Instances.END_DAY, // 15
            Instances.START_MINUTE, // 16
            Instances.END_MINUTE, // 17
    };

    /** イベント情報の取得カラムviewとのバインディング */
    private final EntityHandler<BaseEntity> cursorMapper = new EntityHandler<BaseEntity>() {
        // Read once when the mapper is created, so debug logging follows the build configuration
        // of that moment.
        private final boolean debug = AppBuildConfig.debugEnabled;
        // Cached permission result: null means not yet checked; it is set on the first bound row
        // and not checked again for this mapper's lifetime.
        private Boolean hasCalendarPermission = null;

        @Override
        public void readFromCursor(Cursor cursor, BaseEntity row) {
            // All mapping is delegated to bindEvent so that newEntity and createEntity stay simple
            // factories.
            bindEvent(cursor, row);
        }

        @Override
        public String[] getColumns() {
            return PROJECTION;
        }

        public BaseEntity newEntity() {
            return createEntity();
        }

        @Override
        public BaseEntity createEntity() {
            // Each row gets a fresh EventData; bindEvent ignores any other BaseEntity type.
            return new EventData();
        }

        public void bindEvent(Cursor cursor, BaseEntity row) {
            // Both READ_CALENDAR and WRITE_CALENDAR must be granted for the cached flag to be
            // true; it only controls whether icons and marks are looked up.
            if (hasCalendarPermission == null) {
                hasCalendarPermission = android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), "android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED;
            }
            // Rows that are not EventData are left unchanged.
            if(row instanceof EventData) {
                EventData event = (EventData)row;

                event.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
                event.eventId = cursor.isNull(1) ? null : cursor.getLong(1);
                event.calendarId = cursor.isNull(2) ? null : cursor.getLong(2);
                String title;
                title = cursor.isNull(3) ? null : cursor.getString(3);
                // The one raw title is parsed four ways, into display title, subtitle, mark label
                // and importance flag; a later mark from EventManager replaces the parsed label.
                event.title = GcalEventConverter.parseTitle(title);
                event.altTitle = GcalEventConverter.parseSubtitle(title);
                event.decoMarkText = GcalEventConverter.parseLabel(title);
                event.important = GcalEventConverter.extractImportant(title);
                event.location = cursor.isNull(4) ? null : cursor.getString(4);
                event.summary = cursor.isNull(5) ? null : cursor.getString(5);
                event.settingColor = cursor.isNull(6) ? null : cursor.getInt(6);
                event.beginTimezone = cursor.isNull(7) ? null : cursor.getString(7);
                event.endTimezone = cursor.isNull(8) ? null : cursor.getString(8);
                // A null ALL_DAY column counts as a timed event.
                event.allDay = cursor.isNull(9) ? false : (cursor.getInt(9) != 0);
                event.expandBegin = cursor.isNull(10) ? null : cursor.getLong(10);
                event.expandEnd = cursor.isNull(11) ? null : cursor.getLong(11);
                event.begin = cursor.isNull(12) ? null : cursor.getLong(12);
                event.end = cursor.isNull(13) ? null : cursor.getLong(13);
                event.expandBeginDay = cursor.isNull(14) ? null : cursor.getInt(14);
                event.expandEndDay = cursor.isNull(15) ? null : cursor.getInt(15);
                event.beginMinute = cursor.isNull(16) ? null : cursor.getInt(16);
                event.endMinute = cursor.isNull(17) ? null : cursor.getInt(17);
                // The expanded end and minutes are taken from the instance END and minute columns,
                // so the DTEND value read into expandEnd just above is replaced.
                event.expandEnd = event.end;
                event.expandBeginMinute = event.beginMinute;
                event.expandEndMinute = event.endMinute;
                event.packageName = "google";

                // An empty or null end timezone falls back to the begin timezone, so both fields
                // are filled when the event has one.
                if(TextUtils.isEmpty(event.endTimezone)) {
                    event.endTimezone = event.beginTimezone;
                }
                // For all-day events minutes are cleared and both ends move back one day
                // (86,400,000 ms), so the end falls on the last day rather than the next midnight;
                // for example begin 0 and end 86,400,000 become begin 0 and end 0.
                if(event.allDay) {
                    event.expandBeginMinute = null;
                    event.beginMinute = null;
                    event.expandEndMinute = null;
                    event.endMinute = null;
                    event.expandEnd -= 24L * 60 * 60 * 1000;
                    event.end -= 24L * 60 * 60 * 1000;
                }
                // Googleカレンダーの色を使う設定の場合
                if(GeneralSettings.getInstance().getBoolean(
                        "display_setting_google_calendar_color", false)) {
                    // With the Google colour setting on, the calendar's own colour replaces the
                    // event colour, but only when the calendar is found and has a colour.
                    ViewCalendar calendar = ViewCalendar.find(getContext(),
                            CalendarType.GOOGLE_CALENDARS.value(), event.calendarId);
                    if(calendar != null && calendar.color != null) {
                        event.settingColor = calendar.color;
                    }
                }
                // カレンダーの色参照
                Set<StringIntegerPair> colors = EventManager.getInstance(callback)
                        .getEventMap(getContext())
                        .get(PairFactory.newStringLongPair(CalendarType.GOOGLE_CALENDARS.value(), event.calendarId));
                // A colour from EventManager's event map wins over both the event colour and the
                // calendar colour; only the first entry of the set is used.
                if(colors != null && colors.size() > 0) {
                    event.settingColor = colors.iterator().next().second;
                }
                // GCALイベントのアイコンとマーク情報
                Pair<EventIcon, EventMark> map = hasCalendarPermission ? EventManager.getInstance(callback).getIcon(getContext(), event.eventId) : null;
                if(map != null) {
                    // ドメインモデルをデータモデルに変換する
                    applyIconAndMark(event, map.first, map.second);
                }

                // Debug-only logging that converts the expanded start and end Julian days to
                // CalendarTime before printing.
                if(debug) {
                    CalendarTime st = new CalendarTime();
                    CalendarTime en = new CalendarTime();
                    st.setJulianDay(event.expandBeginDay);
                    en.setJulianDay(event.expandEndDay);

                    Log.v("", String.format("",
                            event.rowId,
                            event.eventId,
                            event.title,
                            st.formatWithTemplate(""),
                            en.formatWithTemplate("")

                    ));
                }
            }
        }

        /**
         * ドメインモデルとして読み込まれたEventIconとEventMarkから個別IDのみを{@link EventData}にセットする
         *
         * @param event
         * @param icon アイコン情報ドメインモデル
         * @param mark マーク情報ドメインモデル
         */
        private void applyIconAndMark(EventData event, EventIcon icon, EventMark mark) {
            // アイコンの設定
            if(icon != null) {
                // A preset icon takes priority; a custom icon is used only when there is no preset
                // one, and with neither, decoIconUrl is left as it was.
                if(icon.presetIcon != null) {
                    event.decoIconUrl = icon.presetIcon.name;
                } else if(icon.customIcon != null) {
                    event.decoIconUrl = icon.customIcon.name;
                }
            }
            // マークの設定
            if(mark != null) {
                // A mark replaces the label parsed from the title and sets the shape; the colour
                // id and ARGB fields change only when their parts are present.
                event.decoMarkText = mark.name;
                event.decoMarkShape = mark.type.value();
                if(mark.colorCode != null) {
                    event.decoMarkColorId = mark.colorCode.code;
                }
                if(mark.colorArgb != null) {
                    // The alpha, red and green components are stored as strings in the frame,
                    // background and foreground fields; a null component gives a null field.
                    event.decoMarkColorArgbFrame = mark.colorArgb.alpha == null ? null : mark.colorArgb.alpha.toString();
                    event.decoMarkColorArgbBackground = mark.colorArgb.red == null ? null : mark.colorArgb.red.toString();
                    event.decoMarkColorArgbForeground = mark.colorArgb.green == null ? null : mark.colorArgb.green.toString();
                }
            }
        }
    };

    /**
     * Uses the default manager scope.
     */
    public GoogleCalendarEventLoader(Context context) {
        super(context, EventManager.ManagerScope.DEFAULT);
    }

    public GoogleCalendarEventLoader(Context context, EventManager.ManagerScope scope) {
        super(context, scope);
    }

    @Override
    public synchronized Collection<BaseEntity> getEventsFrom(long start) {
        return Collections.emptySet();
    }

    @Override
    public synchronized Collection<BaseEntity> getEventsInRange(int startDay, int endDay) {
        Context context = getContext();

        // The selection and its arguments come from GoogleCalendarFilter through the base class
        // query builder.
        EventRepository.Selection selection = getQueryBuilder().buildSelection(context);

        Uri uri = Instances.CONTENT_BY_DAY_URI.buildUpon()
                .appendPath(String.valueOf(startDay))
                .appendPath(String.valueOf(endDay))
                .build();
        String orderBy = "begin, end, title";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, PROJECTION, selection.selection, selection.selectionArgs, orderBy);
        List<BaseEntity> entities = null;
        try {
            entities = EntityCursor
                    .wrap(cursor, cursorMapper)
                    .getEntities(true);
            // Listeners are notified inside the try, so an exception while mapping skips the
            // notification, while the finally block still closes the cursor.
            notifyListeners(startDay, endDay, true, entities);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // Returns the mapped list in cursor order.
        return entities;
    }

    @Override
    public synchronized Collection<BaseEntity> getEvents() {
        return Collections.emptySet();
    }

    @Override
    public synchronized Collection<BaseEntity> getEventsPage(int page, int pageSize) {
        return Collections.emptySet();
    }

    @Override
    public boolean isReady(Context context) {
        // Readiness needs only READ_CALENDAR, while icon lookup in bindEvent also needs
        // WRITE_CALENDAR.
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected EventRepository.QueryBuilder createTask() {
        // Supplies the Google-specific filter that the base class uses to build selections.
        return new GoogleCalendarFilter();
    }

    /**
     * Query builder that limits instance rows to calendar ids of the Google calendar type; the
     * name and flag hooks add nothing.
     */
    private class GoogleCalendarFilter extends AbstractQueryBuilder<GoogleCalendarFilter> {
        private GoogleCalendarFilter() {
            super();
        }

        @Override
        public void appendSqlColumns(Context context, StringBuilder where, List params, StringLongPair[] values) {
            // Adds a parenthesised OR group of calendar id tests joined to earlier conditions with
            // AND; for Google values with ids 3 and 7 it adds "(calendar_id=? OR calendar_id=?)"
            // with params 3 and 7.
            if(where.length() > 0) {
                where.append(" AND ");
            }
            where.append('(');
            try {
                int valid = 0;
                for (StringLongPair catValue : values) {
                    // Skips any entry that is not both a displayable type and the Google calendar
                    // type, so values of other services never reach the query.
                    if (!ValueUtils.containsAny(catValue.first, (Object[]) CalendarType.DISPLAYABLE_TYPE_STR) || !CalendarType.GOOGLE_CALENDARS.value().equals(catValue.first)) {
                        continue;
                    }
                    if (valid > 0) {
                        where.append(" OR ");
                    }
                    where.append(CalendarContract.EventsEntity.CALENDAR_ID);
                    where.append("=?");
                    // Each placeholder gets its parameter in the same step, keeping params in step
                    // with the "?" marks.
                    params.add(catValue.second);
                    ++valid;
                }
                // With no matching values the group becomes "(1=0)", which matches no rows instead
                // of leaving the query unfiltered.
                if (valid == 0) {
                    where.append("1=0");
                }
            } finally {
                where.append(')');
            }
        }

        /**
         * No condition for calendar names, since Google instances are filtered by calendar id
         * only.
         */
        @Override
        public void appendSqlNames(Context context, StringBuilder where, List params, String[] values) {

        }

        /**
         * The displayable flag adds no condition for this source.
         */
        @Override
        public void appendSqlFlag(Context context, StringBuilder where, List params, boolean displayable) {

        }

        /**
         * Adds nothing to the selection.
         */
        @Override
        public void appendOrderNames(Context context, StringBuilder where, List params, String[] values) {

        }

        /**
         * Adds nothing to the selection.
         */
        @Override
        public void appendOrderFlag(Context context, StringBuilder where, List params, boolean displayable) {

        }

        @Override
        public void appendOrder(Context context, StringBuilder where, List params) {
            StringBuilder w = new StringBuilder();

            if(w.length() > 0) {
                w.append(" AND ");
            }
            // When GcalEventConverter is not available the clause becomes "1=0", so no Google
            // instances are returned.
            if(!GcalEventConverter.isAvailable()) {
                w.append("1=0");
            } else {
                Map<StringLongPair, Set<StringIntegerPair>> eventMap = EventManager.getInstance(callback).getEventMap(context);
                String cond = "";
                // Placeholders and parameters are added in the map's key iteration order, so each
                // "?" keeps its value in params.
                for(StringLongPair catKey : eventMap.keySet()) {
                    if (ValueUtils.containsAny(catKey.first, (Object[]) CalendarType.DISPLAYABLE_TYPE_STR) && CalendarType.GOOGLE_CALENDARS.value().equals(catKey.first)) {
                        if (cond.length() > 0) {
                            cond += " OR ";
                        }
                        cond += CalendarContract.EventsEntity.CALENDAR_ID + "=?";
                        params.add(catKey.second);
                    }
                }
                // An empty event map, or one without Google keys, also falls back to "1=0".
                if(cond.length() > 0) {
                    w.append("(");
                    w.append(cond);
                    w.append(')');
                } else {
                    w.append("1=0");
                }
            }

            // w always holds either "1=0" or the id group here, so a parenthesised condition is
            // always appended.
            if(w.length() > 0) {
                if(where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("(");
                where.append(w.toString());
                where.append(")");
            }
        }
    }
}
