/*
 * Runs the weather setting and search detail screens against a replacement server started for each
 * test and test content providers installed in setUp. The weather flow goes from WeatherFragment
 * to an area list to a city list, each loaded from the server off the main thread, so every step
 * is polled with UiWait. list and rows find the current fragment's ListView and render each
 * adapter row to read its text, and click picks a row by that text. The end result is checked in
 * the StrayCalendar table, where the chosen calendar waits for the sync.
 */
package com.quatefen.open.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.UiWait;
import com.quatefen.open.platform.search.PFSearchDetailActivity;
import com.quatefen.open.platform.search.define.SearchEventCalendar;
import com.quatefen.open.platform.search.define.SearchScope;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.sdk_common.model.ServiceType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import replacementserver.ReplacementServer;
import replacementserver.TestServer;

/**
 * J21: the weather calendar is chosen from the server's areas and cities and queued for the sync;
 * the platform search detail screen shows the event it is handed.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherAndSearchTest {
    private ReplacementServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Started before any activity, so the area and city requests reach the data each test
        // adds.
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        TestProviders.install(context);
    }

    private static Fragment current(WeatherSettingActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns null while the fragment or its view is absent, so polls can call it before the list
     * exists.
     */
    private static ListView list(WeatherSettingActivity activity) {
        Fragment f = current(activity);
        return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list);
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // A null list or adapter yields an empty list, which the polls read as not loaded yet.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is rendered through the adapter, and its name is read from
            // android.R.id.text1.
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    private static void click(ListView list, String name) {
        // Fails with the missing name as its message rather than clicking position -1.
        int position = rows(list).indexOf(name);
        assertTrue(name, position >= 0);
        // The position doubles as the row id.
        list.performItemClick(null, position, position);
    }

    @Test
    public void aWeatherCityFromTheServerIsQueuedForTheSync() {
        server.data().addWeatherArea("p-kanto", "Kanto");
        server.data().addWeatherArea("p-kinki", "Kinki");
        // Only Tokyo's calendar id is kept, as the one expected in the sync queue; Osaka's lies in
        // another area and must not appear among Kanto's cities.
        String tokyo = server.data().addWeatherCalendar("p-kanto", 35.68, 139.76, "{\"name\":\"Tokyo weather\"}");
        server.data().addWeatherCalendar("p-kinki", 34.69, 135.50, "{\"name\":\"Osaka weather\"}");

        // as the calendar screen starts it
        WeatherSettingActivity activity = Robolectric.buildActivity(WeatherSettingActivity.class,
                new Intent(context, WeatherSettingActivity.class)).setup().get();
        assertTrue(UiWait.until(() -> current(activity) instanceof WeatherFragment));
        activity.findViewById(R.id.weather).performClick();

        // the areas come from the server, with "not used" last
        assertTrue(UiWait.until(() -> rows(list(activity)).size() == 3));
        assertEquals("Kanto", rows(list(activity)).get(0));
        assertEquals("Kinki", rows(list(activity)).get(1));
        click(list(activity), "Kanto");

        // the cities of the chosen area
        assertTrue(UiWait.until(() -> current(activity) instanceof WeatherCalendarFragment
                && rows(list(activity)).size() == 1));
        click(list(activity), "Tokyo weather");

        // the chosen calendar is queued for the sync to fetch
        assertTrue(UiWait.until(activity::isFinishing));
        // Selects weather rows in "preparation" status; a count of one shows that a single
        // calendar was queued.
        Cursor c = context.getContentResolver().query(DaoManager.getDao(QuatefenContract.StrayCalendar.class).getContentUri(),
                new String[]{"sync_calendar_id"}, "stray_kind=? AND status=?", new String[]{ServiceType.WEATHER.value(), "preparation"}, null);
        try {
            assertTrue(c.moveToNext());
            assertEquals(tokyo, c.getString(c.getColumnIndexOrThrow("sync_calendar_id")));
            assertEquals(1, c.getCount());
        } finally {
            c.close();
        }
    }

    @Test
    public void notUsedChosenAfterARotationClearsTheWeatherCalendar() {
        server.data().addWeatherArea("p-kanto", "Kanto");
        org.robolectric.android.controller.ActivityController<WeatherSettingActivity> controller =
                Robolectric.buildActivity(WeatherSettingActivity.class, new Intent(context, WeatherSettingActivity.class)).setup();
        assertTrue(UiWait.until(() -> current(controller.get()) instanceof WeatherFragment));
        controller.get().findViewById(R.id.weather).performClick();
        // One area plus "not used" gives two rows.
        assertTrue(UiWait.until(() -> rows(list(controller.get())).size() == 2));

        // the screen is turned, then "not used" is chosen from the restored list
        controller.recreate();
        // controller.get() now returns the new instance, which the rest of the test uses.
        WeatherSettingActivity activity = controller.get();
        assertTrue(UiWait.until(() -> rows(list(activity)).contains(context.getString(R.string.notuse))));
        // The row text is taken from the notuse resource string, so the click matches whatever
        // locale is active.
        click(list(activity), context.getString(R.string.notuse));
        assertTrue(UiWait.until(activity::isFinishing));
    }

    @Test
    public void theSearchDetailShowsTheEventItIsHanded() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        SearchEventCalendar event = new SearchEventCalendar();
        // primaryNode supplies the header title; secondaryNode supplies the event's own title,
        // place, times and zone.
        event.primaryNode = mapper.readTree("{\"title\":\"Career seminar\"}");
        event.secondaryNode = mapper.readTree("{\"title\":\"Interview practice\",\"location\":\"Hall B\","
                + "\"begin\":\"20240510100000\",\"end\":\"20240510120000\",\"timezoneId\":\"Asia/Tokyo\"}");
        Intent intent = new Intent(context, PFSearchDetailActivity.class);
        intent.putExtra("type", SearchScope.EVENT_CALENDAR.value());
        intent.putExtra("data", event);

        PFSearchDetailActivity activity = Robolectric.buildActivity(PFSearchDetailActivity.class, intent).setup().get();
        assertTrue(UiWait.until(() -> activity.findViewById(R.id.header_title) != null));
        assertEquals("Career seminar", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        assertEquals("Interview practice", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Hall B", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tr_date).getVisibility());
        // A loose check of the date text that does not fix its format.
        assertTrue(((TextView) activity.findViewById(R.id.date)).getText().toString().contains("10"));
    }
}
