/*
 * Checks the app's calendar readers against the test CalendarContract provider, which is installed
 * fresh before each test. Helpers insert calendars and events through the ContentResolver and
 * return the new row ids. The tests then read the data back through CalendarLoader, GcalEventOps
 * and GcalReminderOps. The first test covers the calendar list, the default calendar and lookups
 * by id. The second covers finding an occurrence by event and begin time, reminder order and
 * deleting one event.
 */
package com.quatefen.open.google.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.quatefen.open.google.calendar.loader.CalendarLoader;
import com.quatefen.open.google.calendar.provider.GcalEventOps;
import com.quatefen.open.google.calendar.provider.GcalReminderOps;
import com.quatefen.sdk_db.dao.base.EntityCursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * J12: the device's (Google) calendars and their events, read through CalendarContract.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarsTest {
    private Context context;
    /**
     * Taken before install, which is fine, because the resolver looks up the provider at each
     * call.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        DeviceCalendarProvider.install();
    }

    /**
     * The insert returns a row URI; parseId reads the new _id off its end.
     */
    private long addCalendar(String name, String account, String owner, int access) {
        ContentValues v = new ContentValues();
        v.put(Calendars.ACCOUNT_NAME, account);
        v.put(Calendars.ACCOUNT_TYPE, "com.google");
        v.put(Calendars.OWNER_ACCOUNT, owner);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
        v.put(Calendars.CALENDAR_TIME_ZONE, "Asia/Tokyo");
        v.put(Calendars.VISIBLE, 1);
        return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, v));
    }

    private long addEvent(long calendarId, String title, long start, long end) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendarId);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, end);
        v.put(Events.EVENT_TIMEZONE, "Asia/Tokyo");
        return ContentUris.parseId(resolver.insert(Events.CONTENT_URI, v));
    }

    @Test
    public void calendarsAreListedAndTheDefaultIsAWritableOwnCalendar() {
        // All three share one account. Only the last has owner access and an owner equal to that
        // account, and it is the one expected as the default.
        long holidays = addCalendar("Holidays", "me@example.com", "holidays@example.com", Calendars.CAL_ACCESS_READ);
        long shared = addCalendar("Team", "me@example.com", "team@example.com", Calendars.CAL_ACCESS_CONTRIBUTOR);
        long own = addCalendar("Me", "me@example.com", "me@example.com", Calendars.CAL_ACCESS_OWNER);

        List<String> names = new ArrayList<>();
        EntityCursor<GcalContract.Calendar> c = CalendarLoader.queryCalendars(context);
        try {
            while (c.moveToNext()) {
                // The entity's accountType field carries the display name, so the list is checked
                // against names in insertion order.
                names.add(c.getEntity().accountType);
            }
        } finally {
            c.close();
        }
        assertEquals(java.util.Arrays.asList("Holidays", "Team", "Me"), names);

        GcalContract.Calendar def = CalendarLoader.loadCalendar(context);
        assertEquals(Long.valueOf(own), def.rowId);
        // the fields hold what the app reads from them
        assertEquals("me@example.com", def.ownerAccount);
        assertEquals("com.google", def.name);
        assertEquals(Integer.valueOf(Calendars.CAL_ACCESS_OWNER), def.deleted);

        assertEquals("Holidays", CalendarLoader.loadCalendar(context, holidays).accountType);
        // An id with no row gives null instead of throwing.
        assertNull(CalendarLoader.loadCalendar(context, 999L));
        assertEquals(Long.valueOf(shared), CalendarLoader.loadCalendar(context, shared).rowId);
    }

    @Test
    public void anOccurrenceJoinsItsEventAndRemindersComeSoonestFirst() {
        long cal = addCalendar("Me", "me@example.com", "me@example.com", Calendars.CAL_ACCESS_OWNER);
        long start = 1700000000000L;
        // The event lasts 3,600,000 ms, one hour.
        long event = addEvent(cal, "Dentist", start, start + 3600000L);
        // Reminders are inserted 60 first and then 10, so finding 10 at index 0 shows the
        // soonest-first order comes from the loader.
        for (int minutes : new int[]{60, 10}) {
            ContentValues r = new ContentValues();
            r.put(Reminders.EVENT_ID, event);
            r.put(Reminders.MINUTES, minutes);
            r.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            resolver.insert(Reminders.CONTENT_URI, r);
        }

        GcalContract.InstanceEvent instance = GcalEventOps.getInstance(context, event, start);
        assertEquals("Dentist", instance.title);
        assertEquals(Long.valueOf(cal), instance.calendarId);
        assertEquals(Long.valueOf(start), instance.instanceBegin);
        assertEquals(Long.valueOf(start + 3600000L), instance.instanceEnd);
        // A begin one millisecond off the event's start matches no occurrence.
        assertNull(GcalEventOps.getInstance(context, event, start + 1));

        List<GcalContract.Reminder> reminders = GcalReminderOps.loadReminders(context, event);
        assertEquals(2, reminders.size());
        assertEquals(Integer.valueOf(10), reminders.get(0).minutes);

        // A second event in the same hour shows that deleting the first removes only that row: the
        // count is 1 and the other stays readable.
        long other = addEvent(cal, "Lunch", start, start + 60000L);
        assertEquals(1, GcalEventOps.deleteEvent(context, event));
        assertNull(GcalEventOps.getEvent(context, event));
        assertEquals("Lunch", GcalEventOps.getEvent(context, other).title);
    }
}
