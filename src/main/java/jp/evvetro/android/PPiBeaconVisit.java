/*
 * A serializable record of one beacon visit, identified by UUID, major and minor, and passed to
 * PPBeaconListener either directly or inside a PPiBeaconTagVisit. It holds the visit's session id,
 * its first and last sighting times and the last RSSI, and derives the dwell time from the two
 * times.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;

/**
 * A visit to a beacon: which beacon, the visit's session, when it started and was last seen, and
 * the last signal strength.
 */
public class PPiBeaconVisit implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String uuid;
    private final int major;
    private final int minor;
    private final String beaconName;
    private final String sessionId;
    private final Date startTime;
    private final Date lastTime;
    private final int rssi;

    /**
     * Nothing is validated, and the Date objects are stored by reference, so changing them later
     * changes getDwellTime.
     */
    public PPiBeaconVisit(String uuid, int major, int minor, String beaconName, String sessionId,
                          Date startTime, Date lastTime, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.beaconName = beaconName;
        this.sessionId = sessionId;
        this.startTime = startTime;
        this.lastTime = lastTime;
        this.rssi = rssi;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getLastTime() {
        return lastTime;
    }

    /** Milliseconds from the start to the last sighting. */
    public long getDwellTime() {
        // A missing time gives 0 instead of throwing. For example, a start at 1000 ms and a last
        // sighting at 151000 ms give 150000. A lastTime before startTime gives a negative value.
        return startTime == null || lastTime == null ? 0L : lastTime.getTime() - startTime.getTime();
    }

    public int getRssi() {
        return rssi;
    }
}
