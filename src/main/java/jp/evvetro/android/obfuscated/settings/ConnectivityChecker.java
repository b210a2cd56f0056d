/*
 * Answers two kinds of question about features: live checks that read system services (location,
 * Bluetooth LE, Wi-Fi, network), and allow flags kept in the preference file pp_start_permission
 * through PrefsUtil. With a null context every live check returns false and every flag reads
 * false, and a flag never written also reads false. The scan-mode flag is the only one read from a
 * different file, pp_app_config.
 */
package jp.evvetro.android.obfuscated.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import jp.evvetro.android.obfuscated.common.DeviceInfo;
import jp.evvetro.android.obfuscated.common.NetworkUtils;

/**
 * The device's radios and the features the SDK was allowed to use when it started
 * (file pp_start_permission).
 */
public final class ConnectivityChecker {
    /**
     * Shared by the four allow-flag getters and setters; a different name here makes every flag
     * already stored read false.
     */
    private static final String PREF_NAME = "pp_start_permission";

    private ConnectivityChecker() {
    }

    public static boolean isLocationEnabled(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        // From Android 9 one system switch covers location; before it, location counts as on when
        // either the GPS or the network provider is enabled, so GPS off with network location on
        // still gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Bluetooth LE is there and switched on. */
    public static boolean isBeaconEnabled(Context context) {
        // Devices below Lollipop or without the Bluetooth LE feature return false before the
        // adapter is touched.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Wi-Fi is switched on and the app may read its state. */
    public static boolean isWifiDetectEnabled(Context context) {
        // Without ACCESS_WIFI_STATE the state is not read, so false can mean either Wi-Fi off or
        // the permission missing.
        if (context == null || !DeviceInfo.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            return false;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    /**
     * True when the configuration asks to work from the scan results the system already has;
     * false when the SDK asks for scans itself.
     */
    public static boolean isWifiScanMode(Context context) {
        return PrefsUtil.getBoolean(context, "pp_app_config", "pp_wifi_scan_mode");
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isConnected(context);
    }

    public static boolean isBeaconAllowed(Context context) {
        return PrefsUtil.getBoolean(context, PREF_NAME, "beacon_allowed");
    }

    public static void setBeaconAllowed(Context context, boolean allowed) {
        PrefsUtil.putBoolean(context, PREF_NAME, "beacon_allowed", allowed);
    }

    public static boolean isWifiAllowed(Context context) {
        return PrefsUtil.getBoolean(context, PREF_NAME, "wifi_allowed");
    }

    public static void setWifiAllowed(Context context, boolean allowed) {
        PrefsUtil.putBoolean(context, PREF_NAME, "wifi_allowed", allowed);
    }

    public static boolean isGeoAreaAllowed(Context context) {
        return PrefsUtil.getBoolean(context, PREF_NAME, "geo_area_allowed");
    }

    public static void setGeoAreaAllowed(Context context, boolean allowed) {
        PrefsUtil.putBoolean(context, PREF_NAME, "geo_area_allowed", allowed);
    }

    public static boolean isWifiDetectAllowed(Context context) {
        return PrefsUtil.getBoolean(context, PREF_NAME, "wifi_detect_allowed");
    }

    public static void setWifiDetectAllowed(Context context, boolean allowed) {
        PrefsUtil.putBoolean(context, PREF_NAME, "wifi_detect_allowed", allowed);
    }
}
