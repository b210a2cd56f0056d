/*
 * Client for the market REST API. Each public method picks an ApiEndpoint and fills a fresh
 * MarketRequestBuilder with path values and query parameters. It then builds the GenericUrl and
 * sends it through the inherited transport's request factory; for reads it parses the JSON body
 * with parseResponse, and the response is disconnected afterwards. Every method except getDeviceId
 * adds applyCommonParams (time zone, locale, SIM hash, APK type, app and OS version) and the
 * device id, which getDeviceId fetches once from the GET_UUID endpoint and then serves from
 * preferences. Package and version data live in static fields that the first constructed instance
 * fills and later instances share.
 */
package com.quatefen.sdk_common.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.HttpResponse;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.http.data.market.ApiUuid;
import com.quatefen.sdk_common.http.data.market.MarketHome;
import com.quatefen.sdk_common.http.data.market.NotificationList;
import com.quatefen.sdk_common.http.data.market.ProductDetail;
import com.quatefen.sdk_common.http.data.market.ProviderList;
import com.quatefen.sdk_common.http.data.market.RankingList;
import com.quatefen.sdk_common.http.data.market.RatingList;
import com.quatefen.sdk_common.http.data.market.SearchResult;
import com.quatefen.sdk_common.http.data.market.ThemeCatalog;
import com.quatefen.sdk_common.http.data.market.detail.RatingValue;
import com.quatefen.sdk_common.market.Gender;
import com.quatefen.sdk_common.market.MarketCategory;
import com.quatefen.sdk_common.market.ProductContentType;
import com.quatefen.sdk_common.market.ProductTarget;
import com.quatefen.sdk_common.files.PathUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ウェブリクエストを実行するマーケットクライアント
 *
 * <pre>
 * GET     /v1/recommendations
 * GET     /v1/groups
 * GET     /v1/rankings
 * GET     /v1/categories
 * GET     /v1/products
 * GET     /v1/products/<productId>
 * GET     /v1/ratings
 * GET     /v1/ratings/mine
 * PUT     /v1/ratings
 * DELETE  /v1/ratings
 * GET     /v1/getuuid
 * </pre>
 */
public class MarketClient extends AbstractJsonRequest {

    /**
     * Static app metadata shared by every instance: packageName, versionCode and versionName are
     * filled by the first constructor that finds versionCode null, osVersion at class load.
     */
    private static String versionName;
    private static String packageName;
    private static Integer versionCode;
    private static String osVersion = Build.VERSION.RELEASE;

    /**
     * マーケット APiのエンドポイント
     */
    public enum ApiEndpoint {
        GET_BANNERS("GET", "/v1/banners"),
        GET_RECOMMEND("GET", "/v1/recommendations"),
        GET_GROUPS("GET", "/v1/groups"),
        GET_RANKINGS("GET", "/v1/rankings"),
        GET_CATEGORIES("GET", "/v1/categories"),
        GET_PRODUCTS("GET", "/v1/products"),
        /**
         * Angle-bracket segments such as <productId> are placeholders; fillPath must replace them
         * before build, which otherwise throws IllegalStateException.
         */
        GET_PRODUCT("GET", "/v1/products/<productId>"),
        GET_PROVIDER("GET", "/v1/products/-/providers/<provider_id>"),
        GET_RATINGS("GET", "/v1/ratings"),
        GET_RATINGS_MINE("GET", "/v1/ratings/mine"),
        PUT_RATING("PUT", "/v1/ratings"),
        DELETE_RATING("DELETE", "/v1/ratings"),
        GET_UUID("GET", "/v1/getuuid"),
        GET_NOTIFICATIONS("GET", "/v1/notifications"),
        ;
        public final String method;
        public final String pathPattern;

        private ApiEndpoint(String method, String pathPattern) {
            this.method = method;
            // Drops a leading slash and splits the rest into segments for PathUtil.joinUrlPath
            // after AppBuildConfig.marketApiPathPrefix, e.g. /v1/ratings becomes the segments v1
            // and ratings.
            String p = pathPattern.startsWith("/") ? pathPattern.substring(1) : pathPattern;
            this.pathPattern = PathUtil.joinUrlPath(AppBuildConfig.marketApiPathPrefix, p.split("/"));
        }
    }

    /**
     * Sent as the apkType query parameter by applyCommonParams through getApkType.
     */
    private static String apkType;

