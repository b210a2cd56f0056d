/*
 * A test ContentProvider backed by two static row lists. add and addEventToday fill CALENDARS and
 * INSTANCES, and query returns a MatrixCursor over whichever list the URI path picks. A calendars
 * path returns every calendar row. An instances/whenbyday path filters by the day range in the
 * path and by the calendar ids in selectionArgs, and any other path gives an empty cursor. Because
 * the lists are static, they outlive a single provider instance, and tests clear them before
 * adding rows.
 */
package com.quatefen.open;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.text.format.Time;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The device's calendar provider for tests: holds the calendars and event instances a test puts
 * in and answers queries of the calendars and of the instances by day with the columns asked for.
 * Like Android's own, it refuses a column that CalendarContract does not name.
 */
public class FakeDeviceCalendars extends ContentProvider {
    /**
     * Static, so rows added before Robolectric creates the provider are visible to that instance;
     * callers clear them between tests.
     */
    public static final List<Map<String, Object>> CALENDARS = new ArrayList<>();
    public static final List<Map<String, Object>> INSTANCES = new ArrayList<>();

    public static void add(long id, String displayName, String account) {
        // A LinkedHashMap keeps insertion order, which becomes the column order when query falls
        // back to the first row's keys.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(CalendarContract.Calendars._ID, id);
        row.put(CalendarContract.Calendars.NAME, displayName);
        row.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        row.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        // Every calendar gets the same account type, owner access level and time zone, and is
        // visible and synced.
        row.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        row.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
        row.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3366CC);
        row.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        row.put(CalendarContract.Calendars.VISIBLE, 1);
        row.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        row.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Asia/Tokyo");
        CALENDARS.add(row);
    }

    /** A one-hour event at 10:00 today in the calendar. */
    public static void addEventToday(long eventId, long calendarId, String title) {
        // Uses the default time zone, so "today" and 10:00 are local times.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long begin = c.getTimeInMillis();
        // The Julian day is computed with the zone plus DST offset in seconds, for example 9 h
        // giving 32,400 s. This matches the day numbers that instances/whenbyday ranges are
        // compared against.
        int day = Time.getJulianDay(begin, (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 1000);
        Map<String, Object> row = new LinkedHashMap<>();
        // The instance id and the event id are both set to eventId.
        row.put(Instances._ID, eventId);
        row.put(Instances.EVENT_ID, eventId);
        row.put(Instances.CALENDAR_ID, calendarId);
        row.put(Instances.TITLE, title);
        row.put(Instances.EVENT_TIMEZONE, c.getTimeZone().getID());
        row.put(Instances.ALL_DAY, 0);
        row.put(Instances.DTSTART, begin);
        row.put(Instances.DTEND, begin + 3600000L);
        row.put(Instances.BEGIN, begin);
        row.put(Instances.END, begin + 3600000L);
        row.put(Instances.START_DAY, day);
        row.put(Instances.END_DAY, day);
        // Minutes after local midnight: 600 is 10:00 and 660 is 11:00, matching the one-hour span.
        row.put(Instances.START_MINUTE, 600);
        row.put(Instances.END_MINUTE, 660);
        INSTANCES.add(row);
    }

    /** The column names of CalendarContract's tables. */
    private static Set<String> knownColumns() {
        // Reflects over the public String fields of each public nested class of CalendarContract
        // and collects their values. This yields the column names, plus any other string constants
        // those classes declare.
        Set<String> known = new HashSet<>();
        for (Class<?> table : CalendarContract.class.getClasses()) {
            for (Field field : table.getFields()) {
                if (field.getType() == String.class) {
                    try {
                        known.add((String) field.get(null));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return known;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no projection, the columns are the first calendar row's keys, or just _ID when
        // there are no calendars.
        String[] columns = projection != null ? projection
                : CALENDARS.isEmpty() ? new String[]{CalendarContract.Calendars._ID}
                : CALENDARS.get(0).keySet().toArray(new String[0]);
        Set<String> known = knownColumns();
        // Columns are checked before rows are chosen, so an unknown column throws even when the
        // result would be empty.
        for (String column : columns) {
            if (!known.contains(column)) {
                throw new IllegalArgumentException("Invalid column " + column);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (uri.getPath() != null && uri.getPath().startsWith("/calendars")) {
            rows = CALENDARS;
        } else if (uri.getPath() != null && uri.getPath().startsWith("/instances/whenbyday")) {
            // the instances of the days asked for, in the calendars the selection names
            List<String> args = selectionArgs == null ? new ArrayList<>() : Arrays.asList(selectionArgs);
            // Segments are instances, whenbyday, first day, last day. For example,
            // /instances/whenbyday/100/102 gives the range 100 to 102.
            int first = Integer.parseInt(uri.getPathSegments().get(2));
            int last = Integer.parseInt(uri.getPathSegments().get(3));
            for (Map<String, Object> row : INSTANCES) {
                // An instance is kept when its days overlap the range and its calendar id, as a
                // string, is among the selection args; the selection text itself is ignored.
                // Example: an event on day 101 in calendar 3, with range 100–102 and args ["3"],
                // is returned.
                if ((int) row.get(Instances.START_DAY) <= last && (int) row.get(Instances.END_DAY) >= first
                        && args.contains(String.valueOf(row.get(Instances.CALENDAR_ID)))) {
                    rows.add(row);
                }
            }
        }
        // A column the row lacks is filled with null.
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Reads only: there is no MIME type, and insert, delete and update change nothing.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
