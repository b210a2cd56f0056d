/*
 * Unchecked exception for transport failures, built empty or around a cause.
 */
package com.quatefen.sdk_common.http;

/**
 * トランスポート例外
 */
public class TransportRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 2628879399034098882L;

    public TransportRuntimeException() {
    }

    public TransportRuntimeException(final Throwable t) {
        super(t);
    }
}
