/*
 * Checked exception that carries a non-null HttpResponseException from a failed API call and
 * returns it from both getCause and getHttpResponseException.
 */
package com.quatefen.sdk_common.http;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.Preconditions;

/**
 * API連携エラー
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 2274964293537243570L;

    /**
     * コンストラクタ
     */
    public ApiException(HttpResponseException cause) {
        // checkNotNull rejects a null cause, so the cast in getHttpResponseException always sees
        // the wrapped response exception.
        super(Preconditions.checkNotNull(cause));
    }

    @Override
    public Throwable getCause() {
        return getHttpResponseException();
    }

    /**
     * API連携エラーの原因となったレスポンス例外を取得する
     *
     * @return API連携エラーの原因となったレスポンス例外
     */
    public HttpResponseException getHttpResponseException() {
        return (HttpResponseException) super.getCause();
    }
}
