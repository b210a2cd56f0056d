/*
 * Iterates Cursor rows: the constructor rewinds before the first row and hasNext advances, so
 * next() reads the current row and an extra hasNext call skips one.
 */
package com.quatefen.sdk_common;

import android.database.Cursor;

import java.util.Iterator;

/**
 * Cursor用のオブジェクトIterator<br>
 *
 * @param <E>
 */
public abstract class CursorIterator<E> implements Iterator<E> {
    protected final Cursor cursor;

    public CursorIterator(Cursor cursor) {
        this.cursor = cursor;
        this.cursor.moveToPosition(-1);
    }

    @Override
    public boolean hasNext() {
        return cursor.moveToNext();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove()");
    }
}
