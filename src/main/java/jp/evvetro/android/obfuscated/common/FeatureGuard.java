package jp.evvetro.android.obfuscated.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's location only when the app holds a location permission.
 */
public final class FeatureGuard {
    private FeatureGuard() {
    }

    /** The newest last-known fix of any provider; null without permission or fix. */
    public static Location getLastLocation(Context context) {
        if (context == null) {
            return null;
        }
        if (!DeviceInfo.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                && !DeviceInfo.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
