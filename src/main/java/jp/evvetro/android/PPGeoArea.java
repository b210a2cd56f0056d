/*
 * Serializable base of the geo-area shapes: it holds the id, name and tags that PPGeoAreaCircle
 * and PPGeoAreaPolygon share, while each subclass adds its own geometry.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A geo area the SDK watches: a circle or a polygon, with its tags.
 */
public abstract class PPGeoArea implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String geoAreaID;
    private final String geoAreaName;
    private final ArrayList<PPGeoAreaTag> tags;

    protected PPGeoArea(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags) {
        this.geoAreaID = geoAreaID;
        this.geoAreaName = geoAreaName;
        // A null tag list becomes an empty one, and a given list is copied into a new ArrayList,
        // so getTags never returns null and later changes to the caller's list don't reach the
        // area.
        this.tags = tags == null ? new ArrayList<PPGeoAreaTag>() : new ArrayList<>(tags);
    }

    public String getGeoAreaID() {
        return geoAreaID;
    }

    public String getGeoAreaName() {
        return geoAreaName;
    }

    /**
     * Returns the internal list itself, so edits made through it change this area's tags.
     */
    public List<PPGeoAreaTag> getTags() {
        return tags;
    }
}
