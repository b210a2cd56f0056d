package jp.evvetro.android.obfuscated.geoarea;

import android.location.Location;

import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconSpot;

/**
 * Point-in-polygon test over latitude and longitude.
 */
public final class GeoAreaChecker {
    private GeoAreaChecker() {
    }

    /**
     * Even-odd rule: a ray from the location crosses the edges an odd number of times when it is
     * inside. The vertices may be given closed (last equal to first) or open. Fewer than three
     * distinct vertices contain nothing.
     */
    public static boolean contains(List<BeaconSpot> points, Location location) {
        if (points == null || location == null) {
            return false;
        }
        int n = points.size();
        if (n > 1 && same(points.get(0), points.get(n - 1))) {
            n--;
        }
        if (n < 3) {
            return false;
        }
        double x = location.getLongitude();
        double y = location.getLatitude();
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = points.get(i).longitude;
            double yi = points.get(i).latitude;
            double xj = points.get(j).longitude;
            double yj = points.get(j).latitude;
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static boolean same(BeaconSpot a, BeaconSpot b) {
        return a.latitude == b.latitude && a.longitude == b.longitude;
    }
}
