package com.quatefen.open.view.adapter;

/**
 * Implemented by adapters that MainListAdapter passes the side menu date to.
 */
public interface SelectedDateAware {
    /**
     * サイドメニューの選択日をセットする
     * @param selectedDate 選択日Julian Day（選択日がないの場合、今日のJulian Day）
     */
    void setSelectedDate(Integer selectedDate);
}
