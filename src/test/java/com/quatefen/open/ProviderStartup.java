package com.quatefen.open;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quatefen.open.providers.TestProviders;

/**
 * The main provider re-expands the event instances and rewrites the reminder alerts on a thread of
 * its own when it starts (time zone check). Rows added meanwhile can be wiped from the instances,
 * so tests that write events wait for that thread first.
 */
public final class ProviderStartup {
    private ProviderStartup() {
    }

    /**
     * The app's providers on this test's databases. The database helpers are process-wide
     * singletons: when an earlier test left them on its own files, the providers are set up again
     * on fresh helpers (never a second helper on the same file: two connection pools on one file
     * can lock each other out). Waits for the start-up threads before and after.
     */
    public static void fresh(Context context) {
        await();
        if (stale(com.quatefen.sdk_db.CalendarDatabaseHelper2.class, context)
                || stale(com.quatefen.open.db.AppDatabaseHelper.class, context)) {
            TestProviders.install(context);
            await();
        }
    }

    /** Whether the helper singleton was made for another test's application. */
    public static boolean stale(Class<?> helperClass, Context context) {
        Object helper = org.robolectric.util.ReflectionHelpers.getStaticField(helperClass, "instance");
        if (helper == null) {
            return false;
        }
        Context made = org.robolectric.util.ReflectionHelpers.getField(helper, "mContext");
        return made == null || made.getApplicationContext() != context.getApplicationContext();
    }

    public static void await() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.quatefen.sdk_provider.")) {
                try {
                    thread.join(15000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
