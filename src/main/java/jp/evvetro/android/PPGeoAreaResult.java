/*
 * A serializable record of one geo-area stay event, read by PPGeoAreaListener from the broadcast
 * extra. It holds the stay's session id, its start and current time, the dwell time, whether the
 * area was entered or left, and the area itself.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;

/**
 * An area entered (AT) or left (LEFT): the stay's session id, when it started, now, and how long
 * it lasted in milliseconds.
 */
public class PPGeoAreaResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The two outcomes PPGeoAreaListener dispatches on: AT leads to onGeoAreaAt and LEFT to
     * onGeoAreaLeft.
     */
    public enum PPGeoAreaResultStatus {
        PP_GEO_AREA_RESULT_STATUS_AT,
        PP_GEO_AREA_RESULT_STATUS_LEFT
    }

    private final String geoAreaSessionID;
    private final Date startTime;
    private final Date currentTime;
    /**
     * Taken as given rather than computed from startTime and currentTime.
     */
    private final long dwellTime;
    private final PPGeoAreaResultStatus status;
    /**
     * Declared as the base type; the PPGeoAreaCircle or PPGeoAreaPolygon subclass carries the
     * shape.
     */
    private final PPGeoArea ppGeoArea;

    public PPGeoAreaResult(String geoAreaSessionID, Date startTime, Date currentTime, long dwellTime,
                           PPGeoAreaResultStatus status, PPGeoArea ppGeoArea) {
        this.geoAreaSessionID = geoAreaSessionID;
        // The Date objects are stored by reference, not copied, so changing one later also changes
        // this result.
        this.startTime = startTime;
        this.currentTime = currentTime;
        this.dwellTime = dwellTime;
        this.status = status;
        this.ppGeoArea = ppGeoArea;
    }

    public String getGeoAreaSessionID() {
        return geoAreaSessionID;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getCurrentTime() {
        return currentTime;
    }

    public long getDwellTime() {
        return dwellTime;
    }

    public PPGeoAreaResultStatus getStatus() {
        return status;
    }

    public PPGeoArea getPpGeoArea() {
        return ppGeoArea;
    }
}
