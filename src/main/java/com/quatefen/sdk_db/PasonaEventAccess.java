/*
 * Static entry points for reading event records, each handing off to PasonaEventUtils. The
 * millisecond lookup first converts its time to a Julian day number.
 */
package com.quatefen.sdk_db;

import android.content.Context;

import com.quatefen.sdk_common.CalendarTime;

import java.util.Collection;

public class PasonaEventAccess {

    public static QuatefenContract.PasonaEvent findEventByMillis(Context context, long millis) {
        // CalendarTime turns the epoch milliseconds into a Julian day, so any time of day finds
        // that whole day's event.
        return findEventByJulianDay(context, new CalendarTime(millis).getJulianDay());
    }

    public static QuatefenContract.PasonaEvent findEventByJulianDay(Context context, int julianDay) {
        return PasonaEventUtils.findEventByJulianDay(context, julianDay);
    }

    public static Collection<QuatefenContract.PasonaEvent> getEventsInRange(Context context, int julianDay, int dayCount) {
        return PasonaEventUtils.getEventsInRange(context, julianDay, dayCount);
    }

    public static QuatefenContract.PasonaEvent findEventById(Context context, long id) {
        return PasonaEventUtils.findEventById(context, id);
    }
}
