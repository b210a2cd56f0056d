package com.quatefen.open.view.datalist;

/**
 * リストデータ
 */
public interface DataListItem {
    /**
     * 並び順のキーとなるIDを取得する。
     * @return キー
     */
    Long getSortKey();
}
