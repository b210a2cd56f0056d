package com.quatefen.sdk_db.event;

import com.quatefen.sdk_db.dao.base.BaseEntity;

import org.json.JSONObject;

/**
 * A link-type calendar item of the work portal (course events, leave, visits and health checks),
 * kept as the JSON object the portal calendar cache stores for a day: title, location, address,
 * icon, url, status, type, calendar_index, milliseconds (begin) and time_visible. Selecting it
 * opens its url. Several getters answer the same value under the names the views use.
 */
public class EventLink extends BaseEntity<EventLink> {
    private final JSONObject source;

    public EventLink() {
        this(new JSONObject());
    }

    public EventLink(JSONObject source) {
        this.source = source == null ? new JSONObject() : source;
    }

    /** The JSON object the link was built from. */
    public JSONObject getSource() {
        return source;
    }

    /** Identifies the link among the items of a day: title and begin, as the cache dedupes them. */
    public Long getId() {
        return (long) (getTitle() + getStartMillis()).hashCode();
    }

    public Long getRowId() {
        return rowId;
    }

    public String getTitle() {
        return source.optString("title", null);
    }

    public String getLocation() {
        return source.optString("location", null);
    }

    /** The street address (health checks); falls back to the location. */
    public String getAddress() {
        String address = source.optString("address", null);
        return address == null ? getLocation() : address;
    }

    /** The line shown above the title: the place of the item. */
    public String getTopLine() {
        return getLocation();
    }

    public String getUrl() {
        return source.optString("url", null);
    }

    public String getIconUrl() {
        return source.optString("icon", null);
    }

    public String getIconKey() {
        return getIconUrl();
    }

    /** Status index (0 to 4) of the item; -1 when it has none. */
    public int getStatus() {
        return source.optInt("status", -1);
    }

    /** Item type: an EventType ordinal, or -1 leave, -2 event, -3 health check. */
    public int getType() {
        return source.optInt("type", 0);
    }

    public int getKind() {
        return getType();
    }

    public int getLinkType() {
        return getType();
    }

    /** Order of the item's icon among the icons of a day. */
    public int getOrder() {
        return getType();
    }

    /** The calendar the item belongs to (calendar_index of the portal cache). */
    public String getCalendarIndex() {
        return source.optString("calendar_index", null);
    }

    /** Begin of the item in epoch millis. */
    public long getStartMillis() {
        return source.optLong("milliseconds", 0L);
    }

    public long getDtstart() {
        return getStartMillis();
    }

    public long getTime() {
        return getStartMillis();
    }

    public long getSortKey() {
        return getStartMillis();
    }

    /** Whether the begin carries a time of day worth showing. */
    public boolean hasTime() {
        return source.optBoolean("time_visible", false);
    }
}
