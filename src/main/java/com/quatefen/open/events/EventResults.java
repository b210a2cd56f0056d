package com.quatefen.open.events;

/**
 * 予定の処理結果を定数化します。
 */
public interface EventResults {
    /**
     * 処理結果
     */
    enum Outcome {
        /** 正常終了 */
        SUCCESS,
        /** 処理失敗 */
        FAILURE,
        /** 登録上限超過エラー */
        FAILURE_USER_QUOTA_OVERFLOW,
    }
}
