package com.quatefen.open;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's calendar provider for tests: holds the calendars a test puts in and answers
 * queries of the calendars table with the columns asked for.
 */
public class FakeDeviceCalendars extends ContentProvider {
    public static final List<Map<String, Object>> CALENDARS = new ArrayList<>();

    public static void add(long id, String displayName, String account) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(CalendarContract.Calendars._ID, id);
        row.put(CalendarContract.Calendars.NAME, displayName);
        row.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        row.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        row.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        row.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
        row.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3366CC);
        row.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        row.put(CalendarContract.Calendars.VISIBLE, 1);
        row.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        row.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Asia/Tokyo");
        CALENDARS.add(row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection
                : CALENDARS.isEmpty() ? new String[]{CalendarContract.Calendars._ID}
                : CALENDARS.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        if (uri.getPath() != null && uri.getPath().startsWith("/calendars")) {
            for (Map<String, Object> row : CALENDARS) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
