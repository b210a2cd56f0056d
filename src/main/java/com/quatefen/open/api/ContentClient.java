/*
 * Builds URLs for a content API and makes its GET calls, returning either parsed JSON metadata or
 * a body downloaded into a local file. Each call starts from an Endpoint, whose scheme, host and
 * path come from build config. It then passes through createRequest and RequestBuilder, which add
 * per-call and device query parameters, and is sent over the inherited transport. The metadata and
 * download paths both send the first request without a session header and resend once with it when
 * a 401 supplies one. The first constructor reads version data into static fields, and these feed
 * the default parameters.
 */
package com.quatefen.open.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.quatefen.open.define.Platform;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.files.PathUtil;
import com.quatefen.sdk_common.http.AbstractJsonRequest;
import com.quatefen.sdk_common.http.AppContext;
import com.quatefen.sdk_common.http.CloudHttpTransport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentClient extends AbstractJsonRequest {
    /**
     * Each constant fixes the method name, scheme, host and path pattern of one call, though
     * requests here are always built with buildGetRequest.
     */
    protected enum Endpoint {
        GET_METADATA("GET", AppBuildConfig.quatefenContentApiScheme, AppBuildConfig.quatefenContentApiHost, "/product", "/metadata"),
        GET_PRESENT_CONTENT("GET", AppBuildConfig.quatefenContentApiScheme, AppBuildConfig.quatefenContentApiHost, "/product", "/content/present"),
        GET_BILLING_CONTENT("GET", AppBuildConfig.quatefenContentApiScheme, AppBuildConfig.quatefenContentApiHost, "/product", "/content/billing")
        ;

        public final String method;
        public final String scheme;
        public final String host;
        public final String pathPattern;

        Endpoint(String method, String scheme, String host, String productPath, String targetPath) {
            this.method = method;
            this.scheme = scheme;
            this.host = host;
            // The leading slash is dropped before splitting so no empty first segment appears;
            // "/content/present" becomes the parts "content" and "present", which are joined onto
            // the product path.
            if(targetPath.startsWith("/")) targetPath = targetPath.substring(1);
            this.pathPattern = PathUtil.joinUrlPath(productPath, targetPath.split("/"));
        }
    }

    /**
     * バージョンコード
     */
    private static Integer   versionCode;
    /**
     * バージョン名
     */
    private static String    versionName;
    /**
     * パッケージ名
     */
    private static String    packageName;
    /**
     * OS Version
     */
    private static String    osRelease;
    private static String    sessionToken;

    static {
        osRelease = Build.VERSION.RELEASE;
    }

    public ContentClient(Context context) throws IOException {
        this(new AppContext(context));
    }

    public ContentClient(AppContext context) throws IOException {
        this(context, new CloudHttpTransport(context));
    }

    /**
     * All constructors end here. Version data is static, so it is read only while versionCode is
     * still null, normally by the first instance, and later instances reuse it.
     */
    public ContentClient(AppContext context, CloudHttpTransport httpTransport) throws IOException {
        super(context, httpTransport);
        if(versionCode == null) {
            try {
                packageName = context.getPackageName();
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                versionCode = info.versionCode;
                versionName = info.versionName;
            } catch(Exception e) {
                if(AppBuildConfig.DEBUG) {
                    Log.e(logTag, "failed to get version code.", e);
                }
                // -1 marks a failed lookup and, being non-null, stops later constructors from
                // trying again; versionName then stays null.
                versionCode = -1;
            }
        }
    }

    /**
     * A non-empty sessionToken is sent as X-Quatefen-Session. A null or empty one sends no header.
     */
    private JsonNode requestMetadata(String sessionToken, String productId, int sizeS, int sizeL) throws IOException {
        // The query carries the product id, the device defaults and both sizes; params is a map,
        // so a key set twice keeps its last value, though none of these keys overlap.
        GenericUrl request = createRequest(Endpoint.GET_METADATA)
                                .withProductId(productId)
                                .withDefaults(getContext())
                                .withSmallSize(sizeS)
                                .withLargeSize(sizeL)
                                .build();
        // With the client library's default settings, execute() throws HttpResponseException for a
        // non-2xx status, which is how a 401 reaches fetchMetadata.
        HttpRequest req = getTransport().createRequestFactory().buildGetRequest(request);
        HttpResponse res = null;
        // The inner catch rethrows HttpResponseException unchanged so fetchMetadata can check it. The finally block
        // runs on success and failure. res stays null when the call throws before returning.
        try {
            try {
                if(!TextUtils.isEmpty(sessionToken)) {
                    req.getHeaders().set("X-Quatefen-Session", sessionToken);
                }
                res = req.execute();
                // The body is parsed before the finally block disconnects, because disconnecting
                // releases the response stream.
                return parseResponse(res, JsonNode.class);
            } catch(HttpResponseException e) {
                throw e;
            }
        } finally {
            if(res != null) res.disconnect();
        }
    }

    /**
     * The first try never sends a session token. If the failure is 401 and carries a non-empty
     * X-Quatefen-Session header, the call is retried once with the header's first value. Otherwise
     * the original failure is rethrown. A failure on the retry is never retried.
     */
    public JsonNode fetchMetadata(String productId, int sizeS, int sizeL) throws IOException {
        try {
            return requestMetadata(null, productId, sizeS, sizeL);
        } catch(HttpResponseException e) {
            if(e.getStatusCode() == 401) {
                HttpHeaders headers = e.getHeaders();
                List<String> sessionHeader = headers == null ? null : headers.getHeaderStringValues("X-Quatefen-Session");
                // A null header list and an empty one both give null here, so the failure is
                // rethrown instead of retried.
                String st = sessionHeader == null || sessionHeader.isEmpty() ? null : sessionHeader.get(0);
                if(!TextUtils.isEmpty(st)) {
                    // exists session token.
                    return requestMetadata(st, productId, sizeS, sizeL);
                }
            }
            throw e;
        }
    }

    /**
     * Works like requestMetadata, but streams the body into file and wraps it as a local
     * FileSource; the parent folder is created if it is absent.
     */
    private FileSource downloadRequest(String sessionToken, GenericUrl requestData, File file) throws IOException {
        HttpRequest req = getTransport().createRequestFactory().buildGetRequest(requestData);
        HttpResponse res = null;
        try {
            try {
                if(!TextUtils.isEmpty(sessionToken)) {
                    req.getHeaders().set("X-Quatefen-Session", sessionToken);
                }
                res = req.execute();
                // Any status other than 200, including other 2xx, is thrown as HttpResponseException. That lets
                // download() detect 401 and retry.
                if(res.getStatusCode() != 200) {
                    throw new HttpResponseException(res);
                }
                String contentType = res.getHeaders().getContentType();
                InputStream stream = res.getContent();
                // getParentFile() is null for a bare file name, so file must carry a parent
                // directory.
                if(!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                // A false return from the locked copy means the lock was not obtained; it fails
                // the call as a plain IOException, which download does not retry.
                if(!FileUtil.copyStreamLocked(stream, file, 3 * 60 * 1000L, 100L)) {
                    throw new IOException("Failed to lock file: " + file);
                }
                // The request URL is recorded as the source together with the response's
                // Content-Type, which is null when the server sends none.
                return FileSource.createLocal(requestData.toString(), contentType, file);
            } catch(HttpResponseException e) {
                throw e;
            }
        } finally {
            if(res != null) res.disconnect();
        }
    }

    /**
     * Applies the same single 401 retry as fetchMetadata, writing to the same file; a non-401
     * failure or one without a session header is rethrown.
     */
    private FileSource download(GenericUrl requestData, File file) throws IOException {
        try {
            return downloadRequest(null, requestData, file);
        } catch(HttpResponseException e) {
            if(e.getStatusCode() == 401) {
                HttpHeaders headers = e.getHeaders();
                List<String> sessionHeader = headers == null ? null : headers.getHeaderStringValues("X-Quatefen-Session");
                String st = sessionHeader == null || sessionHeader.isEmpty() ? null : sessionHeader.get(0);
                if(!TextUtils.isEmpty(st)) {
                    // exists session token.
                    return downloadRequest(st, requestData, file);
                }
            }
            throw e;
        }
    }

    /**
     * Builds the present-content URL with the same parameters as fetchMetadata and downloads the
     * body into file.
     */
    public FileSource getPresentContent(
            String productId,
            int sizeS,
            int sizeL,
            File file
            ) throws IOException {
        GenericUrl request = createRequest(Endpoint.GET_PRESENT_CONTENT)
                                .withProductId(productId)
                                .withDefaults(getContext())
                                .withSmallSize(sizeS)
                                .withLargeSize(sizeL)
                                .build();
        return download(request, file);
    }

    /**
     * Each call gets a fresh builder whose path starts as the endpoint's pattern, so parameters
     * never carry over between requests.
     */
    public RequestBuilder createRequest(Endpoint endpoint) {
        return new RequestBuilder(endpoint.scheme, endpoint.host, endpoint.pathPattern);
    }

    /**
     * As an inner class, a builder exists only through a ContentClient, whose constructor has
     * already filled the static version fields that withDefaults reads.
     */
    public class RequestBuilder {
        private final String scheme;
        private final String host;
        private final String pathTemplate;
        private String path;
        private Map<String, String> params = new HashMap<String, String>();

        protected RequestBuilder(String scheme, String host, String pathTemplate) {
            this.scheme = scheme;
            this.host = host;
            this.pathTemplate = pathTemplate;
            this.path = this.pathTemplate;
        }

        public GenericUrl build() {
            GenericUrl request = new GenericUrl();
            request.setScheme(scheme);
            request.setHost(host);
            // A path still holding a <name> placeholder is refused. For "product/<id>/metadata"
            // the first regex matches and the second extracts "<id>", giving "Require path
            // parameter: <id>"; only the first placeholder is named.
            if(this.path.matches("^[^<]*<[^>]+>.*$")) {
                String arg = path.replaceAll("^[^<]*(<[^>]+>).*$", "$1");
                throw new IllegalStateException("Require path parameter: " + arg);
            }
            // The path is handed to GenericUrl as its '/'-separated parts, which it joins again
            // when the URL is written.
            request.setPathParts(Arrays.asList(this.path.split("/")));
            // Every parameter becomes a query string entry.
            if(params.size() > 0) request.putAll(params);
            return request;
        }

        public RequestBuilder withPlatform() {
            params.put("platform", Platform.ANDROID.value());
            return this;
        }

        public RequestBuilder withApkType() {
            params.put("apktype", "Run");
            return this;
        }

        public RequestBuilder withNetworkCode(String networkCode) {
            params.put("nc", networkCode);
            return this;
        }

        public RequestBuilder withVersionNumber(Integer versionCode) {
            params.put("vn", String.valueOf(versionCode));
            return this;
        }

        public RequestBuilder withTimeZone(String id) {
            params.put("ctz", id);
            return this;
        }

        public RequestBuilder withCountry(Locale locale) {
            params.put("lcc", locale.getCountry());
            return this;
        }

        public RequestBuilder withLanguage(Locale locale) {
            params.put("lcl", locale.getLanguage());
            return this;
        }

        public RequestBuilder withSalesOperator(Context context) {
            params.put("sop", AppUtils.getSimHash(context));
            return this;
        }

        public RequestBuilder withProductId(String productId) {
            params.put("productid", productId);
            return this;
        }

        public RequestBuilder withSmallSize(int size) {
            params.put("sizeS", String.valueOf(size));
            return this;
        }

        public RequestBuilder withLargeSize(int size) {
            params.put("sizeL", String.valueOf(size));
            return this;
        }

        /**
         * The locale, time zone and AppUtils.getSimHash value are read on each call, so device
         * changes show up in the next request. nc carries versionName and vn carries versionCode,
         * which is sent as "-1" after a failed lookup.
         */
        public RequestBuilder withDefaults(Context context) {
            Locale locale = Locale.getDefault();
            this.withTimeZone(TimeZoneManager.getInstance().getDefaultZoneId())
                    .withCountry(locale)
                    .withLanguage(locale)
                    .withSalesOperator(context)
                    .withPlatform()
                    .withApkType()
                    .withNetworkCode(versionName)
                    .withVersionNumber(versionCode);
            return this;
        }
    }
}
