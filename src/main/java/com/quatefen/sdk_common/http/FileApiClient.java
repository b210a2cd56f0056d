/*
 * Talks to the storage HTTP API at AppBuildConfig.storageApiUrl plus an optional file id segment:
 * it uploads with POST, replaces content with PUT, deletes with DELETE and reads metadata with
 * HEAD. Uploads and updates pass through three methods in turn. The File method retries once on
 * HTTP 401, the stream method checks the MIME type, and executeUpload or executeUpdate checks the
 * name and id, adds query parameters and sends through executeRequest, which maps HTTP 507 to
 * StorageFullException. JSON bodies are parsed into FileMetadata by one static ObjectMapper, and
 * in debug builds the consumed text is logged via LoggingReader. The client owns a
 * TokenAuthHttpRequest that close() shuts down.
 */
package com.quatefen.sdk_common.http;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.quatefen.sdk_common.AppBuildConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.List;

/**
 * ウェブリクエストを実行するファイルAPIクライアント
 */
public class FileApiClient implements Closeable {

    private static final String TAG = "l";

    protected final AccountContext apiClient;
    /**
     * Builds every request this client sends; owned here and shut down by releaseResources and
     * close.
     */
    protected final TokenAuthHttpRequest requestFactory;
    protected final HttpResourceHelper resourceHelper;

    /**
     * JSONにシリアライズする際に利用するFactory
     */
    protected static final com.fasterxml.jackson.databind.ObjectMapper jsonFactory = createJsonFactory();
    /**
     * Fallback charset for decoding responses whose Content-Type names no charset; see
     * responseCharset.
     */
    public static final Charset UTF8 = Charset.forName("utf-8");
    protected static final com.google.api.client.http.HttpMediaType jsonContentType = new com.google.api.client.http.HttpMediaType("application/json").setCharsetParameter(UTF8);
    protected static final com.google.api.client.http.HttpMediaType textContentType = new com.google.api.client.http.HttpMediaType("text/plain").setCharsetParameter(UTF8);

    /**
     * イメージサイズ
     */
    @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageSize {
        public int width;
        public int height;
    }

    /**
     * ファイルメタデータ
     */
    @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
    public static class FileMetadata {
        public String id;
        public String name;
        public String contentType;
        /**
         * Boxed fields stay null when the JSON leaves them out, whereas ImageSize's int width and
         * height fall back to 0.
         */
        public Long size;
        public String etag;
        public Long created;
        public Long lastModified;
        public ImageSize image;
        public Boolean reduceImage;
        public List<String> tags;
    }

    /**
     * Extracts FileMetadata from a response header instead of a body, which fits the HEAD request
     * in getFileMetadata that has no body.
     */
    private class FileMetadataReader {
        private final HttpResponse response;

        private FileMetadataReader(HttpResponse response) {
            this.response = response;
        }

        public FileMetadata readMetadata() throws IOException {
            // メタデータはURIエンコードされたヘッダー値として返される
            List<String> headers = response.getHeaders().getHeaderStringValues("FileMetadata");
            // The loop returns on its first pass, so only the first FileMetadata header value is
            // parsed; with no such header the result is null.
            for (String v : headers) {
                // Example: the value %7B%22id%22%3A%22a1%22%7D decodes to {"id":"a1"} and parses
                // to a FileMetadata whose id is a1.
                String unescaped = Uri.decode(v);
                return parseString(unescaped, FileMetadata.class);
            }
            return null;
        }
    }

    /**
     * Sets up the token-authenticated request source for accountName and a resource helper on the
     * same account context; the declared exceptions can only come from constructing these two.
     */
    public FileApiClient(AccountContext apiClient, String accountName) throws IOException, ServiceRuntimeException {
        this.apiClient = apiClient;
        this.requestFactory = new TokenAuthHttpRequest(apiClient, accountName);
        this.resourceHelper = new HttpResourceHelper(apiClient);
    }

