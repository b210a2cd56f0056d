/*
 * Reads occurrences of calendar events from the provider's Instances URI into Instance objects.
 * Queries go through getRangeUri, which appends the begin and end times to the URI as path
 * segments. InstanceRowHandler maps each row by its position in projection. fillValues and
 * applyValues convert between Instance and ContentValues over the same eight columns.
 */
package com.quatefen.open.google.calendar.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Instances;

import com.quatefen.open.google.calendar.GcalContract.Instance;
import com.quatefen.sdk_db.dao.base.EntityHandler;

import java.util.Set;

/**
 * Reads the system calendar provider's Instances (read-only): query through
 * {@link #getRangeUri(long, long)}.
 */
public class GcalInstanceDao extends SyncAdapterDao<Instance> {
    public static final Uri contentUri = Instances.CONTENT_URI;
    public static final String[] projection = {
        Instances._ID,
        Instances.BEGIN,
        Instances.END,
        Instances.EVENT_ID,
        Instances.START_DAY,
        Instances.END_DAY,
        Instances.START_MINUTE,
        Instances.END_MINUTE,
    };
    /**
     * One shared handler with no fields serves every query.
     */
    public static final InstanceRowHandler rowHandler = new InstanceRowHandler();

    @Override
    protected Uri getBaseUri() {
        return contentUri;
    }

    /**
     * The instances that overlap the given time range (milliseconds).
     */
    public static Uri getRangeUri(long begin, long end) {
        // Builds contentUri/begin/end; for example, begin 1000 and end 1001 give a path ending in
        // /1000/1001. ContentUris.appendId adds each long as a path segment, so begin must be
        // appended before end.
        Uri.Builder builder = contentUri.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        return builder.build();
    }

    @Override
    public String getTableName() {
        // There is no table name; queries use contentUri or a range URI built from it.
        return null;
    }

    @Override
    public String[] getColumns() {
        return projection;
    }

    @Override
    public EntityHandler<Instance> getHandler() {
        return rowHandler;
    }

    public static class InstanceRowHandler implements EntityHandler<Instance> {
        @Override
        public void readFromCursor(Cursor c, Instance instance) {
            // Indexes 0 to 7 follow projection. begin and end are times in milliseconds, while
            // startDay/endDay and startMinute/endMinute hold the provider's Julian day and
            // minute-of-day columns.
            instance.rowId = getLong(c, 0);
            instance.begin = getLong(c, 1);
            instance.end = getLong(c, 2);
            instance.eventId = getLong(c, 3);
            instance.startDay = getInt(c, 4);
            instance.endDay = getInt(c, 5);
            instance.startMinute = getInt(c, 6);
            instance.endMinute = getInt(c, 7);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public Instance createEntity() {
            return new Instance();
        }
    }

    @Override
    public ContentValues fillValues(Instance instance, ContentValues values, boolean onlyNotNull) {
        // Delegates to the four-argument form with a null field set.
        return fillValues(instance, values, onlyNotNull, null);
    }

    @Override
    public ContentValues fillValues(Instance instance, ContentValues values, boolean onlyNotNull, Set<String> fields) {
        // _ID is added only when rowId is set, and it is passed with onlyNotNull as true.
        if (instance.rowId != null) {
            put(values, Instances._ID, instance.rowId, true, fields);
        }
        put(values, Instances.BEGIN, instance.begin, onlyNotNull, fields);
        put(values, Instances.END, instance.end, onlyNotNull, fields);
        put(values, Instances.EVENT_ID, instance.eventId, onlyNotNull, fields);
        put(values, Instances.START_DAY, instance.startDay, onlyNotNull, fields);
        put(values, Instances.END_DAY, instance.endDay, onlyNotNull, fields);
        put(values, Instances.START_MINUTE, instance.startMinute, onlyNotNull, fields);
        put(values, Instances.END_MINUTE, instance.endMinute, onlyNotNull, fields);
        return values;
    }

    @Override
    public Instance applyValues(Instance instance, ContentValues values) {
        // Only keys present in values overwrite a field, and a present key with null sets its
        // field to null. The columns are the same eight that fillValues writes.
        if (values.containsKey(Instances._ID)) instance.rowId = values.getAsLong(Instances._ID);
        if (values.containsKey(Instances.BEGIN)) instance.begin = values.getAsLong(Instances.BEGIN);
        if (values.containsKey(Instances.END)) instance.end = values.getAsLong(Instances.END);
        if (values.containsKey(Instances.EVENT_ID)) instance.eventId = values.getAsLong(Instances.EVENT_ID);
        if (values.containsKey(Instances.START_DAY)) instance.startDay = values.getAsInteger(Instances.START_DAY);
        if (values.containsKey(Instances.END_DAY)) instance.endDay = values.getAsInteger(Instances.END_DAY);
        if (values.containsKey(Instances.START_MINUTE)) instance.startMinute = values.getAsInteger(Instances.START_MINUTE);
        if (values.containsKey(Instances.END_MINUTE)) instance.endMinute = values.getAsInteger(Instances.END_MINUTE);
        return instance;
    }
}
