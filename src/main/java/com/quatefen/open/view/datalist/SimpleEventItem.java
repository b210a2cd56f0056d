/*
 * List row for an event link; its sort key is 0 whenever a link is held and null otherwise.
 */
package com.quatefen.open.view.datalist;

import com.quatefen.sdk_db.event.EventLink;

/**
 * イベント表示
 */
public class SimpleEventItem implements DataListItem {
    public EventLink event;

    public SimpleEventItem(EventLink event) {
        if(event != null) {
            this.event = event;
        }
    }

    @Override
    public Long getSortKey() {
        return event == null ? null : 0l;
    }
}
