/*
 * Cursor release hook; MultiListAdapter.releaseCursor calls it on each implementing section.
 */
package com.quatefen.open.view.adapter;

public interface CursorReleasable {
    void releaseCursor();
}
