/*
 * List row for the date header above the day's stored event. It has no sort key; DataListBuilder
 * fills in its title, index and julianDay.
 */
package com.quatefen.open.view.datalist;

import com.quatefen.sdk_db.QuatefenContract;

import java.util.List;

/**
 * 日付ヘッダ
 */
public class DateHeaderItem implements DataListItem {
    /**
     * タイトル
     */
    public String title;

    public long index;

    public Integer julianDay;

    public List<QuatefenContract.PasonaEvent> events;

    public DateHeaderItem() {
    }

    @Override
    public Long getSortKey() {
        return null;
    }
}
