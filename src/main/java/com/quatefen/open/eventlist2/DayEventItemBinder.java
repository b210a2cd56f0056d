/*
 * Formats the date label of a row in a one-day list, passing the displayed day and the month and
 * day suffix strings from the display options to the shared time-range formatter.
 */
package com.quatefen.open.eventlist2;

import android.content.Context;
import android.os.Bundle;

import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.EventViewRenderer;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;

/**
 * 1日分の予定アイテムの描画用アダプターです。
 */
public class DayEventItemBinder extends EventItemRenderer {

    @Override
    protected String buildDateLabel(Context context, Bundle extra, EventData src) {
        // A missing TARGET_DAY option becomes -1; the month and day strings are null when absent.
        Integer day = extra.getInt(EventViewRenderer.EventDisplayOption.TARGET_DAY.name(), -1);
        String monthChar = extra.getString(EventViewRenderer.EventDisplayOption.MONTH_CHAR.name());
        String dayChar = extra.getString(EventViewRenderer.EventDisplayOption.DAY_CHAR.name());
        return QuatefenDateUtils.formatEventTimeRange(
                context, src.expandBeginDay, src.beginMinute, src.beginTimezone, src.expandEndDay, src.endMinute, src.endTimezone, monthChar, dayChar, src.kind, day, false, false, null);
    }

}
