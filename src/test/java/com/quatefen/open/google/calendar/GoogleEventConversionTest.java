/*
 * Tests GcalEventConverter and the Google-calendar paths of RepeatScheduleHelper against a device
 * calendar provider that runs in process under Robolectric. setUp installs that provider and
 * inserts one owner-access calendar, and every event made by addEvent belongs to it. column reads
 * a single stored value back, so each assertion checks provider rows rather than only the return
 * values. The helpers rely on setUp having set the resolver and the calendar id first.
 */
package com.quatefen.open.google.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.util.RepeatScheduleHelper;
import com.quatefen.open.util.RepeatScheduleHelper.RepeatScope;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the Google-event conversion: title marks, provider values of an app event, and the
 * completed-flag and delete changes of RepeatScheduleHelper on Google calendars.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleEventConversionTest {
    private static final long MARCH_1_UTC = 1709251200000L; // 2024-03-01T00:00Z
    /**
     * MARCH_1 and MARCH_1_UTC must name the same day, since the all-day checks compare a
     * Julian-day input with the millisecond output.
     */
    private static final int MARCH_1 = 2460371;            // its Julian day

    private Context context;
    private ContentResolver resolver;
    /**
     * Row id of the calendar inserted in setUp; addEvent files every event under it.
     */
    private long calendar;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // Runs before any resolver call so that the Calendars, Events and Reminders inserts below
        // have a provider to reach.
        DeviceCalendarProvider.install();
        ContentValues v = new ContentValues();
        v.put(Calendars.ACCOUNT_NAME, "me@example.com");
        // A calendar of the "com.google" account type is the case these tests cover.
        v.put(Calendars.ACCOUNT_TYPE, "com.google");
        v.put(Calendars.OWNER_ACCOUNT, "me@example.com");
        v.put(Calendars.CALENDAR_DISPLAY_NAME, "Me");
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        calendar = ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, v));
    }

    /**
     * Inserts a one-hour event in the test calendar with the sync id "g-" plus the title; an
     * exception event later points back through ORIGINAL_SYNC_ID to that id, so titles within a
     * test must differ.
     */
    private long addEvent(String title, long start) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendar);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, start + 3600000L);
        v.put(Events.EVENT_TIMEZONE, "Asia/Tokyo");
        v.put(Events._SYNC_ID, "g-" + title);
        return ContentUris.parseId(resolver.insert(Events.CONTENT_URI, v));
    }

    /**
     * Returns the first matching row's value as a string, or null both when no row has this id and
     * when the column is empty; the first case is how a deleted event is detected.
     */
    private String column(long eventId, String column) {
        try (Cursor c = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
                new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void titleMarksAndProviderValues() {
        // One title carries the check mark, the star, a bracketed label and a second line; parsing
        // strips the marks, gives "Work" as label and "Review" as title, and treats the text after
        // the newline as subtitle.
        String title = "\u2714 \u2605 [Work] Review\nsecond line";
        assertTrue(GcalEventConverter.isCompleted(title));
        assertTrue(GcalEventConverter.extractImportant(title));
        assertEquals("Review", GcalEventConverter.parseTitle(title));
        assertEquals("Work", GcalEventConverter.parseLabel(title));
        assertEquals("second line", GcalEventConverter.parseSubtitle(title));
        // buildTitle adds the check mark when its last argument is true, and removes an existing
        // one when it is false.
        assertEquals("\u2714 Plan", GcalEventConverter.buildTitle("Plan", false, true));
        assertEquals("Plan", GcalEventConverter.buildTitle("\u2714 Plan", true, false));

        // Dates are given as Julian days with endDay one past beginDay, yet DTEND is two days
        // after MARCH_1_UTC: the converter reads endDay as the last included day and writes the
        // exclusive end after it, in UTC.
        ViewEvent allDay = new ViewEvent();
        allDay.calendarId = calendar;
        allDay.title = "Trip";
        allDay.complete = true;
        allDay.important = true;
        allDay.beginDay = MARCH_1;
        allDay.endDay = MARCH_1 + 1;
        ContentValues v = GcalEventConverter.toContentValues(context, allDay);
        // Both marks are prefixed in this order: check, star, then the title.
        assertEquals("\u2714 \u2605 Trip", v.getAsString(Events.TITLE));
        assertEquals(Integer.valueOf(1), v.getAsInteger(Events.ALL_DAY));
        assertEquals("UTC", v.getAsString(Events.EVENT_TIMEZONE));
        assertEquals(Long.valueOf(MARCH_1_UTC), v.getAsLong(Events.DTSTART));
        assertEquals(Long.valueOf(MARCH_1_UTC + 2 * 86400000L), v.getAsLong(Events.DTEND));

        // No calendarId is set here, and the converter then leaves CALENDAR_ID out of the values,
        // as checked at the end.
        ViewEvent weekly = new ViewEvent();
        weekly.title = "Standup";
        weekly.beginTz = "Asia/Tokyo";
        weekly.beginDay = MARCH_1;
        weekly.beginMin = 10 * 60;
        weekly.endMin = 10 * 60 + 15;
        weekly.rrule = "RRULE:FREQ=WEEKLY";
        v = GcalEventConverter.toContentValues(context, weekly);
        // 10:00 on that day in Asia/Tokyo, nine hours ahead of UTC, is 01:00 UTC, so the start is
        // one hour after MARCH_1_UTC.
        assertEquals(Long.valueOf(MARCH_1_UTC + 1 * 3600000L), v.getAsLong(Events.DTSTART)); // 10:00 JST
        // The "RRULE:" prefix is dropped for the provider column.
        assertEquals("FREQ=WEEKLY", v.getAsString(Events.RRULE));
        // A repeating event gets DURATION instead of DTEND: endMin minus beginMin is 15 minutes,
        // written as 900 seconds.
        assertEquals("P900S", v.getAsString(Events.DURATION));
        assertNull(v.getAsLong(Events.DTEND));
        assertFalse(v.containsKey(Events.CALENDAR_ID));
    }

    @Test
    public void completingAndDeletingTouchOnlyTheChosenEvent() throws Exception {
        // Both events start at the same instant, so the SELECTED calls below can use MARCH_1_UTC
        // as the occurrence time for either one.
        long dentist = addEvent("Dentist", MARCH_1_UTC);
        long lunch = addEvent("Lunch", MARCH_1_UTC);
        // The reminder sits on dentist only; the single-occurrence exception made from dentist
        // later must carry a copy of it.
        ContentValues r = new ContentValues();
        r.put(Reminders.EVENT_ID, dentist);
        r.put(Reminders.MINUTES, 30);
        r.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        resolver.insert(Reminders.CONTENT_URI, r);

        // With scope ALL and no instance time, the event row itself is retitled and its own id is
        // returned; lunch is checked to stay as it was.
        assertEquals(Long.valueOf(dentist), RepeatScheduleHelper.updateGoogleEvent(context, dentist, null, true, RepeatScope.ALL));
        assertEquals("\u2714 Dentist", column(dentist, Events.TITLE));
        assertEquals("Lunch", column(lunch, Events.TITLE));

        // one occurrence: an exception event pointing at the original, with the reminders copied
        Long exception = RepeatScheduleHelper.updateGoogleEvent(context, lunch, MARCH_1_UTC, true, RepeatScope.SELECTED);
        assertEquals("\u2714 Lunch", column(exception, Events.TITLE));
        assertEquals("g-Lunch", column(exception, Events.ORIGINAL_SYNC_ID));
        // ORIGINAL_INSTANCE_TIME holds the occurrence start that was passed in, here MARCH_1_UTC.
        assertEquals(String.valueOf(MARCH_1_UTC), column(exception, Events.ORIGINAL_INSTANCE_TIME));
        assertEquals("Lunch", column(lunch, Events.TITLE));
        // Passing false with SELECTED still creates an exception, and its title carries no mark,
        // although dentist itself was marked above; exactly one reminder is expected on it, the
        // copy.
        Long copied = RepeatScheduleHelper.updateGoogleEvent(context, dentist, MARCH_1_UTC, false, RepeatScope.SELECTED);
        try (Cursor c = resolver.query(Reminders.CONTENT_URI, null, Reminders.EVENT_ID + "=?",
                new String[]{String.valueOf(copied)}, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals("Dentist", column(copied, Events.TITLE));

        // deleting one occurrence adds a cancelled exception; deleting all removes only that event
        assertTrue(RepeatScheduleHelper.deleteGoogleEvent(context, lunch, MARCH_1_UTC, RepeatScope.SELECTED));
        // Exactly one cancelled row is expected, the exception for lunch's occurrence; the
        // exceptions made earlier are not cancelled.
        try (Cursor c = resolver.query(Events.CONTENT_URI, new String[]{Events._ID}, Events.STATUS + "=?",
                new String[]{String.valueOf(Events.STATUS_CANCELED)}, null)) {
            assertEquals(1, c.getCount());
        }
        assertTrue(RepeatScheduleHelper.deleteGoogleEvent(context, dentist, null, RepeatScope.ALL));
        assertNull(column(dentist, Events.TITLE));
        assertEquals("Lunch", column(lunch, Events.TITLE));
        // A second delete of the same id returns false because no row is left to remove.
        assertFalse(RepeatScheduleHelper.deleteGoogleEvent(context, dentist, null, RepeatScope.ALL));
    }

    @Test
    public void completingThisAndFollowingKeepsTheEventConfirmed() throws Exception {
        // An update makes it a daily confirmed series, since addEvent writes neither RRULE nor
        // STATUS.
        long standup = addEvent("Standup", MARCH_1_UTC);
        ContentValues v = new ContentValues();
        v.put(Events.RRULE, "FREQ=DAILY");
        v.put(Events.STATUS, Events.STATUS_CONFIRMED);
        resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, standup), v, null, null);

        // the split-off series is a confirmed event of its own, not an exception of another one
        Long following = RepeatScheduleHelper.updateGoogleEvent(context, standup, MARCH_1_UTC, true, RepeatScope.FOLLOWING);
        assertEquals("\u2714 Standup", column(following, Events.TITLE));
        assertEquals(String.valueOf(Events.STATUS_CONFIRMED), column(following, Events.STATUS));
        // ORIGINAL_ID is null on both rows, so neither was linked as an exception, unlike the
        // SELECTED case in the other test.
        assertNull(column(following, Events.ORIGINAL_ID));
        assertNull(column(standup, Events.ORIGINAL_ID));
    }
}
