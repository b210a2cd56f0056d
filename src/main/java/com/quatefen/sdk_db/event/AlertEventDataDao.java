/*
 * Reads event instances together with their alert rows from a provider path under
 * EventAlertDao.CONTENT_URI. Its projection and columnMap extend EventDataDao's: the 72 event
 * columns come first and three alert columns follow. A cursor queried in that order is filled in
 * two passes. EventDataDao's row handler reads the shared prefix, then this class's handler reads
 * the tail. The dao and its handler report the same combined projection.
 */
package com.quatefen.sdk_db.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.dao.EventAlertDao;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AlertEventDataDao extends TableDao<AlertEventData> {
    /**
     * Built once at class load from EventAlertDao.CONTENT_URI plus a trailing withevent path
     * segment; getContentUri hands out this same instance on every call.
     */
    public static final Uri contentUri = EventAlertDao.CONTENT_URI.buildUpon()
            .appendPath("withevent")
            .build();

    public AlertEventDataDao() {
    }
    /**
     * Alert-only columns appended after the event columns; their order here fixes alarmTimeIndex,
     * reminderMinutesIndex and statusIndex below.
     */
    private static final String[] alertColumns = new String[] {
            "alarm_time",
            "reminder_minutes",
            "status",
            };

    /**
     * The handler holds no fields, so this one instance serves every query.
     */
    public static final AlertEventDataRowHandler rowHandler = new AlertEventDataRowHandler();


    public static final String[] projection;
    static {
        // Size is the event column count plus three; with EventDataDao's 72 columns that is 75,
        // with event names at 0..71 and alert names at 72..74.
        projection = new String[EventDataDao.projection.length + alertColumns.length];
        System.arraycopy(EventDataDao.projection, 0, projection, 0, EventDataDao.projection.length);
        System.arraycopy(alertColumns, 0, projection, EventDataDao.projection.length, alertColumns.length);
    }

    /**
     * Derived from the event column count, so these positions move with EventDataDao's projection;
     * with 72 event columns they are 72, 73 and 74.
     */
    public static final int alarmTimeIndex          = EventDataDao.projection.length;
    public static final int reminderMinutesIndex    = EventDataDao.projection.length + 1;
    public static final int statusIndex             = EventDataDao.projection.length + 2;

    public static final Map<String, String> columnMap;
    static {
        // Copies the event column map. The puts for keys already present swap the event_instances
        // expressions for event_alerts ones, and LinkedHashMap keeps those keys in their original
        // place. The three alert keys are new and land at the end.
        Map<String, String> columns = new LinkedHashMap<>(EventDataDao.columnMap);
        columns.put("_id",                  "event_alerts._id");
        columns.put("event_id",             "event_alerts.event_id");
        columns.put("expand_begin",         "event_alerts.expand_begin");
        columns.put("expand_begin_day",     "event_alerts.expand_begin_day");
        columns.put("expand_begin_minute",  "event_alerts.expand_begin_minute");
        columns.put("expand_end",           "event_alerts.expand_end");
        columns.put("expand_end_day",       "event_alerts.expand_end_day");
        columns.put("expand_end_minute",    "event_alerts.expand_end_minute");
        columns.put("alarm_time",           "event_alerts.alarm_time");
        columns.put("reminder_minutes",     "event_alerts.reminder_minutes");
        columns.put("status",               "event_alerts.status");

        // Wrapped read-only because the map is a shared static.
        columnMap = Collections.unmodifiableMap(columns);
    }

    public static class AlertEventDataRowHandler implements EntityHandler<AlertEventData> {

        public AlertEventDataRowHandler() {
        }

        @Override
        public AlertEventData createEntity() {
            return new AlertEventData();
        }

        @Override
        public void readFromCursor(Cursor cursor, AlertEventData alertEventData) {
            // The event handler runs first and fills every event field from indexes 0..71,
            // including allDay. Only then are the alert fields read from the positions after the
            // event columns. The cursor must therefore follow this class's projection order.
            EventDataDao.rowHandler.readFromCursor(cursor, alertEventData);
            // A NULL alert column gives a null field rather than 0 or an empty string.
            alertEventData.alarmTime = cursor.isNull(alarmTimeIndex) ? null : cursor.getLong(alarmTimeIndex);
            alertEventData.reminderMinutes = cursor.isNull(reminderMinutesIndex) ? null : cursor.getInt(reminderMinutesIndex);
            alertEventData.status = cursor.isNull(statusIndex) ? null : cursor.getString(statusIndex);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public ContentValues fillValues(AlertEventData alertEventData, ContentValues contentValues, boolean isUpdate) {
        return null;
    }

    @Override
    public ContentValues fillValues(AlertEventData alertEventData, ContentValues contentValues, boolean isUpdate, Set<String> selectedColumns) {
        return null;
    }

    @Override
    public AlertEventData applyValues(AlertEventData alertEventData, ContentValues contentValues) {
        return null;
    }

    @Override
    public String[] getColumns() {
        return projection;
    }

    @Override
    public String getTableName() {
        return "";
    }

    @Override
    public EntityHandler<AlertEventData> getHandler() {
        return rowHandler;
    }
}
