package com.quatefen.open.view.adapter;

/**
 * A section adapter inside a merged list, told the row offset at which its own rows start.
 */
public interface OffsetAdapter extends SectionIndexAdapter {
}