    static String getApkType() {
        return apkType;
    }

    /**
     * マーケット要求ビルダー
     */
    public class MarketRequestBuilder {
        /**
         * Scheme and host come from AppBuildConfig via newRequest; pathTemplate keeps the unfilled
         * pattern for error messages while path receives fillPath's substitutions.
         */
        private final String scheme;
        private final String host;
        private final String pathTemplate;

        private String path;
        /**
         * Query parameters by name; a later setter for the same key overwrites the earlier value,
         * and values are stored as given, including null.
         */
        private Map<String, String> params = new HashMap<>();
        /**
         * Collected in call order and sent together under the searchWord key by build.
         */
        private List<String> searchWords = new ArrayList<>();

        protected MarketRequestBuilder(String scheme, String host, String pathPattern) {
            this.scheme = scheme;
            this.host = host;
            pathTemplate = pathPattern;
            path = pathPattern;
        }

        /**
         * 要求URLを構築する。
         */
        public com.google.api.client.http.GenericUrl build() {
            com.google.api.client.http.GenericUrl request = new com.google.api.client.http.GenericUrl();
            request.setScheme(scheme);
            request.setHost(host);
            // Fails if any <name> placeholder survives, e.g. an unfilled products/<productId> path
            // throws IllegalStateException with message Require path parameter: <productId>; the
            // replaceAll extracts the first placeholder.
            if (path.matches("^[^<]*<[^>]+>.*$")) {
                String p = path.replaceAll("^[^<]*(<[^>]+>).*$", "$1");
                throw new IllegalStateException("Require path parameter: " + p);
            }
            // Each '/'-separated piece becomes one path part, so a path starting with '/' gives an
            // empty first part.
            request.setPathParts(Arrays.asList(path.split("/")));
            // A fresh Map<String, Object> is needed because searchWord holds a List while the
            // builder's own params are Strings.
            Map<String, Object> params = new HashMap<>();
            if (this.params.size() > 0) {
                params.putAll(this.params);
            }
            // GenericUrl writes each element of a collection value as its own query entry, e.g.
            // words a and b become searchWord=a&searchWord=b.
            if (searchWords != null && !searchWords.isEmpty()) {
                // 検索ワードはリストのまま一つのパラメータ値として渡す
                params.put("searchWord", searchWords);
            }
            request.putAll(params);
            return request;
        }

        /**
         * パスにパラメータを設定する(removeFirst)
         *
         * @param p
         */
        public MarketRequestBuilder fillPath(String... p) {
            // Replaces placeholders left to right, one per argument, working on a copy so a
            // failure leaves path unchanged; e.g. .../products/<productId> with p1 becomes
            // .../products/p1.
            String tmp = path;
            for (String e : p) {
                int s = tmp.indexOf("<");
                if (s < 0) {
                    // More arguments than placeholders: the template and all arguments are named
                    // in the message.
                    throw new IllegalArgumentException("Unmatch parameters: " + pathTemplate + " - " + TextUtils.join(", ", p));
                }
                int n = tmp.indexOf(">");
                // The text from the first '<' through the first '>' is swapped for the value;
                // escaping happens later when GenericUrl builds the path.
                tmp = tmp.substring(0, s) + e + tmp.substring(n + 1);
            }
            // Fewer arguments than placeholders.
            if (tmp.indexOf('<') >= 0) {
                throw new IllegalArgumentException("Parameter is not enough");
            }
            this.path = tmp;
            return this;
        }

        protected void putParam(String key, String value) {
            params.put(key, value);
        }

        public MarketRequestBuilder setViewType(MarketCategory value) {
            putParam("viewType", value.value());
            return this;
        }

        public MarketRequestBuilder setSearchType(ProductTarget value) {
            putParam("searchType", value.value());
            return this;
        }

        public MarketRequestBuilder setTimeZone(String value) {
            putParam("ctz", value);
            return this;
        }

        public MarketRequestBuilder setCountry(Locale locale) {
            putParam("lcc", locale.getCountry());
            return this;
        }

        public MarketRequestBuilder setLanguage(Locale locale) {
            putParam("lcl", locale.getLanguage());
            return this;
        }

        public MarketRequestBuilder setSop(Context context) {
            putParam("sop", AppUtils.getSimHash(context));
            return this;
        }

