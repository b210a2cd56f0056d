/*
 * Client for the weather search endpoints on the calendar API host. WeatherEndpoint joins each
 * path with the calendar prefix; createRequestFor and createCalendar return a
 * WeatherRequestBuilder, which adds a pcid parameter and accepts a null location. weatherAreas and
 * weatherCalendars return a PagedLoader whose buildRequest runs once per page. Each page request
 * carries the fetch limit, the continuation token and an Accept-Language header built from the
 * default locale at the time of the call.
 */
package com.quatefen.open.api;

import android.location.Location;
import android.text.TextUtils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.quatefen.open.api.model.weather.ProductCategory;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.files.PathUtil;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.data.model.Calendar2;

import java.io.IOException;
import java.util.Locale;

/**
 * 天気情報APIクライアント
 *
 */
public class WeatherApi extends CalendarApiClient {
    private static final String TAG = "b";

    /**
     * APIエンドポイント
     */
    protected enum WeatherEndpoint {
        GET_WEATHER_AREAS("GET", "/v1/search/weather/areas"),
        GET_WEATHER_CALENDARS("GET", "/v1/search/weather/calendars"),
        ;

        public final String method;
        public final String pathPattern;

        private WeatherEndpoint(String httpMethod, String pathPattern) {
            this.method = httpMethod;
            // The leading slash is dropped so that split gives no empty first segment before the
            // calendar prefix is joined.
            if (pathPattern.startsWith("/")) {
                pathPattern = pathPattern.substring(1);
            }
            this.pathPattern = PathUtil.joinUrlPath(AppBuildConfig.calendarApiPathPrefix, pathPattern.split("/"));
        }

        /**
         * Checks for a "<param>" placeholder; hasPathParam("id") looks for "<id>" in the joined
         * pattern.
         */
        public boolean hasPathParam(String param) {
            return this.pathPattern.indexOf("<" + param + ">") >= 0;
        }
    }

    public class WeatherRequestBuilder extends RequestBuilder {
        protected WeatherRequestBuilder(String scheme, String host, String pathPattern) {
            super(scheme, host, pathPattern);
        }

        public WeatherRequestBuilder setPcid(String pcid) {
            // Adds pcid as a query parameter.
            this.putQueryParam("pcid", pcid);
            return this;
        }

        @Override
        public RequestBuilder withLocation(Location location) {
            // A null location is skipped, so callers can pass it unchecked.
            if(location == null) {
                return this;
            }
            return super.withLocation(location);
        }
    }

    public WeatherRequestBuilder createRequestFor(WeatherEndpoint endpoint) {
        // Uses calendar build config for scheme and host and takes the path from a
        // WeatherEndpoint.
        return new WeatherRequestBuilder(AppBuildConfig.calendarApiScheme, AppBuildConfig.calendarApiHost, endpoint.pathPattern);
    }

    public WeatherRequestBuilder createCalendar(ApiEndpoint endpoint) {
        // Same as createRequestFor, but takes its path from a base ApiEndpoint.
        return new WeatherRequestBuilder(AppBuildConfig.calendarApiScheme, AppBuildConfig.calendarApiHost, endpoint.pathPattern);
    }

    public WeatherApi(AccountContext context, String serviceId) throws IOException {
        super(context, serviceId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RequestBuilder newRequest(ApiEndpoint endpoint) {
        // Makes base-class request creation return WeatherRequestBuilder instances.
        return this.createCalendar(endpoint);
    }

    /**
     * 天気予報エリアリストを取得する
     *
     * @return エリアリスト
     */
    public PagedLoader<ProductCategory> weatherAreas(final Location currentLocation) throws IOException, ServiceRuntimeException {
        Locale locale = Locale.getDefault();
        final String language = locale.getLanguage();
        final String country = locale.getCountry();
        // A locale of ja with country JP gives "ja-JP"; with no country it gives "ja". The tag is
        // fixed when the method is called, not when a page is fetched.
        final String languageTag = (TextUtils.isEmpty(country))? language: language+"-"+country;
        // Accept-Languageヘッダを付与
        PagedLoader request = new PagedLoader<ProductCategory>(ProductCategory.class, null) {
            @Override
            protected HttpRequest buildRequest(String nextToken, String pageToken) throws IOException {
                GenericUrl genericUrl = createRequestFor(WeatherEndpoint.GET_WEATHER_AREAS)
                        .withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit)
                        .withPageToken(nextToken)
                        .build();
                HttpRequest request = requester.createRequestFactory().buildGetRequest(genericUrl);
                // An empty tag, such as from a locale with no language or country, omits the
                // header.
                if (!TextUtils.isEmpty(languageTag)) {
                    request.getHeaders().set("Accept-Language", languageTag);
                }
                return request;
            }
        };

        return request;
    }

    /**
     * 天気予報ブロックリストを取得する
     *
     * @param pcid PCID
     * @param currentLocation 緯度（latitude）経度（longitude）の組み合わせ、nullの場合は指定しない
     * @return リストのイテレータ
     * @throws IOException 入出力例外
     * @throws ServiceRuntimeException サーバー例外
     */
    public PagedLoader<Calendar2> weatherCalendars(final String pcid, final Location currentLocation) throws IOException, ServiceRuntimeException {
        Locale locale = Locale.getDefault();
        final String language = locale.getLanguage();
        final String country = locale.getCountry();
        final String languageTag = (TextUtils.isEmpty(country))? language: language+"-"+country;
        // Accept-Languageヘッダを付与
        PagedLoader request = new PagedLoader<Calendar2>(Calendar2.class, null) {
            @Override
            protected HttpRequest buildRequest(String nextToken, String pageToken) throws IOException {
                GenericUrl genericUrl = createRequestFor(WeatherEndpoint.GET_WEATHER_CALENDARS)
                        .setPcid(pcid)
                        .withLocation(currentLocation)
                        .withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit)
                        .withPageToken(nextToken)
                        .build();
                HttpRequest request = requester.createRequestFactory().buildGetRequest(genericUrl);
                if (!TextUtils.isEmpty(languageTag)) {
                    request.getHeaders().set("Accept-Language", languageTag);
                }
                return request;
            }
        };

        return request;
    }
}
