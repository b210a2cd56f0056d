package com.quatefen.sdk_provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.TimeUtils2;
import com.quatefen.sdk_common.recurrence.RecurrenceProcessor;
import com.quatefen.sdk_common.recurrence.RecurrenceSet;
import com.quatefen.sdk_db.QuatefenContract;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Fills event_instances: one row per occurrence of each timed event that overlaps a time range.
 * A repeating event gets one row per occurrence of its recurrence rule, except the occurrences
 * that are cancelled (cancelled_events) or replaced by an exception event (an event whose
 * recurring_parent_id names it); every other event gets one row for itself. An occurrence keeps
 * the event's duration and its begin/end minutes of day.
 */
public class EventInstanceExpander {
    private static final String TAG = "EventInstanceExpander";

    /** The event columns an expansion reads. */
    static final String[] EVENT_COLUMNS = {
            "_id", "begin", "end", "begin_timezone", "end_timezone", "begin_day", "end_day", "begin_minute", "end_minute",
            "recurrence", "calendar_scale", "recurring_parent_id", "counter_down_since_ago"
    };

    protected final SQLiteOpenHelper dbHelper;
    protected final InstanceRangeStore rangeStore;

    public EventInstanceExpander(SQLiteOpenHelper dbHelper, InstanceRangeStore rangeStore) {
        this.dbHelper = dbHelper;
        this.rangeStore = rangeStore;
    }

    /** Table the expander writes. */
    protected String getTableName() {
        return "event_instances";
    }

    /**
     * Adds the instances of every event that overlap [begin, end]. An instance already present
     * (same event and begin) is replaced, so adjacent ranges can be expanded one after the other.
     */
    public void expandInstances(long begin, long end, String timezone) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("events", EVENT_COLUMNS, "begin IS NOT NULL AND begin<=? AND (recurrence IS NOT NULL AND recurrence<>'' OR ifnull(end, begin)>=CAST(? AS INTEGER))",
                new String[]{String.valueOf(end), String.valueOf(begin)}, null, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, values);
                expandEvent(db, values, c.getLong(0), begin, end);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Rebuilds the instances of one event after it was inserted or changed, within the range that
     * is currently expanded. values holds the event's columns. An exception event also rebuilds its
     * parent, whose occurrence it replaces.
     */
    public void updateInstances(ContentValues values, long eventId, boolean isNew, SQLiteDatabase db) {
        if (!isNew) {
            db.delete(getTableName(), "event_id=?", new String[]{String.valueOf(eventId)});
        }
        QuatefenContract.CalendarMetadata metadata = rangeStore.readMetadata();
        if (metadata.minInstance == null || metadata.maxInstance == null) {
            // nothing expanded yet: the first query expands everything
            return;
        }
        if (values != null && values.getAsLong("begin") != null) {
            expandEvent(db, values, eventId, metadata.minInstance, metadata.maxInstance);
        }
        Long parentId = values == null ? null : values.getAsLong("recurring_parent_id");
        if (parentId != null && parentId != eventId) {
            rebuildEvent(db, parentId, metadata.minInstance, metadata.maxInstance);
        }
    }

