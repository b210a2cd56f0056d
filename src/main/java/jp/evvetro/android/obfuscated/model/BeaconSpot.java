package jp.evvetro.android.obfuscated.model;

import java.io.Serializable;

/**
 * One point of a geo area; the radius (metres) is set for a circle's centre.
 */
public class BeaconSpot implements Serializable {
    private static final long serialVersionUID = 1L;

    public int areaId;
    public double latitude;
    public double longitude;
    public int radius;
}
