package com.quatefen.open.calendarset;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.model.ServiceType;
import com.quatefen.sdk_common.model.SubscriptionState;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes the app's own (cloud) calendars, their subscriptions and the stray calendars
 * of the services (holidays, weather, passport) through the calendar provider.
 */
public class CalendarRepository {

    private CalendarRepository() {
    }

    private static TableDao<QuatefenContract.Calendar> calendarDao() {
        return DaoManager.getDao(QuatefenContract.Calendar.class);
    }

    private static TableDao<QuatefenContract.StrayCalendar> strayDao() {
        return DaoManager.getDao(QuatefenContract.StrayCalendar.class);
    }

    private static TableDao<QuatefenContract.CalendarSubscription> subscriptionDao() {
        return DaoManager.getDao(QuatefenContract.CalendarSubscription.class);
    }

    private static int count(Context context, Uri uri, String selection, String[] args) {
        Cursor c = context.getContentResolver().query(uri, new String[]{"_id"}, selection, args, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * The calendar of the given row id, or null.
     */
    public static QuatefenContract.Calendar getCalendar(Context context, Long id) {
        if (id == null) {
            return null;
        }
        return calendarDao().findById(context, id.longValue());
    }

    public static QuatefenContract.Calendar findCalendar(Context context, Long id) {
        return getCalendar(context, id);
    }

    /**
     * The calendar that has the given cloud calendar id, or null.
     */
    public static QuatefenContract.Calendar findCalendar(Context context, String syncId) {
        if (TextUtils.isEmpty(syncId)) {
            return null;
        }
        return calendarDao().findFirst(context, "_sync_id=?", new String[]{syncId}, "_id");
    }

    /**
     * The user's main calendar (own and marked main), or null.
     */
    public static QuatefenContract.Calendar findMainCalendar(Context context) {
        return calendarDao().findFirst(context, "main=? AND mine=?", new String[]{"1", "1"}, "_id");
    }

    /**
     * Number of the app's calendars.
     */
    public static int countCalendars(Context context) {
        return count(context, CalendarDao.contentUri, null, null);
    }

    /**
     * Number of calendars that take part in the cloud sync: those known to the server or waiting
     * to be sent, and the subscribed and service calendars.
     */
    public static int countSyncCalendars(Context context) {
        return count(context, CalendarDao.contentUri, "_sync_id IS NOT NULL OR _sync_dirty<>0", null)
                + count(context, subscriptionDao().getContentUri(), "status IN (?,?)",
                        new String[]{SubscriptionState.PREPARATION.value(), SubscriptionState.SUBSCRIBING.value()})
                + count(context, strayDao().getContentUri(), "status IN (?,?)",
                        new String[]{SubscriptionState.PREPARATION.value(), SubscriptionState.SUBSCRIBING.value()});
    }

    /**
     * Notices come from the cloud, so they are there only while signed in.
     */
    public static boolean isNotificationAvailable(Context context) {
        return !TextUtils.isEmpty(CloudAccountStore.getAccountName(context));
    }

    /**
     * Stores the calendar's event tags (a JSON list) and marks the calendar for upload.
     */
    public static void updateTags(Context context, Long calendarId, List<String> tags) {
        if (calendarId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("event_tags", tags == null ? null : JsonUtils.toJson(new ArrayList<String>(tags)));
        values.put("_sync_dirty", 1);
        context.getContentResolver().update(CalendarDao.contentUri, values, "_id=?", new String[]{String.valueOf(calendarId)});
    }

    /**
     * Inserts or updates the calendar; returns its row id, or null when nothing was stored.
     */
    public static Long save(Context context, Long rowId, QuatefenContract.Calendar calendar) {
        TableDao<QuatefenContract.Calendar> dao = calendarDao();
        if (rowId == null) {
            Uri uri = dao.insert(context, calendar);
            return uri == null ? null : Long.valueOf(uri.getLastPathSegment());
        }
        int updated = dao.update(context, calendar, "_id=?", new String[]{String.valueOf(rowId)});
        return updated > 0 ? rowId : null;
    }

    /*
     * Subscriptions (calendars bought in the market).
     */

    public static EntityCursor<QuatefenContract.CalendarSubscription> querySubscription(Context context, String syncId) {
        return subscriptionDao().query(context, "sync_calendar_id=? AND status IN (?,?)",
                new String[]{syncId, SubscriptionState.PREPARATION.value(), SubscriptionState.SUBSCRIBING.value()}, "_id");
    }

    /**
     * Asks the sync to subscribe to a cloud calendar; returns the subscription's row id.
     */
    public static Long subscribeCalendar(Context context, String syncId, String productId) {
        return setSubscriptionState(context, syncId, productId, SubscriptionState.PREPARATION, true);
    }

    /**
     * Asks the sync to end a subscription; returns its row id, or null when there is none.
     */
    public static Long unsubscribeCalendar(Context context, String syncId, String productId) {
        return setSubscriptionState(context, syncId, productId, SubscriptionState.INTERRUPTED, false);
    }

    private static Long setSubscriptionState(Context context, String syncId, String productId, SubscriptionState state, boolean create) {
        if (TextUtils.isEmpty(syncId)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = subscriptionDao().getContentUri();
        Long rowId = null;
        Cursor c = resolver.query(uri, new String[]{"_id"}, "sync_calendar_id=?", new String[]{syncId}, "_id");
        try {
            if (c != null && c.moveToFirst()) {
                rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("status", state.value());
        if (productId != null) {
            values.put("product_id", productId);
        }
        if (rowId != null) {
            resolver.update(uri, values, "_id=?", new String[]{String.valueOf(rowId)});
            return rowId;
        }
        if (!create) {
            return null;
        }
        values.put("sync_calendar_id", syncId);
        values.put("_sync_account", CloudAccountStore.getAccountName(context));
        Uri inserted = resolver.insert(uri, values);
        return inserted == null ? null : Long.valueOf(inserted.getLastPathSegment());
    }

    /*
     * The provider answers with all the columns of a table, whatever the projection asks, so
     * columns are found by name.
     */

    /*
     * Stray calendars: the calendars of a service, each kept by its cloud calendar id.
     */

    public static EntityCursor<QuatefenContract.StrayCalendar> queryStrayCalendars(Context context, ServiceType type) {
        return strayDao().query(context, "stray_kind=? AND status IN (?,?)",
                new String[]{type.value(), SubscriptionState.PREPARATION.value(), SubscriptionState.SUBSCRIBING.value()}, "_id");
    }

    public static EntityCursor<QuatefenContract.StrayCalendar> queryStrayCalendar(Context context, String syncId) {
        return strayDao().query(context, "sync_calendar_id=? AND status IN (?,?)",
                new String[]{syncId, SubscriptionState.PREPARATION.value(), SubscriptionState.SUBSCRIBING.value()}, "_id");
    }

    public static QuatefenContract.StrayCalendar findStrayCalendar(Context context, ServiceType type, String syncId) {
        if (TextUtils.isEmpty(syncId)) {
            return null;
        }
        return strayDao().findFirst(context, "stray_kind=? AND sync_calendar_id=?", new String[]{type.value(), syncId}, "_id");
    }

    /**
     * Row id of the service's stray calendar entry, or null.
     */
    public static Long findStrayCalendarRowId(Context context, ServiceType type, String syncId) {
        return queryLong(context, "_id", type, syncId);
    }

    /**
     * Local calendar id of the service's calendar; null until the sync has fetched it.
     */
    public static Long findCalendarId(Context context, ServiceType type, String syncId) {
        return queryLong(context, "calendar_id", type, syncId);
    }

    private static Long queryLong(Context context, String column, ServiceType type, String syncId) {
        if (TextUtils.isEmpty(syncId)) {
            return null;
        }
        Cursor c = context.getContentResolver().query(strayDao().getContentUri(), new String[]{column},
                "stray_kind=? AND sync_calendar_id=?", new String[]{type.value(), syncId}, "_id");
        if (c == null) {
            return null;
        }
        try {
            int i = c.getColumnIndexOrThrow(column);
            return c.moveToFirst() && !c.isNull(i) ? c.getLong(i) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Makes the given cloud calendars the service's calendars: new ones are queued for the sync to
     * fetch, dropped ones are queued for it to remove. Null ids are skipped.
     */
    public static void saveStrayCalendars(Context context, ServiceType type, String[] syncIds) {
        Set<String> wanted = new LinkedHashSet<>();
        if (syncIds != null) {
            for (String id : syncIds) {
                if (!TextUtils.isEmpty(id)) {
                    wanted.add(id);
                }
            }
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = strayDao().getContentUri();
        Set<String> present = new LinkedHashSet<>();
        List<Long> dropped = new ArrayList<>();
        List<Long> revived = new ArrayList<>();
        Cursor c = resolver.query(uri, new String[]{"_id", "sync_calendar_id", "status"}, "stray_kind=?", new String[]{type.value()}, "_id");
        try {
            while (c != null && c.moveToNext()) {
                String id = c.getString(c.getColumnIndexOrThrow("sync_calendar_id"));
                SubscriptionState state = SubscriptionState.valueOfSelf(c.getString(c.getColumnIndexOrThrow("status")));
                boolean active = state == SubscriptionState.PREPARATION || state == SubscriptionState.SUBSCRIBING;
                long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
                if (wanted.contains(id)) {
                    present.add(id);
                    if (!active) {
                        revived.add(rowId);
                    }
                } else if (active) {
                    dropped.add(rowId);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        for (Long id : dropped) {
            ContentValues values = new ContentValues();
            values.put("status", SubscriptionState.INTERRUPTED.value());
            resolver.update(uri, values, "_id=?", new String[]{String.valueOf(id)});
        }
        for (Long id : revived) {
            ContentValues values = new ContentValues();
            values.put("status", SubscriptionState.PREPARATION.value());
            resolver.update(uri, values, "_id=?", new String[]{String.valueOf(id)});
        }
        for (String id : wanted) {
            if (!present.contains(id)) {
                ContentValues values = new ContentValues();
                values.put("stray_kind", type.value());
                values.put("sync_calendar_id", id);
                values.put("status", SubscriptionState.PREPARATION.value());
                resolver.insert(uri, values);
            }
        }
    }

    /**
     * Adds one cloud calendar to the service's calendars (keeping the others); returns the local
     * calendar id once the sync has fetched it, else null.
     */
    public static Long saveCalendar(Context context, ServiceType type, String syncId) {
        if (TextUtils.isEmpty(syncId)) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        Cursor raw = context.getContentResolver().query(strayDao().getContentUri(), new String[]{"sync_calendar_id"},
                "stray_kind=? AND status IN (?,?)",
                new String[]{type.value(), SubscriptionState.PREPARATION.value(), SubscriptionState.SUBSCRIBING.value()}, "_id");
        try {
            while (raw != null && raw.moveToNext()) {
                ids.add(raw.getString(raw.getColumnIndexOrThrow("sync_calendar_id")));
            }
        } finally {
            if (raw != null) {
                raw.close();
            }
        }
        if (!ids.contains(syncId)) {
            ids.add(syncId);
        }
        saveStrayCalendars(context, type, ids.toArray(new String[ids.size()]));
        return findCalendarId(context, type, syncId);
    }
}
