/*
 * Looks up and deletes events in the calendar provider through the Event DAO, and finds a single
 * occurrence of an event through the Instance DAO. getInstance calls getEvent first and goes on to
 * query occurrences only if the event exists.
 */
package com.quatefen.open.google.calendar.provider;

import android.content.Context;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalInstanceDao;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.dao.base.TableDao;

/**
 * Events and their occurrences in the system calendar provider.
 */
public class GcalEventOps {

    private GcalEventOps() {
    }

    private static TableDao<GcalContract.Event> eventDao() {
        return DaoManager.getDao(GcalContract.Event.class);
    }

    public static GcalContract.Event getEvent(Context context, Long eventId) {
        if (eventId == null) {
            return null;
        }
        return eventDao().findFirst(context, Events._ID + "=?", new String[]{String.valueOf(eventId)}, null);
    }

    /**
     * The occurrence of the event that begins at the given time (the first one when begin is
     * null), joined with its event; null when there is none.
     */
    public static GcalContract.InstanceEvent getInstance(Context context, Long eventId, Long begin) {
        GcalContract.Event event = getEvent(context, eventId);
        if (event == null) {
            return null;
        }
        // Sets the start of a one-millisecond window: begin if given, else the event's dtstart,
        // else 0. For example, begin null and dtstart 5000 give the range 5000 to 5001.
        long from = begin != null ? begin : (event.dtstart != null ? event.dtstart : 0L);
        TableDao<GcalContract.Instance> dao = DaoManager.getDao(GcalContract.Instance.class);
        // The range URI returns occurrences that overlap from to from+1. The selection keeps this
        // event's rows and orders them by BEGIN, so the earliest comes first.
        EntityCursor<GcalContract.Instance> cursor = dao.query(context, GcalInstanceDao.getRangeUri(from, from + 1),
                Instances.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, Instances.BEGIN);
        try {
            while (cursor != null && cursor.moveToNext()) {
                GcalContract.Instance instance = cursor.getEntity();
                // When begin is given, an occurrence that only overlaps the window but starts at
                // another time is skipped. When begin is null, the first row is returned.
                if (begin == null || begin.equals(instance.begin)) {
                    return new GcalContract.InstanceEvent(instance, event);
                }
            }
        } finally {
            // Runs on every exit, including the early return inside the loop, so the cursor is
            // always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static int deleteEvent(Context context, Long eventId) {
        if (eventId == null) {
            // A null id deletes nothing and reports 0 rows.
            return 0;
        }
        return eventDao().delete(context, Events._ID + "=?", new String[]{String.valueOf(eventId)});
    }
}
