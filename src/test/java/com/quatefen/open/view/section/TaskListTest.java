package com.quatefen.open.view.section;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pasonatquila.pasonamypage.R;

import com.quatefen.open.EventManager;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.define.DisplayCountLimit;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;

import org.junit.Before;
import org.junit.Test;

import com.quatefen.open.ProviderStartup;
import com.quatefen.open.providers.TestProviders;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task section of the day lists fills from the provider with the tasks only, newest first,
 * up to the count set in the display settings, and tells how many more there are.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ProviderStartup.fresh(app);
        // an earlier test's active calendar: fall back to this database's main calendar, and drop
        // the calendar map the event managers cached for it (as the app does on a calendar switch)
        GeneralSettings.getInstance().setActiveCalendarId(null);
        for (EventManager manager : EventManager.getAll()) {
            manager.reset();
        }
    }

    @Test
    public void taskSectionListsOnlyTasksUpToTheLimitAndCountsTheRest() {
        GeneralSettings.getInstance().putInt("display_setting_todo_count", DisplayCountLimit.LITTLE.value());
        // Entries of the active calendar, the one the lists show.
        long calendarId = GeneralSettings.getInstance().getActiveCalendarId().calendarValue;
        TestProviders.insertEventToday(app, calendarId, "Buy milk", EntryKind.TASK);
        TestProviders.insertEventToday(app, calendarId, "Dentist", EntryKind.SCHEDULE);
        TestProviders.insertEventToday(app, calendarId, "Call Ana", EntryKind.TASK);
        TestProviders.insertEventToday(app, calendarId, "Pay rent", EntryKind.TASK);
        TestProviders.insertEventToday(app, calendarId, "File taxes", EntryKind.TASK);

        // As the day lists build it (SectionListAdapter).
        final TaskListAdapter adapter = new TaskListAdapter(app);
        adapter.refresh();
        assertTrue("the tasks are loaded", UiWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !titles(adapter).isEmpty();
            }
        }));

        List<String> titles = titles(adapter);
        // Three of four tasks, the newest first; no schedule entry.
        assertEquals("[File taxes, Pay rent, Call Ana]", titles.toString());
        // The fourth task is counted in the "more" row.
        assertTrue(shownTexts(adapter).contains(app.getString(R.string.view_more_count, 1)));
    }

    @Test
    public void aTaskAddedFromTheListOpensTheEditorForATask() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment host = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        ScheduleListAdapter adapter = new ScheduleListAdapter(activity);
        adapter.setFragment(host);

        adapter.onEventAction(QuatefenDateUtils.getTodayJulianDay(), EntryKind.TASK);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryKind.TASK.value(), editor.getStringExtra("arg_event_kind"));
    }

    /** The texts of the "more" rows, as the list draws them. */
    private List<String> shownTexts(TaskListAdapter adapter) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, new FrameLayout(app));
            TextView more = row == null ? null : (TextView) row.findViewById(R.id.more);
            if (more != null) {
                texts.add(more.getText().toString());
            }
        }
        return texts;
    }

    private static List<String> titles(TaskListAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof EventItem && ((EventItem) item).event.id != null && ((EventItem) item).event.id > 0) {
                assertEquals(EntryKind.TASK.value(), ((EventItem) item).event.kind);
                titles.add(((EventItem) item).event.title);
            }
        }
        return titles;
    }
}
