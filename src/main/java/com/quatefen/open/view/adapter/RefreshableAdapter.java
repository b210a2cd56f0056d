package com.quatefen.open.view.adapter;

/**
 * An adapter that reloads its rows on request (refresh) and after an action on the screen
 * has finished (onActionComplete).
 */
public interface RefreshableAdapter extends Refreshable, ActionCompletable {
}
