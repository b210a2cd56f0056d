package jp.evvetro.android.obfuscated.geoarea;

import jp.evvetro.android.obfuscated.model.GeoArea;

/**
 * A stay in a polygon area, kept with the area itself so that leaving it can be checked without
 * the database.
 */
public class GeoAreaSession extends StoredSession {
    private final GeoArea geoArea;

    public GeoAreaSession(String areaId, String sessionId, String startTime, GeoArea geoArea) {
        super(areaId, sessionId, startTime);
        this.geoArea = geoArea;
    }

    public GeoArea getGeoArea() {
        return geoArea;
    }
}
