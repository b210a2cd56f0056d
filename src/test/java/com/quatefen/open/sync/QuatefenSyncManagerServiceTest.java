package com.quatefen.open.sync;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.quatefen.open.BuildConfig;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.open.MainActivity;
import com.quatefen.open.api.RecordingServer;
import com.quatefen.open.QuatefenConstants.IntentAction;
import com.quatefen.open.providers.InternalProvider;
import com.quatefen.open.providers.MainProvider;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_db.dao.CalendarDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10/J22: the sync manager service handles its jobs: notification taps open the main screen with
 * the matching action, partial jobs answer with a result broadcast carrying the request token, and
 * sync jobs are scheduled by SyncScheduler and after an app update only when calendars sync.
 */
@RunWith(RobolectricTestRunner.class)
public class QuatefenSyncManagerServiceTest {
    private Application app;
    private QuatefenSyncManagerService service;

    @Before
    public void setUp() throws Exception {
        // hermetic: any request goes to the replacement server
        System.setProperty(AppBuildConfig.SERVER_PROPERTY, RecordingServer.shared().url());
        AppBuildConfig.init(BuildConfig.class);
        app = RuntimeEnvironment.getApplication();
        TestProviders.install(app);
        service = Robolectric.buildService(QuatefenSyncManagerService.class).create().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(AppBuildConfig.SERVER_PROPERTY);
    }

    private static JobParameters params(IntentAction action, PersistableBundle extras) throws Exception {
        return JobParams.of(action.id, extras);
    }

    @Test
    public void notificationTapsOpenTheMainScreen() throws Exception {
        service.onHandleJob(params(IntentAction.QUATEFEN_CLOUD_AUTH_TOKEN_ERROR, new PersistableBundle()), null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.quatefen.open.action.AUTH_ERROR", started.getAction());

        PersistableBundle extras = new PersistableBundle();
        extras.putString("id", "n-7");
        extras.putString("title", "New theme");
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
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.quatefen.open.action.SUCCESSFUL_UPLOAD".equals(sent.getAction())) {
                result = sent;
            }
        }
        assertNotNull(result);
        assertEquals("tok-1", result.getStringExtra("partial_sync_token"));
        assertEquals("null", result.getStringExtra("partial_sync_result"));

        // a job without its required extra is refused
        try {
            service.onHandleJob(params(IntentAction.QUATEFEN_CLOUD_UPLOAD_CALENDAR, new PersistableBundle()), null);
            throw new AssertionError("expected a refusal");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void syncJobsAreScheduled() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancelAll(); // whatever the app's start scheduled
        SyncScheduler.startManualSync(app);
        JobInfo manual = scheduler.getPendingJob(IntentAction.QUATEFEN_CLOUD_SYNC_ALL_MANUAL.id);
        assertEquals(QuatefenSyncManagerService.class.getName(), manual.getService().getClassName());
        assertFalse(manual.getExtras().getBoolean("auto_sync"));

        // after an update the periodic sync comes back only when some calendar syncs (the
        // default local calendar has never been synced)
        Intent replaced = new Intent("android.intent.action.MY_PACKAGE_REPLACED");
        new QuatefenSyncManagerService.Receiver().onReceive(app, replaced);
        assertEquals(null, scheduler.getPendingJob(IntentAction.QUATEFEN_CLOUD_SYNC_ALL_AUTO.id));

        // a calendar added by the user waits for upload
        ContentValues v = new ContentValues();
        v.put("name", "Team");
        v.put("type", "calendars");
        v.put("events_timezone", "Asia/Tokyo");
        v.put("events_calendar_scale", "GREGORIAN");
        v.put("referred", 0);
        long id = android.content.ContentUris.parseId(app.getContentResolver().insert(CalendarDao.contentUri, v));
        new QuatefenSyncManagerService.Receiver().onReceive(app, replaced);
        JobInfo auto = scheduler.getPendingJob(IntentAction.QUATEFEN_CLOUD_SYNC_ALL_AUTO.id);
        assertTrue(auto.isPeriodic());
        assertTrue(auto.isPersisted());

        // the per-calendar sync setting is the calendar's subscribing flag
        assertTrue(SyncScheduler.updateSyncSetting(app, id, true));
        assertFalse(SyncScheduler.updateSyncSetting(app, id + 100, true));
    }
}
