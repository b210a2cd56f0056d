/*
 * Robolectric tests that drive QuatefenSyncManagerService.onHandleJob with parameters built by
 * JobParams, keyed by an IntentAction's id, and then check what the service left behind: started
 * activities, result broadcasts, pending JobScheduler jobs and provider rows. setUp points
 * AppBuildConfig at the shared RecordingServer through a system property, installs the test
 * providers and only then creates the service; tearDown clears the property. The two sync-round
 * tests first sign in through the cloud setting screen, so their jobs run with a signed-in account
 * against a started TestServer.
 */
package com.quatefen.open.sync;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PersistableBundle;
import android.widget.EditText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.pasonatquila.pasonamypage.R;

import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.BuildConfig;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.UiWait;
import com.quatefen.open.calendarset.CalendarResourceHelper;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.events.EventEditFragment2;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.util.ContentHelper;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.open.MainActivity;
import com.quatefen.open.api.RecordingServer;
import com.quatefen.open.QuatefenConstants.IntentAction;
import com.quatefen.open.providers.InternalProvider;
import com.quatefen.open.providers.MainProvider;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_sync.ExternalResourceSync;
import com.quatefen.sdk_sync.SyncListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;

import replacementserver.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10/J22: the sync manager service handles its jobs: notification taps open the main screen with
 * the matching action, partial jobs answer with a result broadcast carrying the request token, and
 * sync jobs are scheduled by SyncScheduler and after an app update only when calendars sync; a
 * manual sync round (J10, J14) uploads an event's photo and keeps one main calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class QuatefenSyncManagerServiceTest {
    /**
     * The Robolectric application, whose shadow records the activities started and the broadcasts
     * sent during a test.
     */
    private Application app;
    /**
     * Built anew in each setUp, so no job state carries over from one test to the next.
     */
    private QuatefenSyncManagerService service;

    @Before
    public void setUp() throws Exception {
        // hermetic: any request goes to the replacement server
        System.setProperty(AppBuildConfig.SERVER_PROPERTY, RecordingServer.shared().url());
        // The property has to be set before init, because init reads it to choose every API host;
        // in the other order the APIs would keep their build-time hosts.
        AppBuildConfig.init(BuildConfig.class);
        app = RuntimeEnvironment.getApplication();
        // Installed before the service is created, so the DAO and content resolver calls below
        // have providers to reach.
        TestProviders.install(app);
        service = Robolectric.buildService(QuatefenSyncManagerService.class).create().get();
    }

    @After
    public void tearDown() {
        // Without this, a later test that calls AppBuildConfig.init would still be pointed at the
        // recording server.
        System.clearProperty(AppBuildConfig.SERVER_PROPERTY);
    }

    /**
     * The action's id becomes the job id, and this is the only thing that tells the service which
     * action a job stands for.
     */
    private static JobParameters params(IntentAction action, PersistableBundle extras) throws Exception {
        return JobParams.of(action.id, extras);
    }

    @Test
    public void notificationTapsOpenTheMainScreen() throws Exception {
        // The auth-error job has no extras, so only the started screen and its action string are
        // checked.
        service.onHandleJob(params(IntentAction.QUATEFEN_CLOUD_AUTH_TOKEN_ERROR, new PersistableBundle()), null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.quatefen.open.action.AUTH_ERROR", started.getAction());

        PersistableBundle extras = new PersistableBundle();
        extras.putString("id", "n-7");
        extras.putString("title", "New theme");
        // The job's string extras reach the started intent under the same keys, as the id and
        // title checks show.
        service.onHandleJob(params(IntentAction.QUATEFEN_CLOUD_MARKET_NOTIFICATION, extras), null);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.quatefen.open.action.MARKET_NOTIFICATION", started.getAction());
        assertEquals("n-7", started.getStringExtra("id"));
        assertEquals("New theme", started.getStringExtra("title"));
    }

    @Test
    public void partialJobsAnswerWithTheirToken() throws Exception {
        // no signed-in account: nothing to fetch, the job succeeds with an empty result
        PersistableBundle extras = new PersistableBundle();
        extras.putString("partial_sync_token", "tok-1");
        service.onHandleJob(params(IntentAction.QUATEFEN_CLOUD_DOWNLOAD_INVITATIONS, extras), null);
        // the last result broadcast (the app's preference broadcasts may come between)
        Intent result = null;
        // The broadcast list is copied before it is walked. The loop keeps the last matching
        // intent rather than the first, because other broadcasts can come in between.
        for (Intent sent : new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ("com.quatefen.open.action.SUCCESSFUL_UPLOAD".equals(sent.getAction())) {
                result = sent;
            }
        }
        assertNotNull(result);
        assertEquals("tok-1", result.getStringExtra("partial_sync_token"));
        // The result extra is the four-letter text "null", not a missing extra, so it is compared
        // with that string.
        assertEquals("null", result.getStringExtra("partial_sync_result"));

        // a job without its required extra is refused
        try {
            // The empty bundle lacks the extra that upload-calendar jobs need. The AssertionError
            // below is not an IllegalArgumentException, so it escapes the catch and fails the test
            // when no refusal comes.
            service.onHandleJob(params(IntentAction.QUATEFEN_CLOUD_UPLOAD_CALENDAR, new PersistableBundle()), null);
            throw new AssertionError("expected a refusal");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void syncJobsAreScheduled() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Without the cancel, a job scheduled at app start could make the null check on the auto
        // job fail for the wrong reason.
        scheduler.cancelAll(); // whatever the app's start scheduled
        SyncScheduler.startManualSync(app);
        // The pending job is looked up by the manual action's id, the same id onHandleJob later
        // receives as the job id.
        JobInfo manual = scheduler.getPendingJob(IntentAction.QUATEFEN_CLOUD_SYNC_ALL_MANUAL.id);
        assertEquals(QuatefenSyncManagerService.class.getName(), manual.getService().getClassName());
        // The manual job's extras carry auto_sync set to false, which tells it apart from the
        // periodic job.
        assertFalse(manual.getExtras().getBoolean("auto_sync"));

        // after an update the periodic sync comes back only when some calendar syncs (the
        // default local calendar has never been synced)
        Intent replaced = new Intent("android.intent.action.MY_PACKAGE_REPLACED");
        // onReceive is called directly rather than through a broadcast, so the scheduler check
        // right after already sees its effect.
        new QuatefenSyncManagerService.Receiver().onReceive(app, replaced);
        assertEquals(null, scheduler.getPendingJob(IntentAction.QUATEFEN_CLOUD_SYNC_ALL_AUTO.id));

        // a calendar added by the user waits for upload
        ContentValues v = new ContentValues();
        v.put("name", "Team");
        v.put("type", "calendars");
        v.put("events_timezone", "Asia/Tokyo");
        v.put("events_calendar_scale", "GREGORIAN");
        v.put("referred", 0);
        // The returned content URI ends in the new row's id, which the sync-setting checks below
        // use.
        long id = android.content.ContentUris.parseId(app.getContentResolver().insert(CalendarDao.contentUri, v));
        new QuatefenSyncManagerService.Receiver().onReceive(app, replaced);
        JobInfo auto = scheduler.getPendingJob(IntentAction.QUATEFEN_CLOUD_SYNC_ALL_AUTO.id);
        // The auto job is periodic and persisted, so JobScheduler keeps it across device restarts.
        assertTrue(auto.isPeriodic());
        assertTrue(auto.isPersisted());

        // the per-calendar sync setting is the calendar's subscribing flag
        assertTrue(SyncScheduler.updateSyncSetting(app, id, true));
        // No calendar has an id 100 past the new one here, so the update reports false.
        assertFalse(SyncScheduler.updateSyncSetting(app, id + 100, true));
    }

    @Test
    public void aSyncRoundUploadsTheEventPhotoAndResolvesTheMainCalendar() throws Exception {
        long calendarId = signInWithCalendar("Trips");
        ViewEvent base = new ViewEvent();
        base.calendarId = calendarId;
        base.kind = EntryKind.SCHEDULE.value();
        base.beginTz = CalendarTime.getDefaultZoneId();
        // The event base carries the calendar id and kind, and the intent names the same calendar
        // with its type, so the editor opens on that calendar.
        Intent edit = new Intent(app, EventEditActivity.class)
                .putExtra("calendar_id", new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendarId))
                .putExtra("arg_event_base", base).putExtra("arg_event_kind", EntryKind.SCHEDULE.value());
        // setup() takes the activity through create, start and resume, so its views and fragment
        // exist before the test uses them.
        EventEditActivity editor = Robolectric.buildActivity(EventEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Beach day");
        File picture = new File(app.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40 by 30 PNG written to the app's files gives the photo step a real file URI to
            // read.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((EventEditFragment2) editor.getSupportFragmentManager().findFragmentById(R.id.container))
                .onPhotoSelected(0, "image/png", Uri.fromFile(picture).toString());
        // The test waits until the editor finishes after the tap, so the event and its photo
        // content are saved before the sync job runs.
        editor.findViewById(R.id.create).performClick();
        assertTrue(UiWait.until(editor::isFinishing));

        // The checks below run right after this call, so the whole round, including the upload,
        // has to be done when it returns.
        service.onHandleJob(params(IntentAction.QUATEFEN_CLOUD_SYNC_ALL_MANUAL, new PersistableBundle()), null);

        // the server's file store holds the photo, and the content points at it
        QuatefenContract.EventContent photo = DaoManager.getDao(QuatefenContract.EventContent.class)
                .findFirst(app, "type=?", new String[]{ContentType.QUATEFEN_PHOTO.value()}, null);
        // The photo content's stored value is parsed as a link; a null uri means the content still
        // does not point at an uploaded file.
        String uri = ContentHelper.parseLink(photo.value).uri;
        assertNotNull("the content points at the uploaded file", uri);
        try (InputStream in = new URL(uri).openStream()) {
            // read() returns -1 only on an empty stream, so any byte shows that the server serves
            // the stored file.
            assertTrue(in.read() >= 0);
        }
        // one main calendar, the server's
        List<QuatefenContract.Calendar> mains = DaoManager.getDao(QuatefenContract.Calendar.class)
                .query(app, "main=?", new String[]{"1"}, null).getEntities(true);
        // Exactly one row may carry the main flag after the round.
        assertEquals(1, mains.size());
        // A non-null sync id shows that the remaining main calendar is the one from the server.
        assertNotNull(mains.get(0).syncId);     // _sync_id
    }

    @Test
    public void aCalendarIconTheServerRefusesIsSentAgainNextRound() throws Exception {
        long calendarId = signInWithCalendar("Trips");
        service.onHandleJob(params(IntentAction.QUATEFEN_CLOUD_SYNC_ALL_MANUAL, new PersistableBundle()), null);
        File picture = new File(app.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Saves the PNG as the calendar's icon resource, which then counts among the calendar's
        // dirty resources until it is sent.
        CalendarResourceHelper.saveResources(app, calendarId, new PhotoItem(null, "image/png", null, Uri.fromFile(picture).toString()), null, null);

        // the server answers the upload with an error: the round goes on and the icon stays to send
        RecordingServer.shared().status = 500;
        // The sync context is built by hand, so CalendarResourceSync runs on its own rather than
        // inside a service job.
        AccountContext loginContext = new AccountContext(app, new AccountHttpTransport(app, AndroidHttp.newCompatibleTransport(), new ObjectMapper()));
        // A SyncListener whose every call does nothing and returns null.
        SyncListener listener = (SyncListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SyncListener.class}, (p, m, a) -> null);
        new CalendarResourceSync(loginContext, listener, new ExternalResourceSync.SyncConfig()).syncAll(true, true);
        // One dirty resource is left: the refused upload did not clear the icon's mark.
        assertEquals(1, CalendarResourceHelper.getDirtyResourceMap(app, calendarId).size());

        // with the server back, the next round sends it
        RecordingServer.shared(); // clears the error answer
        // A normal round through the service now sends the icon that is still marked.
        service.onHandleJob(params(IntentAction.QUATEFEN_CLOUD_SYNC_ALL_MANUAL, new PersistableBundle()), null);
        // The calendar's server id, recorded by the rounds, is the key used to fetch the remote
        // copy.
        String syncId = DaoManager.getDao(QuatefenContract.Calendar.class).findById(app, calendarId).syncId;
        // A separate signed-in client reads the server's copy of the calendar, so the check does
        // not rely on the app's own view of it.
        CalendarApiClient remote = new CalendarApiClient(TestServer.signedIn(app, "hanako@example.com"), "hanako@example.com");
        // The icon must now sit in the calendar's style extension on the server.
        assertNotNull(remote.getCalendar(syncId).extension.get("style").get("icon"));
        // The client is closed once it is no longer needed.
        remote.close();
    }

    /** Signs in through the cloud setting screen, as the user does, and adds a calendar to upload. */
    private long signInWithCalendar(String name) throws Exception {
        // The test server has to be running before the login screen sends its sign-in request.
        TestServer.start();
        Activity login = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.id)).setText("hanako@example.com");
        ((EditText) login.findViewById(R.id.pass)).setText("secret");
        // The tap sends the credentials. Waiting until the screen finishes means the account is
        // stored before the calendar is added.
        login.findViewById(R.id.ok).performClick();
        assertTrue(UiWait.until(login::isFinishing));
        // Returns the new calendar's row id, which the tests use as the local calendar id.
        return TestProviders.insertCalendar(app, name);
    }
}
