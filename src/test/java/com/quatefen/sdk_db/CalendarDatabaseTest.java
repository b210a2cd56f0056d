/*
 * Checks the calendar SQLite database: what a fresh database holds, the upgrade of a version-1
 * file to the current schema, typed DAO reads and writes, and LIKE escaping. Each test takes its
 * database from DbTestSupport after setUp has prepared it for the application context. DAOs come
 * from DaoManager by contract class and are passed the database on each call. The upgrade test
 * waits for the app's provider startup, deletes the current file and resets the helper's cached
 * instance, so the next open must run the upgrade from the version-1 file.
 */
package com.quatefen.sdk_db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_db.sql.SqlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarDatabaseTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Prepares the database support for the application context before any test opens the
        // database.
        DbTestSupport.setUp(context);
    }

    @Test
    public void aNewDatabaseHoldsTheDefaultCalendarsAndSettings() {
        SQLiteDatabase db = DbTestSupport.database(context);
        CalendarDao calendarDao = DaoManager.getDao(QuatefenContract.Calendar.class);
        // With no selection, every calendar row comes back, read as entities.
        List<QuatefenContract.Calendar> calendars = calendarDao.query(db, null, null, null, null, null).getEntities(true);
        // A fresh database holds exactly one calendar.
        assertEquals(1, calendars.size());
        QuatefenContract.Calendar mine = calendars.get(0);
        // The name is compared with the string resource, not with a literal.
        assertEquals(context.getString(ResourceIds.StringIds.quatefen_res_my_calendar), mine.name);
        assertEquals("quatefen/calendars", mine.type);
        assertTrue(mine.mine);     // mine
        assertTrue(mine.main);      // main
        // Exactly one row is also created in this companion table.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "pasona_calendar"));
        // the calendar is shown: one visible set and sub set
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "calendar_sub_sets", "visible=1 AND calendar_id=?",
                new String[]{String.valueOf(mine.rowId)}));
        // The default time-zone setting is stored as a key-value row.
        assertEquals("auto", DatabaseUtils.stringForQuery(db, "SELECT value FROM calendar_properties WHERE key=?",
                new String[]{"timezoneType"}));
        // the colour view joins events with their calendar
        db.execSQL("INSERT INTO events (calendar_id, begin_timezone, begin, begin_day) VALUES (?, 'UTC', 0, 2440588)",
                new Object[]{mine.rowId});
        // The view yields a row for this calendar only if its join matches the inserted event's
        // calendar_id.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "event_colors_view", "calendar_id=?",
                new String[]{String.valueOf(mine.rowId)}));
    }

    @Test
    public void anOldDatabaseIsUpgradedToTheCurrentSchema() {
        // the app's start made the current database: an earlier release's takes its place
        com.quatefen.open.ProviderStartup.await();
        // Deleted after startup has finished with it, so the version-1 helper can create the file
        // anew.
        context.deleteDatabase("quatefen2.db");
        // Clears the helper's cached singleton, so the next database request builds a new helper
        // that sees the replaced file.
        org.robolectric.util.ReflectionHelpers.setStaticField(CalendarDatabaseHelper2.class, "instance", null);
        // The version-1 helper lays down the earlier schema.
        V1DatabaseHelper v1 = new V1DatabaseHelper(context);
        SQLiteDatabase old = v1.getWritableDatabase();
        // Uses a non-default value, home, so that its survival shows the upgrade kept existing
        // rows.
        old.execSQL("INSERT INTO calendar_properties (_id, key, value) VALUES (1, 'timezoneType', 'home')");
        // The old schema lacks this table, so finding it afterwards shows the upgrade added it.
        assertFalse(hasTable(old, "event_extended_properties"));
        // Closed before the current helper opens the same file.
        v1.close();

        SQLiteDatabase db = DbTestSupport.database(context);
        // After opening, the stored version equals the helper's current version.
        assertEquals(CalendarDatabaseHelper2.databaseVersion, db.getVersion());
        assertTrue(hasTable(db, "event_extended_properties"));
        assertTrue(hasTable(db, "event_content_extended_properties"));
        assertTrue(hasIndex(db, "cooperation_services_uk1"));
        assertTrue(hasIndex(db, "calendar_properties_uk1"));
        // contains here is a substring test on the comma-joined column names.
        assertTrue(columnsOf(db, "calendars").contains("thirdparty_service_id"));
        assertTrue(columnsOf(db, "events").contains("_thirdparty_raw_data"));
        // The row written under the old schema survives with its value.
        assertEquals("home", DatabaseUtils.stringForQuery(db, "SELECT value FROM calendar_properties WHERE key='timezoneType'", null));
    }

    @Test
    public void daosWriteReadUpdateAndDeleteRows() {
        SQLiteDatabase db = DbTestSupport.database(context);
        CalendarDao calendarDao = DaoManager.getDao(QuatefenContract.Calendar.class);
        // insert returns the new row id, which is used below as the event's calendar.
        long calendarId = calendarDao.insert(db, DbTestSupport.calendar("Work"));

        EventDao eventDao = DaoManager.getDao(QuatefenContract.Event.class);
        QuatefenContract.Event event = new QuatefenContract.Event();
        event.calendarRowId = calendarId;
        event.title = "Meeting";        // title
        event.location = "Room 1";            // location
        event.beginTimezone = "Asia/Tokyo";        // begin_timezone
        event.begin = 1000L;              // begin
        event.beginDay = 2459000;               // begin_day
        // Returns the event's row id, which the reminder and every lookup below key on.
        long eventId = eventDao.insert(db, event);

        TableDao<QuatefenContract.EventReminder> reminderDao = DaoManager.getDao(QuatefenContract.EventReminder.class);
        QuatefenContract.EventReminder reminder = new QuatefenContract.EventReminder();
        reminder.eventId = eventId;
        reminder.method = "alert";
        reminder.minutes = 10;
        reminderDao.insert(db, reminder);

        // an entity cursor reads every column back into the same fields
        QuatefenContract.Event read = eventDao.findById(db, eventId);
        // Numeric fields are boxed, so they are compared as Long and Integer values.
        assertEquals(Long.valueOf(calendarId), read.calendarRowId);
        assertEquals("Meeting", read.title);
        assertEquals("Room 1", read.location);
        assertEquals(Long.valueOf(1000L), read.begin);
        assertEquals(Integer.valueOf(2459000), read.beginDay);
        assertFalse(read.holiday);          // holiday defaults to 0
        List<QuatefenContract.EventReminder> reminders = reminderDao
                .query(db, "event_id=?", new String[]{String.valueOf(eventId)}, null, null, null).getEntities(true);
        // The event_id selection finds the single reminder written above.
        assertEquals(1, reminders.size());
        assertEquals(Integer.valueOf(10), reminders.get(0).minutes);

        // an update builder sets values and SQL expressions
        eventDao.updateBuilder().set("rating", 3).set("_sync_failure", "_sync_failure+?", 2)
                .execute(db, "_id=?", new String[]{String.valueOf(eventId)});
        // Reading back 2 means the expression added 2 to a starting value of 0.
        read = eventDao.findById(db, eventId);
        assertEquals(Integer.valueOf(3), read.rating);      // rating
        assertEquals(Integer.valueOf(2), read.syncFailure);     // _sync_failure

        // a partial update writes only the columns that are set
        QuatefenContract.Event change = new QuatefenContract.Event(false);
        // Only title is set on this entity built with false.
        change.title = "Review";
        // Only the set column is written, and exactly one row matches the id.
        assertEquals(1, eventDao.update(db, eventDao.toValues(change, true), "_id=?", new String[]{String.valueOf(eventId)}));
        read = eventDao.findById(db, eventId);
        assertEquals("Review", read.title);
        // location was not part of the partial update, so it keeps its earlier value.
        assertEquals("Room 1", read.location);

        // delete reports one row, and findById then returns null for the id that is gone.
        assertEquals(1, eventDao.delete(db, "_id=?", new String[]{String.valueOf(eventId)}));
        assertNull(eventDao.findById(db, eventId));
    }

    @Test
    public void aLikeSearchMatchesUnderscoreAndPercentLiterally() {
        SQLiteDatabase db = DbTestSupport.database(context);
        // Decoy titles: axb would match a_b, and 50 off would match 50%, if _ or % still acted as
        // wildcards.
        for (String title : new String[]{"a_b", "axb", "50% off", "50 off"}) {
            db.execSQL("INSERT INTO events (calendar_id, title, begin_timezone, begin, begin_day) VALUES (1, ?, 'UTC', 0, 2440588)",
                    new Object[]{title});
        }
        for (String name : new String[]{"a_b", "50%"}) {
            List<Object> args = new ArrayList<Object>();
            // The name is escaped with $ before the outer % wildcards are added, so only those two
            // act as wildcards; like puts the pattern into args as the first bind value.
            String where = SqlUtils.like("title", "%" + SqlUtils.escapeLikeChar(name, '$') + "%", '$', args);
            // Exactly one match per name shows the decoy without the literal character was not
            // counted.
            assertEquals(name, 1, DatabaseUtils.queryNumEntries(db, "events", where, new String[]{(String) args.get(0)}));
        }
    }

    private static boolean hasTable(SQLiteDatabase db, String name) {
        // Looks the name up in sqlite_master, limited to tables; exactly one row means the table
        // exists.
        return DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' AND name=?", new String[]{name}) == 1;
    }

    private static boolean hasIndex(SQLiteDatabase db, String name) {
        // Same lookup as hasTable, limited to indexes.
        return DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='index' AND name=?", new String[]{name}) == 1;
    }

    private static String columnsOf(SQLiteDatabase db, String table) {
        StringBuilder sb = new StringBuilder();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                // Column 1 of table_info holds the column name, and each name is followed by a
                // comma.
                sb.append(c.getString(1)).append(',');
            }
        } finally {
            // Closed in finally, so the cursor is released even if a read throws.
            c.close();
        }
        return sb.toString();
    }
}
