package com.quatefen.open.google.calendar.loader;

import android.content.Context;
import android.provider.CalendarContract.Calendars;

import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.dao.base.TableDao;

/**
 * Reads the device's calendars from the system calendar provider (needs READ_CALENDAR).
 */
public class CalendarLoader {

    private CalendarLoader() {
    }

    private static TableDao<GcalContract.Calendar> dao() {
        return DaoManager.getDao(GcalContract.Calendar.class);
    }

    /**
     * The calendar of the given id, or null.
     */
    public static GcalContract.Calendar loadCalendar(Context context, Long calendarId) {
        if (calendarId == null) {
            return null;
        }
        return dao().findFirst(context, Calendars._ID + "=?", new String[]{String.valueOf(calendarId)}, null);
    }

    /**
     * The calendar new events go to by default: the first writable, visible calendar, one of the
     * account's own calendars first. Null when there is none.
     */
    public static GcalContract.Calendar loadCalendar(Context context) {
        return dao().findFirst(context,
                Calendars.CALENDAR_ACCESS_LEVEL + ">=? AND " + Calendars.VISIBLE + "=?",
                new String[]{String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR), "1"},
                "(" + Calendars.OWNER_ACCOUNT + "=" + Calendars.ACCOUNT_NAME + ") DESC, " + Calendars._ID);
    }

    /**
     * All the device's calendars.
     */
    public static EntityCursor<GcalContract.Calendar> queryCalendars(Context context) {
        return dao().query(context, null, null, Calendars._ID);
    }
}
