package com.quatefen.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pasonatquila.pasonamypage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J12: the Google calendars on the device are listed on the calendar choice screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarListActivityTest {

    @Test
    public void listsTheCalendarsOnTheDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        FakeDeviceCalendars.CALENDARS.clear();
        FakeDeviceCalendars.add(3, "Work", "me@example.com");
        FakeDeviceCalendars.add(5, "Family", "me@example.com");
        Robolectric.setupContentProvider(FakeDeviceCalendars.class, CalendarContract.AUTHORITY);

        GoogleCalendarListActivity activity = Robolectric.buildActivity(GoogleCalendarListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GoogleCalendarListActivity.class)).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);

        assertTrue(UiWait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // each row shows the calendar's name
        assertEquals("Work", rowName(list, 0));
        assertEquals("Family", rowName(list, 1));
    }

    private static String rowName(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }
}
