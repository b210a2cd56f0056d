package com.quatefen.sdk_common.account;

/**
 * 処理結果コールバック
 */
public abstract class ResultCallback {
    /**
     * Subclasses must implement this. It receives the account name the result concerns.
     */
    public abstract void onResult(String accountName);
}
