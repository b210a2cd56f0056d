/*
 * Builds and sends HTTP calls to the billing and market services. Each Endpoint constant fixes a
 * method, scheme, host and joined path. createRequest turns an Endpoint into a RequestBuilder,
 * whose setters fill path placeholders and query parameters before build() produces a GenericUrl;
 * callers then execute that URL through the inherited transport. PagedRequest reads a list one
 * page at a time and keeps each open response so the returned reader can stream from it. The
 * package, version and app-type values are static, filled by the first constructor that finds
 * versionCode unset, and shared by every instance; sellingProducts sends them.
 */
package com.quatefen.open.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.quatefen.open.api.model.billing.OrderList;
import com.quatefen.open.api.model.billing.ProductOrder;
import com.quatefen.open.billing.PurchaseChannel;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.files.PathUtil;
import com.quatefen.sdk_common.http.AbstractJsonRequest;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.TokenAuthHttpRequest;
import com.quatefen.sdk_common.http.data.BaseResource;
import com.quatefen.sdk_common.http.iterator.AbstractPagedIterator;
import com.quatefen.sdk_common.http.iterator.JsonPageReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Relies on the JSON request base for the transport, context and response parsing used below.
 */
public class BillingApi extends AbstractJsonRequest {
    /**
     * パッケージ名
     */
    private static String packageName;

    /**
     * バージョンコード
     */
    private static Integer versionCode;
    /**
     * バージョン名
     */
    private static String versionName;
    /**
     * アプリ種別
     */
    private static String apkType;

    /**
     * OSバージョン
     */
    private static String osVersion = Build.VERSION.RELEASE;