    /** Drops and expands again the instances of the event with the given id. */
    protected void rebuildEvent(SQLiteDatabase db, long eventId, long begin, long end) {
        db.delete(getTableName(), "event_id=?", new String[]{String.valueOf(eventId)});
        Cursor c = db.query("events", EVENT_COLUMNS, "_id=?", new String[]{String.valueOf(eventId)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, values);
                if (values.getAsLong("begin") != null) {
                    expandEvent(db, values, eventId, begin, end);
                }
            }
        } finally {
            c.close();
        }
    }

    /** Writes the instances of one event that overlap [rangeBegin, rangeEnd]. */
    protected void expandEvent(final SQLiteDatabase db, final ContentValues event, final long eventId,
            final long rangeBegin, final long rangeEnd) {
        final Long begin = event.getAsLong("begin");
        if (begin == null) {
            return;
        }
        final Long endValue = event.getAsLong("end");
        final long duration = endValue == null ? 0L : Math.max(0L, endValue - begin);
        final String beginTimezone = event.getAsString("begin_timezone");
        final String endTimezone = TextUtils.isEmpty(event.getAsString("end_timezone"))
                ? beginTimezone : event.getAsString("end_timezone");
        final Integer beginDay = event.getAsInteger("begin_day");
        final Integer endDay = event.getAsInteger("end_day");
        final Integer beginMinute = event.getAsInteger("begin_minute");
        final Integer endMinute = event.getAsInteger("end_minute");
        final String recurrence = event.getAsString("recurrence");

        if (TextUtils.isEmpty(recurrence)) {
            if (begin <= rangeEnd && begin + duration >= rangeBegin) {
                writeInstance(db, eventId, begin, begin + duration, beginTimezone, endTimezone, beginDay, endDay, beginMinute, endMinute, 0);
            }
            return;
        }

        final Set<Long> excluded = findReplacedOccurrences(db, eventId);
        RecurrenceSet recurrenceSet = new RecurrenceSet(event.getAsString("calendar_scale"), recurrence);
        if (!recurrenceSet.isValidRecurrence()) {
            // an unknown rule: only the first occurrence is known
            if (begin <= rangeEnd && begin + duration >= rangeBegin) {
                writeInstance(db, eventId, begin, begin + duration, beginTimezone, endTimezone, beginDay, endDay, beginMinute, endMinute, 0);
            }
            return;
        }
        try {
            new RecurrenceProcessor().iterateInstances(begin, beginTimezone, recurrenceSet, null,
                    rangeBegin - duration > begin ? Long.valueOf(rangeBegin - duration) : null,
                    new RecurrenceProcessor.TimeCallback() {
                        @Override
                        public boolean accept(long occurrence) {
                            if (occurrence > rangeEnd) {
                                return false;
                            }
                            if (occurrence + duration >= rangeBegin && !excluded.contains(occurrence)) {
                                // occurrences keep the event's day span and minutes of day (which may pass 24:00)
                                int shift = julianDay(occurrence, beginTimezone) - julianDay(begin, beginTimezone);
                                writeInstance(db, eventId, occurrence, occurrence + duration, beginTimezone, endTimezone,
                                        beginDay, endDay, beginMinute, endMinute, shift);
                            }
                            return true;
                        }
                    }, false, null);
        } catch (ParseException e) {
            Log.w(TAG, "Can't expand the recurrence of event " + eventId + ": " + recurrence, e);
        }
    }

    /** Begins of the occurrences of a repeating event that are cancelled or replaced by an exception. */
    protected Set<Long> findReplacedOccurrences(SQLiteDatabase db, long eventId) {
        Set<Long> result = new HashSet<Long>();
        String[] args = {String.valueOf(eventId)};
        Cursor c = db.rawQuery("SELECT recurring_parent_begin FROM events WHERE recurring_parent_id=? AND recurring_parent_begin IS NOT NULL"
                + " UNION SELECT recurring_begin FROM cancelled_events WHERE event_id=? AND recurring_begin IS NOT NULL",
                new String[]{args[0], args[0]});
        try {
            while (c.moveToNext()) {
                result.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    protected void writeInstance(SQLiteDatabase db, long eventId, long begin, long end, String beginTimezone,
            String endTimezone, Integer beginDay, Integer endDay, Integer beginMinute, Integer endMinute, int dayShift) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("expand_begin", begin);
        values.put("expand_begin_day", beginDay != null ? beginDay + dayShift : julianDay(begin, beginTimezone));
        values.put("expand_begin_minute", beginMinute);
        values.put("expand_end", end);
        values.put("expand_end_day", endDay != null ? endDay + dayShift
                : beginDay != null && beginMinute == null ? beginDay + dayShift : julianDay(end, endTimezone));
        values.put("expand_end_minute", endMinute);
        putExtraValues(values, eventId, begin);
        db.delete(getTableName(), "event_id=? AND expand_begin=?", new String[]{String.valueOf(eventId), String.valueOf(begin)});
        db.insert(getTableName(), null, values);
    }

    /** Hook for the countdown instances, which carry more columns. */
    protected void putExtraValues(ContentValues values, long eventId, long begin) {
    }

    static int julianDay(long millis, String timezone) {
        TimeZone zone = TextUtils.isEmpty(timezone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
        return TimeUtils2.julianDayNumber(millis, zone.getOffset(millis));
    }
}
