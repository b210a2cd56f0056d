// Stand-in for the Flurry Analytics SDK: events are only written to the log; nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean initialized;
    private static boolean logEnabled;
    private static int logLevel = Log.WARN;

    private FlurryAgent() {
    }

    /**
     * setLogEvents and setReportLocation ignore their argument in this stub, while in the Flurry
     * SDK they switch event logging and location reporting on or off.
     */
    public static void setLogEvents(boolean logEvents) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void init(Context context, String apiKey) {
        initialized = context != null && apiKey != null && !apiKey.isEmpty();
    }

    public static FlurryEventRecordStatus logEvent(String eventId) {
        return logEvent(eventId, null);
    }

    public static synchronized FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters) {
        if (!initialized || eventId == null) {
            return FlurryEventRecordStatus.kFlurryEventFailed;
        }
        if (logEnabled) {
            Log.println(logLevel, TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
        }
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }
}
