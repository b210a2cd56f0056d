package jp.evvetro.android.obfuscated.geoarea;

/**
 * A stay in a geo area: which area, the session id, and when it started
 * ("yyyy/MM/dd HH:mm:ss.SSS").
 */
public class StoredSession {
    private final String areaId;
    private final String sessionId;
    private final String startTime;

    public StoredSession(String areaId, String sessionId, String startTime) {
        this.areaId = areaId;
        this.sessionId = sessionId;
        this.startTime = startTime;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getStartTime() {
        return startTime;
    }
}