    /**
     * APIエンドポイント
     */
    enum Endpoint {
        /** 有料会員判定の情報を取得するエンドポイント */
        GET_CHECK_PREMIUM_STATUS("GET", AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/premium/available"),
        /** 商品リストを取得するエンドポイント */
        GET_BILLING_PRODUCTS("GET", AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/billing/products"),
        /** 注文情報を取得するエンドポイント */
        GET_BILLING_ORDER_INFO("GET", AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/order/info"),
        /** GooglePlay注文情報を登録するエンドポイント */
        POST_GOOGLE_PLAY("POST", AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/googleplay"),
        /** GooglePlay注文情報を更新するエンドポイント */
        PUT_GOOGLE_PLAY("PUT", AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/googleplay"),
        /** GooglePlay注文情報を削除するエンドポイント */
        DELETE_GOOGLE_PLAY("DELETE", AppBuildConfig.billingApiScheme, AppBuildConfig.billingApiHost, AppBuildConfig.billingApiPathPrefix, "/v1/googleplay"),

        /** 注文履歴の一覧を取得するエンドポイント */
        GET_HISTORIES("GET", AppBuildConfig.marketApiScheme, AppBuildConfig.marketApiHost, AppBuildConfig.marketApiPathPrefix, "/v1/billing/histories"),
        /** 注文IDの情報を取得するエンドポイント */
        GET_ORDER_INFO("GET", AppBuildConfig.marketApiScheme, AppBuildConfig.marketApiHost, AppBuildConfig.marketApiPathPrefix, "/v1/billing/order"),
        /** 販売商品のリストを取得するエンドポイント */
        GET_SELLING_PRODUCTS("GET", AppBuildConfig.marketApiScheme, AppBuildConfig.marketApiHost, AppBuildConfig.marketApiPathPrefix, "/v1/billing/products/<productId>"),
        /** 商品の情報を取得するエンドポイント */
        GET_PRODUCT("GET", AppBuildConfig.marketApiScheme, AppBuildConfig.marketApiHost, AppBuildConfig.calendarApiPathPrefix, "/v1/billing/products"),
        /**
         * Hosts and prefixes are read from build config when the enum initializes, so each
         * constant's path is fixed from then on.
         */
        ;

        /**
         * HTTPメソッド
         */
        public final String method;
        /**
         * スキーム
         */
        public final String scheme;
        /**
         * ホスト名
         */
        public final String host;
        /**
         * パスパターン
         */
        public final String pathPattern;

        /**
         * エンドポイントを構築する
         * @param method HTTPメソッド
         * @param scheme スキーム
         * @param host ホスト
         * @param pathPrefix パスのプレフィクス
         * @param pathPattern パスパターン
         */
        private Endpoint(String method, String scheme, String host, String pathPrefix, String pathPattern) {
            this.method = method;
            this.scheme = scheme;
            this.host = host;
            // The leading slash is dropped so that split does not produce an empty first segment:
            // "/v1/premium/available" becomes "v1/premium/available", then
            // ["v1","premium","available"], which is joined after the prefix.
            if (pathPattern.startsWith("/")) {
                pathPattern = pathPattern.substring(1);
            }
            this.pathPattern = PathUtil.joinUrlPath(pathPrefix, pathPattern.split("/"));
        }
    }

    /**
     * リクエストを構築するインタフェース
     */
    public class RequestBuilder {
        private final String scheme;
        private final String host;
        /**
         * Kept unfilled so error messages can show the original pattern.
         */
        private final String pathPattern;
        /**
         * Working copy of the path; placeholders are replaced here by setPathParams.
         */
        private String path;
        /**
         * Query parameters. Setting the same key twice overwrites the earlier value.
         */
        private Map<String, String> params;

        /**
         * リクエストを構築する
         * @param scheme スキーム
         * @param host ホスト
         * @param pathPattern パスパターン
         */
        private RequestBuilder(String scheme, String host, String pathPattern) {
            this.params = new HashMap<String, String>();
            this.scheme = scheme;
            this.host = host;
            this.pathPattern = pathPattern;
            this.path = pathPattern;
        }

        /**
         * 書式に従ってHTTPリクエストを生成する
         * @return HTTPリクエストのスタブ
         */
        public GenericUrl build() {
            GenericUrl genericUrl = new GenericUrl();
            genericUrl.setScheme(scheme);
            genericUrl.setHost(host);

            // True while any "<name>" placeholder remains. For example, GET_SELLING_PRODUCTS built
            // without setPathParams fails here with "Require path parameter: <productId>".
            if (path.matches("^[^<]*<[^>]+>.*$")) {
                // パラメータに値が指定されていない場合
                String param = path.replaceAll("^[^<]*(<[^>]+>).*$", "$1");
                throw new IllegalStateException("Require path parameter: "+param);
            }
            genericUrl.setPathParts(Arrays.asList(path.split("/")));
            // Query parameters are copied onto the URL only when at least one was set.
            if (params.size() > 0) {
                genericUrl.putAll(params);
            }

            return genericUrl;
        }
        /**
         * パスのパラメータ値を設定する
         * <br/>{@link Endpoint}のパスパターンにあるプレースホルダ
         * @param params パラメータの順序に従ったパラメータ値
         */
        public RequestBuilder setPathParams(String... params) {
            // Works on a local copy, so this.path changes only when every value fits; a call that
            // throws leaves the builder as it was.
            String path = this.path;
            for (String param : params) {
                // Values fill the leftmost remaining "<...>" in order;
                // "v1/billing/products/<productId>" with "A1" becomes "v1/billing/products/A1".
                int start = path.indexOf("<");
                // More values than placeholders, including a second call on an already filled
                // path, throws here.
                if (start < 0) {
                    throw new IllegalArgumentException("Unmatch parameters: " + pathPattern + " - " + TextUtils.join(", ", params));
                }
                int end = path.indexOf(">");
                path = path.substring(0, start) + param + path.substring(end + 1);
            }
            // Fewer values than placeholders is also rejected, so a successful call leaves no
            // placeholder for build() to trip on.
            if (path.indexOf('<') >= 0) {
                // パラメータの数が足りない
                throw new IllegalArgumentException("Parameter is not enough");
            }
            this.path = path;
            return this;
        }

        /**
         * ページトークンを設定する
         * @param pageToken 継続ページを取得するためのトークン
         * @return リクエストビルダ本体
         */
        public RequestBuilder setPageToken(String pageToken) {
            // optional
            if (!TextUtils.isEmpty(pageToken)) {
                // A null or empty token adds nothing, so the request starts from the first page.
                params.put("nextPageToken", pageToken);
            }
            return this;
        }

        /**
         * リクエストの上限値を設定する
         * @param limit 上限値
         * @return リクエストビルダ本体
         */
        public RequestBuilder setLimit(int limit) {
            // Sent as a decimal string; 50 becomes "50".
            params.put("limit", String.valueOf(limit));
            return this;
        }

        /**
         * 利用可能な注文のみ対象とする
         * @return リクエストビルダ本体
         */
        public RequestBuilder setAvailableOnly() {
            // The flag is sent as "1"; there is no setter to clear it.
            params.put("availableOnly", String.valueOf(1));
            return this;
        }

        /**
         * アカウント（サービス）IDを対象とする
         * @param serviceId アカウント（サービス）ID
         * @return リクエストビルダ本体
         */
        public RequestBuilder setServiceId(String serviceId) {
            params.put("serviceId", serviceId);
            return this;
        }

        /**
         * 商品IDを対象とする
         * @param productId 商品ID
         * @return リクエストビルダ本体
         */
        public RequestBuilder setProductId(String productId) {
            params.put("productId", productId);
            return this;
        }

        /**
         * 国コードを設定する
         * @param locale 対象ロケール
         * @return リクエストビルダ本体
         */
        public RequestBuilder setCountryCode(Locale locale) {
            // A locale with no country sends an empty lcc value.
            params.put("lcc", locale.getCountry());
            return this;
        }

        /**
         * 言語コードを設定する
         * @param locale 対象ロケール
         * @return リクエストビルダ本体
         */
        public RequestBuilder setLanguageCode(Locale locale) {
            params.put("lcl", locale.getLanguage());
            return this;
        }

        /**
         * sopパラメータを設定する
         * @param context コンテキスト
         * @return リクエストビルダ本体
         */
        public RequestBuilder setSop(Context context) {
            // The value comes from AppUtils.getSimHash for the given context.
            params.put("sop", AppUtils.getSimHash(context));
            return this;
        }

        /**
         * アプリケーションのバージョンを設定する
         * @param appVer アプリケーションバージョン
         * @return リクエストビルダ本体
         */
        public RequestBuilder setAppVersion(String appVer) {
            params.put("appVer", appVer);
            return this;
        }

        /**
         * アプリケーションの実行するOSバージョンを設定する
         * @param osVer OSバージョン
         * @return リクエストビルダ本体
         */
        public RequestBuilder setOsVersion(String osVer) {
            params.put("osVer", osVer);
            return this;
        }

        /**
         * アプリケーションタイプを設定する
         * @param apkType アプリケーションタイプ
         * @return リクエストビルダ本体
         */
        public RequestBuilder setApkType(String apkType) {
            params.put("apkType", apkType);
            return this;
        }

        /**
         * 販売タイプを設定する
         * @param channel 販売タイプ
         * @return リクエストビルダ本体
         */
        public RequestBuilder setSellingType(PurchaseChannel channel) {
            // A null channel leaves sellingType out of the query.
            if (channel != null) {
                params.put("sellingType", String.valueOf(channel.value()));
            }
            return this;
        }

        /**
         * 対象ロケールを設定する
         * @param locale 対象ロケール
         * @return リクエストビルダ本体
         */
        public RequestBuilder setLocale(Locale locale) {
            // Sets both lcl and lcc from the one locale.
            this.setLanguageCode(locale);
            this.setCountryCode(locale);
            return this;
        }
    }

    /**
     * 一覧系リクエスト
     *
     * @param <E> 要素の型
     */
    public abstract class PagedRequest<E extends BaseResource> extends AbstractPagedIterator<JsonPageReader<E>, E> {
        /** ページの始点を表すトークン */
        private String pageToken;
        /** 直前のレスポンス */
        private HttpResponse lastResponse;
        /** 次ページトークン */
        private String nextToken;

        /**
         * The given pageToken is sent only with the first page. lastResponse starts null, so the
         * first fetch has no earlier response to disconnect.
         */
        PagedRequest(Class<E> elementType, String pageToken) {
            super(elementType);
            this.pageToken = pageToken;
            this.lastResponse = null;
        }

        @Override
        protected JsonPageReader<E> nextSource(JsonPageReader<E> reader) throws IOException {
            // A previous reader that carries no page token means the last page has already been
            // returned.
            if (reader != null && reader.getPageToken() == null) {
                // 終端ページ
                return null;
            }

            String nextToken, pageToken;
            // The first page uses the constructor's pageToken; later pages send only the reader's
            // token, as nextToken.
            if (reader == null) {
                // 先頭ページ読み出し
                nextToken = null;
                pageToken = this.pageToken;
            } else {
                // 先頭ページ以外読み出し、reader.nextPageTokenを使用
                nextToken = reader.getPageToken();
                pageToken = null;
            }
            // lastResponse is kept after this method returns because the returned reader is built
            // on its getContent() stream. It is passed to disconnect() only when the next page is fetched.
            if (this.lastResponse != null) {
                lastResponse.disconnect();
            }
            // The subclass builds the actual request from the two tokens.
            HttpRequest request = buildRequest(nextToken, pageToken);
            this.lastResponse = request.execute();

            // When getStatusCode() returns 204, iteration ends with null and no body is read.
            if (lastResponse.getStatusCode() == 204) {
                // データなし
                return null;
            }

            // The charset is taken from the response so the body is decoded as the server sent it.
            Charset charset = detectCharset(lastResponse);
            reader = openPageReader(new InputStreamReader(lastResponse.getContent(), charset));
            // Stores the token found in the page just opened.
            this.nextToken = reader.getPageToken();
            return reader;
        }

        /**
         * Called once per page. nextToken is null for the first page, and pageToken is null for
         * every later page.
         */
        protected abstract HttpRequest buildRequest(String nextToken, String pageToken) throws IOException;
    }

    public BillingApi(AccountContext context, TokenAuthHttpRequest requester) throws IOException {
        super(context, requester);

        // A null versionCode means the package data has not been read yet. A failed lookup sets
        // -1, so it is not retried, and versionName and apkType may stay null.
        if (versionCode == null) {
            try {
                packageName = context.getPackageName();
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                versionCode = info.versionCode;
                versionName = info.versionName;
                // The app type sent to the server is the package name itself.
                apkType = packageName;
            } catch (Exception e) {
                versionCode = -1;
            }
        }
    }

    public BillingApi(AccountContext context, String serviceId) throws IOException {
        // Creates a token-authenticated requester for the service ID and delegates to the main
        // constructor.
        this(context, new TokenAuthHttpRequest(context, serviceId));
    }

    /**
     * 自身が有料会員かどうかを取得する
     *
     * @param premiumAvailable 返り値
     * @return 取得が成功したら真
     * @throws ServiceRuntimeException サーバー側で例外が発生した場合
     * @throws IOException 通信例外
     */
    public boolean isPremium(final boolean[] premiumAvailable) throws ServiceRuntimeException, IOException {
        // The result goes into premiumAvailable[0], so the array needs at least one element. It is
        // true only when the body is exactly "VERIFIED".
        GenericUrl genericUrl = createRequest(Endpoint.GET_CHECK_PREMIUM_STATUS).build();
        HttpRequest request = getTransport().createRequestFactory().buildGetRequest(genericUrl);
        try {
            HttpResponse response = request.execute();
            try {
                premiumAvailable[0] = "VERIFIED".equals(response.parseAsString());
            } finally {
                // Disconnects even when reading the body throws.
                response.disconnect();
            }

            // Error statuses surface as HttpResponseException from execute, so the only value
            // returned is true.
            return true;
        } catch (HttpResponseException e) {
            throw e;
        }
    }

    /**
     * 注文履歴の取得リクエストを構築する
     * @param availableOnly 利用可能な注文のみ対象とする場合に真
     * @param serviceId アカウント（サービス）ID
     * @param productId 商品ID
     * @return 注文履歴取得リクエスト
     * @throws IOException 入出力例外
     * @throws ServiceRuntimeException サーバー例外
     */
    public PagedRequest<ProductOrder> histories(final boolean availableOnly, final String serviceId, final String productId) throws IOException, ServiceRuntimeException {
        // Starts with no page token, so the first fetch is the first page.
        PagedRequest<ProductOrder> request = new PagedRequest<ProductOrder>(ProductOrder.class, null) {
            @Override
            protected HttpRequest buildRequest(String nextToken, String pageToken) throws IOException {
                // A fresh builder is made for every page, so the filters are sent again each time
                // and no parameter carries over from an earlier page.
                RequestBuilder builder = createRequest(Endpoint.GET_HISTORIES).setLocale(Locale.getDefault());
                if (availableOnly) {
                    builder.setAvailableOnly();
                }
                if (!TextUtils.isEmpty(serviceId)) {
                    builder.setServiceId(serviceId);
                }
                if (!TextUtils.isEmpty(productId)) {
                    builder.setProductId(productId);
                }
                // The first page sends the fetch limit; later pages send only the continuation
                // token in its place.
                if (TextUtils.isEmpty(nextToken)) {
                    // 先頭ページリクエスト
                    builder.setLimit(AppBuildConfig.cloudServiceDefaultFetchLimit);
                } else {
                    // 先頭ページ以降リクエスト
                    builder.setPageToken(nextToken);
                }
                // 取得リクエスト
                GenericUrl genericUrl = builder.build();
                HttpRequest request = getTransport().createRequestFactory().buildGetRequest(genericUrl);
                return request;
            }
        };
        return request;
    }

    /**
     * 販売商品の一覧を取得する
     * @param productId 商品ID
     * @param purchaseChannel 販売種別
     * @return 販売商品一覧
     * @throws IOException 入出力例外
     */
    public OrderList sellingProducts(final String productId, PurchaseChannel purchaseChannel) throws IOException {
        // productId fills the <productId> placeholder. The remaining values describe the device,
        // the locale and this app's build for the server.
        GenericUrl genericUrl = createRequest(Endpoint.GET_SELLING_PRODUCTS)
                .setPathParams(productId)
                .setLocale(Locale.getDefault())
                .setSop(getContext())
                .setApkType(apkType)
                .setAppVersion(versionName)
                .setOsVersion(osVersion)
                .setSellingType(purchaseChannel)
                .build();
        HttpRequest requester = getTransport().createRequestFactory().buildGetRequest(genericUrl);

        HttpResponse response = requester.execute();
        try {
            // Parses the whole body into an OrderList.
            return parseResponse(response, OrderList.class);
        } finally {
            // The response is passed to disconnect() after parsing, also when parsing throws.
            response.disconnect();
        }
    }

    /**
     * エンドポイントに従うリクエストを構築する
     * @param endpoint APIエンドポイント
     * @return リクエストビルダ
     */
    public RequestBuilder createRequest(Endpoint endpoint) {
        // Every call returns a new builder, so builders are never shared between requests.
        return new RequestBuilder(endpoint.scheme, endpoint.host, endpoint.pathPattern);
    }
}
