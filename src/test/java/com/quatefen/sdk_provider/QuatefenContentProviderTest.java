/*
 * Checks the calendar content provider end to end under Robolectric. Each test registers the
 * provider, waits for its start-up time-zone work, and writes rows through the ContentResolver. It
 * then reads them back through the DAOs, EventDataDao's instance URIs or AlarmScheduler. The
 * private helpers turn a wall-clock time in Tokyo into the begin_day, begin_minute and time-zone
 * columns the provider needs, so stored values can be compared with epoch milliseconds. Areas
 * covered are calendar and event changes, recurrence expansion and cancellation, countdowns, tasks
 * off the timeline, reminder alarms and the monthly work-record totals.
 */
package com.quatefen.sdk_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.types.AlertState;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.DbTestSupport;
import com.quatefen.sdk_db.PasonaEventAccess;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventAlertDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_db.dao.PasonaCalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.AlertEventData;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_provider.alarm.AlarmScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class QuatefenContentProviderTest {
    /**
     * Every stored time zone and every conversion in the helpers uses this zone, so the day and
     * minute columns the tests write match what the provider turns back into milliseconds.
     */
    private static final String TZ = "Asia/Tokyo";
    /**
     * One day in milliseconds; Tokyo has no daylight saving, so adding DAY always lands on the
     * same wall time the next day, which the recurrence assertions rely on.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application context;
    private ContentResolver resolver;
    private String authority;

    /**
     * Order matters: DbTestSupport.setUp must run before the provider is created, and
     * awaitProviderStartup after it, so the provider's start-up thread cannot rewrite instances
     * while a test is running.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DbTestSupport.setUp(context);
        // Read only after DbTestSupport.setUp has loaded the build config, which supplies this
        // authority.
        authority = AppBuildConfig.providerAuthorityQuatefen;
        Robolectric.setupContentProvider(QuatefenContentProvider.class, authority);
        DbTestSupport.awaitProviderStartup(context);
        resolver = context.getContentResolver();
    }

    /**
     * One pass through insert, query, update and delete for calendars and events. It also covers
     * the missing-calendar check and the cascade from a calendar to its events.
     */
    @Test
    public void calendarsAndEventsAreInsertedQueriedUpdatedAndDeleted() {
        long calendarId = insertCalendar("Work");
        QuatefenContract.Calendar calendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendarId);
        assertEquals("Work", calendar.name);
        // Neither flag is passed in insertCalendar, so the provider itself sets them on an insert
        // made through the resolver.
        assertTrue(calendar.mine);                  // mine: the user created it
        assertTrue(calendar.syncDirty);                     // _sync_dirty

        // Months are 1-based here, so this is 15 March 2024, 09:30 Tokyo time.
        long begin = millis(2024, 3, 15, 9, 30);
        long eventId = insertEvent(calendarId, "Meeting", begin, 60, null);
        EventDao eventDao = DaoManager.getDao(QuatefenContract.Event.class);
        QuatefenContract.Event event = eventDao.findById(context, eventId);
        assertEquals("Meeting", event.title);         // title
        // The insert carried only begin_day, begin_minute and begin_timezone; the provider
        // rebuilds the epoch value, which must equal the millis() result exactly.
        assertEquals(Long.valueOf(begin), event.begin);  // begin, computed from day and minute
        assertEquals(Long.valueOf(begin + 60 * 60000L), event.end);  // end
        assertEquals("quatefen/events", event.type); // type default

        ContentValues change = new ContentValues();
        change.put("calendar_id", calendarId);    // an event update names its calendar
        change.put("title", "Review");
        // An update through an id URI touches one row and reports a count of 1.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(EventDao.CONTENT_URI, eventId), change, null, null));
        assertEquals("Review", eventDao.findById(context, eventId).title);

        // an event must name an existing calendar
        ContentValues orphan = eventValues(calendarId + 100, "x", begin, 60, null);
        // The AssertionError is not caught by the IllegalArgumentException handler, so the test
        // fails if the provider accepts an event whose calendar id does not exist.
        try {
            resolver.insert(EventDao.CONTENT_URI, orphan);
            throw new AssertionError("inserted an event without calendar");
        } catch (IllegalArgumentException expected) {
        }

        assertEquals(1, resolver.delete(ContentUris.withAppendedId(EventDao.CONTENT_URI, eventId), null, null));
        assertNull(eventDao.findById(context, eventId));

        // deleting a calendar deletes its events
        long other = insertEvent(calendarId, "Lunch", begin, 30, null);
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(Uri.parse("content://" + authority + "/calendar"), calendarId), null, null));
        assertNull(DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendarId));
        // The other event was never deleted directly, so its absence proves the calendar delete
        // removed its events too.
        assertNull(eventDao.findById(context, other));
    }

    /**
     * A daily rule with COUNT=5 starting 6 May 10:00 gives occurrences on 6 to 10 May. The query
     * range from a day before to ten days after covers all five.
     */
    @Test
    public void aRepeatingEventExpandsIntoInstancesOfTheRange() {
        long calendarId = insertCalendar("Work");
        long begin = millis(2024, 5, 6, 10, 0);
        long eventId = insertEvent(calendarId, "Standup", begin, 15, "FREQ=DAILY;COUNT=5");
        EventDataDao dao = new EventDataDao();

        // Sorting by expand_begin makes index i the i-th occurrence, which the loop below relies
        // on when it checks begin + i * DAY.
        List<EventData> instances = dao.query(context, dao.getWhenUri(begin - DAY, begin + 10 * DAY), null, null,
                "expand_begin").getEntities(true);
        assertEquals(5, instances.size());
        for (int i = 0; i < 5; i++) {
            EventData instance = instances.get(i);
            assertEquals(Long.valueOf(eventId), instance.eventId);
            assertEquals(Long.valueOf(begin + i * DAY), instance.expandBegin);
            assertEquals(Long.valueOf(begin + i * DAY + 15 * 60000L), instance.expandEnd);
            assertEquals("Standup", instance.title);
            assertEquals("Work", instance.name);
        }
        // a narrower range gives only its own instances; by day the same
        assertEquals(2, dao.query(context, dao.getWhenUri(begin + DAY, begin + 2 * DAY), null, null, null).getEntities(true).size());
        // The day number of the second occurrence, used as both ends of a by-day range, which must
        // give that single instance.
        int day = instances.get(1).expandBeginDay;
        assertEquals(1, dao.query(context, dao.getWhenByDayUri(day, day), null, null, null).getEntities(true).size());

        // cancelling the third occurrence removes that instance
        ContentValues cancel = new ContentValues();
        // A cancellation names the occurrence by its series, calendar, time zone, local day and
        // minute of day. Here that is the third instance's day and 600, which is 10:00.
        cancel.put("event_id", eventId);
        cancel.put("calendar_id", calendarId);
        cancel.put("recurring_timezone", TZ);
        cancel.put("recurring_begin_day", instances.get(2).expandBeginDay);
        cancel.put("recurring_begin_minute", 600);
        // The returned row URI is kept for the update and delete at the end.
        Uri cancelled = resolver.insert(Uri.parse("content://" + authority + "/cancelledevent"), cancel);
        assertNotNull(cancelled);
        instances = dao.query(context, dao.getWhenUri(begin - DAY, begin + 10 * DAY), null, null, "expand_begin").getEntities(true);
        // Five occurrences less the cancelled one.
        assertEquals(4, instances.size());
        for (EventData instance : instances) {
            assertFalse(Long.valueOf(begin + 2 * DAY).equals(instance.expandBegin));
        }
        // the cancellation is edited without naming its event again, then deleted
        ContentValues edit = new ContentValues();
        edit.put("recurring_begin_minute", 600);
        assertEquals(1, resolver.update(cancelled, edit, null, null));
        assertEquals(1, resolver.delete(cancelled, null, null));
    }

    /**
     * Checks that the alternate title and URI stored on a plain event are carried onto its
     * expanded instance.
     */
    @Test
    public void anInstanceCarriesItsEventsAlternateTitleAndUri() {
        long calendarId = insertCalendar("Work");
        long begin = millis(2024, 5, 6, 10, 0);
        ContentValues values = eventValues(calendarId, "Standup", begin, 15, null);
        values.put("alt_title", "Daily sync");
        values.put("alternative_uri", "https://example.com/standup");
        resolver.insert(EventDao.CONTENT_URI, values);
        EventDataDao dao = new EventDataDao();

        // The single non-recurring event is the only instance within one day either side of its
        // begin, so index 0 is that event.
        EventData instance = dao.query(context, dao.getWhenUri(begin - DAY, begin + DAY), null, null, null).getEntities(true).get(0);
        assertEquals("Daily sync", instance.altTitle);
        assertEquals("https://example.com/standup", instance.alternativeUri);
    }

    /**
     * Builds a daily series starting tomorrow at 10:00 and checks that the countdown query counts
     * down to it. It then moves tomorrow's occurrence to 12:00 with an exception event and checks
     * that the series now counts down to the day after.
     */
    @Test
    public void aCountdownMovesOnWhenItsNextOccurrenceIsReplaced() {
        long calendarId = insertCalendar("Work");
        // Taken before the event is built, so tomorrow's 10:00 is always later than this query
        // time.
        long now = System.currentTimeMillis();
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone(TZ));
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar.MONTH is 0-based while millis() takes a 1-based month, hence the + 1.
        long begin = millis(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH), 10, 0);
        ContentValues values = eventValues(calendarId, "Standup", begin, 15, "FREQ=DAILY");
        values.put("counter_down_since_ago", 0L);
        long eventId = ContentUris.parseId(resolver.insert(EventDao.CONTENT_URI, values));
        EventDataDao dao = new EventDataDao();
        assertEquals(Long.valueOf(begin), dao.query(context, dao.getCountdownWhenUri(now), null, null, null).getEntities(true).get(0).expandBegin);

        // tomorrow's occurrence moves to 12:00
        ContentValues exception = eventValues(calendarId, "Standup", begin + 2 * 60 * 60000L, 15, null);
        exception.put("counter_down_since_ago", 0L);
        // These four columns tie the exception to the parent occurrence it replaces: the series
        // id, its zone, tomorrow's local day and minute 600, which is 10:00.
        exception.put("recurring_parent_id", eventId);
        exception.put("recurring_parent_begin_timezone", TZ);
        exception.put("recurring_parent_begin_day", julianDay(begin));
        exception.put("recurring_parent_begin_minute", 600);
        resolver.insert(EventDao.CONTENT_URI, exception);
        List<EventData> countdowns = dao.query(context, dao.getCountdownWhenUri(now), null, null, "expand_begin").getEntities(true);
        // One row for the exception at 12:00 tomorrow and one for the series. Sorted by
        // expand_begin, the series row comes second, since begin + DAY is later than begin plus
        // two hours.
        assertEquals(2, countdowns.size());
        assertEquals(Long.valueOf(eventId), countdowns.get(1).eventId);
        assertEquals(Long.valueOf(begin + DAY), countdowns.get(1).expandBegin);   // the series counts down to the day after
    }

    @Test
    public void eventsOffTheTimelineAreListedWithoutASelection() {
        long calendarId = insertCalendar("Work");
        ContentValues task = new ContentValues();
        task.put("calendar_id", calendarId);
        task.put("kind", "task");
        task.put("title", "Buy milk");           // a task with no begin and no end
        resolver.insert(EventDao.CONTENT_URI, task);
        insertEvent(calendarId, "Meeting", millis(2024, 5, 6, 10, 0), 60, null);
        EventDataDao dao = new EventDataDao();

        List<EventData> tasks = dao.query(context, dao.getNotTimelineUri(), null, null, null).getEntities(true);
        assertEquals(1, tasks.size());
        assertEquals("Buy milk", tasks.get(0).title);
        assertEquals(2, dao.query(context, dao.getIgnoreTimelineUri(), null, null, null).getEntities(true).size());
    }

    /**
     * Follows a reminder from insert to alert row, system alarm, broadcast, fired state and
     * dismissal.
     */
    @Test
    public void aReminderSchedulesAnAlarmThatFiresAndIsDismissed() {
        long calendarId = insertCalendar("Work");
        long now = System.currentTimeMillis();
        // Rounds now down to a whole minute, then adds 120 minutes. For example 10:15:42 becomes
        // 12:15:00, so begin has no seconds and alarm times compare exactly.
        long begin = (now / 60000L + 120) * 60000L;      // in two hours, on a whole minute
        long eventId = insertEvent(calendarId, "Dentist", begin, 30, null);

        ContentValues reminder = new ContentValues();
        reminder.put("event_id", eventId);
        reminder.put("method", "alert");
        // With 90 minutes the alarm falls 30 minutes after the rounded present, so it is still in
        // the future when scheduled.
        reminder.put("minutes", 90);
        resolver.insert(Uri.parse("content://" + authority + "/eventreminder"), reminder);
        // The alert row and the alarm do not exist until the posted rescheduling work has run on
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();          // the provider reschedules after the call

        long alarmTime = begin - 90 * 60000L;
        EventAlertDao alertDao = DaoManager.getDao(QuatefenContract.EventAlert.class);
        List<QuatefenContract.EventAlert> alerts = alertDao.query(context, null, null, null).getEntities(true);
        assertEquals(1, alerts.size());
        assertEquals(Long.valueOf(alarmTime), alerts.get(0).alarmTime);
        assertEquals(AlertState.SCHEDULED.value(), alerts.get(0).status);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(alarmTime, alarm.getTriggerAtMs());
        // Firing the shadow alarm sends its pending broadcast, which Robolectric records on the
        // application shadow.
        alarms.fireAlarm(alarm);
        Intent fired = null;
        // The loop keeps the last broadcast whose action is the event-reminder action, ignoring
        // any other broadcasts sent.
        for (Intent intent : new java.util.ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            if (AppBuildConfig.actionEventReminder.equals(intent.getAction())) fired = intent;
        }
        assertNotNull(fired);
        assertEquals(alarmTime, fired.getLongExtra("alarm_time", 0L));

        // the receiver marks the alert fired; the reminder list shows it with its event until dismissed
        ContentValues firedState = new ContentValues();
        firedState.put("status", AlertState.FIRED.value());
        // Sets the FIRED status directly, as the reminder receiver would, so that the
        // pending-alert query has something to show.
        alertDao.update(context, firedState, "event_id=?", new String[]{String.valueOf(eventId)});
        // The pending-alert rows carry the event's title and the reminder's minutes together, so a
        // single query is enough to list them.
        EntityCursor<AlertEventData> pending = AlarmScheduler.queryPendingAlerts(context);
        List<AlertEventData> shown = pending.getEntities(true);
        assertEquals(1, shown.size());
        assertEquals("Dentist", shown.get(0).title);
        assertEquals(Integer.valueOf(90), shown.get(0).reminderMinutes);
        // Dismissing is keyed on event id, event begin and alarm time; the 1 is the number of
        // alerts changed, after which nothing is pending.
        assertEquals(1, AlarmScheduler.dismissAlert(context, eventId, begin, alarmTime));
        assertEquals(0, AlarmScheduler.queryPendingAlerts(context).getEntities(true).size());
    }

    /**
     * Saves three work records through PasonaEventUtils and checks the totals per day and per
     * month. It also checks that each save sends a single change notification, and then updates
     * and deletes a record.
     */
    @Test
    public void workRecordsAreSavedInBatchesAndSummedPerMonth() {
        // A one-element array, so that the anonymous observer can increment a count the test
        // method reads.
        final int[] changes = {0};
        // Registered on the authority root with descendants included, so a notification for any
        // table under the provider is counted.
        resolver.registerContentObserver(Uri.parse("content://" + authority), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        // Noon in Tokyo is 03:00 UTC on the same date, so an offset of 0 still gives the Julian
        // day of 1 July.
        int day = TimeUtils2.julianDayNumber(millis(2024, 7, 1, 12, 0), 0);
        assertTrue(PasonaEventUtils.insertEvent(context, workDay(day, PasonaEventUtils.WorkType.NORMAL, 9, 0, 18, 0, 60)));
        assertEquals(1, changes[0]);             // the batch tells observers once it ends
        // 9:00 to 21:30 is 12.5 hours; less a 45-minute break that is 11.75 worked hours.
        assertTrue(PasonaEventUtils.insertEvent(context, workDay(day + 1, PasonaEventUtils.WorkType.EXTRA_WORK, 9, 0, 21, 30, 45)));
        // -1 in every time field marks a leave day with no clock-in, clock-out or break.
        assertTrue(PasonaEventUtils.insertEvent(context, workDay(day + 2, PasonaEventUtils.WorkType.ANNUAL_LEAVE, -1, -1, -1, -1, -1)));

        QuatefenContract.PasonaEvent first = PasonaEventAccess.findEventByJulianDay(context, day);
        assertEquals(8.0, PasonaEventUtils.getWorkedHours(first), 0.001);    // 9:00-18:00 less a 60-minute break
        assertEquals("09:00/18:00", PasonaEventUtils.getEventDisplayText(context, first));
        // Three consecutive days starting at day, so all three records fall in the range.
        assertEquals(3, PasonaEventAccess.getEventsInRange(context, day, 3).size());
        // Any day of July selects the month. Normal work and extra work count, and the leave day
        // does not.
        assertEquals(2, PasonaEventUtils.countWorkDaysInMonth(context, day + 1));   // leave is no work day
        // 8 plus 11.75 is 19.75, and 19 is expected, so the fraction is dropped rather than
        // rounded.
        assertEquals(19, PasonaEventUtils.getMonthlyWorkedHours(context, day));    // 8 + 11.75, whole hours

        // an update replaces the record, a delete removes it
        first.clockOutHr = 17;                   // clock-out hour
        PasonaEventUtils.updateEvent(context, first);
        assertEquals(7.0, PasonaEventUtils.getWorkedHours(PasonaEventAccess.findEventById(context, first.rowId)), 0.001);
        PasonaEventUtils.deleteEvents(context, first.rowId);
        assertNull(PasonaEventAccess.findEventByJulianDay(context, day));
        // deleting the work calendar reports its row
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(PasonaCalendarDao.CONTENT_URI, 1), null, null));
    }

    /**
     * A record whose kind is -1 must count as a work day and show the same times and label as a
     * NORMAL one.
     */
    @Test
    public void aWorkRecordWithoutItsKindCountsAndShowsAsANormalWorkDay() {
        int day = TimeUtils2.julianDayNumber(millis(2024, 7, 1, 12, 0), 0);
        QuatefenContract.PasonaEvent unset = workDay(day, PasonaEventUtils.WorkType.NORMAL, 9, 0, 18, 0, 60);
        unset.subtype = -1;                      // kind not given
        assertTrue(PasonaEventUtils.insertEvent(context, unset));

        QuatefenContract.PasonaEvent stored = PasonaEventAccess.findEventByJulianDay(context, day);
        assertEquals(1, PasonaEventUtils.countWorkDaysInMonth(context, day));
        assertEquals("09:00/18:00", PasonaEventUtils.getEventDisplayText(context, stored));
        assertEquals(PasonaEventUtils.getTypeLabel(context, PasonaEventUtils.WorkType.NORMAL),
                PasonaEventUtils.getEventTypeLabel(context, stored));
    }

    /**
     * The subtype is the WorkType ordinal, and the times are cast to byte and short, so -1 passes
     * through as -1.
     */
    private QuatefenContract.PasonaEvent workDay(int julianDay, PasonaEventUtils.WorkType type, int inHour, int inMinute,
            int outHour, int outMinute, int breakMinutes) {
        QuatefenContract.PasonaEvent event = new QuatefenContract.PasonaEvent();
        event.subtype = (byte) type.ordinal();
        event.clockInHr = (byte) inHour;
        event.clockInMin = (byte) inMinute;
        event.clockOutHr = (byte) outHour;
        event.clockOutMin = (byte) outMinute;
        event.julianDay = julianDay;
        event.breakTime = (short) breakMinutes;
        return event;
    }

    /**
     * Sends the same four columns that DbTestSupport.calendar fills as required, and returns the
     * row id parsed from the URI the provider returns.
     */
    private long insertCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", "quatefen/calendars");
        values.put("events_timezone", TZ);
        values.put("events_calendar_scale", "gregorian");
        Uri uri = resolver.insert(Uri.parse("content://" + authority + "/calendar"), values);
        return ContentUris.parseId(uri);
    }

    private long insertEvent(long calendarId, String title, long begin, int minutes, String recurrence) {
        Uri uri = resolver.insert(EventDao.CONTENT_URI, eventValues(calendarId, title, begin, minutes, recurrence));
        return ContentUris.parseId(uri);
    }

    /**
     * The end is begin plus the given minutes. Its day is computed on its own, so an event that
     * crosses midnight gets the next day's number.
     */
    private static ContentValues eventValues(long calendarId, String title, long begin, int minutes, String recurrence) {
        long end = begin + minutes * 60000L;
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("begin_timezone", TZ);
        values.put("begin_day", julianDay(begin));
        values.put("begin_minute", minuteOfDay(begin));
        values.put("end_timezone", TZ);
        values.put("end_day", julianDay(end));
        values.put("end_minute", minuteOfDay(end));
        if (recurrence != null) values.put("recurrence", recurrence);
        return values;
    }

    /**
     * clear() zeroes seconds and milliseconds, so each result is a whole minute in Tokyo time.
     */
    private static long millis(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TZ));
        c.clear();
        c.set(year, month - 1, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * Passing Tokyo's offset makes the Julian day the local date, not the UTC date.
     */
    private static int julianDay(long millis) {
        return TimeUtils2.julianDayNumber(millis, TimeZone.getTimeZone(TZ).getOffset(millis));
    }

    /**
     * Minutes since local midnight; 10:00 gives 600, the value the tests also write by hand.
     */
    private static int minuteOfDay(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TZ));
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
}
