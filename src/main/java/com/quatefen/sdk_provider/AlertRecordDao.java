package com.quatefen.sdk_provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.EntityHandler;
import com.quatefen.sdk_db.dao.base.TableDao;
import com.quatefen.sdk_provider.alarm.AlertRecord;

import java.util.Set;

/**
 * Reads the display settings of a calendar from the provider's calendarsetdata/fromcalendar
 * URI: calendar_sets joined with their sub sets and sub set tags. Each row becomes an AlertRecord
 * whose fields carry these columns: location = sub set service id, endTime = sub set calendar id,
 * allDay = sub set visible, alarmTime = sub set color, dismissed = tag visible, description = tag,
 * reminderMinutes = tag color; enabled, title and eventId hold the set's visible, service id and
 * calendar id, startTime and duration the sub set and tag row ids. Read only.
 */
public class AlertRecordDao extends TableDao<AlertRecord> {
    public static final String[] PROJECTION = {
            "_id", "main_visible", "main_service_id", "main_calendar_id",
            "sub_id", "sub_visible", "sub_service_id", "sub_calendar_id", "sub_color",
            "tag_id", "tag_visible", "tag_tag", "tag_color"
    };

    private static final EntityHandler<AlertRecord> HANDLER = new EntityHandler<AlertRecord>() {
        @Override
        public void readFromCursor(Cursor c, AlertRecord r) {
            r.rowId = c.isNull(0) ? null : c.getLong(0);
            r.enabled = c.isNull(1) ? null : c.getInt(1) != 0;
            r.title = c.isNull(2) ? null : c.getString(2);
            r.eventId = c.isNull(3) ? null : c.getLong(3);
            r.startTime = c.isNull(4) ? null : c.getLong(4);
            r.allDay = c.isNull(5) ? null : c.getInt(5) != 0;
            r.location = c.isNull(6) ? null : c.getString(6);
            r.endTime = c.isNull(7) ? null : c.getLong(7);
            r.alarmTime = c.isNull(8) ? null : c.getInt(8);
            r.duration = c.isNull(9) ? null : c.getLong(9);
            r.dismissed = c.isNull(10) ? null : c.getInt(10) != 0;
            r.description = c.isNull(11) ? null : c.getString(11);
            r.reminderMinutes = c.isNull(12) ? null : c.getInt(12);
        }

        @Override
        public String[] getColumns() {
            return PROJECTION;
        }

        @Override
        public AlertRecord createEntity() {
            return new AlertRecord();
        }
    };

    @Override
    public Uri getContentUri() {
        return Uri.parse("content://" + QuatefenContract.authority + "/calendarsetdata");
    }

    /** The settings rows of one calendar. */
    public Uri getContentUri(String serviceId, Long calendarId) {
        return getContentUri().buildUpon().appendPath("fromcalendar").appendPath(serviceId)
                .appendPath(String.valueOf(calendarId)).build();
    }

    public Uri contentUriFor(String serviceId, Long calendarId) {
        return getContentUri(serviceId, calendarId);
    }

    @Override
    public String getTableName() {
        return "calendar_sets";
    }

    @Override
    public String[] getColumns() {
        return PROJECTION;
    }

    @Override
    public EntityHandler<AlertRecord> getHandler() {
        return HANDLER;
    }

    @Override
    public AlertRecord applyValues(AlertRecord res, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public ContentValues fillValues(AlertRecord entity, ContentValues values, boolean id) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public ContentValues fillValues(AlertRecord entity, ContentValues values, boolean id, Set<String> dirtys) {
        throw new UnsupportedOperationException("read only");
    }
}
