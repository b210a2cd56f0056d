/*
 * Exercises the app's content providers through the ContentResolver under Robolectric. First it
 * sets the build config's authorities and installs the providers with TestProviders. One test
 * writes a calendar as the sync adapter, then reads and updates it through the main provider.
 * Another copies a file into an event's photo content and checks the event's decoration photo. The
 * last stores input history through HistoryStore and counts the rows the internal provider
 * returns.
 */
package com.quatefen.open.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.BuildConfig;
import com.quatefen.open.calendarset.HistoryStore;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.InputHistoryDao;
import com.quatefen.open.define.FieldKind;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * J20: the app's providers answer through a ContentResolver: the internal provider keeps the app's
 * own tables; the main and sync providers share the calendar store.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalProviderTest {
    private Context context;

    @Before
    public void setUp() {
        // The authorities used in the URIs below are read from AppBuildConfig after this call.
        AppBuildConfig.init(BuildConfig.class);
        context = RuntimeEnvironment.getApplication();
        // Registers the providers with Robolectric so ContentResolver calls on their authorities
        // reach them.
        TestProviders.install(context);
    }

    @Test
    public void theSyncProviderWritesWhatTheMainProviderReads() {
        // the sync engine writes as the sync adapter: it may set the sync columns
        Uri syncCalendars = Uri.parse("content://" + AppBuildConfig.providerAuthority
                + "/calendar?caller_is_syncadapter=true&_sync_account=acc-1");
        Uri mainCalendars = Uri.parse("content://" + AppBuildConfig.providerAuthorityQuatefen + "/calendar");

        ContentValues v = new ContentValues();
        v.put("name", "Team");
        v.put("_sync_id", "cal-1");
        v.put("type", "calendars");
        v.put("events_timezone", "Asia/Tokyo");
        v.put("events_calendar_scale", "GREGORIAN");
        v.put("referred", 0);
        // The new row's id is read from the URI the insert returns.
        long id = ContentUris.parseId(context.getContentResolver().insert(syncCalendars, v));

        Cursor c = context.getContentResolver().query(mainCalendars, null, "_sync_id=?", new String[]{"cal-1"}, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(id, c.getLong(c.getColumnIndexOrThrow("_id")));
            assertEquals("Team", c.getString(c.getColumnIndexOrThrow("name")));
            // A row written as the sync adapter is not marked dirty, so this reads 0.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("_sync_dirty")));
        } finally {
            c.close();
        }
        ContentValues rename = new ContentValues();
        rename.put("name", "Team B");
        // The update by id goes through the main provider without the sync adapter flag and
        // changes exactly one row.
        assertEquals(1, context.getContentResolver().update(ContentUris.withAppendedId(mainCalendars, id), rename, null, null));
        // an app change marks the calendar for upload
        Cursor dirty = context.getContentResolver().query(mainCalendars, null, "_id=? AND _sync_dirty<>0",
                new String[]{String.valueOf(id)}, null);
        try {
            assertEquals(1, dirty.getCount());
        } finally {
            dirty.close();
        }
    }

    @Test
    public void aPhotoCopiedThroughTheMainProviderCanBecomeTheEventsDecorationPhoto() throws Exception {
        // Creates a calendar and a schedule titled Trip for today, then looks up the event's row
        // id by its title.
        long calendarId = TestProviders.insertCalendar(context, "Home");
        TestProviders.insertEventToday(context, calendarId, "Trip", EntryKind.SCHEDULE);
        EventDao events = (EventDao) DaoManager.getDao(QuatefenContract.Event.class);
        long eventId = events.findFirst(context, "title=?", new String[]{"Trip"}, null).rowId;
        QuatefenContract.EventContent photo = new QuatefenContract.EventContent();
        photo.eventId = eventId;
        photo.contentId = "p1";
        photo.type = ContentType.QUATEFEN_PHOTO.value();
        photo.value = "{\"mimeType\":\"image/png\",\"uri\":\"http://example.com/p1\",\"appearance\":{\"frame\":true,\"size\":\"m\"}}";
        DaoManager.getDao(QuatefenContract.EventContent.class).insert(context, photo);
        File work = new File(context.getFilesDir(), "trip.png");
        // An empty file is enough as the source of the copy.
        new FileOutputStream(work).close();

        ContentValues v = new ContentValues();
        v.put("calendar_id", calendarId);
        v.put("event_id", eventId);
        v.put("content_id", "p1");
        v.put("path", work.getPath());
        // The values name the content by calendar, event and content id and give the source path.
        // The update with this URI must report one changed row.
        Uri uri = Uri.parse("content://" + AppBuildConfig.providerAuthorityQuatefen + "/file/quatefen-photo/?updateDecoPhoto=true");
        assertEquals(1, context.getContentResolver().update(uri, v, "event_id=?", new String[]{String.valueOf(eventId)}));
        // the event's decoration photo is the copied file the content now points at
        String copied = DaoManager.getDao(QuatefenContract.EventContent.class)
                .findFirst(context, "content_id=?", new String[]{"p1"}, null).localValue;
        assertNotNull(copied);
        assertEquals(copied, events.findById(context, eventId).decoPhotoUri);
    }

    @Test
    public void inputHistoryIsStoredOncePerTextAndReadBack() {
        // The internal provider's authority is checked as a fixed value.
        assertEquals("com.pasonatquila.pasonamypage.internal", InternalContract.AUTHORITY);
        // Saving the same text for the same field returns the existing row id. The same text under
        // another field is stored as a separate row.
        Long first = HistoryStore.saveInputHistory(context, FieldKind.TITLE, "Meeting");
        Long again = HistoryStore.saveInputHistory(context, FieldKind.TITLE, "Meeting");
        HistoryStore.saveInputHistory(context, FieldKind.LOCATION, "Meeting");
        assertNotNull(first);
        assertEquals(first, again);

        // Lookups match both the field and the text; a text that was never saved gives null.
        assertEquals("Meeting", HistoryStore.findInputHistory(context, FieldKind.TITLE, "Meeting").text);
        assertNull(HistoryStore.findInputHistory(context, FieldKind.TITLE, "Lunch"));

        Cursor c = context.getContentResolver().query(InputHistoryDao.contentUri, null, "text=?", new String[]{"Meeting"}, null);
        try {
            // Two rows hold the text: one for TITLE, saved twice, and one for LOCATION.
            assertEquals(2, c.getCount());
        } finally {
            c.close();
        }
    }
}
