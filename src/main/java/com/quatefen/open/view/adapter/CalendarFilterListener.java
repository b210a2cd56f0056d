package com.quatefen.open.view.adapter;

import com.quatefen.open.define.CalendarId;

import java.util.List;

/**
 * カレンダー絞り込みイベント通知インタフェース
 */
public interface CalendarFilterListener {
    /**
     * フィルタ対象カレンダをセットする
     * @param calendarIds フィルタ対象カレンダリスト
     */
    void setCalendars(List<CalendarId> calendarIds);
}
