/*
 * Shows SortableItem rows as single TextViews from the platform simple_list_item_1 layout. The row
 * text comes from getText, which joins the event title with AlertUtils.formatAlertText of the
 * event's start time and location.
 */
package com.quatefen.open.alerts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.quatefen.sdk_ui.widget.ListAdapterBase;

/**
 * Rows of the reminder screen: one line per pending alert, its event title and reminder time.
 */
public class AlertAdapter extends ListAdapterBase<SortableItem> {

    public AlertAdapter(Context context) {
        super(context);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused only when it is a TextView; otherwise a new row is inflated.
        TextView view = convertView instanceof TextView ? (TextView) convertView
                : (TextView) getInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        view.setText(getText(getContext2(), getItem(position)));
        return view;
    }

    /** Title and time of an alert row; an item without event data shows nothing. */
    static String getText(Context context, SortableItem item) {
        if (!(item instanceof EventItem) || ((EventItem) item).event == null) {
            return "";
        }
        EventItem eventItem = (EventItem) item;
        String title = eventItem.event.title == null ? "" : eventItem.event.title;
        // The expanded occurrence start is preferred over the series start, so a repeating event
        // shows this occurrence's time.
        Long begin = eventItem.event.expandBegin != null ? eventItem.event.expandBegin : eventItem.event.begin;
        // With no start time, only the title is shown, which may be an empty string.
        if (begin == null) {
            return title;
        }
        String when = AlertUtils.formatAlertText(context, begin, false, eventItem.event.location);
        // For example, title "Meeting" gives "Meeting", a newline, then the time text; an empty
        // title gives only the time text.
        return TextUtils.isEmpty(title) ? when : title + "\n" + when;
    }
}
