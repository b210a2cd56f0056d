/*
 * Works out what kind of entry a calendar holds and whether an entry kind may be written to a
 * given calendar, then uses those checks to pick a calendar for a new entry. canEdit sends a
 * calendar to the Google check or the local check; findEditableCalendar calls these checks on
 * candidates from a fixed series of sources. A shared excludes set keeps a calendar that failed
 * from being tested again by a later source. The primary calendar id in GeneralSettings is the
 * first candidate and also sets which calendar type the search prefers.
 */
package com.quatefen.open.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.quatefen.open.EventManager;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.calendars.ChangeDefaultCalendarActivity;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.model.EntryType;
import com.quatefen.sdk_common.model.SourceType;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.sql.SqlUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarHelper {

    /**
     * ownerTag, ownerMark欄から予定種別を取得する
     * @param ownerTag ownerTag欄
     * @param ownerMark ownerMark欄
     * @return 予定種別 判別できない場合null
     */
    public static EntryType parseKind(String ownerTag, String ownerMark) {
        // Only the two Quatefen source types carry a kind in ownerMark; any other source type, or
        // one valueOfSelf cannot resolve, falls through to null.
        SourceType type = SourceType.valueOfSelf(ownerTag);
        if (SourceType.QUATEFEN_CALENDARS.equals(type)
                || SourceType.QUATEFEN_HOLIDAY.equals(type)) {
            // An empty or null ownerMark skips JSON parsing, leaving root null so the method
            // returns null.
            JsonNode root = !TextUtils.isEmpty(ownerMark)? JsonUtils.parseTree(ownerMark) : null;
            if (root != null) {
                // The kind is the "legacy" string field of the JSON, so an ownerMark of {"legacy":
                // X} yields EntryType.valueOfSelf(X).
                return EntryType.valueOfSelf(JsonUtils.getStringField(root, "legacy"));
            }
        }
        return null;
    }

    /**
     * カレンダーから予定種別を取得する。
     * @param calendar カレンダー
     * @return 予定種別 判別できない場合null
     */
    public static EntryType kindOf(QuatefenContract.Calendar calendar) {
        // The calendar's type column is passed as ownerTag and its extension column as ownerMark.
        return (calendar == null)? null : parseKind(calendar.type, calendar.extension);
    }

    /**
     * カレンダーから予定種別を取得する。
     * @param calendar カレンダー
     * @return 予定種別 判別できない場合null
     */
    public static EntryType kindOf(ViewCalendar calendar) {
        // A ViewCalendar already holds its kind, so no JSON parsing happens on this path.
        return (calendar == null)? null : calendar.getEntryType();
    }

    /**
     * カレンダーIDはデフォルトカレンダーか
     * @param calendarId カレンダーID
     * @return true デフォルトカレンダー
     */
    public static boolean isDefaultCalendar(CalendarId calendarId) {
        if (calendarId == null) return false;
        // The default is whatever primary id GeneralSettings holds at the moment of the call.
        CalendarId defId = GeneralSettings.getInstance().getPrimaryCalendarId();
        return calendarId.equals(defId);
    }

    /**
     * 選択されたカレンダーを今後デフォルトとして使用するか設定する画面へ遷移する
     * @param context コンテキスト
     * @param calendarId カレンダーID
     */
    public static void promptDefaultCalendar(FragmentActivity context, CalendarId calendarId) {
        if (calendarId == null) return;
        if (isDefaultCalendar(calendarId)) return;

        // When "default_calendar_ask_reset" is unset or false, the user is asked through
        // ChangeDefaultCalendarActivity with the id in the "calendar_id" extra. Otherwise the
        // earlier answer in "default_calendar_change" is applied without asking: true switches the
        // primary, and false leaves it unchanged.
        if (!GeneralSettings.getInstance().getBoolean("default_calendar_ask_reset", false)) {
            Intent intent = new Intent(context, ChangeDefaultCalendarActivity.class);
            intent.putExtra("calendar_id", calendarId);
            context.startActivity(intent);
        } else if (GeneralSettings.getInstance().getBoolean("default_calendar_change", false)) {
            // The choice is saved with no screen shown, so later isDefaultCalendar calls for this
            // id return true.
            GeneralSettings.getInstance().setPrimaryCalendarId(calendarId);
        }
    }

    /**
     * カレンダーが編集可能か判定する
     * @param context コンテキスト
     * @param entryKind 予定種別
     * @param calendarId カレンダーID
     * @return true 編集可能
     */
    public static boolean canEdit(Context context, EntryKind entryKind, CalendarId calendarId) {
        // calendarId must not be null because it is dereferenced before any check. An id with no
        // calendarValue is never editable.
        if (calendarId.calendarValue == null) return false;
        if (!ValueUtils.containsAny(entryKind, EntryKind.EDITABLE_KINDS)) return false;

        // Only the Google path needs all four conditions: schedule kind, a Google calendar id, and
        // both calendar permissions. If either permission is missing, even a Google id is looked
        // up in the local CalendarRepository.
        if (EntryKind.SCHEDULE.equals(entryKind) && GcalEventConverter.isGoogleCalendar(calendarId)
                && android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            //Google calendar
            GcalContract.Calendar calendar = CalendarLoader.loadCalendar(context, calendarId.calendarValue);
            return canEditGoogleCalendar(context, entryKind, calendar);
        } else {
            // The local calendar row decides the result through its stored kind and its
            // permissions.
            QuatefenContract.Calendar calendar = CalendarRepository.getCalendar(context, calendarId.calendarValue);
            return canEditCalendar(context, entryKind, calendar);
        }
    }

    /**
     * Checks a local calendar: the entry kind must be editable, must match the kind stored in the
     * calendar, and the calendar's permissions must allow editing.
     */
    private static boolean canEditCalendar(Context context, EntryKind entryKind, QuatefenContract.Calendar calendar) {
        if (!ValueUtils.containsAny(entryKind, EntryKind.EDITABLE_KINDS)) return false;

        EntryType type = CalendarHelper.kindOf(calendar);
        if (type != null) {
            // CALENDAR accepts only SCHEDULE, TASK only TASK and DIARY only DIARY. Other kinds,
            // and a calendar whose kind cannot be read (null), skip this filter and are decided by
            // permissions alone.
            switch (type) {
                case CALENDAR:
                    if (!EntryKind.SCHEDULE.equals(entryKind)) return false;
                    break;
                case TASK:
                    if (!EntryKind.TASK.equals(entryKind)) return false;
                    break;
                case DIARY:
                    if (!EntryKind.DIARY.equals(entryKind)) return false;
                    break;
                default:
                    break;
            }
        }

        // Once the kind filter passes, ActivityUtils.permissionsFor alone decides the result.
        return ActivityUtils.permissionsFor(context, calendar).canEdit();
    }

    /**
     * Checks a Google calendar: only schedule entries can go into one, and only while the
     * converter reports it is available and the calendar may be modified.
     */
    private static boolean canEditGoogleCalendar(Context context, EntryKind entryKind, GcalContract.Calendar calendar) {
        if (!ValueUtils.containsAny(entryKind, EntryKind.EDITABLE_KINDS)) return false;
        if (!GcalEventConverter.isAvailable()) return false;
        if (EntryKind.SCHEDULE.equals(entryKind) && GcalEventConverter.canModify(calendar)) {
            return true;
        }
        return false;
    }

    /**
     * 登録可能なカレンダーを取得する。登録可能カレンダーが見つからない場合nullを返す
     * @param context コンテキスト
     * @param entryKind 予定種別
     * @return 登録可能なカレンダーID / null
     */
    public static CalendarId findEditableCalendar(Context context, EntryKind entryKind) {
        // A non-editable kind returns null at once, before any settings or database access.
        if (!ValueUtils.containsAny(entryKind, EntryKind.EDITABLE_KINDS)) return null;

        // First choice is the primary calendar, tested before any other source so it wins whenever
        // it is editable.
        CalendarId displayCalendar = GeneralSettings.getInstance().getPrimaryCalendarId();
        if (displayCalendar != null && canEdit(context, entryKind, displayCalendar)) {
            return displayCalendar;
        }
        // Holds every calendar already rejected, so each later source skips ids that have already
        // failed.
        Set<CalendarId> excludes = new HashSet<CalendarId>();
        if (displayCalendar != null) excludes.add(displayCalendar);

        CalendarType calendarType = null;
        // The preferred type comes from the primary calendar. With no primary it stays null, and
        // the first loop then favours only keys whose type is also null.
        if (displayCalendar != null) calendarType = displayCalendar.type;
        // Candidates come from the calendars that currently hold events in the EventManager map.
        // The same key set is walked twice.
        Set<StringLongPair> calendarKeys = EventManager.getDefault().getEventMap(context).keySet();
        for (StringLongPair calendarKey : calendarKeys) {
            CalendarId cal = new CalendarId(calendarKey);
            if (excludes.contains(cal)) continue;
            // The first pass takes calendars of the preferred type only. Failures are added to
            // excludes so the second pass does not test them again.
            if (ValueUtils.equalsNullable(calendarType, cal.type)) {
                if (canEdit(context, entryKind, cal)) {
                    return cal;
                }
                excludes.add(cal);
            }
        }
        // The second pass accepts any remaining event-map calendar, whatever its type.
        for (StringLongPair calendarKey : calendarKeys) {
            CalendarId cal = new CalendarId(calendarKey);
            if (excludes.contains(cal)) continue;
            if (canEdit(context, entryKind, cal)) {
                return cal;
            }
            excludes.add(cal);
        }

        // The primary id is read from settings again and tested once more before the database
        // sources.
        CalendarId defaultCalendar = GeneralSettings.getInstance().getPrimaryCalendarId();
        if (defaultCalendar != null) {
            if (canEdit(context, entryKind, defaultCalendar)) {
                return defaultCalendar;
            }
            excludes.add(defaultCalendar);
        }

        // Calendars from the Google provider are scanned only when the primary calendar is a
        // Google one and both calendar permissions are granted.
        if (ValueUtils.equalsNullable(calendarType, CalendarType.GOOGLE_CALENDARS)
                && android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            EntityCursor<GcalContract.Calendar> cursor = null;
            try {
                // One entity object is refilled by each row, so only values taken from it within
                // the same iteration belong to that row.
                GcalContract.Calendar cal = new GcalContract.Calendar();
                cursor = CalendarLoader.queryCalendars(context);
                while (cursor != null && cursor.moveToNext()) {
                    cursor.writeEntity(cal);
                    CalendarId calId = new CalendarId(cal);
                    if (excludes.contains(calId)) continue;
                    if (canEditGoogleCalendar(context, entryKind, cal)) {
                        return calId;
                    }
                    excludes.add(calId);
                }
            } finally {
                // Runs on early return too, so the cursor is closed when a match is found partway
                // through.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        EntityCursor<QuatefenContract.Calendar> cursor = null;
        try {
            List<String> wheres = new ArrayList<>();
            // The national holiday type is added to wheres first so it binds to the leading "?".
            // Because wheres is also passed to inClause, any arguments that call adds come after
            // it.
            String where = "type<>?";
            wheres.add(SourceType.NATIONAL_HOLIDAY.value());
            where += " AND " + SqlUtils.inClause("type", SourceType.WRITABLE_TYPE_STR, wheres);

            QuatefenContract.Calendar cal = new QuatefenContract.Calendar();
            // Rows are read in descending "referred" order, so the most referred local calendar
            // that passes canEditCalendar is the one returned.
            cursor = DaoManager.getDao(QuatefenContract.Calendar.class).query(context, where, SqlUtils.toStringArray(wheres), "referred DESC");
            while (cursor != null && cursor.moveToNext()) {
                cursor.writeEntity(cal);
                CalendarId calId = new CalendarId(cal);
                if (excludes.contains(calId)) continue;
                if (canEditCalendar(context, entryKind, cal)) {
                    return calId;
                }
                excludes.add(calId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Null means no source produced an editable calendar for this kind.
        return null;
    }

}