        /**
         * A null gender is sent as Gender.BOTH, so the gender parameter is always present once
         * this setter runs.
         */
        public MarketRequestBuilder setGender(Gender gender) {
            if (gender == null) {
                gender = Gender.BOTH;
            }
            putParam("gender", String.valueOf(gender.value()));
            return this;
        }

        public MarketRequestBuilder setGroupId(String value) {
            putParam("groupId", value);
            return this;
        }

        public MarketRequestBuilder setProductId(String value) {
            putParam("productId", value);
            return this;
        }

        public MarketRequestBuilder setCalendarId(String value) {
            putParam("calendarId", value);
            return this;
        }

        public MarketRequestBuilder setAppVersion(String value) {
            putParam("appVer", value);
            return this;
        }

        public MarketRequestBuilder setOsVersion(String value) {
            putParam("osVer", value);
            return this;
        }

        public MarketRequestBuilder setBannerView(Boolean bannerView) {
            // Only TRUE adds bannerView=1; false and null leave the parameter out.
            if (bannerView != null && bannerView) {
                putParam("bannerView", "1");
            }
            return this;
        }

        public MarketRequestBuilder setDeviceId(String deviceId) {
            putParam("deviceId", deviceId);
            return this;
        }

        public MarketRequestBuilder setProductContentType(ProductContentType contentType) {
            // Null leaves productContentType out; otherwise String.valueOf of its value() is sent.
            if (contentType != null) {
                putParam("productContentType", String.valueOf(contentType.value()));
            }
            return this;
        }

        public MarketRequestBuilder setApkType(String value) {
            putParam("apkType", value);
            return this;
        }

        public MarketRequestBuilder addSearchWord(String value) {
            searchWords.add(value);
            return this;
        }

        public MarketRequestBuilder setOrder(Boolean accending) {
            // true sends order=2, false sends order=1, null omits the parameter.
            if (accending != null) {
                putParam("order", accending ? "2" : "1");
            }
            return this;
        }

        public MarketRequestBuilder setLimit(Integer value) {
            // Null omits limit; e.g. 20 is sent as the text 20.
            if (value != null) {
                putParam("limit", String.valueOf(value));
            }
            return this;
        }

        public MarketRequestBuilder setNextPage(String value) {
            // An empty or null page token is left out; otherwise it is sent under the key
            // nextPageParm.
            if (!TextUtils.isEmpty(value)) {
                putParam("nextPageParm", value);
            }
            return this;
        }

        public MarketRequestBuilder applyCommonParams(Context context) {
            // Fills the shared parameters from the default Locale, e.g. Locale.JAPAN gives lcc=JP
            // and lcl=ja, plus the default zone id, SIM hash, apkType and the static version
            // fields; versionName is null until a constructor has read it.
            Locale locale = Locale.getDefault();
            setTimeZone(TimeZoneManager.getInstance().getDefaultZoneId())
                    .setCountry(locale)
                    .setLanguage(locale)
                    .setSop(context)
                    .setApkType(getApkType())
                    .setAppVersion(versionName)
                    .setOsVersion(osVersion);
            return this;
        }
    }

    public MarketClient(AccountContext context) throws IOException {
        // Passes a null account name to the request source.
        this(context, new TokenAuthHttpRequest(context, null));
    }

    public MarketClient(AccountContext context, TokenAuthHttpRequest requestFactory) throws IOException {
        super(context, requestFactory);
        // Static version data is read once: later instances see versionCode set and skip the
        // PackageManager lookup.
        if (versionCode == null) {
            try {
                packageName = context.getPackageName();
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                versionCode = info.versionCode;
                versionName = info.versionName;

            } catch (Exception ex) {
                if (AppBuildConfig.debugEnabled) {
                    Log.e(logTag, "failed to get version code.", ex);
                }
                // -1 marks the lookup as done so it is not repeated; versionName then stays as it
                // was, null unless set earlier.
                versionCode = -1;
            }
        }
    }

    public MarketClient(AccountContext context, String accountName) throws IOException {
        this(context, new TokenAuthHttpRequest(context, accountName));
    }

    private String getStoredDeviceId() {
        // Cached device id from the GET_UUID call, kept in preferences under a fixed key.
        return PrefsUtil.getString(getContext(), "com.quatefen.open.sdk_common.market_device_id");
    }

