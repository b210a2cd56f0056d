package com.quatefen.open.providers;

import android.content.Context;

import com.quatefen.open.db.AppDatabaseHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.DbTestSupport;

import org.robolectric.Robolectric;

/**
 * The app's providers on fresh databases: the database helpers are process-wide singletons, so
 * without a reset a test would see the rows an earlier test left.
 */
public final class TestProviders {
    private TestProviders() {
    }

    /** Main, sync and internal providers, each test starting from empty databases. */
    public static void install(Context context) {
        DbTestSupport.setUp(context);
        if (com.quatefen.open.ProviderStartup.stale(AppDatabaseHelper.class, context)) {
            org.robolectric.util.ReflectionHelpers.setStaticField(AppDatabaseHelper.class, "instance", null);
        }
        Robolectric.setupContentProvider(MainProvider.class, AppBuildConfig.providerAuthorityQuatefen);
        Robolectric.setupContentProvider(SyncProvider.class, AppBuildConfig.providerAuthority);
        Robolectric.setupContentProvider(InternalProvider.class, AppBuildConfig.providerAuthorityInternal);
    }

    /** A calendar of the user's own, added through the main provider as the calendar editor does. */
    public static long insertCalendar(Context context, String name) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("name", name);
        values.put("type", com.quatefen.sdk_common.model.CalendarType.QUATEFEN_CALENDARS.value());
        values.put("events_timezone", com.quatefen.sdk_common.CalendarTime.getDefaultZoneId());
        values.put("events_calendar_scale", "gregorian");
        return android.content.ContentUris.parseId(context.getContentResolver().insert(
                android.net.Uri.parse("content://" + AppBuildConfig.providerAuthorityQuatefen + "/calendar"), values));
    }

    /** An entry of the kind today from 23:00 to 23:30, added through the main provider as the editor does. */
    public static void insertEventToday(Context context, long calendarId, String title, com.quatefen.sdk_common.types.EntryKind kind) {
        com.quatefen.sdk_common.CalendarTime now = new com.quatefen.sdk_common.CalendarTime();
        now.setNow();
        int day = now.toDayNumber();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("kind", kind.value());
        values.put("type", com.quatefen.sdk_common.types.CalendarSource.QUATEFEN_EVENTS.value());
        values.put("begin_timezone", com.quatefen.sdk_common.CalendarTime.getDefaultZoneId());
        values.put("begin_day", day);
        values.put("begin_minute", 23 * 60);
        values.put("end_timezone", com.quatefen.sdk_common.CalendarTime.getDefaultZoneId());
        values.put("end_day", day);
        values.put("end_minute", 23 * 60 + 30);
        context.getContentResolver().insert(
                android.net.Uri.parse("content://" + AppBuildConfig.providerAuthorityQuatefen + "/event"), values);
    }
}
