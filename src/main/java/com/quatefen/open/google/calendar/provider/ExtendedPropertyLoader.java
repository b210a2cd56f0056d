package com.quatefen.open.google.calendar.provider;

import android.content.Context;
import android.provider.CalendarContract.ExtendedProperties;
import android.util.Pair;

import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.GcalEventConverter;
import com.quatefen.open.google.calendar.dao.GcalExtendedPropertiesDao;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;

import java.util.HashMap;
import java.util.Map;

/**
 * Extended properties of events in the system calendar provider; the app keeps an event's icon
 * and mark there.
 */
public class ExtendedPropertyLoader {
    /** Property holding the icon and mark. */
    public static final String ICON_MARK = "com.quatefen.open/iconmark";
    /** Same, as written by earlier versions. */
    public static final String ICON_MARK_OLD = "_quatefen_iconmark";

    private ExtendedPropertyLoader() {
    }

    public static GcalContract.ExtendedProperties loadProperty(Context context, Long eventId, String name) {
        if (eventId == null) {
            return null;
        }
        GcalExtendedPropertiesDao dao = DaoManager.getDao(GcalContract.ExtendedProperties.class);
        return dao.findFirst(context, ExtendedProperties.EVENT_ID + "=? AND " + ExtendedProperties.NAME + "=?",
                new String[]{String.valueOf(eventId), name}, ExtendedProperties._ID);
    }

    /**
     * Inserts or updates the property. The provider accepts this only from a sync adapter, so
     * the calendar's account is given.
     */
    public static void saveProperty(Context context, GcalContract.ExtendedProperties property, String accountName, String accountType) {
        GcalExtendedPropertiesDao dao = new GcalExtendedPropertiesDao();
        dao.setAccount(accountName, accountType);
        if (property.rowId == null) {
            dao.insert(context, property);
        } else {
            dao.update(context, property, ExtendedProperties._ID + "=?", new String[]{String.valueOf(property.rowId)});
        }
    }

    /**
     * Icons and marks of all events that have one, by event id.
     */
    public static Map<Long, Pair<EventIcon, EventMark>> loadEventIcons(Context context) {
        Map<Long, Pair<EventIcon, EventMark>> map = new HashMap<>();
        GcalExtendedPropertiesDao dao = DaoManager.getDao(GcalContract.ExtendedProperties.class);
        EntityCursor<GcalContract.ExtendedProperties> cursor = dao.query(context,
                ExtendedProperties.NAME + " IN (?,?)", new String[]{ICON_MARK_OLD, ICON_MARK}, ExtendedProperties._ID);
        try {
            while (cursor != null && cursor.moveToNext()) {
                GcalContract.ExtendedProperties property = cursor.getEntity();
                Pair<EventIcon, EventMark> value = GcalEventConverter.parseIconMark(property);
                // a new-style value replaces an old-style one of the same event
                if (value != null && (!map.containsKey(property.eventId) || ICON_MARK.equals(property.name))) {
                    map.put(property.eventId, value);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }
}
