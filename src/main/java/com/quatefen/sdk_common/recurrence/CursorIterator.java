package com.quatefen.sdk_common.recurrence;

import android.database.Cursor;

import com.google.d.a.m;
import com.google.d.c.d;

public abstract class CursorIterator extends com.quatefen.sdk_common.CursorIterator implements m {

    public CursorIterator(Cursor cursor) {
        super(cursor);
    }


    /**
     * Stops at the first value that compares at or after until; a() then reads the current row
     * again without moving the cursor.
     */
    @Override
    public void a(d until) {
        while (this.hasNext()) {
            d d = this.fromCursor(this.cursor);
            int i = d.compareTo(until);
            if (i >= 0) {
                break;
            }
        }
    }

    @Override
    public d a() {
        return this.fromCursor(this.cursor);
    }

    protected abstract d fromCursor(Cursor cursor);

    @Override
    public Object next() {
        // Same value as a(), read from the cursor's current row.
        return a();
    }
}
