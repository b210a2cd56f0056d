package com.quatefen.open;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.quatefen.open.db.AppDatabaseHelper;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.sdk_db.CalendarDatabaseHelper2;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The application in every test (robolectric.properties): QuatefenApplication. Before and after
 * each test it waits for the work left running in the background (the handler threads, the
 * start's parallel tasks, the provider's start-up thread, HTTP calls): those threads outlive the
 * test and would otherwise change the test's data or reach the next test's providers.
 */
public class TestQuatefenApplication extends QuatefenApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        awaitBackgroundWork();
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * The database helpers are process-wide singletons on the files of the test that made them:
     * once its work is done, they are dropped, so the next test's app makes its own on fresh files.
     */
    @Override
    public void afterTest(Method method) {
        awaitBackgroundWork();
        for (Class<?> helper : new Class<?>[]{CalendarDatabaseHelper2.class, AppDatabaseHelper.class}) {
            ReflectionHelpers.setStaticField(helper, "instance", null);
        }
    }

    private static void awaitBackgroundWork() {
        try {
            // the handler threads (the SDK manager's and the SDK's, the job services'): a task may
            // post another, so two rounds
            for (int round = 0; round < 2; round++) {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread instanceof HandlerThread && thread != Thread.currentThread()) {
                        Looper looper = ((HandlerThread) thread).getLooper();
                        CountDownLatch idle = new CountDownLatch(1);
                        if (looper != null && new Handler(looper).post(idle::countDown)) {
                            idle.await(10, TimeUnit.SECONDS);
                        }
                    }
                }
            }
            Field pool = ParallelAsyncTask.class.getDeclaredField("executor");
            pool.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
            long until = System.currentTimeMillis() + 10000L;
            while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < until) {
                Thread.sleep(10);
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getName().startsWith("com.quatefen.sdk_provider.")) {
                    thread.join(15000);
                }
            }
            // HTTP calls still answering (their threads idle between calls)
            until = System.currentTimeMillis() + 10000L;
            while (httpRunning() && System.currentTimeMillis() < until) {
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean httpRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OkHttp") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }
}
