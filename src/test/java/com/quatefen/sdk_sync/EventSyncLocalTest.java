/*
 * Drives one local sync round through content providers hosted by Robolectric, with each step
 * reading the database state the step before it left. It writes a calendar, an event and a
 * reminder. It then reads the dirty event back as an upload body, applies the server's answer,
 * writes a server change over the local copy and checks that a local delete leaves a deletion
 * record. The second test needs no database: it checks that copying a server event into a
 * SyncEvent2 clears the end and the note when a later copy lacks them.
 */
package com.quatefen.sdk_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.providers.SyncProvider;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.http.data.model.ContentItem;
import com.quatefen.sdk_common.http.data.model.DateTime;
import com.quatefen.sdk_common.http.data.model.Event;
import com.quatefen.sdk_common.http.data.model.Person;
import com.quatefen.sdk_db.ContentResolverOperations;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.DbTestSupport;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_provider.QuatefenContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The local side of a sync round: what is collected for upload and how server copies land. */
@RunWith(RobolectricTestRunner.class)
public class EventSyncLocalTest {
    /**
     * Used as the _sync_account query parameter, as the account filter of the dirty and deletion
     * queries, and as the account of the server's person.
     */
    private static final String ACCOUNT = "user@example.com";
    private static final String TZ = "Asia/Tokyo";

