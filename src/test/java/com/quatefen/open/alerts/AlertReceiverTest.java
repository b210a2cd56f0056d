/*
 * Checks the reminder path end to end: a reminder inserted through the content provider must lead
 * to an alarm, and handing that alarm's broadcast to AlertReceiver must post a notification and
 * update the stored alert rows. Each test inserts a calendar, an event and its reminders through
 * the resolver. It then finds the alarm by its exact trigger time, fires it through goOff, and
 * checks the posted notifications and the status of each alert row. Event times are written as a
 * day number plus a minute of day in one fixed zone, and converted back from that zone.
 */
package com.quatefen.open.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.types.AlertState;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventAlertDao;
import com.quatefen.sdk_db.dao.EventDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * J6: a reminder saved with an event sets an alarm; when it goes off the alarm broadcast reaches
 * AlertReceiver, which posts the notification and sets the alarm of the next reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {
    /**
     * The same zone is used for the calendar, for both event ends, and for the day and minute
     * conversions, so the stored day and minute map back to the same instant.
     */
    private static final String TZ = "Asia/Tokyo";

    private Application context;
    private ContentResolver resolver;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        com.quatefen.open.ProviderStartup.fresh(context);
        resolver = context.getContentResolver();
        // The shadow is kept so the tests can list every scheduled alarm and pick one by its
        // trigger time.
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aDueReminderPostsItsNotification() {
        long calendarId = insertCalendar("Work");
        // The start time is rounded down to a whole minute and then moved 120 minutes ahead,
        // because events store only a day and a minute. For example, now = 1,000,030,000 ms gives
        // 16,667 minutes, plus 120 is 16,787, times 60000 is 1,007,220,000 ms. The alarm time
        // therefore equals begin minus 90 minutes exactly.
        long begin = (System.currentTimeMillis() / 60000L + 120) * 60000L;
        long eventId = insertEvent(calendarId, "Dentist", begin);
        // A 90-minute reminder means the alarm is expected at begin - 5,400,000 ms.
        insertReminder(eventId, 90);

        // alarmAt returns null when no alarm has exactly that trigger time, so the next assertion
        // fails if the reminder was scheduled at any other moment.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmAt(begin - 90 * 60000L);
        assertNotNull(alarm);
        goOff(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Dentist", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The alert row for this event and alarm time must have moved to FIRED once the broadcast
        // was handled.
        assertEquals(AlertState.FIRED.value(), alertStatus(eventId, begin - 90 * 60000L));
    }

    @Test
    public void onlyTheDueReminderIsNotifiedAndTheNextOneIsScheduled() {
        long calendarId = insertCalendar("Work");
        // The event starts 180 minutes ahead so that both the 120-minute and the 30-minute
        // reminders still lie in the future.
        long begin = (System.currentTimeMillis() / 60000L + 180) * 60000L;
        long eventId = insertEvent(calendarId, "Review", begin);
        insertReminder(eventId, 120);
        insertReminder(eventId, 30);

        // Only the earlier reminder, 120 minutes before the start, is fired here.
        ShadowAlarmManager.ScheduledAlarm first = alarmAt(begin - 120 * 60000L);
        assertNotNull(first);
        goOff(first);
        shadowOf(Looper.getMainLooper()).idle();

        // There is exactly one notification, because the 30-minute reminder is not due yet.
        assertEquals(1, notifications().getAllNotifications().size());
        assertEquals(AlertState.FIRED.value(), alertStatus(eventId, begin - 120 * 60000L));
        // The later reminder stays SCHEDULED, and an alarm now exists at its time, so handling the
        // first alarm set the next one.
        assertEquals(AlertState.SCHEDULED.value(), alertStatus(eventId, begin - 30 * 60000L));
        assertNotNull(alarmAt(begin - 30 * 60000L));
    }

    /**
     * The alarm goes off: its broadcast is routed by the manifest to AlertReceiver. (Robolectric
     * drops the data scheme of manifest receivers' filters, so the broadcast is handed over here.)
     */
    private void goOff(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The intent wrapped in the PendingIntent is read back from its shadow.
        android.content.Intent intent = shadowOf(alarm.operation).getSavedIntent();
        List<android.content.pm.ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The manifest must route this intent to exactly one receiver, and that receiver must be
        // AlertReceiver.
        assertEquals(1, receivers.size());
        assertEquals(AlertReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new AlertReceiver().onReceive(context, intent);
        // Idling lets work that the receiver posted to the main looper run before the caller
        // asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reminder alarm set for the given time (the app sets other alarms too, e.g. for syncing). */
    private ShadowAlarmManager.ScheduledAlarm alarmAt(long triggerAtMs) {
        // The alarms are scanned in order, and the first one with an exactly equal trigger time is
        // returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == triggerAtMs) {
                return alarm;
            }
        }
        return null;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String alertStatus(long eventId, long alarmTime) {
        EventAlertDao dao = DaoManager.getDao(QuatefenContract.EventAlert.class);
        List<QuatefenContract.EventAlert> rows = dao.query(context, "event_id=? AND alarm_time=?",
                new String[]{String.valueOf(eventId), String.valueOf(alarmTime)}, null).getEntities(true);
        // Exactly one row must match, so two alert rows for the same event and time also fail the
        // test.
        assertEquals(1, rows.size());
        return rows.get(0).status;
    }

    private long insertCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", "quatefen/calendars");
        values.put("events_timezone", TZ);
        values.put("events_calendar_scale", "gregorian");
        Uri uri = resolver.insert(Uri.parse("content://" + AppBuildConfig.providerAuthorityQuatefen + "/calendar"), values);
        // The new calendar's id is the last path segment of the URI the insert returns.
        return ContentUris.parseId(uri);
    }

    private long insertEvent(long calendarId, String title, long begin) {
        // Every test event lasts 30 minutes.
        long end = begin + 30 * 60000L;
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("begin_timezone", TZ);
        // The start is stored as a day number plus a minute of day in TZ, not as milliseconds.
        values.put("begin_day", julianDay(begin));
        values.put("begin_minute", minuteOfDay(begin));
        values.put("end_timezone", TZ);
        values.put("end_day", julianDay(end));
        values.put("end_minute", minuteOfDay(end));
        return ContentUris.parseId(resolver.insert(EventDao.CONTENT_URI, values));
    }

    private void insertReminder(long eventId, int minutes) {
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", eventId);
        reminder.put("method", "alert");
        reminder.put("minutes", minutes);
        resolver.insert(Uri.parse("content://" + AppBuildConfig.providerAuthorityQuatefen + "/eventreminder"), reminder);
        // Idling lets any main-looper work triggered by the insert, such as scheduling the
        // reminder's alarm, finish before alarmAt looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int julianDay(long millis) {
        // The zone's offset at this very instant is passed with the milliseconds.
        return TimeUtils2.julianDayNumber(millis, TimeZone.getTimeZone(TZ).getOffset(millis));
    }

    private static int minuteOfDay(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TZ));
        c.setTimeInMillis(millis);
        // For example, 14:35 local time gives 14 * 60 + 35 = 875.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
}
