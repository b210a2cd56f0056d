/*
 * Sends events to Firebase Analytics through one shared instance. init stores the application
 * context and, when enabled, gets the FirebaseAnalytics instance once. updateUserProperties sets
 * language and country properties. sendLogEvent checks its input, packs the fields into a Bundle
 * and logs it with the category as the event name; the shorter overloads pass nulls into it. init
 * must run first, or later calls return without sending anything.
 */
package com.quatefen.open.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quatefen.sdk_common.AppBuildConfig;

import java.util.Locale;

/**
 * Firebaseアナリティクス
 */
public class FirebaseAnalyticsManager {

    private static String TAG = "b";
    /**
     * Set once when the instance is built, as the opposite of the debug flag. In debug builds init
     * still stores the context but never creates the SDK instance, and every send only writes a
     * debug log.
     */
    private boolean enabled = !AppBuildConfig.debugEnabled;

    private Context context = null;
    private FirebaseAnalytics firebaseAnalytics = null;
    private boolean initialized = false;

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call. Java class initialization
     * makes that creation happen only once, even when threads race.
     */
    private static class InstanceHolder {
        private static final FirebaseAnalyticsManager INSTANCE = new FirebaseAnalyticsManager();
    }

    /**
     * シングルトンインスタンスを取得する
     * @return FirebaseAnalyticsManager
     */
    public static FirebaseAnalyticsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * シングルトンインスタンス用
     */
    private FirebaseAnalyticsManager() {
    }

    /**
     * 初期化処理
     * @param context Context
     */
    public void init(Context context) {
        if(context == null) {
            return;
        }
        // Falls back to the given context when it has no application context. Otherwise the
        // application context is kept, so no Activity is held by this long-lived singleton.
        if(context.getApplicationContext() == null) {
            this.context = context;

        } else {
            this.context = context.getApplicationContext();
        }

        if(!enabled) {
            return;
        }

        // Makes repeated init calls do nothing. If getInstance throws, initialized stays false: a
        // later init tries again, and sends are dropped in the meantime.
        if(!this.initialized) {
            try {
                this.firebaseAnalytics = FirebaseAnalytics.getInstance(this.context);
                this.initialized = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateUserProperties() {
        if(!enabled) {
            Log.d(TAG, "<abridgement> updateUserProperties()");
            return;
        }
        if(!this.initialized) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Before calling updateUserProperties, please calling the init.");
            }
            return;
        }

        // 言語
        Locale locale = Locale.getDefault();
        if(locale != null) {
            // Example: a default locale of ja_JP sets device_language to "ja" and device_country
            // to "JP".
            this.firebaseAnalytics.setUserProperty("device_language", locale.getLanguage());
            this.firebaseAnalytics.setUserProperty("device_country", locale.getCountry());
        }
    }

    /**
     * イベント送信
     * @param screen 画面名
     * @param category カテゴリ（必須）
     * @param action アクション（必須）
     * @param label ラベル
     * @param value 数値
     */
    public void sendLogEvent(String screen, String category, String action, String label, Long value) {
        if(!enabled) {
            Log.d(TAG, "<abridgement> sendLogEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
            return;
        }
        if (!this.initialized) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Before calling sendLogEvent, please calling the init.");
            }
            return;
        }

        FirebaseAnalytics t = this.firebaseAnalytics;
        if (t == null) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to initialize the SDK.");
            }
            return;
        }
        // The category must be non-empty, but the action need only be non-null. An empty action
        // passes this check, as sendCategoryEvent passes "", and is then left out of the bundle
        // below.
        if (TextUtils.isEmpty(category) || action == null) {
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Category and action can not be omitted.");
            }
            return;
        }

        try {
            Bundle event = new Bundle();
            if (!TextUtils.isEmpty(action)) {
                event.putString("action", action);
            }
            if (!TextUtils.isEmpty(label)) {
                event.putString("label", label);
            }
            if (value != null) {
                event.putLong("value", value);
            }
            if (!TextUtils.isEmpty(screen)) {
                event.putString("screen_name", screen);
            }
            // The category becomes the Firebase event name; action, label, value and screen travel
            // as its parameters. Example: sendLogEventWithLabel("settings", "open", "about") logs
            // event "settings" with action "open" and label "about".
            t.logEvent(category, event);
            if(AppBuildConfig.debugEnabled) {
                Log.d(TAG, "sendLogEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
            }

        } catch (Exception ex) {
            // Errors from building or logging the event are caught here, so analytics failures
            // never reach the caller.
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to event logging. (category=" + category + ", action=" + action + ", label=" + label + ", value=" + value + ")", ex);
            }
        }
    }

    /**
     * イベント送信
     * @param category カテゴリ
     * @param action アクション
     * @param label ラベル
     */
    public void sendLogEventWithLabel(String category, String action, String label) {
        sendLogEvent(null, category, action, label, null);
    }

    /**
     * イベント送信
     * @param category カテゴリ
     * @param action アクション
     */
    public void sendLogEventWithAction(String category, String action) {
        sendLogEvent(null, category, action, null, null);
    }

    /**
     * イベント送信
     * @param category カテゴリ
     */
    @Deprecated
    public void sendCategoryEvent(String category) {
        sendLogEvent(null, category, "", null, null);
    }

}
