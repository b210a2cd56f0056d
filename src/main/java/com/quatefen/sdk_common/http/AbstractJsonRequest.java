/*
 * Base for JSON request classes: it holds an AppContext and a CloudHttpTransport, turns request
 * objects into UTF-8 JSON bodies with one shared Jackson mapper, and reads response bodies into
 * typed objects. parseResponse asks detectCharset for the decoding charset, which is the response
 * Content-Type charset when one is present and getCharset otherwise. In debug builds the reader is
 * wrapped in CapturingReader so the raw response text can be logged after parsing. Closing an
 * instance shuts down the transport it was given.
 */
package com.quatefen.sdk_common.http;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpResponse;
import com.quatefen.sdk_common.AppBuildConfig;

import java.io.Closeable;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * JSONパースサポート
 */
public abstract class AbstractJsonRequest implements Closeable {
    protected final String logTag = getClass().getSimpleName();

    /**
     * One mapper is shared by every subclass and instance; Jackson's ObjectMapper is thread-safe
     * once configured.
     */
    protected static final ObjectMapper jsonMapper = new ObjectMapper();
    public static final Charset utf8Charset = Charset.forName("utf-8");
    /**
     * The charset parameter matters: createContent reads it back to choose how to encode the body
     * string.
     */
    protected static final HttpMediaType jsonContentType = new HttpMediaType("application/json").setCharsetParameter(utf8Charset);
    protected static final HttpMediaType textContentType = new HttpMediaType("text/plain").setCharsetParameter(utf8Charset);
    private final AppContext context;
    private final CloudHttpTransport transport;

    public AbstractJsonRequest(final AppContext context, final CloudHttpTransport transport) throws IOException {
        this.context = context;
        this.transport = transport;
    }

    /**
     * Delegates to the transport, so any other user of the same transport loses it too.
     */
    public void shutdown() throws IOException {
        transport.shutdown();
    }

    @Override
    public void close() throws IOException {
        // Lets try-with-resources release the transport.
        shutdown();
    }

    protected AppContext getContext() {
        return context;
    }

    public CloudHttpTransport getTransport() {
        return transport;
    }

    /**
     * Fallback used by detectCharset when the response declares no charset; subclasses may
     * override it.
     */
    protected Charset getCharset() {
        return utf8Charset;
    }

    protected HttpContent serializeBody(final Object obj) throws IOException {
        return createContent(jsonContentType, jsonMapper.writeValueAsString(obj));
    }

    protected HttpContent createContent(final HttpMediaType contentType, final String content) throws IOException {
        // Encodes with the media type's own charset parameter, so jsonContentType and
        // textContentType both yield UTF-8 bytes.
        return new ByteArrayContent(contentType.build(), content.getBytes(contentType.getCharsetParameter().name()));
    }

    protected <T> T parseResponse(final HttpResponse res, final Class<T> type) throws IOException {
        final Charset charset = detectCharset(res);
        Reader reader = new InputStreamReader(res.getContent(), charset);
        if (AppBuildConfig.debugEnabled) {
            // Wrapping only in debug builds keeps release builds from buffering a copy of every
            // response.
            reader = new CapturingReader(reader);
        }
        try {
            return jsonMapper.readValue(reader, type);
        } finally {
            if (AppBuildConfig.debugEnabled) {
                Log.v(logTag, String.format("RESPONSE : %s", ((CapturingReader) reader).captured));
            }
        }
    }

    protected Charset detectCharset(final HttpResponse res) {
        Charset charset = getCharset();
        HttpMediaType ctype = res.getMediaType();
        if (ctype != null) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(logTag, String.format("RESPONSE : %s", ctype));
            }
            // For example, "application/json; charset=Shift_JIS" gives Shift_JIS, and
            // "application/json" with no parameter keeps UTF-8.
            Charset detected = ctype.getCharsetParameter();
            if (detected != null) {
                charset = detected;
            }
        }
        return charset;
    }

    protected static class CapturingReader extends FilterReader {
        public final StringBuilder captured = new StringBuilder();

        protected CapturingReader(final Reader in) {
            super(in);
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // Only chars actually delivered are appended; the -1 returned at end of stream appends
            // nothing.
            int read = super.read(cbuf, off, len);
            if (read >= 0) {
                captured.append(cbuf, off, read);
            }
            return read;
        }
    }
}
