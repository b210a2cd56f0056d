/*
 * Serves CalendarContract URIs from an in-memory SQLite database with four tables: calendars,
 * events, reminders and extended properties. The first path segment picks the table. A second
 * segment is read as a row id and joined to the caller's selection. Instances are not stored: they
 * are computed from Events as one row per event whose span overlaps the range given in the URI.
 * Recurrence columns are kept but never expanded. install registers it under CalendarContract's
 * authority, so the app's ContentResolver calls on calendar URIs land here.
 */
package com.quatefen.open.google.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The device's calendar provider (CalendarContract) for tests: calendars, events, reminders and
 * extended properties in SQLite; instances are the single (non-repeating) events that overlap the
 * asked range.
 */
public class DeviceCalendarProvider extends ContentProvider {
    /**
     * Created in onCreate and held for the provider's life; all data is lost with it.
     */
    private SQLiteDatabase db;

    /** Registers the provider under CalendarContract's authority. */
    public static DeviceCalendarProvider install() {
        return Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // Passing null to create gives an in-memory database, so each installed provider starts
        // empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, " + Calendars.ACCOUNT_NAME + " TEXT, "
                + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.VISIBLE + " INTEGER DEFAULT 1, "
                + Calendars.SYNC_EVENTS + " INTEGER DEFAULT 1, " + Calendars.OWNER_ACCOUNT + " TEXT, "
                + Calendars.NAME + " TEXT, " + Calendars.CALENDAR_COLOR + " INTEGER, "
                + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                + Calendars.CALENDAR_TIME_ZONE + " TEXT, " + Calendars.CALENDAR_LOCATION + " TEXT, "
                + Calendars._SYNC_ID + " TEXT, " + Calendars.DIRTY + " INTEGER DEFAULT 0)");
        // The Events columns are built from CalendarContract's constants: the numeric ones as
        // INTEGER, then the text ones as TEXT.
        StringBuilder events = new StringBuilder("CREATE TABLE Events (_id INTEGER PRIMARY KEY");
        for (String c : new String[]{Events.CALENDAR_ID, Events.DTSTART, Events.DTEND, Events.EVENT_COLOR,
                Events.ALL_DAY, Events.ORIGINAL_INSTANCE_TIME, Events.ORIGINAL_ALL_DAY, Events.ACCESS_LEVEL,
                Events.AVAILABILITY, Events.GUESTS_CAN_MODIFY, Events.GUESTS_CAN_INVITE_OTHERS,
                Events.GUESTS_CAN_SEE_GUESTS, Events.DIRTY, Events.HAS_ALARM, Events.HAS_ATTENDEE_DATA,
                Events.HAS_EXTENDED_PROPERTIES, Events.STATUS}) {
            events.append(", ").append(c).append(" INTEGER");
        }
        for (String c : new String[]{Events.ORGANIZER, Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION,
                Events.EVENT_TIMEZONE, Events.EVENT_END_TIMEZONE, Events.DURATION, Events.RRULE, Events.RDATE,
                Events.EXRULE, Events.EXDATE, Events.ORIGINAL_ID, Events.ORIGINAL_SYNC_ID, Events._SYNC_ID,
                Events.SYNC_DATA1, Events.SYNC_DATA2, Events.SYNC_DATA3, Events.SYNC_DATA4, Events.SYNC_DATA5,
                Events.SYNC_DATA6, Events.SYNC_DATA7, Events.SYNC_DATA8, Events.SYNC_DATA9, Events.SYNC_DATA10}) {
            events.append(", ").append(c).append(" TEXT");
        }
        db.execSQL(events.append(")").toString());
        // Reminders and extended properties point at an event only through event_id, with no key
        // constraint between the tables.
        db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE TABLE ExtendedProperties (_id INTEGER PRIMARY KEY, event_id INTEGER, name TEXT, value TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        // For example, events/5 gives "events"; a URI with no path segment fails on get(0), and an
        // unlisted first segment throws.
        String first = uri.getPathSegments().get(0);
        switch (first) {
            case "calendars": return "Calendars";
            case "events": return "Events";
            case "reminders": return "Reminders";
            case "extendedproperties": return "ExtendedProperties";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String withId(Uri uri, String selection) {
        // Two segments mean a row URI such as events/5. A selection "title=?" then becomes
        // "(title=?) AND _id=5". The parentheses keep an OR in the caller's selection from
        // escaping the id test.
        if (uri.getPathSegments().size() == 2) {
            String byId = "_id=" + ContentUris.parseId(uri);
            return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if ("instances".equals(segments.get(0))) {
            // Instance URIs take the form instances/when/<begin>/<end>, so the range sits in
            // segments 2 and 3 as milliseconds.
            long begin = Long.parseLong(segments.get(2));
            long end = Long.parseLong(segments.get(3));
            // Both tests are strict. An event from 10:00 to 11:00 is left out of a range that
            // starts at 11:00, because its DTEND is not greater than begin. Each event's own _id
            // serves as both the instance id and the event id. The day and minute columns are
            // NULL.
            String inner = "SELECT _id AS " + Instances._ID + ", " + Events.DTSTART + " AS " + Instances.BEGIN + ", "
                    + Events.DTEND + " AS " + Instances.END + ", _id AS " + Instances.EVENT_ID + ", NULL AS "
                    + Instances.START_DAY + ", NULL AS " + Instances.END_DAY + ", NULL AS " + Instances.START_MINUTE
                    + ", NULL AS " + Instances.END_MINUTE + " FROM Events WHERE " + Events.DTSTART + "<" + end
                    + " AND " + Events.DTEND + ">" + begin;
            // Wrapping the select as a subquery lets the caller's projection, selection and sort
            // use the instance column names.
            return db.query("(" + inner + ")", projection, selection, selectionArgs, null, null, sortOrder);
        }
        return db.query(table(uri), projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values);
        // Query parameters are dropped before the new id is appended, so the returned URI is a
        // plain row URI.
        Uri base = uri.buildUpon().clearQuery().build();
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, withId(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), withId(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
