/*
 * Robolectric tests against FakeDeviceCalendars installed under the calendar authority. One checks
 * that the choice screen lists each device calendar by name. The other picks a calendar and makes
 * it active, then starts MainActivity from a launcher intent. It waits for the calendar's event to
 * reach the event manager and finally draws the window.
 */
package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J12: the Google calendars on the device are listed on the calendar choice screen, and the
 * chosen one's events show in the main month.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarListActivityTest {

    @Test
    public void listsTheCalendarsOnTheDevice() {
        // Granted before the activity is built, so any permission check it makes on start finds
        // both permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The fake's rows are static and may hold rows from an earlier test.
        FakeDeviceCalendars.CALENDARS.clear();
        FakeDeviceCalendars.add(3, "Work", "me@example.com");
        FakeDeviceCalendars.add(5, "Family", "me@example.com");
        Robolectric.setupContentProvider(FakeDeviceCalendars.class, CalendarContract.AUTHORITY);

        GoogleCalendarListActivity activity = Robolectric.buildActivity(GoogleCalendarListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GoogleCalendarListActivity.class)).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);

        // The list fills asynchronously, so the test polls until both calendars are in the
        // adapter.
        assertTrue(UiWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // each row shows the calendar's name
        assertEquals("Work", rowName(list, 0));
        // Rows appear in the order the calendars were added.
        assertEquals("Family", rowName(list, 1));
    }

    @Test
    public void aChosenCalendarShowsItsEventsInTheMainMonth() {
        Application app = RuntimeEnvironment.getApplication();
        // Consent and the current agreement version are set up front, so MainActivity later opens
        // the calendar directly instead of the walkthrough or the terms.
        ProviderStartup.fresh(app);
        AppProviders.install();
        GeneralSettings.getInstance().putBoolean("consent_of_user", true);
        PrefsUtil.putInt(app, "com.quatefen.open.agreement_version", MainActivity.AGREEMENT_VERSION);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        FakeDeviceCalendars.CALENDARS.clear();
        FakeDeviceCalendars.INSTANCES.clear();
        FakeDeviceCalendars.add(3, "Work", "me@example.com");
        FakeDeviceCalendars.addEventToday(40, 3, "Dentist");
        Robolectric.setupContentProvider(FakeDeviceCalendars.class, CalendarContract.AUTHORITY);

        GoogleCalendarListActivity choice = Robolectric.buildActivity(GoogleCalendarListActivity.class,
                new Intent(app, GoogleCalendarListActivity.class)).setup().get();
        final ListView list = (ListView) choice.findViewById(R.id.list);
        assertTrue(UiWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        // Clicking the first row chooses the only calendar.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // the choice closes the screen
        assertTrue(UiWait.until(choice::isFinishing));

        // the month shows the chosen calendar
        GeneralSettings.getInstance().setActiveCalendarId(GeneralSettings.getInstance().getActiveGoogleCalendarId());
        // Starts MainActivity the way the home screen does.
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        CalendarTime now = new CalendarTime();
        now.setNow();
        // Today's day number, used to ask the event manager for today's events.
        int today = now.toDayNumber();
        assertTrue(UiWait.until(() -> MainActivityTest.titles(EventManager.getDefault().getRefillManager().getEventsInRange(today, 0))
                .contains("Dentist")));
        // the month draws with the event in it
        View decor = main.getWindow().getDecorView();
        // Draws the whole window into a bitmap of its size; the step passes as long as drawing
        // throws nothing.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static String rowName(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Builds the row view fresh from the adapter and reads the name text it shows.
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }
}
