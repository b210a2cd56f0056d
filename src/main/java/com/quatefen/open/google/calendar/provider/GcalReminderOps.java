/*
 * Loads the reminder rows that belong to one calendar event and returns them as a list. It queries
 * through the app's table DAO for reminder entities, and the class offers only static code.
 */
package com.quatefen.open.google.calendar.provider;

import android.content.Context;
import android.provider.CalendarContract.Reminders;

import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Reminders of events in the system calendar provider.
 */
public class GcalReminderOps {

    private GcalReminderOps() {
    }

    /**
     * The event's reminders, soonest first.
     */
    public static List<GcalContract.Reminder> loadReminders(Context context, Long eventId) {
        List<GcalContract.Reminder> list = new ArrayList<>();
        // A null event id gives an empty list rather than null, so callers can iterate without a
        // null check.
        if (eventId == null) {
            return list;
        }
        TableDao<GcalContract.Reminder> dao = DaoManager.getDao(GcalContract.Reminder.class);
        EntityCursor<GcalContract.Reminder> cursor = dao.query(context, Reminders.EVENT_ID + "=?",
                new String[]{String.valueOf(eventId)}, Reminders.MINUTES);
        try {
            // A null cursor is treated like a query with no rows and gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                list.add(cursor.getEntity());
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading an entity throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
