/*
 * List row for a section header. DataListBuilder sets its title, the events it groups, a running
 * index and julianDay; it has no sort key.
 */
package com.quatefen.open.view.datalist;

import com.quatefen.sdk_db.event.EventData;

import java.util.List;

/**
 * セクション（To Do や 今日など）ヘッダ
 */
public class SectionHeaderItem implements DataListItem {
    /**
     * タイトル
     */
    public String title;

    /**
     * セクションに含まれるアイテム
     */
    public List<EventData> items;

    public long index;

    public Integer julianDay;

    public SectionHeaderItem() {
    }

    @Override
    public Long getSortKey() {
        return null;
    }
}
