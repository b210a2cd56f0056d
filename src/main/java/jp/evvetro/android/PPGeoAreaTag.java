/*
 * A serializable id and name pair for one tag of a geo area. PPGeoArea holds a list of these, and
 * PPSDKManager.sendTagNotification sends the id and name.
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * A tag of a geo area.
 */
public class PPGeoAreaTag implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String geoAreaTagID;
    private final String geoAreaTagName;

    /**
     * Neither value is checked here; sendTagNotification reports PP_ERROR_INVALID_TAG when the id
     * is empty or null.
     */
    public PPGeoAreaTag(String geoAreaTagID, String geoAreaTagName) {
        this.geoAreaTagID = geoAreaTagID;
        this.geoAreaTagName = geoAreaTagName;
    }

    public String getGeoAreaTagID() {
        return geoAreaTagID;
    }

    public String getGeoAreaTagName() {
        return geoAreaTagName;
    }
}
