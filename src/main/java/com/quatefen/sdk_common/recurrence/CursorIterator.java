package com.quatefen.sdk_common.recurrence;

import android.database.Cursor;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.values.DateValue;

public abstract class CursorIterator extends com.quatefen.sdk_common.CursorIterator<DateValue> implements RecurrenceIterator {

    public CursorIterator(Cursor cursor) {
        super(cursor);
    }


    /**
     * Stops at the first value that compares at or after until; next() then reads the current row
     * again without moving the cursor.
     */
    @Override
    public void advanceTo(DateValue until) {
        while (this.hasNext()) {
            DateValue d = this.fromCursor(this.cursor);
            int i = d.compareTo(until);
            if (i >= 0) {
                break;
            }
        }
    }

    protected abstract DateValue fromCursor(Cursor cursor);

    @Override
    public DateValue next() {
        // Read from the cursor's current row.
        return this.fromCursor(this.cursor);
    }
}
