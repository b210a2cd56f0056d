/*
 * Gives the SDK tests one set-up path under Robolectric: grant the permissions, clear the SDK's
 * static singletons and worker threads so a new test builds its own, start the SDK and wait for
 * it, replay started services, and feed location fixes. Most helpers end in drain(), which blocks
 * until each SDK queue and the manager's handler has run what was posted before it, so a test's
 * asserts see finished work. The tests call reset() first, then grantPermissions(), then
 * startSdk().
 */
package jp.evvetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.quatefen.open.ads.evvetro.EvveTroManager;

import jp.evvetro.android.tasks.TaskExecutor;

/**
 * Shared set-up for the SDK tests: permissions, a fresh SDK (its singletons hold the previous
 * test's context), a started SDK, and waiting for the SDK's threads.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /**
     * Both grant paths in grantPermissions() use this one array, so a permission added here is
     * granted at runtime and listed as requested.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
    };

    /** Grants the SDK's permissions, both as runtime grants and as requested by the package. */
    public static Application grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        // Makes the application's own permission checks pass for each permission in the array.
        shadow.grantPermissions(PERMISSIONS);
        // The package's requested permissions are a separate record; the shadow's internal copy is
        // edited in place, so later package lookups return these values.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = PERMISSIONS;
        // One flag per permission, each marked granted; the flags pair with requestedPermissions
        // by index, so both arrays must have the same length.
        int[] flags = new int[PERMISSIONS.length];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
        info.requestedPermissionsFlags = flags;
        return app;
    }

    /** Drops the SDK's (and the location stand-in's) singletons and threads. */
    public static void reset() throws Exception {
        // first let the SDK's threads finish what the app's start or an earlier test posted: a task
        // left running would make the new singletons on that test's context
        drain();
        // Pairs of class name and private static field name, reached by reflection; a renamed
        // class or field makes the lookup below throw, which fails the reset rather than leaving
        // an old value.
        String[][] statics = {
                {"jp.evvetro.android.obfuscated.database.PassportDatabaseHelper", "instance"},
                {"jp.evvetro.android.obfuscated.geoarea.GeoAreaManager", "instance"},
                {"jp.evvetro.android.obfuscated.geoarea.GeoAreaManager", "stopRequested"},
                {"jp.evvetro.android.tasks.AppConfigManager", "instance"},
                {"jp.evvetro.android.tasks.AlarmScheduler", "instance"},
                {"jp.evvetro.android.tasks.LogAlarmScheduler", "instance"},
                {"jp.evvetro.android.tasks.LocationTask", "lastLocation"},
                {"jp.evvetro.android.logger.PPLogger", "instance"},
                {"jp.evvetro.android.obfuscated.report.LogSender", "instance"},
                {"jp.evvetro.android.obfuscated.network.NetworkManager", "instance"},
                {"com.google.android.gms.location.LocationFeed", "instance"},
                {"jp.evvetro.android.tasks.TaskExecutor", "mainThread"},
                {"jp.evvetro.android.tasks.TaskExecutor", "beaconThread"},
                {"jp.evvetro.android.tasks.TaskExecutor", "wifiThread"},
                {"jp.evvetro.android.tasks.TaskExecutor", "notificationThread"},
                {"jp.evvetro.android.tasks.TaskExecutor", "geoAreaThread"},
                {"jp.evvetro.android.tasks.TaskExecutor", "logThread"},
        };
        for (String[] s : statics) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            // A primitive boolean cannot be set to null (Field.set would throw
            // IllegalArgumentException), so boolean fields get false; every other field is set to
            // null.
            f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
        }
    }

    /**
     * Waits until the SDK's queues and the app's SDK manager have run everything posted so far,
     * then runs the main looper.
     */
    public static void drain() throws InterruptedException {
        // Three rounds, because work run in one round may post more work to another queue or to
        // the main looper; work posted more than three hops deep can still be pending when drain()
        // returns.
        for (int round = 0; round < 3; round++) {
            for (int q = 0; q < 5; q++) {
                // A new latch for each queue: the marker runnable counts it down when it runs, so
                // on a queue that runs tasks in post order everything posted before it has run.
                final CountDownLatch latch = new CountDownLatch(1);
                Runnable done = new Runnable() {
                    @Override
                    public void run() {
                        latch.countDown();
                    }
                };
                TaskExecutor executor = TaskExecutor.getInstance();
                // q picks the queue: 0 main, 1 geo-area, 2 Wi-Fi, 3 beacon, and 4 the handler read
                // by reflection from the manager.
                if (q == 0) {
                    executor.postMain(done);
                } else if (q == 1) {
                    executor.postGeoArea(done);
                } else if (q == 2) {
                    executor.postWifi(done);
                } else if (q == 3) {
                    executor.postBeacon(done);
                } else {
                    ((Handler) ReflectionHelpers.getField(EvveTroManager.getInstance(), "handler")).post(done);
                }
                // The latch is counted down on the SDK's thread; waiting at most ten seconds per
                // queue makes a stuck thread fail the test instead of hanging it.
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    throw new AssertionError("SDK thread did not finish");
                }
            }
            // Runs the tasks queued on the main looper so far, including what the SDK threads
            // posted back to it, before the next round checks their queues again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the SDK as the app does and waits for it. */
    public static void startSdk(Context context) throws InterruptedException {
        // A one-element array so the anonymous listener can set it; drain() below gives the
        // callback its chance to run before the check.
        final boolean[] started = {false};
        PPSDKManager.serviceStartWithAppId(context, "test-app-id", new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
                started[0] = true;
            }

            @Override
            public void onFailureServiceStart(int errorCode) {
                // Whatever thread this throws on, started[0] stays false, so the check after
                // drain() still fails the test.
                throw new AssertionError("start failed: " + errorCode);
            }
        });
        drain();
        if (!started[0]) {
            throw new AssertionError("SDK not started");
        }
    }

    /** Runs every service start that was asked for, as the system would, for the given service. */
    public static int runStartedServices(Application app, Class<?> service, ServiceRunner runner) throws InterruptedException {
        // Counts only the intents aimed at the given service; the result is how many starts were
        // run.
        int count = 0;
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents for other services are
        // dropped here too and a later call never sees them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                // The runner plays the system's part for this intent; drain() then lets the SDK
                // work it caused finish before the next intent is taken.
                runner.run(intent);
                drain();
                count++;
            }
        }
        return count;
    }

    /**
     * Lets each test choose how a service intent is run, for example by building the service with
     * Robolectric and calling its start command.
     */
    public interface ServiceRunner {
        void run(Intent intent);
    }

    /** Sends a fix through Android's location manager (Robolectric's shadow). */
    public static void moveTo(Context context, double latitude, double longitude) throws InterruptedException {
        // A GPS fix with 10 m accuracy, stamped now by both the wall clock and the
        // elapsed-realtime clock, so an age check by either clock sees a current fix.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to the registered location listeners; idling the main looper
        // runs what that queued there, and drain() then waits for what they posted to the SDK
        // threads.
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        drain();
    }
}
