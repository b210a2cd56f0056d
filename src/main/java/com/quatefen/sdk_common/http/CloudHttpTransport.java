/*
 * Configures Google HTTP client requests over an Android-compatible HttpTransport. The factories
 * this class creates hand each new request to initialize, which installs this object as
 * interceptor, unsuccessful-response handler and I/O exception handler and applies the timeouts
 * and retry count. In debug builds intercept logs the method, URL, headers and any text or JSON
 * body before sending. handleResponse only logs and requests no retry, and handleIOException
 * passes the library's retry flag through; subclasses override these hooks.
 */
package com.quatefen.sdk_common.http;

import android.content.Context;
import android.util.Log;

import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpIOExceptionHandler;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.quatefen.sdk_common.AppBuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * 通信オプション
 */
public class CloudHttpTransport implements HttpExecuteInterceptor, HttpIOExceptionHandler, HttpRequestInitializer, HttpUnsuccessfulResponseHandler {
    protected final String tag = getClass().getSimpleName();

    protected final HttpTransport httpTransport;
    protected final Context context;
    /**
     * The timeouts are read in initialize, so a change affects only requests created afterwards.
     */
    public int connectTimeout;
    public int readTimeout;
    /**
     * Despite its name, this holds the retry count: it is set from the default retry value and
     * passed to setNumberOfRetries.
     */
    public int writeTimeout;

    public CloudHttpTransport(AppContext context) throws IOException, ServiceRuntimeException {
        // AndroidHttp chooses a transport implementation suited to the running platform version.
        this.httpTransport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        if (AppBuildConfig.debugEnabled) {
            Log.d(tag, String.format("selected http transport : %s", httpTransport.getClass().getName()));
        }

        this.context = context;
        this.connectTimeout = AppBuildConfig.cloudServiceDefaultConnTimeout;
        this.readTimeout =  AppBuildConfig.cloudServiceDefaultReadTimeout;
        this.writeTimeout =  AppBuildConfig.cloudServiceDefaultRetry;
    }

    public HttpRequestFactory createRequestFactory() {
        // Each call builds a new factory with this object as initializer; the transport itself is
        // shared.
        return httpTransport.createRequestFactory(this);
    }

    /** Same as {@link #createRequestFactory()}. */
    public HttpRequestFactory getRequestFactory() {
        return createRequestFactory();
    }

    public void shutdown() throws IOException {
        httpTransport.shutdown();
    }

    @Override
    public void initialize(final HttpRequest req) throws IOException {
        // This class implements the interceptor and both handlers, so one object serves all
        // three roles on every request.
        req.setInterceptor(this);
        req.setUnsuccessfulResponseHandler(this);
        req.setIOExceptionHandler(this);
        req.setConnectTimeout(this.connectTimeout);
        req.setReadTimeout(this.readTimeout);
        req.setNumberOfRetries(this.writeTimeout);
    }

    @Override
    public void intercept(final HttpRequest req) throws IOException {
        if (AppBuildConfig.debugEnabled) {
            HttpHeaders headers = req.getHeaders();
            Log.d(tag, String.format("%s %s", req.getRequestMethod(), req.getUrl().build()));
            for (Map.Entry entry : headers.entrySet()) {
                Log.d(tag, String.format("%s: %s", entry.getKey(), entry.getValue()));
            }
            Log.d(tag, "");

            HttpContent content = req.getContent();
            if (content != null) {
                Log.d(tag, String.format("Content-Type: %s", content.getType()));
                if (content.getType() != null && (
                        content.getType().startsWith("application/json") ||
                        content.getType().startsWith("text/")
                    )) {
                    // Decodes with the body's declared charset, or UTF-8 when none is given.
                    Charset charset = new HttpMediaType(content.getType()).getCharsetParameter();
                    if (charset == null) {
                        charset = Charset.forName("utf-8");
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Serializes the body into memory purely for the log.
                    content.writeTo(out);
                    Log.d(tag, new String(out.toByteArray(), charset.name()));
                }
            }
        }
    }

    @Override
    public boolean handleResponse(final HttpRequest request, final HttpResponse response, boolean supportsRetry) throws IOException {
        if (AppBuildConfig.debugEnabled) {
            Log.e(tag, String.format(" > %d %s", response.getStatusCode(), response.getStatusMessage()));
        }
        // Returning false means the library does not retry for a non-success status; subclasses
        // change this.
        return false;
    }

    @Override
    public boolean handleIOException(final HttpRequest request, boolean retry) throws IOException {
        if (AppBuildConfig.debugEnabled) {
            Log.d(tag, String.format("<<<<< I/O ERROR DETECTED. %s. >>>>>", retry ? "RETRY" : "BREAK"));
        }
        // Returns the library's retry flag unchanged, so the I/O retry decision stays with the
        // client library.
        return retry;
    }
}
