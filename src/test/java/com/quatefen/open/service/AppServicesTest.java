/*
 * Drives the two background services directly instead of through the system. setUp sets the server
 * property before AppBuildConfig.init, then gives the test empty databases; tearDown clears the
 * property so later test classes do not inherit it. The cleanup test seeds cache rows, each backed
 * by a real file, through the DAO. It then calls the heavy service's non-public job handler by
 * reflection and checks which files and rows survive. The premium test picks the service's intent
 * out of the started services and runs it through an intent-service controller.
 */
package com.quatefen.open.service;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.quatefen.open.BuildConfig;
import com.quatefen.open.QuatefenConstants.IntentAction;
import com.quatefen.open.api.RecordingServer;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.AnyCacheDao;
import com.quatefen.open.providers.TestProviders;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.sdk_db.DaoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * J22: the background services handle their requests: the heavy service drops caches unused for
 * three months (rows and files), the app service restores the premium state once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Set before AppBuildConfig.init runs, and cleared again in tearDown.
        System.setProperty(AppBuildConfig.SERVER_PROPERTY, RecordingServer.shared().url());
        AppBuildConfig.init(BuildConfig.class);
        context = RuntimeEnvironment.getApplication();
        TestProviders.install(context);
    }

    @After
    public void tearDown() {
        System.clearProperty(AppBuildConfig.SERVER_PROPERTY);
    }

    /**
     * Wraps the action's id as the job id with empty extras, the form the service's job handler
     * receives.
     */
    private static JobParameters params(IntentAction action) throws Exception {
        return com.quatefen.open.sync.JobParams.of(action.id, new PersistableBundle());
    }

    /**
     * Makes a real temp file in the app's cache directory and an image cache row pointing at it.
     * The file is returned so the test can check whether cleanup deleted it.
     */
    private File cache(String url, long lastRequest) throws Exception {
        File file = File.createTempFile("cache", ".bin", context.getCacheDir());
        InternalContract.AnyCache row = new InternalContract.AnyCache();
        row.type = "image";
        row.url = url;
        row.cachePath = file.getPath();
        row.lastRequestTime = lastRequest;
        ((AnyCacheDao) DaoManager.getDao(InternalContract.AnyCache.class)).insert(context, row);
        return file;
    }

    @Test
    public void theHeavyServiceDropsCachesUnusedForThreeMonths() throws Exception {
        // 120L * 24 * 3600 * 1000 is 10,368,000,000 ms (120 days, past three months), which does
        // not fit in an int. The L suffix keeps the whole product in long. The recent row is
        // 86,400,000 ms (one day) old.
        long now = System.currentTimeMillis();
        File old = cache("https://img.example/old.png", now - 120L * 24 * 3600 * 1000);
        File recent = cache("https://img.example/new.png", now - 24L * 3600 * 1000);

        QuatefenHeavyService service = Robolectric.buildService(QuatefenHeavyService.class).create().get();
        // onHandleJob is not public, so it is looked up by its exact parameter types and opened
        // with setAccessible. The job token is passed as null.
        Method handle = QuatefenHeavyService.class.getDeclaredMethod("onHandleJob", JobParameters.class,
                com.quatefen.sdk_common.base.JobHandlerService.JobToken.class);
        handle.setAccessible(true);
        assertTrue((Boolean) handle.invoke(service, params(IntentAction.HEAVY_CLEANUP_EXPIRED_CACHE), null));

        assertFalse(old.exists());
        assertTrue(recent.exists());
        AnyCacheDao dao = DaoManager.getDao(InternalContract.AnyCache.class);
        // Only the recent row may remain, so the count is exactly 1.
        assertEquals(1, dao.query(context, dao.getContentUri(), null, null, null).getCount());
    }

    @Test
    public void premiumIsRestoredOnceADay() {
        // -1 is the default, so before the request no restore day is stored.
        assertEquals(-1, PrefsUtil.getInt2(context, "com.quatefen.open.premium_restore_day", -1));
        QuatefenService.startPremiumRestore(context);
        Intent sent;
        do { // the app's start may have started other services first
            sent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (sent != null && !QuatefenService.class.getName().equals(sent.getComponent().getClassName()));
        assertEquals("QuatefenService.action.PREMIUM_RESTORE", sent.getAction());

        // handleIntent runs the intent on the test thread, so the preference can be read right
        // after.
        Robolectric.buildIntentService(QuatefenService.class, sent).create().handleIntent();
        // no account is signed in: nothing changes, but the day is marked done
        assertNotEquals(-1, PrefsUtil.getInt2(context, "com.quatefen.open.premium_restore_day", -1));
    }
}