    private Application context;
    private ContentResolver resolver;
    private SyncAccountProvider account;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Order matters: the database support is set up before both providers are registered, and
        // awaitProviderStartup runs before the resolver is taken, so later inserts reach started
        // providers.
        DbTestSupport.setUp(context);
        Robolectric.setupContentProvider(QuatefenContentProvider.class, AppBuildConfig.providerAuthorityQuatefen);
        Robolectric.setupContentProvider(SyncProvider.class, AppBuildConfig.providerAuthority);
        DbTestSupport.awaitProviderStartup(context);
        resolver = context.getContentResolver();
        // Bound to the sync provider's authority, not the main one; every SyncEventAccessor call
        // below goes through this object.
        account = new SyncAccountProvider(ACCOUNT, new ContentResolverOperations(resolver, AppBuildConfig.providerAuthority));
    }

    @Test
    public void localChangesAreCollectedForUploadAndServerCopiesApplied() throws Exception {
        // Base URI of the main provider; the calendar and reminder paths are appended to it.
        String main = "content://" + AppBuildConfig.providerAuthorityQuatefen;
        ContentValues cal = new ContentValues();
        cal.put("name", "Shared");
        cal.put("type", "quatefen/calendars");
        cal.put("events_timezone", TZ);
        cal.put("events_calendar_scale", "gregorian");
        // parseId takes the row id from the returned URI; it becomes the event's calendar_id and
        // the calendar filter of the dirty-event queries.
        long calendarId = ContentUris.parseId(resolver.insert(Uri.parse(main + "/calendar"), cal));
        // the calendar is known to the server
        ContentValues synced = new ContentValues();
        synced.put("_sync_id", "cal-1");
        // The query parameters make this update as the sync adapter of ACCOUNT, the same account
        // the later queries filter on.
        resolver.update(Uri.parse(main + "/calendar/" + calendarId + "?caller_is_syncadapter=true&_sync_account=" + ACCOUNT),
                synced, null, null);

        long begin = 1714957200000L;      // 2024-05-06 10:00 in Tokyo
        ContentValues ev = new ContentValues();
        ev.put("calendar_id", calendarId);
        ev.put("title", "Trip");
        ev.put("begin_timezone", TZ);
        // The day column is the Julian day of the instant shifted by Tokyo's offset at that
        // instant, and begin_minute 600 is 10 * 60, so day plus minute describe the same instant
        // as begin.
        ev.put("begin_day", TimeUtils2.julianDayNumber(begin, TimeZone.getTimeZone(TZ).getOffset(begin)));
        ev.put("begin_minute", 600);
        // Inserted without the sync-adapter parameters, as a local edit; the next assertion
        // expects it to be dirty.
        long eventId = ContentUris.parseId(resolver.insert(EventDao.CONTENT_URI, ev));
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", eventId);
        reminder.put("method", "alert");
        reminder.put("minutes", 15);
        // Linked by event_id; it must appear in the upload body as the single reminder with 15
        // minutes.
        resolver.insert(Uri.parse(main + "/eventreminder"), reminder);
        // the upload step first copies the calendar's sync id into its events
        resolver.update(Uri.parse("content://" + AppBuildConfig.providerAuthority + "/sync/fillsync_id?caller_is_syncadapter=true&_sync_account=" + ACCOUNT),
                new ContentValues(), null, null);

        // the local event is dirty and becomes the upload body
        List<SyncEvent2> dirty = SyncEventAccessor.getDirtyEvents(account, ACCOUNT, calendarId).getEntities(true);
        assertEquals(1, dirty.size());
        ObjectMapper mapper = new ObjectMapper();
        // Fills the Event it is given rather than a new one, using the mapper for JSON parts.
        Event body = dirty.get(0).toHttpEvent(new Event(), mapper);
        assertEquals("Trip", body.title);
        assertEquals(TZ, body.begin.timezone);
        assertEquals(Integer.valueOf(600), body.beginMinutes);
        assertEquals(1, body.reminders.size());
        assertEquals(Integer.valueOf(15), body.reminders.get(0).minutes);

        // the server's answer gives it an id and makes it clean
        body.id = "ev-1";
        body.created = 1000L;
        body.lastModified = 2000L;
        body.owner = body.creator = body.lastModifier = person();
        // Stores the server id, times and people on row eventId; afterwards the calendar has no
        // dirty events.
        SyncEventAccessor.applyServerEventFields(account, eventId, body, ACCOUNT);
        assertEquals(0, SyncEventAccessor.getDirtyEvents(account, ACCOUNT, calendarId).getEntities(true).size());

        // a change made on the server is written over the local copy
        body.title = "Trip to Osaka";
        // Found by the sync id "ev-1" that applyServerEventFields stored.
        SyncEvent2 current = SyncEventAccessor.getEventBySyncId(account, "ev-1", calendarId);
        assertNotNull(current);
        current.fromHttpEvent(body, mapper);
        // The update targets this calendar row, so the row id is set after the server fields are
        // copied in.
        current.calendarRowId = calendarId;
        SyncEventAccessor.updateEvent(account, current);
        // Read through the DAO, not the sync accessor, to see what the provider stored.
        QuatefenContract.Event local = DaoManager.getDao(QuatefenContract.Event.class).findById(context, eventId);
        assertEquals("Trip to Osaka", local.title);     // title
        // The unchanged day and minute columns still give the starting instant.
        assertEquals(Long.valueOf(begin), local.begin);   // begin
        // A write made through the sync side must not mark the row dirty again.
        assertEquals(0, SyncEventAccessor.getDirtyEvents(account, ACCOUNT, calendarId).getEntities(true).size());

        // deleting it locally leaves a deletion to send
        resolver.delete(ContentUris.withAppendedId(EventDao.CONTENT_URI, eventId), null, null);
        // Deletions are looked up by the calendar's sync id "cal-1", not its row id, and carry the
        // event's sync id.
        List<QuatefenContract.EventDeletion> deletions = SyncEventAccessor.getEventDeletions(account, ACCOUNT, "cal-1").getEntities(true);
        assertEquals(1, deletions.size());
        assertEquals("ev-1", deletions.get(0).syncId);
        assertTrue(SyncEventAccessor.getDirtyEvents(account, ACCOUNT, calendarId).getEntities(true).isEmpty());
    }

    @Test
    public void aServerCopyWithoutEndOrNoteClearsThem() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Event body = new Event();
        body.kind = "diary";
        body.begin = new DateTime();
        body.begin.datetime = "2024-05-06T10:00:00+09:00";
        body.begin.timezone = TZ;
        body.end = new DateTime();
        body.end.datetime = "2024-05-08T10:00:00+09:00";
        body.end.timezone = TZ;
        ContentItem note = new ContentItem();
        note.id = "c-1";
        note.type = "text";
        // The note's value is a JSON tree; for a diary its text ends up in altTitle.
        note.value = mapper.readTree("{\"text\":\"Old note\"}");
        body.contents = new ArrayList<ContentItem>();
        body.contents.add(note);
        // fromHttpEvent returns the event it filled, so it can be chained from the constructor.
        SyncEvent2 event = new SyncEvent2().fromHttpEvent(body, mapper);
        assertNotNull(event.endDay);                  // end_day
        assertEquals("Old note", event.altTitle);        // diary text

        // the server copy loses its end and its note
        body.end = null;
        body.contents = new ArrayList<ContentItem>();
        // Applied to the same object, so null fields prove they are cleared rather than left from
        // the first copy.
        event.fromHttpEvent(body, mapper);
        assertNull(event.endDay);
        assertNull(event.altTitle);
    }

    /**
     * One instance serves as owner, creator and last modifier.
     */
    private static Person person() {
        Person p = new Person();
        p.account = ACCOUNT;
        p.name = "User";
        return p;
    }
}
