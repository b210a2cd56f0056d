package com.quatefen.open;

import android.os.Handler;

import com.quatefen.open.ads.evvetro.EvveTroManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The application in every test (robolectric.properties): QuatefenApplication. Before and after
 * each test it waits for the work its start posted to the SDK manager's thread, which outlives the
 * test and would otherwise reach the next test's providers.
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
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