    /**
     * ファイルを作成
     */
    public FileMetadata uploadFile(File file, String mimeType, String name, String calendarId, String eventId, Boolean reduceImage)
            throws ServiceRuntimeException, IOException {
        // An HttpResponseException from the first attempt lands in the catch below; a 507 never
        // does, because executeRequest rethrows it as StorageFullException.
        try {
            try (com.google.common.io.Closer cl = com.google.common.io.Closer.create()) {
                return uploadStream(cl.register(new FileInputStream(file)), mimeType, name, calendarId, eventId, reduceImage);
            }
        } catch (com.google.api.client.http.HttpResponseException htpe) {
            // On 401 the upload is repeated once with a freshly opened FileInputStream, since the
            // first one was closed when the inner try exited; a failure of this second attempt
            // propagates unchanged.
            if (htpe.getStatusCode() == 401) {
                try (com.google.common.io.Closer cl = com.google.common.io.Closer.create()) {
                    return uploadStream(cl.register(new FileInputStream(file)), mimeType, name, calendarId, eventId, reduceImage);
                }
            } else {
                throw htpe;
            }
        }
    }

    /**
     * ファイルを作成
     */
    public FileMetadata uploadStream(InputStream stream, String mimeType, String name, String calendarId, String eventId, Boolean reduceImage)
            throws ServiceRuntimeException, IOException {

        // Rejected before executeUpload, so an empty MIME type fails before any request is built.
        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("mimeType is empty");
        }
        return executeUpload(new InputStreamContent(mimeType, stream), name, calendarId, eventId, reduceImage);
    }

    /**
     * ファイル作成
     */
    private FileMetadata executeUpload(com.google.api.client.http.HttpContent content, String name, String calendarId, String eventId, Boolean reduceImage)
            throws ServiceRuntimeException, IOException {

        // name is required; calendarId, eventId and reduceImage only add query parameters when
        // set.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("fileName is empty");
        }

        // No path argument, so the POST goes to the storage base URL itself.
        com.google.api.client.http.GenericUrl request = newFileRequest();
        request.set("name", name);
        if (!TextUtils.isEmpty(calendarId)) {
            request.set("calendarId", calendarId);
        }
        if (!TextUtils.isEmpty(eventId)) {
            request.set("eventId", eventId);
        }
        // Tri-state: null omits thumbnail, true sends thumbnail=true, false sends thumbnail=false.
        if (reduceImage != null) {
            request.set("thumbnail", reduceImage ? "true" : "false");
        }

        com.google.api.client.http.HttpRequest httpRequest = requestFactory.getRequestFactory().buildPostRequest(request, content);
        // 30-second read timeout; zero retries means the library sends once, leaving any resend to
        // the 401 handling in uploadFile and updateFile.
        httpRequest.setReadTimeout(30000);
        httpRequest.setNumberOfRetries(0);

        // Goes through executeRequest so a 507 surfaces as StorageFullException rather than
        // HttpResponseException.
        HttpResponse response = executeRequest(httpRequest);
        try {
            return parseResponse(response, FileMetadata.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * ファイルを更新
     */
    public FileMetadata updateFile(File file, String fileId, String mimeType, String name, String calendarId, String eventId, Boolean reduceImage)
            throws ServiceRuntimeException, IOException {

        // Same single 401 retry as uploadFile; here the try-with-resources closes the first stream
        // before the catch clause runs.
        try (com.google.common.io.Closer cl = com.google.common.io.Closer.create()) {
            return updateStream(cl.register(new FileInputStream(file)), fileId, mimeType, name, calendarId, eventId, reduceImage);
        } catch (com.google.api.client.http.HttpResponseException htpe) {
            if (htpe.getStatusCode() == 401) {
                try (com.google.common.io.Closer cl = com.google.common.io.Closer.create()) {
                    return updateStream(cl.register(new FileInputStream(file)), fileId, mimeType, name, calendarId, eventId, reduceImage);
                }
            } else {
                throw htpe;
            }
        }
    }

    /**
     * ファイルを更新
     */
    public FileMetadata updateStream(InputStream stream, String fileId, String mimeType, String name, String calendarId, String eventId, Boolean reduceImage)
            throws ServiceRuntimeException, IOException {

        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("mimeType is empty");
        }
        return executeUpdate(new InputStreamContent(mimeType, stream), fileId, name, calendarId, eventId, reduceImage);
    }

    /**
     * ファイル更新
     */
    private FileMetadata executeUpdate(com.google.api.client.http.HttpContent content, String fileId, String name, String calendarId, String eventId, Boolean reduceImage)
            throws ServiceRuntimeException, IOException {

        // Both the id and the name are required for an update; the id selects the URL and the name
        // is sent as a query parameter.
        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("fileId is empty");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("fileName is empty");
        }

        // The id becomes the last path segment, e.g. fileId f1 gives the base URL followed by /f1;
        // the PUT below targets that URL.
        com.google.api.client.http.GenericUrl request = newFileRequest(fileId);
        request.set("name", name);
        if (!TextUtils.isEmpty(calendarId)) {
            request.set("calendarId", calendarId);
        }
        if (!TextUtils.isEmpty(eventId)) {
            request.set("eventId", eventId);
        }
        if (reduceImage != null) {
            request.set("thumbnail", reduceImage ? "true" : "false");
        }

        com.google.api.client.http.HttpRequest httpRequest = requestFactory.getRequestFactory().buildPutRequest(request, content);
        httpRequest.setReadTimeout(30000);
        httpRequest.setNumberOfRetries(0);

        HttpResponse response = executeRequest(httpRequest);
        try {
            return parseResponse(response, FileMetadata.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * メタデータのIDでファイルを削除する
     */
    public void updateMetadata(FileMetadata metadata)
            throws ServiceRuntimeException, IOException {

        // Only metadata.id is read: the method validates it and then deletes that file through
        // deleteFile, ignoring the other fields.
        if (metadata == null) {
            throw new IllegalArgumentException("metadata is null");
        }
        if (TextUtils.isEmpty(metadata.id)) {
            throw new IllegalArgumentException("Invalid metadata");
        }

        deleteFile(metadata.id);
    }

    /**
     * ファイルを削除
     */
    public void deleteFile(String fileId)
            throws ServiceRuntimeException, IOException {

        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("fileId is empty");
        }

        com.google.api.client.http.GenericUrl request = newFileRequest(fileId);
        com.google.api.client.http.HttpRequest httpRequest = requestFactory.getRequestFactory().buildDeleteRequest(request);

        // Executed directly rather than through executeRequest, so a 507 here stays a plain
        // HttpResponseException.
        HttpResponse response = httpRequest.execute();
        response.disconnect();
    }

    /**
     * ファイルメタデータを取得
     */
    public FileMetadata getFileMetadata(String fileId)
            throws ServiceRuntimeException, IOException {

        if (TextUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("fileId is null");
        }

        // A HEAD request: the metadata comes back in the FileMetadata header read by
        // FileMetadataReader, and the result is null when that header is missing.
        com.google.api.client.http.GenericUrl request = newFileRequest(fileId);
        com.google.api.client.http.HttpRequest httpRequest = requestFactory.getRequestFactory().buildHeadRequest(request);

        try {
            HttpResponse response = httpRequest.execute();
            try {
                FileMetadataReader metadataReader = new FileMetadataReader(response);
                return metadataReader.readMetadata();
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException htpe) {
            throw htpe;
        }
    }

    /**
     * 要求を実行し、ストレージ容量超過(507)を例外に変換する
     */
    private HttpResponse executeRequest(com.google.api.client.http.HttpRequest httpRequest) throws IOException, StorageFullException {
        // Example: a 507 reply becomes StorageFullException, dropping the response exception and
        // its content; a 401 or 404 is rethrown as the original HttpResponseException.
        try {
            return httpRequest.execute();

        } catch (com.google.api.client.http.HttpResponseException e) {
            if (e.getStatusCode() != 507) {
                throw e;
            }
            throw new StorageFullException();
        }
    }

    /**
     * リソースを解放する
     */
    public void releaseResources() throws IOException {
        requestFactory.shutdown();
    }

    /**
     * ベースとなるRequestを取得する
     */
    private static com.google.api.client.http.GenericUrl newFileRequest(String... path) {
        // Each argument is split by GenericUrl.toPathParts and appended after the base URL's path,
        // so newFileRequest() is the base URL and newFileRequest("f1") adds one f1 segment; an
        // argument containing '/' adds several segments.
        com.google.api.client.http.GenericUrl request = new com.google.api.client.http.GenericUrl(AppBuildConfig.storageApiUrl);
        for (String p : path) {
            request.getPathParts().addAll(com.google.api.client.http.GenericUrl.toPathParts(p));
        }
        return request;
    }

    /**
     * リクエスト・レスポンスオブジェクトをJSON形式にシリアライズするFactoryを作成する。
     *
     * @return JSON形式にシリアライズするFactory
     */
    public static com.fasterxml.jackson.databind.ObjectMapper createJsonFactory() {
        // A default-configured mapper, so tolerance of unknown JSON properties comes from
        // annotations such as ignoreUnknown on FileMetadata and ImageSize.
        return new com.fasterxml.jackson.databind.ObjectMapper();
    }

    /**
     * レスポンスをオブジェクトに変換する
     */
    public static <T> T parseResponse(HttpResponse response, Class<T> clazz) throws IOException {
        // The body is decoded with the Content-Type charset, or UTF-8 when none is given, before
        // Jackson reads it.
        Charset charset = responseCharset(response);
        Reader reader = new InputStreamReader(response.getContent(), charset);
        // In debug builds the reader is wrapped so the consumed text can be logged; the cast in
        // finally relies on this same flag.
        if (AppBuildConfig.debugEnabled) {
            reader = new LoggingReader(reader);
        }
        try {
            return jsonFactory.readValue(reader, clazz);
        } finally {
            // Logged in finally so the captured JSON also appears when readValue throws on
            // malformed input.
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, String.format("RESPONSE : %s", ((LoggingReader) reader).captured));
            }
        }
    }

    /**
     * 文字列をオブジェクトに変換する
     */
    public static <T> T parseString(String str, Class<T> clazz) throws IOException {
        // Same parse-and-log path as parseResponse, for JSON already held in a string such as the
        // decoded metadata header.
        Reader reader = new StringReader(str);
        if (AppBuildConfig.debugEnabled) {
            reader = new LoggingReader(reader);
        }
        try {
            return jsonFactory.readValue(reader, clazz);
        } finally {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, String.format("JSON : %s", ((LoggingReader) reader).captured));
            }
        }
    }

    /**
     * レスポンスヘッダから文字セットを取得する
     */
    private static Charset responseCharset(HttpResponse response) {
        // Example: Content-Type text/plain; charset=ISO-8859-1 yields ISO-8859-1, while
        // application/json without a charset, or no Content-Type at all, yields UTF-8.
        Charset charset = UTF8;
        com.google.api.client.http.HttpMediaType contentType = response.getMediaType();
        if (contentType != null) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, String.format("RESPONSE : %s", contentType));
            }
            Charset c = contentType.getCharsetParameter();
            if (c != null) {
                charset = c;
            }
        }
        return charset;
    }

    public String getDownloadUrl(FileMetadata metadata) {
        // Same per-file URL used by update, delete and HEAD, e.g. id f1 gives the base URL plus
        // /f1; metadata must not be null.
        com.google.api.client.http.GenericUrl request = newFileRequest(metadata.id);
        return request.build();
    }

    public String getFileNameFromUrl(String url) {
        // Example: a URL whose path is /files/abc yields abc, the last decoded path segment; an
        // empty URL or one with no path segments yields null.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        List<String> paths = uri.getPathSegments();
        if (paths == null || paths.size() == 0) {
            return null;
        }
        return paths.get(paths.size() - 1);
    }

    @Override
    public void close() throws IOException {
        releaseResources();
    }

    /**
     * デバッグレスポンスを出力するためのReader
     */
    protected static class LoggingReader extends FilterReader {

        /**
         * Accumulates every character returned by bulk reads, for the debug log in parseResponse
         * and parseString.
         */
        public final StringBuilder captured = new StringBuilder();

        protected LoggingReader(Reader in) {
            super(in);
        }

        @Override
        public int read(char[] buf, int off, int len) throws IOException {
            int num = super.read(buf, off, len);
            // A return of -1 marks end of stream and appends nothing; otherwise exactly num
            // characters starting at off are copied, e.g. a request for 8192 that returns 120
            // appends 120.
            if (num >= 0) {
                captured.append(buf, off, num);
            }
            return num;
        }
    }
}
