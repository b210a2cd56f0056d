/*
 * Single boolean query that reports whether selection is currently enabled.
 */
package com.quatefen.open.view.adapter;

public interface Selectable {
    boolean isSelectionEnabled();
}
