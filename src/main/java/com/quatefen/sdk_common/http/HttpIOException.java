/*
 * IOException subtype for HTTP failures, built empty or around a cause.
 */
package com.quatefen.sdk_common.http;

import java.io.IOException;

/**
 * HTTP I/O例外
 */
public class HttpIOException extends IOException {
    private static final long serialVersionUID = -2919356194608540634L;

    public HttpIOException() {
    }

    public HttpIOException(final Throwable t) {
        super(t);
    }
}
