/*
 * Unchecked exception for service failures, with an optional detail message.
 */
package com.quatefen.sdk_common.http;

/**
 * サービス実行時例外
 */
public class ServiceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 9036489665905094555L;

    public ServiceRuntimeException() {
    }

    public ServiceRuntimeException(String detailMessage) {
        super(detailMessage);
    }

}
