package com.quatefen.open.google.calendar;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.events.ViewReminder;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;

import java.io.IOException;

/**
 * Conversion between the app's events and the device's (Google) calendars kept by the system
 * calendar provider, and the rules the app applies to them.
 * <p>The app keeps its own flags in the event title: a leading {@link #COMPLETED_MARK} marks a
 * completed entry, then {@link #IMPORTANT_MARK} an important one, then an optional
 * "[label]"; a second line of the title is the subtitle. Icons and marks are kept in an extended
 * property as JSON.</p>
 */
public class GcalEventConverter {
    public static final String COMPLETED_MARK = "\u2714";
    public static final String IMPORTANT_MARK = "\u2605";

    /**
     * Owner accounts (LIKE patterns) of the calendars Google makes by itself: holidays, contacts'
     * birthdays and weather. They are not offered as calendars to write to.
     */
    public static final String[] accounts = {
            "%#holiday@group.v.calendar.google.com",
            "%#contacts@group.v.calendar.google.com",
            "%#weather@group.v.calendar.google.com",
    };

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private GcalEventConverter() {
    }

    /*
     * Availability
     */

    public static boolean isGoogleCalendar(CalendarId calendarId) {
        return calendarId != null && CalendarType.GOOGLE_CALENDARS.equals(calendarId.type);
    }

    /**
     * Whether the user has added the device's calendars (a Google calendar is chosen).
     */
    public static boolean isCalendarLinked() {
        return GeneralSettings.getInstance().getActiveGoogleCalendarId() != null;
    }

