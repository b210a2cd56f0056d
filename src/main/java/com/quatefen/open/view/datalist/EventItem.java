/*
 * List row wrapping a cached event item, built either from such an item or from raw event data,
 * and sorted by the event's row id.
 */
package com.quatefen.open.view.datalist;

import com.quatefen.sdk_db.event.EventData;

/**
 * イベント表示
 */
public class EventItem implements DataListItem {
    public com.quatefen.sdk_ui.view.refill.eventlist.EventItem event;

    public EventItem(com.quatefen.sdk_ui.view.refill.eventlist.EventItem event) {
        this.event = event;
    }

    public EventItem(EventData event) {
        this.event = new com.quatefen.sdk_ui.view.refill.eventlist.EventItem(event);
    }

    @Override
    public Long getSortKey() {
        // Null when the wrapper, its event data or the row id is missing.
        return event != null && event.event != null && event.event.rowId != null ? event.event.rowId : null;
    }
}
