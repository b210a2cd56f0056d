/*
 * NetworkException holding a server error text in a public field; nothing is passed to the
 * superclass constructor.
 */
package com.quatefen.sdk_common.http;

/**
 * エラーメッセージ
 */
public class ErrorMessage extends NetworkException {
    private static final long serialVersionUID = -2470684411664650508L;

    public final String message;

    public ErrorMessage(final String message) {
        this.message = message;
    }
}
