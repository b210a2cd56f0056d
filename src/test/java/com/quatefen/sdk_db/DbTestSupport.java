package com.quatefen.sdk_db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quatefen.open.BuildConfig;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.TimeZoneManager;

/** Gives every test a fresh database: Robolectric starts each test with new files. */
public final class DbTestSupport {
    private DbTestSupport() {
    }

    public static void setUp(Context context) {
        AppBuildConfig.init(BuildConfig.class);
        TimeZoneManager.getInstance().init(context);
        // a helper on this test's own files stays: a second one on the same file could lock it
        if (com.quatefen.open.ProviderStartup.stale(CalendarDatabaseHelper2.class, context)) {
            org.robolectric.util.ReflectionHelpers.setStaticField(CalendarDatabaseHelper2.class, "instance", null);
        }
    }

    /**
     * Waits until the provider's start-up thread has brought the instances up to the device time
     * zone (it stores the zone database version last), so it can't replace instances under a test.
     */
    public static void awaitProviderStartup(Context context) {
        // the app's own start may have stored the version in this test's files already
        com.quatefen.open.ProviderStartup.await();
        SQLiteDatabase db = database(context);
        long until = System.currentTimeMillis() + 10000L;
        while (android.database.DatabaseUtils.queryNumEntries(db, "calendar_properties", "key=?",
                new String[]{"timezoneDatabaseVersion"}) == 0) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("provider start-up did not finish");
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static SQLiteDatabase database(Context context) {
        return CalendarDatabaseHelper2.getInstance(context).getWritableDatabase();
    }

    /** A calendar row with the columns the schema requires. */
    public static QuatefenContract.Calendar calendar(String name) {
        QuatefenContract.Calendar c = new QuatefenContract.Calendar();
        c.name = name;                 // name
        c.type = "quatefen/calendars";    // type
        c.eventsTimezone = "Asia/Tokyo";             // events_timezone
        c.eventsCalendarScale = "gregorian";            // events_calendar_scale
        c.referred = 1L;                     // referred
        c.permission = "owner";               // permission
        return c;
    }
}
