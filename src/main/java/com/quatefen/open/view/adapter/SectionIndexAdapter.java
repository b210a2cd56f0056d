/*
 * SectionIndexer that also accepts its first-row offset within the combined list.
 */
package com.quatefen.open.view.adapter;

import android.widget.SectionIndexer;

public interface SectionIndexAdapter extends SectionIndexer {
    void setPosition(int position);
}
