/*
 * Pairs a beacon visit with the tag it was matched through; this is the payload PPBeaconListener
 * routes to its tag callbacks.
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * A beacon visit seen through one of the beacon's tags.
 */
public class PPiBeaconTagVisit implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PPiBeaconTag tag;
    private final PPiBeaconVisit visit;

    /**
     * Both parts are kept by reference and may be null, and nothing checks that the tag belongs to
     * the visit.
     */
    public PPiBeaconTagVisit(PPiBeaconTag tag, PPiBeaconVisit visit) {
        this.tag = tag;
        this.visit = visit;
    }

    public PPiBeaconTag getPPiBeaconTag() {
        return tag;
    }

    public PPiBeaconVisit getPPiBeaconVisit() {
        return visit;
    }
}
