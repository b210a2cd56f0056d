package com.quatefen.sdk_db.dao.base;

import android.database.Cursor;

/**
 * Cursorからエンティティを作成するハンドラクラス。
 */
public interface EntityHandler<T> {
    /**
     * データを解析してエンティティに設定する。
     * @param cursor データ。
     * @param res 設定するエンティティ。
     */
    public void readFromCursor(Cursor cursor, T res);

    /**
     * ハンドラが提供しているカラム群を取得する。
     *
     * @return カラム群。
     */
    public String[] getColumns();

    /**
     * 新しいエンティティを生成する。
     *
     * @return エンティティ。
     */
    public T createEntity();
}
