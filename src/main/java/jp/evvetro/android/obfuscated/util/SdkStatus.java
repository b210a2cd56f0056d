/*
 * Reads start and geo-area monitoring state from the preference file pp_common_data; the SDK
 * counts as started once a non-empty app id is stored there.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.settings.ConnectivityChecker;
import jp.evvetro.android.obfuscated.settings.PrefsUtil;

/**
 * Whether the SDK has been started and which of its features are running.
 */
public final class SdkStatus {
    private static final String PREF_NAME = "pp_common_data";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_GEO_MONITORING = "geo_area_monitoring";

    private SdkStatus() {
    }

    public static boolean isStarted(Context context) {
        // A null context, a missing id and an empty id all read as not started.
        return context != null && !TextUtils.isEmpty(PrefsUtil.getString(context, PREF_NAME, KEY_APP_ID));
    }

    public static String getAppId(Context context) {
        return PrefsUtil.getString(context, PREF_NAME, KEY_APP_ID);
    }

    public static void setAppId(Context context, String appId) {
        PrefsUtil.putString(context, PREF_NAME, KEY_APP_ID, appId);
    }

    public static void setGeoAreaMonitoring(Context context, boolean monitoring) {
        PrefsUtil.putBoolean(context, PREF_NAME, KEY_GEO_MONITORING, monitoring);
    }

    /** Started, geo areas allowed, and monitoring switched on by the app. */
    public static boolean isGeoAreaAvailable(Context context) {
        // All three must hold; monitoring reads false until setGeoAreaMonitoring stores true, and
        // the allow flag comes from pp_start_permission.
        return isStarted(context)
                && ConnectivityChecker.isGeoAreaAllowed(context)
                && PrefsUtil.getBoolean(context, PREF_NAME, KEY_GEO_MONITORING);
    }
}
