/*
 * Wraps a stored event as a list row, keeping the context and event only when the event is
 * non-null, and sorts by the event's row id, or null without one.
 */
package com.quatefen.open.view.datalist;

import android.content.Context;

import com.quatefen.sdk_db.QuatefenContract;

/**
 * イベント表示
 */
public class ContractEventItem implements DataListItem {
    public QuatefenContract.PasonaEvent event;
    private Context context;

    public ContractEventItem(Context context, QuatefenContract.PasonaEvent event) {
        if(event != null) {
            this.context = context;
            this.event = event;
        }
    }

    @Override
    public Long getSortKey() {
        return event == null ? null : event.rowId == null ? null : event.rowId;
    }
}
