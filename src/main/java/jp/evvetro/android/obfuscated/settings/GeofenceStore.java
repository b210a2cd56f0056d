package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ids of the circle geofences last registered (file pp_geo_data), so that ids dropped from
 * the next list can be removed.
 */
public final class GeofenceStore {
    private static final String PREF_NAME = "pp_geo_data";
    private static final String KEY = "pp_geofence_keys";

    private GeofenceStore() {
    }

    public static List<String> loadKeys(Context context) {
        String joined = PrefsUtil.getString(context, PREF_NAME, KEY);
        if (TextUtils.isEmpty(joined)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(joined.split(",")));
    }

    public static void saveKeys(Context context, List<String> keys) {
        PrefsUtil.putString(context, PREF_NAME, KEY, TextUtils.join(",", keys));
    }
}