    /**
     * Whether the device's calendars are added and may be read.
     */
    public static boolean isAvailable() {
        Context context = QuatefenApplication.getInstance();
        return context != null && isCalendarLinked()
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAvailableFor(CalendarId calendarId) {
        return isGoogleCalendar(calendarId) && isAvailable();
    }

    /**
     * Whether events of the calendar may be created and changed (its access level, kept in
     * {@code deleted}, is at least contributor).
     */
    public static boolean canModify(GcalContract.Calendar calendar) {
        return calendar != null && calendar.deleted != null && calendar.deleted >= Calendars.CAL_ACCESS_CONTRIBUTOR;
    }

    /**
     * The same rule for a calendar already read into the screen model, whose access level came
     * from toAccessLevel: writer (contributor) or above.
     */
    public static boolean canModify(com.quatefen.open.calendars.ViewCalendar calendar) {
        AccessLevel level = calendar == null ? null : AccessLevel.valueOfSelf(calendar.accessLevel);
        return level != null && level.ordinal() >= AccessLevel.WRITER.ordinal();
    }

    public static AccessLevel toAccessLevel(Integer level) {
        if (level == null || level < Calendars.CAL_ACCESS_READ) {
            return AccessLevel.NONE;
        } else if (level < Calendars.CAL_ACCESS_CONTRIBUTOR) {
            return AccessLevel.READER;
        } else if (level < Calendars.CAL_ACCESS_EDITOR) {
            return AccessLevel.WRITER;
        } else if (level < Calendars.CAL_ACCESS_OWNER) {
            return AccessLevel.MANAGER;
        }
        return AccessLevel.OWNER;
    }

    /*
     * Title
     */

    private static String stripMarks(String title) {
        String s = title.trim();
        if (s.startsWith(COMPLETED_MARK)) {
            s = s.substring(COMPLETED_MARK.length()).trim();
        }
        if (s.startsWith(IMPORTANT_MARK)) {
            s = s.substring(IMPORTANT_MARK.length()).trim();
        }
        return s;
    }

    private static String firstLine(String title) {
        int nl = title.indexOf('\n');
        return nl < 0 ? title : title.substring(0, nl);
    }

    /**
     * The title without the flags, the label and the subtitle.
     */
    public static String parseTitle(String title) {
        if (title == null) {
            return null;
        }
        String s = stripMarks(firstLine(title));
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end > 0) {
                s = s.substring(end + 1).trim();
            }
        }
        return s;
    }

    /**
     * The "[label]" of the title, without brackets, or null.
     */
    public static String parseLabel(String title) {
        if (title == null) {
            return null;
        }
        String s = stripMarks(firstLine(title));
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end > 0) {
                return s.substring(1, end).trim();
            }
        }
        return null;
    }

    /**
     * The second line of the title, or null.
     */
    public static String parseSubtitle(String title) {
        if (title == null) {
            return null;
        }
        int nl = title.indexOf('\n');
        if (nl < 0) {
            return null;
        }
        String s = title.substring(nl + 1).trim();
        return s.isEmpty() ? null : s;
    }

    public static boolean isCompleted(String title) {
        return title != null && title.trim().startsWith(COMPLETED_MARK);
    }

    public static boolean extractImportant(String title) {
        if (title == null) {
            return false;
        }
        String s = title.trim();
        if (s.startsWith(COMPLETED_MARK)) {
            s = s.substring(COMPLETED_MARK.length()).trim();
        }
        return s.startsWith(IMPORTANT_MARK);
    }

    /**
     * The title with the completed flag changed from oldChecked to checked.
     */
    public static String buildTitle(String title, boolean oldChecked, boolean checked) {
        String s = title == null ? "" : title.trim();
        if (oldChecked && s.startsWith(COMPLETED_MARK)) {
            s = s.substring(COMPLETED_MARK.length()).trim();
        }
        return checked ? COMPLETED_MARK + " " + s : s;
    }

    private static String composeTitle(ViewEvent event) {
        StringBuilder sb = new StringBuilder();
        if (Boolean.TRUE.equals(event.complete)) {
            sb.append(COMPLETED_MARK).append(' ');
        }
        if (Boolean.TRUE.equals(event.important)) {
            sb.append(IMPORTANT_MARK).append(' ');
        }
        if (event.title != null) {
            sb.append(event.title);
        }
        return sb.toString();
    }

    /*
     * Icon and mark (extended property)
     */

    static class IconMark {
        public EventIcon icon;
        public EventMark mark;
    }

    public static String encodeIconMark(EventIcon icon, EventMark mark) {
        if (icon == null && mark == null) {
            return null;
        }
        IconMark value = new IconMark();
        value.icon = icon;
        value.mark = mark;
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            return null;
        }
    }

    public static Pair<EventIcon, EventMark> parseIconMark(GcalContract.ExtendedProperties property) {
        if (property == null || TextUtils.isEmpty(property.value)) {
            return null;
        }
        try {
            IconMark value = MAPPER.readValue(property.value, IconMark.class);
            return value == null ? null : new Pair<EventIcon, EventMark>(value.icon, value.mark);
        } catch (IOException e) {
            return null;
        }
    }

    /*
     * Values for the calendar provider
     */

    /**
     * RFC 2445 duration from start to end: whole days for all-day events, else seconds.
     */
    public static String computeDuration(long startMillis, long endMillis, boolean allDay) {
        long seconds = Math.max(0, (endMillis - startMillis) / 1000);
        if (allDay) {
            return "P" + Math.max(1, (seconds + 86399) / 86400) + "D";
        }
        return "P" + seconds + "S";
    }

    private static long toMillis(String timezone, int julianDay, Integer minute) {
        CalendarTime time = new CalendarTime(timezone);
        time.setJulianDay(julianDay);
        time.hour = minute == null ? 0 : minute / 60;
        time.minute = minute == null ? 0 : minute % 60;
        time.second = 0;
        return time.toMillis(true);
    }

    /**
     * Events row values for a new or changed event. All-day events are stored at UTC midnight as
     * the calendar provider requires; a repeating event gets a duration instead of an end.
     */
    public static ContentValues toContentValues(Context context, ViewEvent event) {
        ContentValues values = new ContentValues();
        boolean allDay = event.beginMin == null;
        String timezone = allDay ? "UTC"
                : !TextUtils.isEmpty(event.beginTz) ? event.beginTz : CalendarTime.getDefaultZoneId();
        int beginDay = event.beginDay;
        int endDay = event.endDay != null ? event.endDay : beginDay;
        long start = toMillis(timezone, beginDay, allDay ? null : event.beginMin);
        long end = allDay ? toMillis(timezone, endDay + 1, null)
                : toMillis(!TextUtils.isEmpty(event.endTz) ? event.endTz : timezone, endDay,
                        event.endMin != null ? event.endMin : event.beginMin);

        if (event.calendarId != null) {
            values.put(Events.CALENDAR_ID, event.calendarId);
        }
        values.put(Events.TITLE, composeTitle(event));
        values.put(Events.DESCRIPTION, event.summary);
        values.put(Events.EVENT_LOCATION, event.location);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        values.put(Events.EVENT_TIMEZONE, timezone);
        values.put(Events.DTSTART, start);
        if (TextUtils.isEmpty(event.rrule)) {
            values.put(Events.DTEND, end);
            values.putNull(Events.RRULE);
            values.putNull(Events.DURATION);
        } else {
            values.put(Events.RRULE, event.rrule.startsWith("RRULE:") ? event.rrule.substring("RRULE:".length()) : event.rrule);
            values.put(Events.DURATION, computeDuration(start, end, allDay));
            values.putNull(Events.DTEND);
        }
        if (!TextUtils.isEmpty(event.rrulePBId) && event.rrulePBDay != null) {
            values.put(Events.ORIGINAL_SYNC_ID, event.rrulePBId);
            values.put(Events.ORIGINAL_INSTANCE_TIME, toMillis(
                    !TextUtils.isEmpty(event.rrulePBTz) ? event.rrulePBTz : timezone, event.rrulePBDay, event.rrulePBMin));
        }
        return values;
    }

    /**
     * Drops the columns an app (not a sync adapter) may not write.
     */
    public static ContentValues prepareValues(ContentValues values) {
        values.remove(Events._ID);
        values.remove(Events._SYNC_ID);
        values.remove(Events.DIRTY);
        for (String column : new String[]{Events.SYNC_DATA1, Events.SYNC_DATA2, Events.SYNC_DATA3,
                Events.SYNC_DATA4, Events.SYNC_DATA5, Events.SYNC_DATA6, Events.SYNC_DATA7,
                Events.SYNC_DATA8, Events.SYNC_DATA9, Events.SYNC_DATA10}) {
            values.remove(column);
        }
        values.remove(Events.HAS_ALARM);
        values.remove(Events.HAS_ATTENDEE_DATA);
        values.remove(Events.HAS_EXTENDED_PROPERTIES);
        return values;
    }

    public static ContentValues toReminderValues(Long eventId, ViewReminder reminder) {
        ContentValues values = new ContentValues();
        values.put(Reminders.EVENT_ID, eventId);
        values.put(Reminders.MINUTES, reminder.minutes);
        values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        return values;
    }
}
