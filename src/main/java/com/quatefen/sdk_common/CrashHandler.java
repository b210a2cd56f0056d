/*
 * Saves the stack trace of any uncaught exception to a file from AppUtils, then always passes the
 * exception to the handler the thread had when this object was built, so normal crash handling
 * still runs.
 */
package com.quatefen.sdk_common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String tag = "q";

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final File logDir;

    public CrashHandler(Context context, Thread thread) {
        logDir = AppUtils.getStackTraceFile(context);
        defaultHandler = thread.getUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // If the earlier handler is itself a CrashHandler, that one writes the trace when it is
        // called below, so skipping here stops the same exception being written twice.
        if (!(defaultHandler instanceof CrashHandler)) {
            try {
                if (!AppUtils.appendStackTrace(logDir, ex) && AppBuildConfig.debugEnabled) Log.e(tag, "Failed to save uncaught exceptions.", ex);
            } catch (IOException e) {
                if (AppBuildConfig.debugEnabled) Log.e(tag, "Failed to save uncaught exceptions.", e);
            }
        }
        defaultHandler.uncaughtException(thread, ex);
    }
}
