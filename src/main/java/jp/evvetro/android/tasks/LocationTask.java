/*
 * Refreshes geofences from a new location. updateLocation skips the refresh when geofences exist
 * and the previous location is within 3000 m and no older than 12 hours, unless forceUpdate is
 * set. Otherwise it finds the areas for the location, stores the location in a static field,
 * broadcasts the area list if enabled and replaces the geofences. requestLocationUpdate does this
 * without the distance check once the area table holds at least one entry, then resumes the
 * manager. triggerRefresh stops and releases the manager and clears all stored sessions.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.obfuscated.database.DatabaseProvider;
import jp.evvetro.android.obfuscated.geoarea.GeoAreaManager;
import jp.evvetro.android.obfuscated.geoarea.SessionStorage;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.provider.LocationProvider;
import jp.evvetro.android.obfuscated.cache.GeoAreaLocator;
import jp.evvetro.android.obfuscated.util.SdkSettings;
import jp.evvetro.android.obfuscated.util.SdkStatus;

public final class LocationTask {
    /**
     * Shared by updateLocation and requestLocationUpdate; every refresh overwrites it, and the
     * skip decision compares against it.
     */
    private static Location lastLocation;

    public static void triggerRefresh(Context context) {
        if (SdkStatus.isGeoAreaAvailable(context)) {
            GeoAreaManager.getInstance(context).stop();
            GeoAreaManager.release();
            SessionStorage.clearAll(context);
        }
    }

    public static void updateLocation(Context context, Location location, boolean forceUpdate, boolean restartManager) {
        if (!SdkStatus.isGeoAreaAvailable(context)) {
            return;
        }
        boolean shouldUpdate = true;
        if (!forceUpdate && GeoAreaManager.getInstance(context).hasGeofences()) {
            Location previousLocation = lastLocation;
            // A null new location or no previous location leaves shouldUpdate true.
            if (location != null && previousLocation != null) {
                // Skip the refresh while the last location is recent and within 3 km.
                long time = previousLocation.getTime();
                // 43200 seconds is 12 hours. A previous fix 13 hours old counts as expired, while
                // a time of 0 or less never does.
                boolean expired = 0 < time && new Date().getTime() - time > TimeUnit.SECONDS.toMillis(43200L);
                float[] results = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), previousLocation.getLatitude(), previousLocation.getLongitude(), results);
                // distanceBetween writes the distance in metres into results[0]. For example, a
                // fix 2500 m away and one hour old skips the refresh.
                boolean isNear = results[0] <= 3000.0f;
                if (!expired && isNear) {
                    shouldUpdate = false;
                }
            }
        }
        if (shouldUpdate) {
            List<GeoArea> areas = GeoAreaLocator.findAreas(context, location);
            lastLocation = location;
            sendAreaBroadcast(context, areas, location);
            GeoAreaManager.getInstance(context).updateGeofences(areas);
        }
        // The restart runs whether or not the refresh ran.
        if (restartManager) {
            GeoAreaManager.getInstance(context).restart();
        }
    }

    /**
     * setPackage keeps the broadcast inside this app. Any exception is printed and swallowed, so
     * the geofence update that follows still runs.
     */
    private static void sendAreaBroadcast(Context context, List<GeoArea> list, Location location) {
        if (context != null && SdkSettings.isGeoAreaBroadcastEnabled(context)) {
            try {
                Intent intent = new Intent();
                intent.setAction("jp.evvetro.location.android.PP_GEO_AREA_ACTION");
                intent.setPackage(context.getPackageName());
                intent.putExtra("pp_geo_area_location_list", location);
                intent.putExtra("pp_geo_area_list", (Serializable) list);
                context.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean requestLocationUpdate(Context context, Location location) {
        LocationProvider areaProvider;
        if (!SdkStatus.isGeoAreaAvailable(context)) {
            return false;
        }
        // The count is 0 when the context is null or there is no provider; then the method returns
        // false without touching the geofences.
        int count = (context == null || (areaProvider = DatabaseProvider.findProvider(context)) == null) ? 0 : areaProvider.count(context);
        if (count == 0) {
            return false;
        }
        List<GeoArea> areas = GeoAreaLocator.findAreas(context, location);
        lastLocation = location;
        sendAreaBroadcast(context, areas, location);
        GeoAreaManager.getInstance(context).updateGeofences(areas);
        // The manager is resumed only after the geofences have been replaced with the new list.
        GeoAreaManager.getInstance(context).resume();
        return true;
    }
}
