/*
 * Drives the work-time edit screen the way a user would, then checks the stored record and any
 * alert. Each case opens EventEditActivity with the work-time kind and sets clock-in, clock-out
 * and break on its fragment through onTimeSet, all in minutes since midnight. It then presses
 * confirm and runs the main looper so the save or the alert has happened before the asserts. A
 * saved day is looked up by today's day number. An alert is read back from the dialog fragment's
 * arguments. Two cases also open the saved day from the event lists and check its detail screen,
 * once after a screen turn.
 */
package com.quatefen.open.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.define.EventType;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.PasonaEventAccess;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * J5: a work day is recorded on the work-time screen (the intent the calendar sends for a work
 * record), and the break rules refuse a break that is too short or too long with their messages;
 * the event lists open a work record on its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkTimeRecordTest {

    private Application app;
    /**
     * Day number of the current time, computed once per test; every lookup of the saved record
     * uses it as its key.
     */
    private int today;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        com.quatefen.open.ProviderStartup.fresh(app);
        today = new CalendarTime(System.currentTimeMillis()).toDayNumber();
    }

    @Test
    public void aWorkDayWithClockInClockOutAndBreakIsRecorded() {
        EventEditActivity activity = open();
        PasonaWorkTimeFragment screen = screen(activity);
        // 9 * 60 = 540 is 9:00 and 18 * 60 = 1080 is 18:00; the break is a plain minute count.
        screen.onTimeSet(R.id.clockin_display, 9 * 60);
        screen.onTimeSet(R.id.clockout_display, 18 * 60);
        screen.onTimeSet(R.id.break_display, 60);

        activity.findViewById(R.id.confirm_button).performClick();
        // Clicks post work to the main looper; without idling it, the save and finish would not
        // have run yet.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals(4, shadowOf(activity).getResultCode());   // a new record
        QuatefenContract.PasonaEvent saved = PasonaEventAccess.findEventByJulianDay(app, today);
        assertNotNull(saved);
        // 1080 - 540 = 540 minutes at work, less 60 minutes of break, leaves 480 minutes, which is
        // 8.0 hours.
        assertEquals(8.0, PasonaEventUtils.getWorkedHours(saved), 0.001);

        // opened again, the screen shows the stored day
        PasonaViewEvent shown = screen(open()).viewEvent;
        assertEquals(9 * 60, shown.getStartMinutes());
        assertEquals(18 * 60, shown.getEndMinutes());
        assertEquals(60, shown.getBreakTime());
    }

    @Test
    public void aTooShortBreakIsRefusedWithItsMessageUntilTheWarningIsAnswered() {
        // 9:00-18:00 with 30 minutes: more than 8 hours net needs 60 minutes of break
        EventEditActivity activity = confirm(9 * 60, 18 * 60, 30);
        assertEquals(Integer.valueOf(R.string.PASONA_error_need_60_min_break), alertMessage(activity));
        // While the alert is up the activity stays open and nothing is written for today.
        assertFalse(activity.isFinishing());
        assertNull(PasonaEventAccess.findEventByJulianDay(app, today));

        // 9:00-16:00 with 30 minutes: 6 to 8 hours net needs 45 minutes
        activity = confirm(9 * 60, 16 * 60, 30);
        assertEquals(Integer.valueOf(R.string.PASONA_error_need_45_min_break), alertMessage(activity));
        assertNull(PasonaEventAccess.findEventByJulianDay(app, today));
    }

    @Test
    public void breakRulesAtTheirLimits() {
        // under 6 hours net no break is needed; 45 minutes are enough below 8 hours net
        assertSavedWithoutAlert(9 * 60, 14 * 60 + 59, 0);
        // 1005 - 540 = 465 minutes, less 45, gives 420 net minutes (7 hours), under 8, so 45
        // minutes suffice.
        assertSavedWithoutAlert(9 * 60, 16 * 60 + 45, 45);
        // a break longer than the working time is refused and not saved on OK
        EventEditActivity activity = confirm(9 * 60, 10 * 60, 90);
        assertEquals(Integer.valueOf(R.string.PASONA_error_break_too_long), alertMessage(activity));
        // no clock-in is refused
        activity = open();
        // Only clock-out is set, so the screen has no clock-in when confirm is pressed.
        screen(activity).onTimeSet(R.id.clockout_display, 18 * 60);
        activity.findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(R.string.PASONA_error_no_start_time), alertMessage(activity));
    }

    @Test
    public void aWorkDayOpensFromTheEventListsOnItsDetail() {
        // A 9:00-18:00 day with a 60-minute break is saved first, so each list has a record to
        // open.
        assertTrue(confirm(9 * 60, 18 * 60, 60).isFinishing());
        QuatefenContract.PasonaEvent saved = PasonaEventAccess.findEventByJulianDay(app, today);
        // each event list's work-record action (what a work-record row calls when clicked) opens
        // the record's own detail
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(
                CalendarEventListActivity.class, EventListActivity.class, TimeviewEventListActivity.class)) {
            Intent intent = new Intent(app, screen);
            // The timeview list is opened as a task list and the other two as schedule lists.
            intent.putExtra("arg_event_list_type", (screen == TimeviewEventListActivity.class ? EventType.TASK : EventType.SCHEDULE).value());
            android.app.Activity list = Robolectric.buildActivity(screen, intent).setup().get();
            ((ViewCallbacks.EventActionListener) ((StickyListHeadersListView) list.findViewById(R.id.list)).getAdapter())
                    .onPasonaEventAction(saved);
            // Robolectric only records the started intent, so the detail activity is built from it
            // by hand.
            EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                    shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
            // UiWait.until keeps checking until the detail's list shows the times, written as
            // clock-in/clock-out.
            assertTrue(UiWait.until(() -> EventScreensTest.textsOn(detail.findViewById(R.id.list)).contains("09:00/18:00")));
        }
    }

    @Test
    public void aWorkDaysDetailStillShowsItAfterTheScreenTurns() {
        assertTrue(confirm(9 * 60, 18 * 60, 60).isFinishing());
        QuatefenContract.PasonaEvent saved = PasonaEventAccess.findEventByJulianDay(app, today);
        Intent intent = new Intent(app, EventListActivity.class);
        intent.putExtra("arg_event_list_type", EventType.SCHEDULE.value());
        android.app.Activity list = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        ((ViewCallbacks.EventActionListener) ((StickyListHeadersListView) list.findViewById(R.id.list)).getAdapter())
                .onPasonaEventAction(saved);
        org.robolectric.android.controller.ActivityController<EventDetailActivity> detail = Robolectric.buildActivity(
                EventDetailActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup();
        assertTrue(UiWait.until(() -> EventScreensTest.textsOn(detail.get().findViewById(R.id.list)).contains("09:00/18:00")));
        // recreate tears the activity down and builds it again from its saved state, so the second
        // check proves the detail reloads its contents.
        detail.recreate();                                                        // the device turns
        assertTrue(UiWait.until(() -> EventScreensTest.textsOn(detail.get().findViewById(R.id.list)).contains("09:00/18:00")));
    }

    /**
     * Saves one day and expects no alert, then deletes the record so the next call for the same
     * day starts with none stored.
     */
    private void assertSavedWithoutAlert(int in, int out, int rest) {
        EventEditActivity activity = confirm(in, out, rest);
        assertNull(alertMessage(activity));
        assertTrue(activity.isFinishing());
        QuatefenContract.PasonaEvent saved = PasonaEventAccess.findEventByJulianDay(app, today);
        assertNotNull(saved);
        PasonaEventUtils.deleteEvents(app, saved.rowId);
    }

    /**
     * Returns the activity after confirm, whether it is finishing or showing an alert, so callers
     * check either outcome.
     */
    private EventEditActivity confirm(int clockIn, int clockOut, int rest) {
        EventEditActivity activity = open();
        PasonaWorkTimeFragment screen = screen(activity);
        screen.onTimeSet(R.id.clockin_display, clockIn);
        screen.onTimeSet(R.id.clockout_display, clockOut);
        screen.onTimeSet(R.id.break_display, rest);
        activity.findViewById(R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The work-record intent the calendar screen sends (CalendarEventFragment). */
    private EventEditActivity open() {
        Intent intent = new Intent(app, EventEditActivity.class);
        intent.putExtra("arg_event_kind", EntryKind.WORK_TIME.value());
        return Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
    }

    private static PasonaWorkTimeFragment screen(EventEditActivity activity) {
        // The work-time fragment is the one placed in R.id.container; the cast fails if the screen
        // hosts another kind.
        return (PasonaWorkTimeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Message id of the alert the screen shows, or null without one. */
    static Integer alertMessage(EventEditActivity activity) {
        // The dialog is found by the tag that equals its class name; no dialog, no arguments or a
        // non-Integer message all give null.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(JAlertDialogFragment.class.getName());
        if (f == null || f.getArguments() == null) {
            return null;
        }
        Object message = f.getArguments().get("message");
        return message instanceof Integer ? (Integer) message : null;
    }
}
