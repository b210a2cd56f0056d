/*
 * A serializable id, name and kind for one beacon tag. It is carried inside PPiBeaconTagVisit and
 * accepted by PPSDKManager.sendTagNotification, which sends only the id and name.
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * A tag of a beacon.
 */
public class PPiBeaconTag implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String tagId;
    private final String tagName;
    private final String tagKind;

    /**
     * Values are stored without checks; an empty or null id is refused later by
     * sendTagNotification.
     */
    public PPiBeaconTag(String tagId, String tagName, String tagKind) {
        this.tagId = tagId;
        this.tagName = tagName;
        this.tagKind = tagKind;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public String getTagKind() {
        return tagKind;
    }
}
