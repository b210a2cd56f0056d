package jp.evvetro.android.obfuscated.model;

import java.io.Serializable;
import java.util.List;

/**
 * A geo area: a circle (one point with a radius) or a polygon (its vertices in order).
 */
public class GeoArea implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public List<GeoAreaTagData> tags;
    public List<BeaconSpot> points;
}
