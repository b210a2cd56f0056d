package com.quatefen.sdk_common.http;

import android.content.Context;
import android.util.Log;

import com.google.a.a.c.f;
import com.google.a.a.c.i;
import com.google.a.a.c.j;
import com.google.a.a.c.k;
import com.google.a.a.c.l;
import com.google.a.a.c.m;
import com.google.a.a.c.n;
import com.google.a.a.c.o;
import com.google.a.a.c.p;
import com.google.a.a.c.t;
import com.google.a.a.c.u;
import com.quatefen.sdk_common.AppBuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * 通信オプション
 */
public class CloudHttpTransport implements i, k, o, u {
    protected final String tag = getClass().getSimpleName();

    protected final t httpTransport;
    protected final Context context;
    public int connectTimeout;
    public int readTimeout;
    public int writeTimeout;

    public CloudHttpTransport(AppContext context) throws IOException, ServiceRuntimeException {
        // The transport is created once per instance, and shutdown releases it.
        this.httpTransport = com.google.a.a.b.a.a.a_2.a();
        if (AppBuildConfig.debugEnabled) {
            Log.d(tag, String.format("selected http transport : %s", httpTransport.getClass().getName()));
        }

        this.context = context;
        this.connectTimeout = AppBuildConfig.cloudServiceDefaultConnTimeout;
        this.readTimeout =  AppBuildConfig.cloudServiceDefaultReadTimeout;
        this.writeTimeout =  AppBuildConfig.cloudServiceDefaultRetry;
    }

    public n createRequestFactory() {
        return httpTransport.a(this);
    }

    public void shutdown() throws IOException {
        httpTransport.c();
    }

    @Override
    public void a(final m req) throws IOException {
        // The casts pick the matching overload of a. This class implements i, k and u, so one
        // object serves all three roles on every request.
        req.a((i) this);
        req.a((u) this);
        req.a((k) this);
        // Timeouts are copied from the fields on each request, so changes to the public fields
        // affect only requests built afterward.
        req.a(this.connectTimeout);
        req.b(this.readTimeout);
        req.c(this.writeTimeout);
    }

    /**
     * Does nothing unless debug is on. It then logs method, URL and headers, and decodes bodies
     * only for JSON and text types, using the declared charset or else UTF-8.
     */
    @Override
    public void b(final m req) throws IOException {
        if (AppBuildConfig.debugEnabled) {
            j headers = req.f();
            Log.d(tag, String.format("%s %s", req.a(), req.b().g()));
            for (Map.Entry entry : headers.entrySet()) {
                Log.d(tag, String.format("%s: %s", entry.getKey(), entry.getValue()));
            }
            Log.d(tag, "");

            f content = req.c();
            if (content != null) {
                Log.d(tag, String.format("Content-Type: %s", content.c()));
                if (content.c() != null && (
                        content.c().startsWith("application/json") ||
                        content.c().startsWith("text/")
                    )) {
                    Charset charset = new l(content.c()).d();
                    if (charset == null) {
                        charset = Charset.forName("utf-8");
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The body is written into a buffer for logging, separately from sending.
                    content.a(out);
                    Log.d(tag, new String(out.toByteArray(), charset.name()));
                }
            }
        }
    }

    @Override
    public boolean a(final m request, final p response, boolean supportsRetry) throws IOException {
        if (AppBuildConfig.debugEnabled) {
            Log.e(tag, String.format(" > %d %s", response.e(), response.f()));
        }
        return false;
    }

    @Override
    public boolean a(final m request, boolean retry) throws IOException {
        if (AppBuildConfig.debugEnabled) {
            Log.d(tag, String.format("<<<<< I/O ERROR DETECTED. %s. >>>>>", retry ? "RETRY" : "BREAK"));
        }
        return retry;
    }
}
