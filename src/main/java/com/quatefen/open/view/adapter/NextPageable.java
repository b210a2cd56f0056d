package com.quatefen.open.view.adapter;

/**
 * Marks an adapter that loads further pages after its last row.
 */
public interface NextPageable {
}
