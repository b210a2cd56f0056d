/*
 * Single callback; MultiListAdapter.onPause invokes it on sections that lack ListLifecycle.
 */
package com.quatefen.open.view.adapter;

public interface ActionCompletable {
    void onActionComplete();
}
