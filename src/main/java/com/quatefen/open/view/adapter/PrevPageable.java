package com.quatefen.open.view.adapter;

/**
 * Marks an adapter that loads further pages before its first row.
 */
public interface PrevPageable {
}
