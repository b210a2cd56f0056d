package jp.evvetro.android.obfuscated.util;

import android.content.Context;

/**
 * Switches the app sets for the SDK (file pp_settings_data).
 */
public final class SdkSettings {
    private static final String PREF_NAME = "pp_settings_data";
    private static final String KEY_GEO_AREA_BROADCAST = "PP_GEO_AREA_BROADCAST";

    private SdkSettings() {
    }

    /** Whether each geo-area refresh is broadcast to the app; off unless the app turns it on. */
    public static boolean isGeoAreaBroadcastEnabled(Context context) {
        return context != null
                && context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_GEO_AREA_BROADCAST, false);
    }

    public static void setGeoAreaBroadcastEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_GEO_AREA_BROADCAST, enabled).commit();
    }
}
