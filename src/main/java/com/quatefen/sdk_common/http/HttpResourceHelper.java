package com.quatefen.sdk_common.http;

/**
 * Helper of an API client for its HTTP resources; keeps the account context they are read with.
 */
public class HttpResourceHelper {

    private final AccountContext context;

    public HttpResourceHelper(AccountContext context) {
        this.context = context;
    }

    public AccountContext getContext() {
        return context;
    }
}
