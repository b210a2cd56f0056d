package com.quatefen.sdk_provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Fills countdown_event_instances: for every event with a countdown (counter_down_since_ago set),
 * the next occurrence that has not ended yet at the access time. visible_begin is the time from
 * which the countdown shows: counter_down_since_ago milliseconds before the occurrence, or always
 * (null) when it is 0.
 */
public class CountdownInstanceExpander extends EventInstanceExpander {
    /** Look-ahead for the next occurrence of a repeating event. */
    private static final long SEARCH_SPAN = 400L * 24 * 60 * 60 * 1000;

    private final ThreadLocal<Long> countdownSince = new ThreadLocal<Long>();
    private final ThreadLocal<Boolean> found = new ThreadLocal<Boolean>();

    public CountdownInstanceExpander(SQLiteOpenHelper dbHelper, InstanceRangeStore rangeStore) {
        super(dbHelper, rangeStore);
    }

    @Override
    protected String getTableName() {
        return "countdown_event_instances";
    }

    /** Brings the countdown instance of every countdown event up to accessTime. */
    public void expandInstances(long accessTime, String timezone) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("events", EVENT_COLUMNS, "begin IS NOT NULL AND counter_down_since_ago IS NOT NULL", null, null, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, values);
                expandCountdown(db, values, c.getLong(0), accessTime);
            }
        } finally {
            c.close();
        }
    }

    @Override
    public void updateInstances(ContentValues values, long eventId, boolean isNew, SQLiteDatabase db) {
        db.delete(getTableName(), "event_id=?", new String[]{String.valueOf(eventId)});
        if (values != null && values.getAsLong("begin") != null && values.getAsLong("counter_down_since_ago") != null) {
            expandCountdown(db, values, eventId, System.currentTimeMillis());
        }
        Long parentId = values == null ? null : values.getAsLong("recurring_parent_id");
        if (parentId != null && parentId != eventId) {
            // an exception event replaces one of its parent's occurrences: the parent counts down again
            db.delete(getTableName(), "event_id=?", new String[]{String.valueOf(parentId)});
            expandInstances(System.currentTimeMillis(), null);
        }
    }

    private void expandCountdown(SQLiteDatabase db, ContentValues event, long eventId, long accessTime) {
        Cursor current = db.query(getTableName(), new String[]{"expand_end"}, "event_id=?",
                new String[]{String.valueOf(eventId)}, null, null, null);
        try {
            if (current.moveToFirst() && current.getLong(0) >= accessTime) {
                // the instance still counts down
                return;
            }
        } finally {
            current.close();
        }
        db.delete(getTableName(), "event_id=?", new String[]{String.valueOf(eventId)});
        countdownSince.set(event.getAsLong("counter_down_since_ago"));
        found.set(Boolean.FALSE);
        try {
            expandEvent(db, event, eventId, accessTime, accessTime + SEARCH_SPAN);
        } finally {
            countdownSince.remove();
            found.remove();
        }
    }

    @Override
    protected void writeInstance(SQLiteDatabase db, long eventId, long begin, long end, String beginTimezone,
            String endTimezone, Integer beginDay, Integer endDay, Integer beginMinute, Integer endMinute, int dayShift) {
        if (Boolean.TRUE.equals(found.get())) {
            // only the next occurrence counts down
            return;
        }
        found.set(Boolean.TRUE);
        super.writeInstance(db, eventId, begin, end, beginTimezone, endTimezone, beginDay, endDay, beginMinute, endMinute, dayShift);
    }

    @Override
    protected void putExtraValues(ContentValues values, long eventId, long begin) {
        Long since = countdownSince.get();
        values.put("visible_begin", since == null || since <= 0L ? null : Long.valueOf(begin - since));
    }
}