    private void storeDeviceId(String deviceId) {
        // An empty id removes the key, so the next getDeviceId asks the server again instead of
        // serving an empty value.
        if (TextUtils.isEmpty(deviceId)) {
            PrefsUtil.remove(getContext(), "com.quatefen.open.sdk_common.market_device_id");
        } else {
            PrefsUtil.putString(getContext(), "com.quatefen.open.sdk_common.market_device_id", deviceId);
        }
    }

    /**
     * デバイスIDを取得する
     */
    public String getDeviceId() throws IOException {
        // Served from preferences when present; otherwise one GET_UUID request is made, and its id
        // is stored and returned.
        String deviceId = getStoredDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        // This request carries no common parameters and no device id, only the endpoint path.
        com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_UUID)
                .build();

        HttpResponse response = getTransport().getRequestFactory().buildGetRequest(request).execute();
        try {
            ApiUuid uuid = parseResponse(response, ApiUuid.class);
            // Null-safe: a null ApiUuid or null response field yields null, which storeDeviceId
            // turns into removing the key.
            deviceId = (uuid != null && uuid.response != null ? uuid.response.deviceId : null);
            storeDeviceId(deviceId);
            return deviceId;
        } finally {
            response.disconnect();
        }
    }

    /**
     * レコメンド情報を取得する
     */
    public ThemeCatalog getRecommendations(MarketCategory category, Gender gender) throws IOException {
        // getDeviceId runs while the chain is built, so without a cached id a GET_UUID request
        // goes out before this one.
        com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_RECOMMEND)
                .applyCommonParams(getContext())
                .setViewType(category)
                .setGender(gender)
                .setDeviceId(getDeviceId())
                .build();

        HttpResponse response = getTransport().getRequestFactory().buildGetRequest(request).execute();
        try {
            // disconnect() is called in finally, so it runs whether parsing succeeds or throws.
            return parseResponse(response, ThemeCatalog.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * ランキングを取得する
     */
    public RankingList getRankings(MarketCategory category, Gender gender, ProductContentType productContentType, Integer limit, String nextPage) throws IOException {
        // Optional paging: a null limit and an empty nextPage are left out of the query.
        com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_RANKINGS)
                .applyCommonParams(getContext())
                .setViewType(category)
                .setGender(gender)
                .setProductContentType(productContentType)
                .setDeviceId(getDeviceId())
                .setLimit(limit)
                .setNextPage(nextPage)
                .build();

        HttpResponse response = getTransport().getRequestFactory().buildGetRequest(request).execute();
        try {
            return parseResponse(response, RankingList.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * グループ情報、バナー情報を取得する
     */
    public MarketHome getGroups(String groupId, Boolean bannerView) throws IOException {
        com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_GROUPS)
                .applyCommonParams(getContext())
                .setGroupId(groupId)
                .setDeviceId(getDeviceId())
                .setBannerView(bannerView)
                .build();

        HttpResponse response = getTransport().getRequestFactory().buildGetRequest(request).execute();
        try {
            return parseResponse(response, MarketHome.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * 商品を取得する
     */
    public SearchResult getProducts(ProductTarget searchType, ProductContentType productContentType, List<String> searchWords, Boolean accending, Boolean bannerView, Integer limit, String nextPageParm) throws IOException {
        // Kept as a builder rather than a GenericUrl so the search words can be added before build
        // is called below.
        MarketRequestBuilder request = newRequest(ApiEndpoint.GET_PRODUCTS)
                .applyCommonParams(getContext())
                .setDeviceId(getDeviceId())
                .setSearchType(searchType)
                .setProductContentType(productContentType)
                .setOrder(accending)
                .setBannerView(bannerView)
                .setLimit(limit)
                .setNextPage(nextPageParm);
        // A null list sends no searchWord parameter; each word is added in order to the list that
        // build sends.
        if (searchWords != null) {
            for (String word : searchWords) {
                request.addSearchWord(word);
            }
        }

        HttpResponse response = getTransport().getRequestFactory().buildGetRequest(request.build()).execute();
        try {
            return parseResponse(response, SearchResult.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * 商品詳細を取得する
     */
    public ProductDetail getProduct(String productId, Boolean bannerView) throws IOException {
        // fillPath supplies the <productId> path segment; productId is not also sent as a query
        // parameter here.
        com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_PRODUCT)
                .fillPath(productId)
                .applyCommonParams(getContext())
                .setDeviceId(getDeviceId())
                .setBannerView(bannerView)
                .build();

        HttpResponse response = getTransport().getRequestFactory().buildGetRequest(request).execute();
        try {
            return parseResponse(response, ProductDetail.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * 販売プロバイダ情報を取得する
     */
    public ProviderList getProvider(String providerId, String productId, Integer limit) throws IOException {
        // providerId fills the <provider_id> segment while productId travels as a query parameter.
        com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_PROVIDER)
                .fillPath(providerId)
                .applyCommonParams(getContext())
                .setDeviceId(getDeviceId())
                .setLimit(limit)
                .setProductId(productId)
                .build();

        HttpResponse response = getTransport().getRequestFactory().buildGetRequest(request).execute();
        try {
            return parseResponse(response, ProviderList.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * 商品のレーティング情報を取得する
     */
    public RatingList getRatings(String productId, Integer limit, String nextPageParm) throws IOException {
        // Paged like getRankings: limit and nextPageParm are omitted when null or empty.
        com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_RATINGS)
                .applyCommonParams(getContext())
                .setDeviceId(getDeviceId())
                .setProductId(productId)
                .setLimit(limit)
                .setNextPage(nextPageParm)
                .build();

        HttpResponse response = getTransport().getRequestFactory().buildGetRequest(request).execute();
        try {
            return parseResponse(response, RatingList.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * 自分の投稿したレーティング情報を取得する
     */
    public RatingValue getMyRating(String productId) throws IOException {
        // Parsed straight into a single RatingValue, not a list.
        com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_RATINGS_MINE)
                .applyCommonParams(getContext())
                .setDeviceId(getDeviceId())
                .setProductId(productId)
                .build();

        HttpResponse response = getTransport().getRequestFactory().buildGetRequest(request).execute();
        try {
            return parseResponse(response, RatingValue.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * レーティング情報を送信する
     */
    public void putRating(String productId, int rating, String comment) throws IOException {
        // PUT to the ratings endpoint; the product is named in the query, the rating in the JSON
        // body.
        com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.PUT_RATING)
                .applyCommonParams(getContext())
                .setDeviceId(getDeviceId())
                .setProductId(productId)
                .build();

        Locale locale = Locale.getDefault();

        // Body example: rating 4 with an empty comment gives {"rating":4}; a non-empty comment
        // adds a comment field.
        com.fasterxml.jackson.databind.node.ObjectNode node = jsonMapper.createObjectNode();
        node.put("rating", rating);
        if (!TextUtils.isEmpty(comment)) {
            node.put("comment", comment);
        }

        com.google.api.client.http.HttpContent content = serializeBody(node);
        // No body is parsed from this response; it is disconnected right after execute returns.
        HttpResponse response = getTransport().getRequestFactory().buildPutRequest(request, content).execute();
        response.disconnect();
    }

    /**
     * マイレーティング情報を削除する
     */
    public void deleteRating(String productId) throws IOException {
        // Same query parameters as putRating, sent with DELETE and no body.
        com.google.api.client.http.GenericUrl req = newRequest(ApiEndpoint.DELETE_RATING)
                .applyCommonParams(getContext())
                .setDeviceId(getDeviceId())
                .setProductId(productId)
                .build();

        HttpResponse response = getTransport().getRequestFactory().buildDeleteRequest(req).execute();
        response.disconnect();
    }

    /**
     * 通知設定情報を取得する
     */
    public NotificationList getNotifications(String calendarId, Integer limit, String nextPageParm) throws IOException {
        // calendarId is added as a query parameter; limit and nextPageParm page the results as in
        // getRatings.
        com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_NOTIFICATIONS)
                .applyCommonParams(getContext())
                .setDeviceId(getDeviceId())
                .setCalendarId(calendarId)
                .setLimit(limit)
                .setNextPage(nextPageParm)
                .build();

        HttpResponse response = getTransport().getRequestFactory().buildGetRequest(request).execute();
        try {
            return parseResponse(response, NotificationList.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * Returns a new builder on every call, since builders hold mutable path and parameter state.
     */
    public MarketRequestBuilder newRequest(ApiEndpoint endpoint) {
        return new MarketRequestBuilder(AppBuildConfig.marketApiScheme, AppBuildConfig.marketApiHost, endpoint.pathPattern);
    }
}
