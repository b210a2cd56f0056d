/*
 * Sends events to Flurry through one shared instance that owns a background HandlerThread. init
 * configures FlurryAgent and starts it once. Both sendLogEvent overloads post the recording to
 * that thread; if Flurry does not report the event as recorded, they schedule retries 500 ms
 * apart. sendLogEventWithPairs turns key/value arrays into a map for the map overload. In debug
 * builds both overloads only log and return, so nothing is recorded.
 */
package com.quatefen.open.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry アナリティクス
 *
 */
public class FlurryManager implements AnalyticsEnums {

    private static String TAG = "c";

    private Context context = null;
    private boolean initialized = false;
    /**
     * Bound to the looper of the thread started in the constructor. Every record and retry runs in
     * turn on that one thread, never on the caller's thread.
     */
    private final Handler handler;

    static String getTag() {
        return TAG;
    }

    private static class InstanceHolder {
        private static final FlurryManager INSTANCE = new FlurryManager();
    }

    /**
     * シングルトンインスタンスの取得
     * @return FlurryManager
     */
    public static FlurryManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * シングルトン用
     */
    private FlurryManager() {
        // The thread must be started before getLooper is called; an unstarted HandlerThread has no
        // looper. The crash handler is attached before start so it covers the thread's whole run.
        HandlerThread t = new HandlerThread("FlurryManager:handler");
        AppUtils.attachCrashHandler(t);
        t.start();
        this.handler = new Handler(t.getLooper());
    }

    /**
     * Flurry初期化
     * @param context Context
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        // The initialized flag makes init run only once. Later calls just refresh the stored
        // context.
        if(!initialized && !TextUtils.isEmpty("YOUR_FLURRY_API_KEY")) {
            FlurryAgent.setLogEvents(true);
            FlurryAgent.setReportLocation(false);
            FlurryAgent.setLogEnabled(AppBuildConfig.debugEnabled);
            FlurryAgent.setLogLevel(Log.DEBUG);
            FlurryAgent.init(context.getApplicationContext(), "YOUR_FLURRY_API_KEY");
            initialized = true;
        }
    }

    /**
     * Only kFlurryEventRecorded counts as success. Any other status returns false, which starts
     * the retry path. parameters is null when it comes from the overload without parameters.
     */
    private boolean checkRecordStatus(FlurryEventRecordStatus status, String eventId, Map<String, String> parameters) {
        if(FlurryEventRecordStatus.kFlurryEventRecorded.equals(status)) {
            return true;

        } else {
            if(AppBuildConfig.debugEnabled) {
                String p = JsonUtils.toJson(parameters);
                Log.i(TAG, "Failed to event logging. (" + status + " : eventId=" + eventId + ", params=" + p + ")");
            }
            return false;
        }
    }
    private boolean checkRecordStatus(FlurryEventRecordStatus status, String eventId) {
        return checkRecordStatus(status, eventId, null);
    }

    /**
     * イベントログ（パラメータなし）
     * @param eventId イベントID
     */
    public void sendLogEvent(final String eventId) {
        // This overload checks the debug flag before the initialized flag; the map overload checks
        // them the other way round. So in a debug build an uninitialized call logs different
        // messages depending on which overload is used.
        if(AppBuildConfig.debugEnabled) {
            Log.d(TAG, "<abridgement> sendLogEvent(" + eventId + ")");
            return;
        }
        if (!this.initialized) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Before calling sendLogEvent, please calling the init.");
            }
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The first try runs as soon as the handler gets to it. Retries are scheduled only
                // if that try fails.
                if(!recordEvent(eventId)) {
                    sendEventWithRetry(eventId);
                }
            }
        });
    }
    private boolean recordEvent(String eventId) {
        FlurryEventRecordStatus status = FlurryAgent.logEvent(eventId);
        if(AppBuildConfig.debugEnabled) {
            Log.v(TAG, "sendLogEvent(" + eventId + ")");
        }
        return checkRecordStatus(status, eventId);
    }
    private void retryEvent(final String eventId, final int retryCount) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(recordEvent(eventId)) {
                    return;
                }

                // Trace: sendEventWithRetry starts at count 1, and each try runs 500 ms after the
                // previous one. Tries at counts 1, 2, 3 and 4 are made; after count 4 fails, 4 >
                // 3, so it gives up. That makes five tries in all over about two seconds.
                if(retryCount > 3) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(getTag(), "Failed to send event. (eventId=" + eventId + ")");
                    }
                } else {
                    retryEvent(eventId, retryCount+1);
                }
            }
        }, 500L);
    }
    private void sendEventWithRetry(String eventId) {
        retryEvent(eventId, 1);
    }

    /**
     * イベントログ（パラメータあり）
     * @param eventId イベントID
     * @param params パラメータ
     */
    public void sendLogEvent(final String eventId, final Map<String, String> params) {
        // Unlike the overload without parameters, this one checks initialization before the debug
        // flag.
        if (!this.initialized) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Before calling sendLogEvent, please calling the init.");
            }
            return;
        }
        if(AppBuildConfig.debugEnabled) {
            String p = JsonUtils.toJson(params);
            Log.d(TAG, "<abridgement> sendLogEvent(" + eventId + ", " + p + ")");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!recordEvent(eventId, params)) {
                    sendEventWithRetry(eventId, params);
                }
            }
        });
    }
    private boolean recordEvent(String eventId, Map<String, String> params) {
        FlurryEventRecordStatus status = FlurryAgent.logEvent(eventId, params);
        if(AppBuildConfig.debugEnabled) {
            String p = JsonUtils.toJson(params);
            Log.v(TAG, "sendLogEvent(" + eventId + ", " + p + ")");
        }
        return checkRecordStatus(status, eventId, params);
    }
    private void retryEvent(final String eventId, final Map<String, String> params, final int retryCount) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(recordEvent(eventId, params)) {
                    return;
                }

                // Same limit as the overload without parameters: four delayed tries after the
                // first one, each 500 ms apart, with the same map each time.
                if(retryCount > 3) {
                    if (AppBuildConfig.debugEnabled) {
                        String p = JsonUtils.toJson(params);
                        Log.e(getTag(), "Failed to send event. (eventId=" + eventId + ", params=" + p + ")");
                    }
                } else {
                    retryEvent(eventId, params, retryCount+1);
                }
            }
        }, 500L);
    }
    private void sendEventWithRetry(String eventId, Map<String, String> params) {
        retryEvent(eventId, params, 1);
    }

    /**
     * イベントログ（パラメータを配列形式で指定可能）
     * @param eventId イベントID
     * @param params パラメータ配列
     */
    public void sendLogEventWithPairs(String eventId, String[]... params) {
        Map<String, String> p = new HashMap<>();
        if(params!=null && params.length>0) {
            for(String[] param: params) {
                // Pairs that are null, not exactly two long, or have an empty key or value are
                // skipped without notice. A repeated key keeps the later value. Example:
                // {"a","1"}, {"a","2"}, {"b",""} gives {a=2}.
                if(param==null || param.length!=2 || TextUtils.isEmpty(param[0]) || TextUtils.isEmpty(param[1])) {
                    continue;
                }
                p.put(param[0], param[1]);
            }
        }

        // Even when every pair is skipped, the event is still sent, with an empty map.
        sendLogEvent(eventId, p);
    }

}
