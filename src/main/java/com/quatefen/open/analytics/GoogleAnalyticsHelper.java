/*
 * Sends events to Google Analytics through one shared instance. init stores the application
 * context and, outside debug builds, builds a Tracker with advertising ID collection, exception
 * reporting and automatic activity tracking turned on. sendLogEvent checks the category and
 * action, builds an event hit and sends it through that tracker; the shorter overloads pass nulls
 * into it. Events are sent only after init has set initialized.
 */
package com.quatefen.open.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quatefen.sdk_common.AppBuildConfig;

public class GoogleAnalyticsHelper {

    private static String TAG = "a";

    private Context context = null;
    private GoogleAnalytics googleAnalytics = null;
    private Tracker tracker = null;
    private boolean initialized = false;


    private static class InstanceHolder {
        private static final GoogleAnalyticsHelper INSTANCE = new GoogleAnalyticsHelper();
    }

    public static GoogleAnalyticsHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private GoogleAnalyticsHelper() {
    }

    /**
     * 初期化
     */
    public void init(Context context) {
        if(context==null) {
            return;
        }
        if(context.getApplicationContext()==null) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        // Debug builds keep the context but never create the tracker, so sendLogEvent in those
        // builds only logs.
        if(AppBuildConfig.debugEnabled) {
            return;
        }
        if (this.initialized || TextUtils.isEmpty("")) {
            return;
        }

        try {
            this.googleAnalytics = GoogleAnalytics.getInstance(this.context);
            this.tracker = this.googleAnalytics.newTracker("");
            // トラッカーの各種オプションを有効化
            this.tracker.enableAdvertisingIdCollection(true);
            this.tracker.enableExceptionReporting(true);
            this.tracker.enableAutoActivityTracking(true);
            // Set only after every tracker option is applied. If any step throws, the flag stays
            // false and the helper sends nothing.
            this.initialized = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendLogEvent(String screen, String category, String action, String label, Long value) {
        if(AppBuildConfig.debugEnabled) {
            if(AppBuildConfig.debugEnabled) {
                Log.d(TAG, "<abridgement> sendLogEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
            }
            return;
        }
        if (!this.initialized) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Before calling sendLogEvent, please calling the init.");
            }
            return;
        }

        Tracker t = this.tracker;
        if (t == null) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to initialize the SDK.");
            }
            return;
        }
        // Both the category and the action must be non-empty here. An empty string counts the same
        // as null.
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action)) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Category and action can not be omitted.");
            }
            return;
        }

        try {
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
            if (!TextUtils.isEmpty(category)) {
                event.setCategory(category);
            }
            if (!TextUtils.isEmpty(action)) {
                event.setAction(action);
            }
            if (!TextUtils.isEmpty(label)) {
                event.setLabel(label);
            }
            if (value != null) {
                event.setValue(value);
            }
            if (!TextUtils.isEmpty(screen)) {
                // The screen name is set on the shared tracker, not on this one hit. It stays in
                // place for later hits, including events sent without a screen.
                t.setScreenName(screen);
            }
            t.enableExceptionReporting(true);
            t.send(event.build());
            if(AppBuildConfig.debugEnabled) {
                Log.d(TAG, "sendLogEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
            }

        } catch (Exception ex) {
            // Errors from building or sending the hit are caught here, so they never reach the
            // caller.
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to event logging. (category=" + category + ", action=" + action + ", label=" + label + ", value=" + value + ")", ex);
            }
        }
    }

    public void sendLogEventWithLabel(String category, String action, String label) {
        sendLogEvent(null, category, action, label, null);
    }

    public void sendLogEventWithAction(String category, String action) {
        sendLogEvent(null, category, action, null, null);
    }

    @Deprecated
    public void sendCategoryEvent(String category) {
        sendLogEvent(null, category, "", null, null);
    }
}
