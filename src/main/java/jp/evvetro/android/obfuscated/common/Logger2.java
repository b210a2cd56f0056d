package jp.evvetro.android.obfuscated.common;

import android.util.Log;

/**
 * The SDK's debug trace. The callers pass no message, so each call logs the place it was made
 * from, and only when the "PPSDK" tag is loggable at that level.
 */
public final class Logger2 {
    private static final String TAG = "PPSDK";

    private Logger2() {
    }

    private static void trace(int priority) {
        if (!Log.isLoggable(TAG, priority)) {
            return;
        }
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // [0] is trace, [1] the public method, [2] its caller.
        String where = stack.length > 2 ? stack[2].toString() : "?";
        Log.println(priority, TAG, where);
    }

    public static void d() {
        trace(Log.DEBUG);
    }

    public static void debug() {
        trace(Log.DEBUG);
    }

    public static void logDebug() {
        trace(Log.DEBUG);
    }

    public static void e() {
        trace(Log.ERROR);
    }

    public static void error() {
        trace(Log.ERROR);
    }

    public static void logError() {
        trace(Log.ERROR);
    }

    public static void logWarning() {
        trace(Log.WARN);
    }
}
