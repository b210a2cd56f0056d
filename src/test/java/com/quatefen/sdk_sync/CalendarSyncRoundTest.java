/*
 * Runs real sync rounds through CalendarSync against a test server under Robolectric, with both
 * content providers registered. A second API client on the same account plays another device: it
 * inspects and changes server data directly between rounds. One test checks that local inserts,
 * edits and deletes reach the server and that a server-side insert comes down. The other makes the
 * server answer 500 and checks that the sync adapter reports a soft error, which marks the round
 * for a retry.
 */
package com.quatefen.sdk_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;

import com.google.api.client.http.HttpResponseException;
import com.quatefen.open.api.RecordingServer;
import com.quatefen.open.providers.SyncProvider;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.http.data.model.DateTime;
import com.quatefen.sdk_common.http.data.model.Event;
import com.quatefen.sdk_common.http.data.model.Invitation;
import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.DbTestSupport;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_provider.QuatefenContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import replacementserver.TestServer;

/** J10: a sync round against the replacement server, through CalendarSync as the sync service runs it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncRoundTest {
    /**
     * One account name serves both the signed-in local account and the second client, so both
     * sides see the same server data.
     */
    private static final String ACCOUNT = "hanako@example.com";
    private static final String TZ = "Asia/Tokyo";

    private Application context;
    private ContentResolver resolver;
    private AccountContext accounts;
    /**
     * A separate client for the same account; it is closed in tearDown.
     */
    private CalendarApiClient remote;

    @Before
    public void setUp() throws Exception {
        // The server must be running before any account signs in or any provider is created.
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        DbTestSupport.setUp(context);
        // The calendar provider holds the local data, and SyncProvider is registered under its own
        // authority for the sync code to use.
        Robolectric.setupContentProvider(QuatefenContentProvider.class, AppBuildConfig.providerAuthorityQuatefen);
        Robolectric.setupContentProvider(SyncProvider.class, AppBuildConfig.providerAuthority);
        DbTestSupport.awaitProviderStartup(context);
        resolver = context.getContentResolver();
        // Signs the account in against the test server and returns the account context that both
        // CalendarSync and the second client use.
        accounts = TestServer.signedIn(context, ACCOUNT);
        remote = new CalendarApiClient(accounts, ACCOUNT);   // another device of the same account
    }

    @After
    public void tearDown() throws Exception {
        remote.close();
    }

    /**
     * The first round must upload one calendar and two events. After a remote insert, a local edit
     * and a local delete, the second round must bring the remote event down and push both local
     * changes up.
     */
    @Test
    public void localChangesGoUpAndServerChangesComeDown() throws Exception {
        ContentValues cal = new ContentValues();
        cal.put("name", "Work");
        cal.put("type", "quatefen/calendars");
        cal.put("events_timezone", TZ);
        cal.put("events_calendar_scale", "gregorian");
        long calendarId = ContentUris.parseId(resolver.insert(
                Uri.parse("content://" + AppBuildConfig.providerAuthorityQuatefen + "/calendar"), cal));
        long meetingId = insertEvent(calendarId, "Meeting");
        long lunchId = insertEvent(calendarId, "Lunch");

        // The first round uploads the local calendar and both events, which gives each event a
        // _sync_id.
        syncRound();
        Calendar2 work = null;
        // The server calendar is found by name among all pages of the listing, since its server id
        // is not known locally.
        for (Calendar2 c : all(remote.listCalendars(null))) {
            if ("Work".equals(c.name)) {
                work = c;
            }
        }
        assertNotNull("the local calendar is on the server", work);
        List<Event> events = all(remote.listEvents(work.id, null));
        assertEquals(2, events.size());
        String meetingSyncId = syncIdOf(meetingId);
        String lunchSyncId = syncIdOf(lunchId);
        assertEquals("Meeting", remote.getEvent(work.id, meetingSyncId).title);

        // another device adds an event: the next round brings it down
        Event phone = new Event();
        phone.title = "From phone";
        phone.begin = new DateTime();
        phone.begin.datetime = "2024-05-07T09:00:00+09:00";
        phone.begin.timezone = TZ;
        // The id the server returns here is the one the downloaded copy must carry as its
        // _sync_id.
        String phoneId = remote.createEvent(work.id, phone).id;
        // and the local device edits one event and deletes the other
        ContentValues edit = new ContentValues();
        // The update names its calendar again, as an event update through the provider expects.
        edit.put("calendar_id", calendarId);
        edit.put("title", "Review");
        resolver.update(ContentUris.withAppendedId(EventDao.CONTENT_URI, meetingId), edit, null, null);
        resolver.delete(ContentUris.withAppendedId(EventDao.CONTENT_URI, lunchId), null, null);

        // The second round must both download the remote insert and upload the local edit and
        // delete.
        syncRound();
        List<QuatefenContract.Event> down = DaoManager.getDao(QuatefenContract.Event.class)
                .query(context, "_sync_id=?", new String[]{phoneId}, null).getEntities(true);
        assertEquals(1, down.size());
        assertEquals("From phone", down.get(0).title);    // title
        // The remote event was created in the Work calendar, so it must land in the matching local
        // calendar row.
        assertEquals(Long.valueOf(calendarId), down.get(0).calendarRowId);
        assertEquals("Review", remote.getEvent(work.id, meetingSyncId).title);
        // A 404 from the server shows the local delete was sent up; any successful answer fails
        // the test.
        try {
            remote.getEvent(work.id, lunchSyncId);
            fail("the local deletion reached the server");
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
        // Review and From phone remain, and Lunch is gone.
        assertEquals(2, all(remote.listEvents(work.id, null)).size());
    }

    /**
     * With every server answer set to 500, onPerformSync must not throw. It must record a soft
     * error in the SyncResult, the kind the sync framework retries.
     */
    @Test
    public void aRoundTheServerFailsIsReportedForARetry() throws Exception {
        RecordingServer.shared().status = 500;
        SyncResult result = new SyncResult();
        new QuatefenSyncAdapter(context, false).onPerformSync(new Account(ACCOUNT, "com.quatefen"), new Bundle(),
                AppBuildConfig.providerAuthorityQuatefen, null, result);
        RecordingServer.shared(); // clears the error answer
        assertTrue(result.hasSoftError());
    }

    /** One full round as QuatefenSyncManagerService.syncWithServer runs it. */
    private void syncRound() throws Exception {
        // Empty maps are passed for invitations and notifications, so the round only moves
        // calendars and events.
        new CalendarSync(accounts, new NoListener()).syncAllAccounts(false, false,
                new HashMap<String, List<Invitation>>(), new HashMap<String, List<NotificationValue>>());
    }

    private long insertEvent(long calendarId, String title) {
        long begin = 1714957200000L;      // 2024-05-06 10:00 in Tokyo
        ContentValues ev = new ContentValues();
        ev.put("calendar_id", calendarId);
        ev.put("title", title);
        ev.put("begin_timezone", TZ);
        ev.put("begin_day", TimeUtils2.julianDayNumber(begin, TimeZone.getTimeZone(TZ).getOffset(begin)));
        // 600 is 10:00, matching the time in begin. No end columns are sent.
        ev.put("begin_minute", 600);
        return ContentUris.parseId(resolver.insert(EventDao.CONTENT_URI, ev));
    }

    private String syncIdOf(long eventId) {
        String syncId = DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventId).syncId;   // _sync_id
        assertNotNull("the event was uploaded", syncId);
        return syncId;
    }

    /**
     * Drains every page of a paged listing into one list, and closes the loader in finally even
     * when a page request throws.
     */
    private static <E extends com.quatefen.sdk_common.http.data.BaseResource> List<E> all(
            CalendarApiClient.PagedLoader<E> loader) throws Exception {
        List<E> list = new ArrayList<>();
        try {
            while (loader.hasNext()) {
                list.add(loader.next());
            }
        } finally {
            loader.close();
        }
        return list;
    }

    /**
     * Every callback is empty, so a round run with this listener has no side effects beyond
     * CalendarSync's own work.
     */
    private static class NoListener implements SyncListener {
        @Override public void onSyncError(Context c, String a, String b, SyncToken t) { }
        @Override public void onCalendarSynced(Context c, SyncAccountProvider p, long a, long b) { }
        @Override public void onResourceRemoved(Context c, SyncAccountProvider p, CalendarApiClient cl, long id) { }
        @Override public void onResourceUploaded(Context c, SyncAccountProvider p, CalendarApiClient cl, long id) { }
        @Override public void onResourceDownloaded(Context c, SyncAccountProvider p, String s) { }
        @Override public void onEventUpdated(Context c, SyncAccountProvider p, QuatefenContract.Event a, QuatefenContract.Event b) { }
        @Override public void onEventCancelled(Context c, SyncAccountProvider p, QuatefenContract.Event e,
                QuatefenContract.CancelledEvent a, QuatefenContract.CancelledEvent b) { }
        @Override public void onRemoteResourceDeleted(Context c, SyncAccountProvider p, String s) { }
        @Override public void onLocalResourceDeleted(Context c, SyncAccountProvider p, String s) { }
        @Override public void onContentsUploaded(Context c, SyncAccountProvider p, long id, List<QuatefenContract.EventContent> l) { }
        @Override public void onResourceUploadedUri(Context c, SyncAccountProvider p, CalendarApiClient cl, String s) { }
    }
}
