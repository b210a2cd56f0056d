/*
 * A circle geo area that keeps its centre as plain latitude and longitude doubles plus a presence
 * flag, and builds a new Location from them on each getCenter call.
 */
package jp.evvetro.android;

import android.location.Location;

import java.util.List;

/**
 * A circular geo area: a centre and a radius in metres.
 */
public class PPGeoAreaCircle extends PPGeoArea {
    private static final long serialVersionUID = 1L;

    /**
     * hasCenter tells a missing centre apart from a real one at 0,0, since both leave latitude and
     * longitude at zero.
     */
    private final boolean hasCenter;
    private final double latitude;
    private final double longitude;
    private final int radius;

    public PPGeoAreaCircle(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags, Location center, int radius) {
        super(geoAreaID, geoAreaName, tags);
        this.hasCenter = center != null;
        this.latitude = center == null ? 0 : center.getLatitude();
        this.longitude = center == null ? 0 : center.getLongitude();
        this.radius = radius;
    }

    /** Null when the area has no point. */
    public Location getCenter() {
        if (!hasCenter) {
            return null;
        }
        // The Location is new on each call and takes the area id as its provider name. Only
        // latitude and longitude are kept from the original centre, so its altitude, time and
        // accuracy are not returned.
        Location l = new Location(getGeoAreaID());
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }

    public int getRadius() {
        return radius;
    }
}
