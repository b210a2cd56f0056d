/*
 * Expand and collapse contract for an item that records its parent item.
 */
package com.quatefen.open.view.adapter;

public interface ExpandableItem {
    void setParent(ExpandableItem item);
    boolean isExpanded();
    void expand();
    void collapse();
    boolean isCollapsible();
    boolean isEmpty2();
}
