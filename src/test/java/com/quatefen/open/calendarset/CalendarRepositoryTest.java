/*
 * Exercises CalendarRepository against the test providers and checks what it leaves in the main
 * provider's rows. The first test saves weather and holiday selections several times, then reads
 * the raw status of each row per kind to see which are active and which are dropped. It also
 * checks the repository's own queries against those rows. The second test checks that subscribing
 * is idempotent per calendar and product, and that unsubscribing returns the same token and
 * removes the subscription.
 */
package com.quatefen.open.calendarset;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.BuildConfig;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.open.providers.MainProvider;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.model.ServiceType;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityCursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J4/J21: the service calendars (holidays, weather) and market subscriptions are queued in the
 * main provider for the sync to fetch or drop.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRepositoryTest {
    private Context context;

    @Before
    public void setUp() {
        AppBuildConfig.init(BuildConfig.class);
        context = RuntimeEnvironment.getApplication();
        TestProviders.install(context);
    }

    /**
     * Maps each row's sync_calendar_id to its status for one service kind, in _id order; the
     * LinkedHashMap keeps that order.
     */
    private Map<String, String> strayStates(ServiceType type) {
        Map<String, String> states = new LinkedHashMap<>();
        Uri uri = DaoManager.getDao(QuatefenContract.StrayCalendar.class).getContentUri();
        Cursor c = context.getContentResolver().query(uri, new String[]{"sync_calendar_id", "status"}, "stray_kind=?", new String[]{type.value()}, "_id");
        try {
            while (c.moveToNext()) {
                states.put(c.getString(c.getColumnIndex("sync_calendar_id")), c.getString(c.getColumnIndex("status")));
            }
        } finally {
            // The cursor is closed in finally, so a failed read does not leave it open.
            c.close();
        }
        return states;
    }

    @Test
    public void serviceCalendarsFollowTheLastChoice() {
        CalendarRepository.saveStrayCalendars(context, ServiceType.WEATHER, new String[]{"w-tokyo", "w-osaka"});
        CalendarRepository.saveStrayCalendars(context, ServiceType.NATIONAL_HOLIDAY, new String[]{"h-jp"});
        // This third save replaces the weather choice: w-tokyo becomes "interrupted", w-osaka
        // stays "preparation", w-nagoya is added as "preparation", and the null entry adds
        // nothing, which leaves three weather rows.
        CalendarRepository.saveStrayCalendars(context, ServiceType.WEATHER, new String[]{"w-osaka", "w-nagoya", null});

        Map<String, String> weather = strayStates(ServiceType.WEATHER);
        assertEquals("interrupted", weather.get("w-tokyo"));
        assertEquals("preparation", weather.get("w-osaka"));
        assertEquals("preparation", weather.get("w-nagoya"));
        assertEquals(3, weather.size());
        // Saving weather choices leaves the holiday row untouched, because rows are kept per
        // service kind.
        assertEquals("preparation", strayStates(ServiceType.NATIONAL_HOLIDAY).get("h-jp"));

        // only the active ones are listed, and choosing a dropped one again revives it
        EntityCursor<QuatefenContract.StrayCalendar> c = CalendarRepository.queryStrayCalendars(context, ServiceType.WEATHER);
        try {
            // The two active rows are w-osaka and w-nagoya; the interrupted w-tokyo is not
            // counted.
            assertEquals(2, c.getCount());
        } finally {
            c.close();
        }
        // Choosing w-tokyo alone brings it back to "preparation" and drops w-osaka, since each
        // save applies only the latest choice.
        CalendarRepository.saveStrayCalendars(context, ServiceType.WEATHER, new String[]{"w-tokyo"});
        assertEquals("preparation", strayStates(ServiceType.WEATHER).get("w-tokyo"));
        assertEquals("interrupted", strayStates(ServiceType.WEATHER).get("w-osaka"));

        assertTrue(CalendarRepository.findStrayCalendarRowId(context, ServiceType.WEATHER, "w-tokyo") != null);
        // The lookup is keyed by service kind as well as id, so the same id under the holiday kind
        // is not found.
        assertNull(CalendarRepository.findStrayCalendarRowId(context, ServiceType.NATIONAL_HOLIDAY, "w-tokyo"));
        // the local calendar is known only once the sync has fetched it
        assertNull(CalendarRepository.findCalendarId(context, ServiceType.WEATHER, "w-tokyo"));
    }

    @Test
    public void aSubscriptionIsQueuedAndEnded() {
        // Unsubscribing something never subscribed returns null.
        assertNull(CalendarRepository.unsubscribeCalendar(context, "cal-1", "prod-1"));
        Long token = CalendarRepository.subscribeCalendar(context, "cal-1", "prod-1");
        // A second subscribe for the same calendar and product returns the same token rather than
        // queueing another.
        assertEquals(token, CalendarRepository.subscribeCalendar(context, "cal-1", "prod-1"));
        EntityCursor<QuatefenContract.CalendarSubscription> c = CalendarRepository.querySubscription(context, "cal-1");
        try {
            assertTrue(c.moveToNext());
        } finally {
            c.close();
        }
        // Unsubscribing returns the token from the subscription, and afterwards the calendar has
        // no subscription row.
        assertEquals(token, CalendarRepository.unsubscribeCalendar(context, "cal-1", "prod-1"));
        c = CalendarRepository.querySubscription(context, "cal-1");
        try {
            assertFalse(c.moveToNext());
        } finally {
            c.close();
        }
    }
}
