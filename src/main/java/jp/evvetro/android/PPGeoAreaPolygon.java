/*
 * A polygon geo area that keeps its vertices as two parallel coordinate arrays and hands them back
 * as new Location objects.
 */
package jp.evvetro.android;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon geo area: its vertices in order.
 */
public class PPGeoAreaPolygon extends PPGeoArea {
    private static final long serialVersionUID = 1L;

    private final double[] latitudes;
    private final double[] longitudes;

    public PPGeoAreaPolygon(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags, List<Location> points) {
        super(geoAreaID, geoAreaName, tags);
        // A null list gives zero vertices. Index i in latitudes and in longitudes always describes
        // the same vertex, in the order given.
        int n = points == null ? 0 : points.size();
        latitudes = new double[n];
        longitudes = new double[n];
        for (int i = 0; i < n; i++) {
            latitudes[i] = points.get(i).getLatitude();
            longitudes[i] = points.get(i).getLongitude();
        }
    }

    /**
     * Builds a new list on each call, so callers can't alter the stored vertices. Each Location
     * takes the area id as provider and has only latitude and longitude set; for example, three
     * stored vertices give three Locations in the same order.
     */
    public List<Location> getPoints() {
        List<Location> points = new ArrayList<>(latitudes.length);
        for (int i = 0; i < latitudes.length; i++) {
            Location l = new Location(getGeoAreaID());
            l.setLatitude(latitudes[i]);
            l.setLongitude(longitudes[i]);
            points.add(l);
        }
        return points;
    }
}
