package com.quatefen.open.view.adapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * An adapter whose rows fall into sections, each shown under its own sticky header view, and
 * that reloads its rows on request (refresh).
 */
public interface SectionedAdapter extends StickyListHeadersAdapter, Refreshable {
}
