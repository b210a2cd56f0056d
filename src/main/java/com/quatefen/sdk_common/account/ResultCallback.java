package com.quatefen.sdk_common.account;

/**
 * 処理結果コールバック
 */
public abstract class ResultCallback {
    /**
     * Subclasses must implement this. It receives the Authorization header value the credential
     * supplies, e.g. "Bearer " plus the access token.
     */
    public abstract void onResult(String authorization);
}
