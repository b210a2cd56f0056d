/*
 * Drives the event screens end to end under Robolectric. Each test builds an activity from an
 * intent shaped like the ones the app's own screens send, or adds a fragment to a bare host
 * activity. It fills the form through the same fragment callbacks the pickers call, presses the
 * real buttons, and then polls with UiWait.until until provider rows or screen state show the
 * result. setUp calls ProviderStartup.fresh and then inserts one app calendar, whose id the
 * new-schedule intent carries; the Google editor tests instead install a device calendar provider
 * and write through CalendarContract. Helpers read rows back through DaoManager, the event-data
 * DAO or a resolver cursor, and walk view trees for texts and titles.
 */
package com.quatefen.open.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.EventType;
import com.quatefen.open.sync.JobParams;
import com.quatefen.open.sync.QuatefenSyncManagerService;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.data.model.AclRule;
import com.quatefen.sdk_common.http.data.model.AclScope;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import replacementserver.ReplacementServer;
import replacementserver.TestServer;

/**
 * J2, J3: a schedule typed into the editor (title, day, begin and end time, a weekly repeat and a
 * reminder) is saved through the provider, shows on the detail and list screens, and an edit and
 * a delete are seen there; after a sign-in and a sync, a comment is written on a cloud event.
 */
@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {

    /**
     * The account used as the cloud sign-in id and as owner of the device calendar; the comment
     * test also gives it read access to another account's calendar.
     */
    private static final String ME = "hanako@example.com";

    private Application app;
    /**
     * Row id of the calendar inserted in setUp; openNewSchedule passes it both inside the
     * CalendarId extra and as the base event's calendar.
     */
    private long calendarId;

    @Before
    public void setUp() {
        // Robolectric creates the Application anew for each test, so the provider and calendar set
        // up below do not carry over between tests.
        app = RuntimeEnvironment.getApplication();
        com.quatefen.open.ProviderStartup.fresh(app);
        // The calendar's zone is the JVM default, the same zone the base event and the time
        // assertions use.
        ContentValues values = new ContentValues();
        values.put("name", "Work");
        values.put("type", CalendarType.QUATEFEN_CALENDARS.value());
        values.put("events_timezone", CalendarTime.getDefaultZoneId());
        values.put("events_calendar_scale", "gregorian");
        // The insert returns the new row's URI and parseId takes its last path segment as the id;
        // a null URI would make parseId throw and fail setUp.
        calendarId = ContentUris.parseId(app.getContentResolver().insert(
                Uri.parse("content://" + AppBuildConfig.providerAuthorityQuatefen + "/calendar"), values));
    }

    /** Types the title and a begin on the first day at 9:00, as the user picks them. */
    private static EventEditFragment2 typeOnFirstDayAtNine(EventEditActivity editor, String title) {
        // R.id.container holds the form fragment; the cast fails if the editor has put a different
        // fragment there.
        EventEditFragment2 form = (EventEditFragment2) editor.getSupportFragmentManager().findFragmentById(R.id.container);
        ((EditText) editor.findViewById(R.id.title)).setText(title);
        Calendar first = firstDay();
        // Calendar.MONTH is 0-based, hence the +1: a Wednesday in March has MONTH 2 and is passed
        // as 3.
        form.onDateSelected(R.id.begin_date, first.get(Calendar.YEAR), first.get(Calendar.MONTH) + 1,
                first.get(Calendar.DAY_OF_MONTH));                      // 1-based month
        // Times are minutes after midnight: 9 * 60 = 540 is 9:00.
        form.onTimeSet(R.id.begin_time, 9 * 60);
        return form;
    }

    /** The coming Wednesday: the calendar's lists show the days around today. */
    private static Calendar firstDay() {
        Calendar day = Calendar.getInstance();
        // Clearing the time fields makes the result midnight, which load then uses as the start of
        // its one-day window.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The day is stepped before it is tested, so when today is a Wednesday the result is next
        // week's Wednesday, never today; at most seven steps.
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY);
        return day;
    }

    /**
     * Creates, reads, edits and deletes one schedule in that order, each step reading back what
     * the step before it stored.
     */
    @Test
    public void aNewScheduleIsSavedAndShownThenEdited() {
        // typed in: the editor as the calendar opens it for a new schedule
        EventEditActivity editor = openNewSchedule();
        EventEditFragment2 form = typeOnFirstDayAtNine(editor, "Standup");
        // Turns on the end fields before the end time is set, as a user would.
        editor.findViewById(R.id.use_end).performClick();
        // 9 * 60 + 30 = 570, 9:30, making a half-hour event.
        form.onTimeSet(R.id.end_time, 9 * 60 + 30);
        form.onRecurrenceSelected("RRULE:FREQ=WEEKLY;BYDAY=WE");       // as the repeat dialog returns it
        // the repeat's detail opens on its weekly editor; OK gives the rule back
        editor.findViewById(R.id.repeat_detail).performClick();
        // The repeat screen is found by its class-name tag; the second wait checks that a weekly
        // rule makes it show the weekly editor in its child container.
        String repeatTag = RecurrenceListFragment.class.getName();
        assertTrue(UiWait.until(() -> editor.getSupportFragmentManager().findFragmentByTag(repeatTag) != null));
        RecurrenceListFragment repeat = (RecurrenceListFragment) editor.getSupportFragmentManager().findFragmentByTag(repeatTag);
        assertTrue(UiWait.until(() -> repeat.getChildFragmentManager().findFragmentById(R.id.recurrence_container) instanceof WeeklyRecurrenceEditFragment));
        // OK hands the rule back to the form, so the weekly repeat still holds when the form is
        // saved below.
        repeat.getView().findViewById(R.id.ok).performClick();
        // A 15-minute alert reminder, passed to the form the way the reminder picker passes its
        // list.
        ViewReminder reminder = new ViewReminder();
        reminder.method = "alert";
        reminder.minutes = 15;
        ArrayList<ViewReminder> reminders = new ArrayList<>();
        reminders.add(reminder);
        form.onRemindersSelected(reminders);
        editor.findViewById(R.id.create).performClick();

        // Saving runs asynchronously, so the row is polled for by title instead of being read
        // right after the click.
        assertTrue(UiWait.until(() -> findEvent("Standup") != null));
        QuatefenContract.Event saved = findEvent("Standup");
        assertTrue(UiWait.until(editor::isFinishing));
        long eventId = saved.rowId;
        // Day 0 is the first Wednesday; load reads the instance in that day's window, and its
        // begin and end minutes must match what was typed.
        EventData stored = load(eventId, 0);
        assertEquals(Integer.valueOf(9 * 60), stored.beginMinute);
        assertEquals(Integer.valueOf(9 * 60 + 30), stored.endMinute);
        // Seven days later falls in the next week's window, so an instance there shows the weekly
        // rule was expanded.
        assertEquals(Integer.valueOf(9 * 60), load(eventId, 7).beginMinute);   // repeated the next Wednesday
        // Reminders live in their own table, keyed by the event's row id.
        List<QuatefenContract.EventReminder> stored2 = DaoManager.getDao(QuatefenContract.EventReminder.class)
                .query(app, "event_id=?", new String[]{String.valueOf(eventId)}, null).getEntities(true);
        assertEquals(1, stored2.size());
        assertEquals(Integer.valueOf(15), stored2.get(0).minutes);

        // shown on the detail screen (the list's intent), its list laid out with the event's texts,
        // and in the calendar's event list
        EventDetailActivity detail = openDetail(eventId);
        android.view.View shownList = detail.findViewById(R.id.list);
        // A height above zero means the list has been laid out; only then do its row views exist
        // for textsOn to read.
        assertTrue(UiWait.until(() -> shownList.getHeight() > 0 && textsOn(shownList).contains("Standup")));
        CalendarEventListActivity list = openList();
        assertTrue(UiWait.until(() -> titlesIn(list.findViewById(R.id.list)).contains("Standup")));

        // edited: Edit on the detail opens the editor for the stored event
        detail.findViewById(R.id.edit).performClick();
        // Robolectric does not launch started activities, so the editor intent is taken from the
        // shadow and the editor is built from it here.
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        EventEditActivity editing = Robolectric.buildActivity(EventEditActivity.class, edit).setup().get();
        EditText title = (EditText) editing.findViewById(R.id.title);
        // The title fills in only after the stored event has loaded.
        assertTrue(UiWait.until(() -> "Standup".equals(title.getText().toString())));
        title.setText("Standup (room 2)");
        // The editor opened on a stored event saves through its edit button instead of create.
        editing.findViewById(R.id.edit).performClick();
        assertTrue(UiWait.until(() -> findEvent("Standup (room 2)") != null));
        // The old title no longer finds a row, so the edit updated the event instead of adding a
        // second one.
        assertNull(findEvent("Standup"));
        // A freshly opened detail screen reads the updated row from the provider.
        assertTrue(UiWait.until(() -> titlesIn(openDetail(eventId).findViewById(R.id.list)).contains("Standup (room 2)")));

        // deleted from the detail screen: the delete button asks, the positive button deletes the series
        EventDetailActivity shown = openDetail(eventId);
        assertTrue(UiWait.until(() -> titlesIn(shown.findViewById(R.id.list)).contains("Standup (room 2)")));
        shown.findViewById(R.id.delete).performClick();
        String tag = com.quatefen.sdk_ui.dialog.JAlertDialogFragment.class.getName();
        assertTrue(UiWait.until(() -> shown.getSupportFragmentManager().findFragmentByTag(tag) != null));
        // The dialog's request_code must equal the fragment's delete code, so the positive answer
        // given below is handled as a delete.
        assertEquals(deleteRequestCode(), shown.getSupportFragmentManager().findFragmentByTag(tag).getArguments().getInt("request_code"));
        ((EventDetailFragment) shown.getSupportFragmentManager().findFragmentById(R.id.container))
                .onButtonClicked(deleteRequestCode(), null, null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(UiWait.until(() -> findEvent("Standup (room 2)") == null));
        assertTrue(UiWait.until(shown::isFinishing));
    }

    /**
     * The delete is started and then the fragment is removed before it ends, as on a screen turn;
     * the test passes only if the row is still deleted and the activity still finishes with the
     * fragment detached.
     */
    @Test
    public void aDeleteThatEndsAfterTheDetailWasDetachedStillClosesTheScreen() {
        EventEditActivity editor = openNewSchedule();
        EventEditFragment2 form = typeOnFirstDayAtNine(editor, "Dentist");
        editor.findViewById(R.id.create).performClick();
        assertTrue(UiWait.until(() -> findEvent("Dentist") != null));

        EventDetailActivity shown = openDetail(findEvent("Dentist").rowId);
        assertTrue(UiWait.until(() -> titlesIn(shown.findViewById(R.id.list)).contains("Dentist")));
        EventDetailFragment detail = (EventDetailFragment) shown.getSupportFragmentManager().findFragmentById(R.id.container);
        detail.onButtonClicked(deleteRequestCode(), null, null, DialogInterface.BUTTON_POSITIVE);
        // the screen turns before the delete ends: the old fragment leaves the old activity
        shown.getSupportFragmentManager().beginTransaction().remove(detail).commitNow();
        assertTrue(UiWait.until(() -> findEvent("Dentist") == null));
        assertTrue(UiWait.until(shown::isFinishing));
    }

    /**
     * Same shape as the detached-delete test, for marking the event complete: the stored flag and
     * the activity's result must both arrive after the fragment is gone.
     */
    @Test
    public void aCompletionThatEndsAfterTheDetailWasDetachedStillGivesItsResult() {
        EventEditActivity editor = openNewSchedule();
        typeOnFirstDayAtNine(editor, "Dentist");
        editor.findViewById(R.id.create).performClick();
        assertTrue(UiWait.until(() -> findEvent("Dentist") != null));

        EventDetailActivity shown = openDetail(findEvent("Dentist").rowId);
        assertTrue(UiWait.until(() -> titlesIn(shown.findViewById(R.id.list)).contains("Dentist")));
        EventDetailFragment detail = (EventDetailFragment) shown.getSupportFragmentManager().findFragmentById(R.id.container);
        detail.completeEvent(true, null);
        // the screen turns before the completion ends: the old fragment leaves the old activity
        shown.getSupportFragmentManager().beginTransaction().remove(detail).commitNow();
        // The complete column of the stored row is read back; Boolean.TRUE.equals also copes with
        // a null value while the row is still unchanged.
        assertTrue(UiWait.until(() -> Boolean.TRUE.equals(findEvent("Dentist").complete)));
        assertTrue(UiWait.until(() -> shadowOf(shown).getResultCode() == 5));  // RESULT_CODE_SAVED
        // The one-element array lets the lambda change the counter, since a captured local must be
        // effectively final; the condition first holds on the eleventh poll, so polling goes on
        // for ten more rounds first.
        int[] turns = {0};
        assertTrue(UiWait.until(() -> ++turns[0] > 10));                  // the reload it starts ends too
    }

    @Test
    public void oneOccurrenceOfARepeatOpenedWithoutADayIsSavedAsTheFirstOne() {
        EventEditActivity editor = openNewSchedule();
        EventEditFragment2 form = typeOnFirstDayAtNine(editor, "Standup");
        // The weekly rule makes the saved event a series.
        form.onRecurrenceSelected("RRULE:FREQ=WEEKLY;BYDAY=WE");       // as the repeat dialog returns it
        editor.findViewById(R.id.create).performClick();
        assertTrue(UiWait.until(() -> findEvent("Standup") != null));
        QuatefenContract.Event series = findEvent("Standup");

        // opened for editing with no viewed day, as the event list's edit action sends it
        Intent intent = new Intent(app, EventEditActivity.class);
        intent.putExtra("service_type", "quatefen");
        intent.putExtra("id", series.rowId);
        intent.putExtra("arg_event_kind", EntryKind.SCHEDULE.value());
        EventEditActivity editing = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
        EditText title = (EditText) editing.findViewById(R.id.title);
        assertTrue(UiWait.until(() -> "Standup".equals(title.getText().toString())));
        EventEditFragment2 single = (EventEditFragment2) editing.getSupportFragmentManager().findFragmentById(R.id.container);
        single.onButtonClicked(264, null, null, 0);                       // "only this one"
        title.setText("Standup (moved)");
        editing.findViewById(R.id.edit).performClick();

        assertTrue(UiWait.until(() -> shadowOf(editing).getResultCode() == 5));  // saved, as an update
        QuatefenContract.Event moved = findEvent("Standup (moved)");
        // The single copy refers back to the series by its row id and by the series' own begin
        // day, the first occurrence, since no day was given.
        assertEquals(series.rowId, moved.recurringParentId);
        assertEquals(series.beginDay, moved.recurringParentBeginDay);
        // The series keeps its old title, so only the one occurrence was split off and renamed.
        assertNotNull(findEvent("Standup"));
    }

    @Test
    public void aTooLongTitleAndARepeatPast24HoursAreRefused() {
        EventEditActivity editor = openNewSchedule();
        EventEditFragment2 form = (EventEditFragment2) editor.getSupportFragmentManager().findFragmentById(R.id.container);
        EditText title = (EditText) editor.findViewById(R.id.title);
        // 201 characters, one more than the 200 the expected error message names.
        StringBuilder longTitle = new StringBuilder();
        for (int i = 0; i < 201; i++) {
            longTitle.append('a');
        }
        title.setText(longTitle);
        // 23 * 60 = 1380, 23:00 on the 15th of the fifth month, the month being 1-based.
        form.onDateSelected(R.id.begin_date, 2030, 5, 15);
        form.onTimeSet(R.id.begin_time, 23 * 60);
        editor.findViewById(R.id.create).performClick();
        // alertText removes the dialog, so the second failed save below can show a new one under
        // the same tag.
        assertEquals(app.getString(R.string.events__error_title_length, 200), alertText(editor));

        // a night shift written as 23:00 to 25:00 cannot repeat
        title.setText("Night shift");
        // 25 * 60 = 1500 is 60 minutes past 24 * 60 = 1440, an end after midnight written on the
        // begin day.
        form.onTimeSet(R.id.end_time, 25 * 60);
        form.onRecurrenceSelected("RRULE:FREQ=WEEKLY;BYDAY=WE");       // as the repeat dialog returns it
        editor.findViewById(R.id.create).performClick();
        assertEquals(app.getString(R.string.events__error_recurrent_event_over_24_hour), alertText(editor));
        // Both refused saves left no row behind.
        assertNull(findEvent("Night shift"));
        assertNull(findEvent(longTitle.toString()));
    }

    /**
     * Minutes past 1440 on the begin date must turn into the next day once the schedule moves to
     * the Google editor.
     */
    @Test
    public void aSchedulePast24HoursMovedToAGoogleCalendarRunsIntoTheNextDayOfItsMonth() {
        EventEditActivity editor = openNewSchedule();
        EventEditFragment2 form = (EventEditFragment2) editor.getSupportFragmentManager().findFragmentById(R.id.container);
        ((EditText) editor.findViewById(R.id.title)).setText("Night shift");
        form.onDateSelected(R.id.begin_date, 2030, 1, 15);                 // 1-based month
        form.onTimeSet(R.id.begin_time, 25 * 60);
        editor.findViewById(R.id.use_end).performClick();
        form.onTimeSet(R.id.end_time, 26 * 60);
        // Begin 25 * 60 = 1500 gives 1500 - 1440 = 60 minutes on the 16th; end 26 * 60 = 1560
        // gives 120 minutes on the 16th; the month stays January throughout.
        ViewEvent moved = movedToGoogle(editor, form);
        ViewTime begin = moved.getBeginTime();
        assertEquals(Integer.valueOf(1), begin.month);                    // 1:00 on January 16th
        assertEquals(Integer.valueOf(16), begin.day);
        assertEquals(Integer.valueOf(60), begin.minutes);
        ViewTime end = moved.getEndTime();
        assertEquals(Integer.valueOf(1), end.month);                      // 2:00 on January 16th
        assertEquals(Integer.valueOf(16), end.day);
        assertEquals(Integer.valueOf(120), end.minutes);
    }

    /**
     * The end date lies in the next month, and the stored begin must keep the first month's last
     * day.
     */
    @Test
    public void aScheduleFromAMonthsLastDayIntoTheNextMonthIsSaved() {
        EventEditActivity editor = openNewSchedule();
        EventEditFragment2 form = (EventEditFragment2) editor.getSupportFragmentManager().findFragmentById(R.id.container);
        ((EditText) editor.findViewById(R.id.title)).setText("Year-end trip");
        form.onDateSelected(R.id.begin_date, 2030, 1, 31);                 // 1-based month
        form.onTimeSet(R.id.begin_time, 22 * 60);
        editor.findViewById(R.id.use_end).performClick();
        // The end is the next month's first day at 2 * 60 = 120 minutes, four hours after the
        // 22:00 begin.
        form.onDateSelected(R.id.end_date, 2030, 2, 1);
        form.onTimeSet(R.id.end_time, 2 * 60);
        editor.findViewById(R.id.create).performClick();

        assertTrue(UiWait.until(() -> findEvent("Year-end trip") != null));
        assertTrue(UiWait.until(editor::isFinishing));
        // copyFrom fills the view model from the stored row, so month and day are checked as the
        // editor would read them.
        ViewEvent saved = new ViewEvent();
        saved.copyFrom(findEvent("Year-end trip"));
        assertEquals(Integer.valueOf(1), saved.getBeginTime().month);     // the begin is not moved to the end date
        assertEquals(Integer.valueOf(31), saved.getBeginTime().day);
    }

    @Test
    public void theGoogleEditorOpensForANewEventWithoutAnId() {
        // All three arguments are null, so no event id is given.
        GoogleEventEditFragment form = GoogleEventEditFragment.newInstance(null, null, null);
        show(form);
        assertTrue(form.isNewEvent());
        assertEquals(android.view.View.VISIBLE, form.getView().findViewById(R.id.create).getVisibility());
    }

    @Test
    public void anAllDayRepeatWithAnEndKeepsItWhenTheGoogleEditorsBeginDateMoves() {
        GoogleEventEditFragment form = GoogleEventEditFragment.newInstance(null, null, null);
        show(form);
        form.onDateSelected(R.id.begin_date, 2030, 5, 8);                  // 1-based month, no time
        // The UNTIL holds a date only, no time.
        form.onRecurrenceSelected("RRULE:FREQ=WEEKLY;UNTIL=20300626;BYDAY=WE");
        // Moving the begin date a week later after the rule is set must not drop the rule's end.
        form.onDateSelected(R.id.begin_date, 2030, 5, 15);
        form.onDateSelected(R.id.end_date, 2030, 5, 16);
        ViewEvent event = form.buildEvent();
        // No begin time was ever set, so beginMin stays null.
        assertNull(event.beginMin);
        assertTrue(event.rrule, event.rrule.contains("UNTIL=2030062"));   // June 26th 0:00 here, given in UTC
    }

    @Test
    public void aLoadedGoogleRepeatWithoutAnEndShowsOnTheEditor() {
        GoogleEventEditFragment form = GoogleEventEditFragment.newInstance(null, null, null);
        show(form);
        ViewEvent loaded = new ViewEvent();
        loaded.rrule = "RRULE:FREQ=YEARLY";                                // as the load gives it, no end
        // applyEvent fills the form from the loaded event; a checked yearly box shows the rule was
        // read although it has no UNTIL.
        form.applyEvent(loaded);
        assertTrue(((android.widget.CheckBox) form.getView().findViewById(R.id.repeat_yearly)).isChecked());
    }

    @Test
    public void aLoadedGoogleRepeatEndingOnAMonthsLastDayKeepsThatEnd() {
        GoogleEventEditFragment form = GoogleEventEditFragment.newInstance(null, null, null);
        show(form);
        ViewEvent loaded = new ViewEvent();
        loaded.beginDay = 2462505;                                         // Thursday, January 3rd 2030, 9:00
        loaded.beginMin = 9 * 60;
        loaded.beginTz = CalendarTime.getDefaultZoneId();
        loaded.rrule = "RRULE:FREQ=WEEKLY;UNTIL=20300131T120000Z;BYDAY=TH";  // noon in UTC: January 31st here
        form.applyEvent(loaded);
        // Building the event again from the applied form must give back an UNTIL on the 31st.
        String rrule = form.buildEvent().rrule;
        assertTrue(rrule, rrule.contains("UNTIL=20300131"));
    }

    @Test
    public void aGoogleRepeatEndingOnAMonthsLastDayIsSavedWithThatEnd() {
        // Grants the calendar permissions, installs the device provider and adds the calendar the
        // editor is opened for.
        long calendar = deviceCalendar();
        GoogleEventEditFragment form = GoogleEventEditFragment.newInstanceForCalendar(
                new CalendarId(CalendarType.GOOGLE_CALENDARS, calendar), null);
        android.support.v4.app.FragmentActivity editor = show(form);
        // The chosen calendar loads asynchronously; the form is filled only once it is there.
        assertTrue(UiWait.until(() -> form.getCalendar() != null));
        form.onDateSelected(R.id.begin_date, 2030, 1, 3);                  // 1-based month
        form.onDateSelected(R.id.end_date, 2030, 1, 3);
        form.onTimeSet(R.id.begin_time, 9 * 60);
        // This UNTIL has a time but no trailing Z; only the date part of the saved UNTIL is
        // checked below.
        form.onRecurrenceSelected("RRULE:FREQ=WEEKLY;UNTIL=20300131T090000;BYDAY=TH");
        editor.findViewById(R.id.create).performClick();
        assertTrue(UiWait.until(editor::isFinishing));
        // Only the saved event has been inserted in this freshly created calendar, so the first
        // row of that calendar is it.
        String rrule = deviceEvent(Events.CALENDAR_ID + "=" + calendar).get(Events.RRULE);
        assertTrue(rrule, rrule.contains("UNTIL=2030013"));              // January 31st 9:00 here, given in UTC
    }

    @Test
    public void aGoogleOccurrenceMovedAloneReplacesTheOccurrenceItWasOpenedOn() {
        long begin = 1893661200000L;                                       // 2030-01-03T09:00Z
        GoogleEventEditFragment form = openGoogleOccurrence(begin, 0);     // "this one only"
        // 11 * 60 = 660, two hours after the 9:00 begin.
        form.onTimeSet(R.id.begin_time, 11 * 60);                          // moved from 9:00
        form.getView().findViewById(R.id.edit).performClick();
        assertTrue(UiWait.until(form.getActivity()::isFinishing));
        // A row with ORIGINAL_SYNC_ID set is an exception to a series; its ORIGINAL_INSTANCE_TIME
        // must be the begin of the occurrence the editor opened on, compared as text because
        // deviceEvent reads every column as a string.
        assertEquals(String.valueOf(begin), deviceEvent(Events.ORIGINAL_SYNC_ID + " IS NOT NULL").get(Events.ORIGINAL_INSTANCE_TIME));
    }

    @Test
    public void aGoogleRepeatWhoseFirstOccurrenceIsGoneIsNotReportedSavedForAll() {
        long begin = 1893661200000L;                                       // 2030-01-03T09:00Z
        GoogleEventEditFragment form = openGoogleOccurrence(begin, 1);     // "all"
        // meanwhile the first occurrence leaves the device's list (the stand-in lists events with an end)
        ContentValues gone = new ContentValues();
        // With a null selection the update clears DTEND on every event row.
        gone.putNull(Events.DTEND);
        app.getContentResolver().update(Events.CONTENT_URI, gone, null, null);
        form.getView().findViewById(R.id.edit).performClick();
        String tag = com.quatefen.sdk_ui.dialog.JAlertDialogFragment.class.getName();
        // The error dialog is found by tag and told apart from other alerts by its request code.
        assertTrue(UiWait.until(() -> form.getFragmentManager().findFragmentByTag(tag) != null
                && form.getFragmentManager().findFragmentByTag(tag).getArguments().getInt("request_code") == 259));
        // The editor stays open, so the save for all was not reported done.
        assertTrue(!form.getActivity().isFinishing());
    }

    @Test
    public void aGoogleEditorLeftWhileItsEventLoadsDoesNotFail() {
        long begin = 1893661200000L;                                       // 2030-01-03T09:00Z
        // A single event with no RRULE, so opening it asks no which-occurrences question.
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, deviceCalendar());
        v.put(Events.TITLE, "Standup");
        v.put(Events.DTSTART, begin);
        v.put(Events.DTEND, begin + 3600000L);
        v.put(Events.EVENT_TIMEZONE, "UTC");
        long eventId = ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, v));
        GoogleEventEditFragment form = GoogleEventEditFragment.newInstance(eventId, begin, null);
        android.support.v4.app.FragmentActivity editor = show(form);
        // commitNow removes the form at once, while the load it started is still running.
        editor.getSupportFragmentManager().beginTransaction().remove(form).commitNow();   // left at once
        // Same polling counter as in the completion test: the condition holds on the 21st poll,
        // leaving time for the started load to end.
        int[] turns = {0};
        assertTrue(UiWait.until(() -> ++turns[0] > 20));                  // the load it started ends too
    }

    @Test
    public void aCommentIsWrittenOnAnEventOfACalendarWithWriteRights() throws Exception {
        // at the server: my calendar with an event, and a friend's calendar shared with me to read
        ReplacementServer server = TestServer.start();
        // Two calendars at the server: one owned by the signed-in account holding Retro, one owned
        // by a second account holding Match.
        String team = server.data().addCalendar(ME, calendarJson("Team"));
        String retro = server.data().addEvent(team, eventJson("Retro"));
        String club = server.data().addCalendar("bob", calendarJson("Club"));
        server.data().addEvent(club, eventJson("Match"));
        // A reader rule for the signed-in account, set through a client signed in as the second
        // calendar's owner.
        AclRule rule = new AclRule();
        rule.scope = new AclScope();
        rule.scope.type = "account";
        rule.scope.value = ME;
        rule.permission = "reader";
        new CalendarApiClient(TestServer.signedIn(app, "bob"), "bob").updateAcl(club, rule);
        CalendarApiClient mine = new CalendarApiClient(TestServer.signedIn(app, ME), ME);
        // The first invitation listed for the account is accepted, so the shared calendar joins
        // the account's calendars.
        mine.respondToInvitation(mine.listInvitations(null).next().id, CalendarApiClient.InvitationResponse.ACCEPT);
        // Signs in and runs the sync jobs, so both events reach the local provider before the
        // detail screens open.
        signInAndSync();

        // Comment on the detail opens the comment editor; the saved comment reaches the server
        EventDetailActivity detail = openDetail(findEvent("Retro").rowId);
        assertTrue(UiWait.until(() -> titlesIn(detail.findViewById(R.id.list)).contains("Retro")));
        android.view.View comment = detail.findViewById(R.id.comment);
        // Comment is offered on an event of the account's own calendar.
        assertEquals(android.view.View.VISIBLE, comment.getVisibility());
        comment.performClick();
        // As with Edit, the started comment editor is taken from the shadow and built here.
        Intent write = shadowOf(detail).getNextStartedActivityForResult().intent;
        CommentEditActivity editor = Robolectric.buildActivity(CommentEditActivity.class, write).setup().get();
        android.view.View create = editor.findViewById(R.id.create);
        // loaded: a new comment is offered Create, not Edit
        assertTrue(UiWait.until(() -> editor.findViewById(R.id.edit).getVisibility() == android.view.View.GONE));
        assertEquals(android.view.View.VISIBLE, create.getVisibility());
        // firstEditText finds the first text field inside the contents container, searching depth
        // first.
        firstEditText(editor.findViewById(R.id.contents_container)).setText("Bring the slides");
        create.performClick();
        assertTrue(UiWait.until(editor::isFinishing));
        // The comment is read back from the server through the account's own client; its text sits
        // under "text" in the first content value.
        assertEquals("Bring the slides", mine.listComments(team, retro, null).next().contents.get(0).value.path("text").asText());

        // and shows in the detail's list; tapping my own comment opens it for editing
        shadowOf(detail).receiveResult(write, android.app.Activity.RESULT_OK, null);
        // The sticky-header list wraps a plain ListView, which holds the adapter and takes the
        // item clicks.
        ListView list = (ListView) ((se.emilsjolander.stickylistheaders.StickyListHeadersListView)
                detail.findViewById(R.id.list)).getWrappedList();
        assertTrue(UiWait.until(() -> commentAt(list) >= 0));
        assertTrue(textsOn(list.getAdapter().getView(commentAt(list), null, list)).contains("Bring the slides"));
        // Clicking the comment row starts the comment editor again, this time on the stored
        // comment, so Edit shows instead of Create.
        list.performItemClick(null, commentAt(list), 0);
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        CommentEditActivity editing = Robolectric.buildActivity(CommentEditActivity.class, open).setup().get();
        assertTrue(UiWait.until(() -> editing.findViewById(R.id.create).getVisibility() == android.view.View.GONE));
        assertEquals(android.view.View.VISIBLE, editing.findViewById(R.id.edit).getVisibility());

        // an event of the calendar I may only read offers no Comment
        EventDetailActivity other = openDetail(findEvent("Match").rowId);
        assertTrue(UiWait.until(() -> titlesIn(other.findViewById(R.id.list)).contains("Match")));
        // The read-only shared calendar's event hides Comment.
        assertEquals(android.view.View.GONE, other.findViewById(R.id.comment).getVisibility());
    }

    /** Signs in on the cloud setting screen; the sync jobs it schedules run on the sync service. */
    private void signInAndSync() throws Exception {
        // The activity is resumed by setup, so its fields exist before they are filled.
        android.app.Activity login = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.id)).setText(ME);
        ((EditText) login.findViewById(R.id.pass)).setText("secret");
        login.findViewById(R.id.ok).performClick();
        assertTrue(UiWait.until(login::isFinishing));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        QuatefenSyncManagerService sync = Robolectric.buildService(QuatefenSyncManagerService.class).create().get();
        // Only one-off jobs of the sync service are run (getIntervalMillis is 0 for non-periodic
        // jobs); each is cancelled and then handed to onStartJob directly, since Robolectric's
        // scheduler does not run jobs itself.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (QuatefenSyncManagerService.class.getName().equals(job.getService().getClassName())
                    && job.getIntervalMillis() == 0) {
                scheduler.cancel(job.getId());
                sync.onStartJob(JobParams.of(job.getId(), job.getExtras()));
            }
        }
        // The broadcast list is copied before it is streamed; the finish-sync broadcast is taken
        // as the sign that the sync has ended.
        assertTrue(UiWait.until(() -> new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .anyMatch(sent -> "com.quatefen.open.action.NOTICE_FINISH_SYNC".equals(sent.getAction()))));
    }

    /** A calendar as the app posts it to the server. */
    private static String calendarJson(String name) {
        // The zone is the JVM default, matching the app calendar from setUp.
        return "{\"name\":\"" + name + "\",\"type\":\"quatefen/calendars\",\"events\":{\"calendarScale\":\"gregorian\","
                + "\"timezone\":\"" + CalendarTime.getDefaultZoneId() + "\"}}";
    }

    /** An event at 9:00 on the first day, as the server's JSON has it. */
    private static String eventJson(String title) {
        // Midnight of the first day plus nine hours, written as year-month-day, T,
        // hours:minutes:seconds and an offset; the xxx pattern prints UTC as +00:00, never as Z.
        String begin = java.time.ZonedDateTime.ofInstant(firstDay().toInstant(), java.time.ZoneId.systemDefault())
                .plusHours(9).format(java.time.format.DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxxx"));
        return "{\"title\":\"" + title + "\",\"begin\":{\"datetime\":\"" + begin
                + "\",\"timezone\":\"" + CalendarTime.getDefaultZoneId() + "\"}}";
    }

    /** The position of the first comment in the detail's list, or -1. */
    private static int commentAt(ListView list) {
        // The adapter is read again on each check because it is null until the list loads; then
        // the loop stops at once and -1 is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ViewComment) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Depth first, children in order; returns null when the tree holds no EditText.
     */
    private static EditText firstEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The message of the error dialog the editor shows; the dialog is closed again. */
    private static String alertText(EventEditActivity editor) {
        String tag = com.quatefen.sdk_ui.dialog.JAlertDialogFragment.class.getName();
        // Waits for the error dialog, which the editor adds under its class-name tag.
        assertTrue(UiWait.until(() -> editor.getSupportFragmentManager().findFragmentByTag(tag) != null));
        android.support.v4.app.Fragment alert = editor.getSupportFragmentManager().findFragmentByTag(tag);
        // Removing the dialog lets a later save add a new one under the same tag; the arguments
        // stay readable on the removed fragment.
        editor.getSupportFragmentManager().beginTransaction().remove(alert).commitNow();
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(alert.getArguments().get("message"));
    }

    /** The schedule the Google editor is given when a Google calendar is chosen in the editor. */
    private static ViewEvent movedToGoogle(EventEditActivity editor, EventEditFragment2 form) {
        // Picking a Google calendar replaces the form with the Google editor, whose arg_event_base
        // argument holds the schedule carried over from the form.
        form.onGoogleCalendarSelected(0, new CalendarId(CalendarType.GOOGLE_CALENDARS, 1L));
        assertTrue(UiWait.until(() -> editor.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GoogleEventEditFragment));
        return editor.getSupportFragmentManager().findFragmentById(R.id.container).getArguments().getParcelable("arg_event_base");
    }

    /** The form shown in a bare activity of its own. */
    private static android.support.v4.app.FragmentActivity show(android.support.v4.app.Fragment form) {
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        // commitNow adds the form at once, so its view exists when show returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        return host;
    }

    /** A Google calendar of my own on the device, the calendar permissions granted. */
    private long deviceCalendar() {
        // The permissions are granted before anything touches the device provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        com.quatefen.open.google.calendar.DeviceCalendarProvider.install();
        ContentValues v = new ContentValues();
        v.put(Calendars.ACCOUNT_NAME, ME);
        v.put(Calendars.ACCOUNT_TYPE, "com.google");
        v.put(Calendars.OWNER_ACCOUNT, ME);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, "Me");
        // The calendar row names the account as owner with owner access level.
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        return ContentUris.parseId(app.getContentResolver().insert(Calendars.CONTENT_URI, v));
    }

    /**
     * The Google editor opened on the occurrence at begin of a weekly device event, with the
     * given choice taken on its which-occurrences question.
     */
    private GoogleEventEditFragment openGoogleOccurrence(long begin, int choice) {
        // A weekly series in UTC with a sync id, so a moved occurrence can point back at it
        // through ORIGINAL_SYNC_ID.
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, deviceCalendar());
        v.put(Events.TITLE, "Standup");
        v.put(Events.DTSTART, begin);
        v.put(Events.DTEND, begin + 3600000L);                             // the stand-in lists it as an occurrence
        v.put(Events.EVENT_TIMEZONE, "UTC");
        v.put(Events.RRULE, "FREQ=WEEKLY");
        v.put(Events._SYNC_ID, "g-Standup");
        long eventId = ContentUris.parseId(app.getContentResolver().insert(Events.CONTENT_URI, v));
        GoogleEventEditFragment form = GoogleEventEditFragment.newInstance(eventId, begin, null);
        android.support.v4.app.FragmentActivity editor = show(form);
        String tag = com.quatefen.sdk_ui.dialog.JAlertDialogFragment.class.getName();
        // Opening on an occurrence of a repeat shows the which-occurrences question, answered
        // below with the given choice as the clicked button.
        assertTrue(UiWait.until(() -> editor.getSupportFragmentManager().findFragmentByTag(tag) != null));
        com.quatefen.sdk_ui.dialog.JAlertDialogFragment ask =
                (com.quatefen.sdk_ui.dialog.JAlertDialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag);
        ask.onClick(ask.getDialog(), choice);
        // Not asserted; the title check below confirms the event has loaded.
        UiWait.until(() -> editor.getSupportFragmentManager().findFragmentByTag(tag) == null);
        assertEquals("Standup", ((EditText) form.getView().findViewById(R.id.title)).getText().toString());
        return form;
    }

    /** The columns of the first device event that the selection picks. */
    private java.util.Map<String, String> deviceEvent(String selection) {
        java.util.Map<String, String> row = new java.util.HashMap<>();
        // try-with-resources closes the cursor; a missing row fails the moveToFirst assertion.
        try (android.database.Cursor c = app.getContentResolver().query(Events.CONTENT_URI, null, selection, null, null)) {
            assertTrue(c.moveToFirst());
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Every column is read with getString, so numbers come back as their decimal text.
                row.put(c.getColumnName(i), c.getString(i));
            }
        }
        return row;
    }

    /** The intent CalendarEventFragment sends for a new schedule in the selected calendar. */
    private EventEditActivity openNewSchedule() {
        CalendarId calendar = new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendarId);
        // The base event carries calendar, kind and zone but no title or times; each test types
        // those in.
        ViewEvent base = new ViewEvent();
        base.calendarId = calendarId;
        base.kind = EntryKind.SCHEDULE.value();
        base.beginTz = CalendarTime.getDefaultZoneId();
        Intent intent = new Intent(app, EventEditActivity.class);
        intent.putExtra("calendar_id", calendar);
        intent.putExtra("arg_event_base", base);
        intent.putExtra("arg_event_kind", EntryKind.SCHEDULE.value());
        return Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
    }

    private EventDetailActivity openDetail(long eventId) {
        Intent intent = new Intent(app, EventDetailActivity.class);
        intent.putExtra("service_type", "quatefen");
        intent.putExtra("id", eventId);
        // 9 * 3600 * 1000 = 32,400,000 ms after midnight, 9:00 on the first day, the occurrence
        // the detail shows.
        intent.putExtra("selected_date", firstDay().getTimeInMillis() + 9 * 3600 * 1000L);
        return Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
    }

    private CalendarEventListActivity openList() {
        Intent intent = new Intent(app, CalendarEventListActivity.class);
        intent.putExtra("arg_event_list_type", EventType.SCHEDULE.value());
        return Robolectric.buildActivity(CalendarEventListActivity.class, intent).setup().get();
    }

    /**
     * Returns the first row with exactly that title, or null; with duplicate titles only the first
     * is seen.
     */
    private QuatefenContract.Event findEvent(String title) {
        List<QuatefenContract.Event> rows = DaoManager.getDao(QuatefenContract.Event.class)
                .query(app, "title=?", new String[]{title}, null).getEntities(true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private EventData load(long eventId, int daysAfterFirst) {
        // instances are read through a time window (the provider has no plain instance list)
        com.quatefen.sdk_db.event.EventDataDao dao = new com.quatefen.sdk_db.event.EventDataDao();
        Calendar day = firstDay();
        day.add(Calendar.DAY_OF_MONTH, daysAfterFirst);
        long start = day.getTimeInMillis();
        // The window runs from the day's midnight for 24L * 3600 * 1000 = 86,400,000 ms, the long
        // literal keeping the product in long arithmetic.
        List<EventData> rows = dao.query(app, dao.getWhenUri(start, start + 24L * 3600 * 1000),
                "event_id=?", new String[]{String.valueOf(eventId)}, null).getEntities(true);
        // An empty window fails here with an assertion instead of an index error at get(0).
        assertTrue(!rows.isEmpty());
        return rows.get(0);
    }

    /** Titles of the event rows a list shows (rows held as EventData or as a cursor row). */
    static List<String> titlesIn(android.view.View view) {
        List<String> titles = new ArrayList<>();
        // Unwraps the sticky-header list to reach the ListView that holds the adapter.
        if (view instanceof se.emilsjolander.stickylistheaders.StickyListHeadersListView) {
            view = ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) view).getWrappedList();
        }
        // A view that is not a list, or a list with no adapter yet, gives an empty list, so
        // callers can poll before the rows exist.
        if (!(view instanceof ListView)) {
            return titles;
        }
        Adapter adapter = ((ListView) view).getAdapter();
        if (adapter == null) {
            return titles;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof EventData && ((EventData) item).title != null) {
                titles.add(((EventData) item).title);
            } else if (item instanceof android.database.Cursor && ((android.database.Cursor) item).getColumnIndex("title") >= 0) {
                titles.add(((android.database.Cursor) item).getString(((android.database.Cursor) item).getColumnIndex("title")));
            }
        }
        return titles;
    }

    /** The texts a view shows, its children's included. */
    static List<String> textsOn(android.view.View view) {
        List<String> texts = new ArrayList<>();
        // TextView subclasses such as buttons and fields count; a view that is neither a TextView
        // nor a ViewGroup adds nothing.
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOn(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The code the detail screen gives its delete-confirmation dialog (a private constant). */
    private static int deleteRequestCode() {
        try {
            // The constant is private, so it is read by reflection; getInt(null) works because the
            // field is static.
            java.lang.reflect.Field f = EventDetailFragment.class.getDeclaredField("REQUEST_CODE_DELETE");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field becomes an AssertionError, failing the test that
            // asked.
            throw new AssertionError(e);
        }
    }
}
