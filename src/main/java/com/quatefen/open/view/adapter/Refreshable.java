/*
 * Reload hook; MultiListAdapter calls it on resume or pause when no other hook applies.
 */
package com.quatefen.open.view.adapter;

public interface Refreshable {
    void refresh();
}
