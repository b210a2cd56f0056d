// Stand-in for the Salesforce Mobile SDK: HttpAccess (the shared HTTP client).
package com.salesforce.androidsdk.auth;

import okhttp3.OkHttpClient;

public class HttpAccess {
    public static final HttpAccess DEFAULT = new HttpAccess();

    private final OkHttpClient client = new OkHttpClient();

    public OkHttpClient getOkHttpClient() {
        return client;
    }
}
