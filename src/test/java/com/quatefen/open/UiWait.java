/*
 * Polls a condition for up to 15 seconds, idling the main looper before each check and sleeping 20
 * ms between checks. One last check runs after the deadline, and any exception from the condition
 * fails the test as an AssertionError.
 */
package com.quatefen.open;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Lets background work (AsyncTask, HTTP) finish: runs the main looper until the condition holds.
 */
public final class UiWait {
    private UiWait() {
    }

    public static boolean until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
            return Boolean.TRUE.equals(condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
