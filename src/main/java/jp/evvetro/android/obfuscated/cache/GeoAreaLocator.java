/*
 * Gets candidate areas from the database's location query and attaches each area's tags and
 * points. Areas without points are dropped, and the rest are sorted by straight-line distance from
 * the location to each area's first point.
 */
package jp.evvetro.android.obfuscated.cache;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.evvetro.android.obfuscated.database.DatabaseProvider;
import jp.evvetro.android.obfuscated.model.BeaconSpot;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.provider.BeaconProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaTagProvider;
import jp.evvetro.android.obfuscated.provider.LocationProvider;

/**
 * Finds the stored geo areas around a location, with their tags and points, nearest first.
 */
public final class GeoAreaLocator {
    private GeoAreaLocator() {
    }

    /** Never null; empty without a location or areas. The list can be put in an Intent. */
    public static ArrayList<GeoArea> findAreas(Context context, final Location location) {
        ArrayList<GeoArea> areas = new ArrayList<>();
        LocationProvider provider = DatabaseProvider.findProvider(context);
        // The providers are null only for a null context, so a missing context or location returns
        // the empty list.
        if (provider == null || location == null) {
            return areas;
        }
        GeoAreaTagProvider tagProvider = DatabaseProvider.getTagProvider(context);
        BeaconProvider pointProvider = DatabaseProvider.getProvider(context);
        for (GeoArea area : provider.findByLocation(context, location)) {
            area.tags = tagProvider.findTags(context, area.id);
            area.points = pointProvider.findByGroup(context, area.id);
            // Dropping areas without points is what lets the sort read points.get(0) safely.
            if (area.points != null && !area.points.isEmpty()) {
                areas.add(area);
            }
        }
        Collections.sort(areas, new Comparator<GeoArea>() {
            @Override
            public int compare(GeoArea a, GeoArea b) {
                // Sorts nearest first by the first point, which is a circle's one point or a
                // polygon's first vertex. For example, 500 m sorts before 2000 m.
                return Float.compare(distance(location, a.points.get(0)), distance(location, b.points.get(0)));
            }
        });
        return areas;
    }

    /**
     * Gives the distance in meters, as Location.distanceBetween writes it into d[0].
     */
    private static float distance(Location location, BeaconSpot spot) {
        float[] d = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), spot.latitude, spot.longitude, d);
        return d[0];
    }
}
