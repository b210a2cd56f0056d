package com.quatefen.open;

import android.os.Handler;

import com.quatefen.open.ads.evvetro.EvveTroManager;
import com.quatefen.open.util.ParallelAsyncTask;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The application in every test (robolectric.properties): QuatefenApplication. Before and after
 * each test it waits for the work left running in the background (the SDK manager's thread, the
 * start's parallel tasks, the provider's start-up thread, HTTP calls): those threads outlive the
 * test and would otherwise change the test's data or reach the next test's providers.
 */
public class TestQuatefenApplication extends QuatefenApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        afterTest(method);
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            Field field = EvveTroManager.class.getDeclaredField("handler");
            field.setAccessible(true);
            Handler handler = (Handler) field.get(EvveTroManager.getInstance());
            // a task may post another: wait for two rounds
            for (int round = 0; round < 2; round++) {
                CountDownLatch idle = new CountDownLatch(1);
                handler.post(idle::countDown);
                idle.await(10, TimeUnit.SECONDS);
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
