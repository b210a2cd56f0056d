/*
 * Placeholder list row that holds no data and has no sort key.
 */
package com.quatefen.open.view.datalist;

/**
 * 空のアイテム
 */
public class EmptyItem implements DataListItem {
    public EmptyItem() {
        super();
    }

    @Override
    public Long getSortKey() {
        return null;
    }
}
