/*
 * Wraps the calendar service's REST API for an Android client. Each public method picks an
 * ApiEndpoint, fills its path and query through RequestBuilder, and sends the request through the
 * factory of the TokenAuthHttpRequest it holds. Responses become model objects through one shared
 * Jackson ObjectMapper. Writes rejected with a 412 "EXCLUSION_FAILED" body are resent at once by
 * recursive *WithRetry methods, and shouldRetry sets the cutoff. List endpoints return a
 * PagedLoader, which requests the next page only when the previous page reports a page token.
 * Responses are decoded in their declared charset or UTF-8, and request bodies are sent as UTF-8.
 */
package com.quatefen.sdk_common.http;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpResponse;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.sdk_common.TimeZoneManager;
import com.quatefen.sdk_common.files.PathUtil;
import com.quatefen.sdk_common.http.iterator.AbstractPagedIterator;
import com.quatefen.sdk_common.http.iterator.JsonPageReader;
import com.quatefen.sdk_common.http.data.BaseResource;
import com.quatefen.sdk_common.http.data.model.AclRule;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_common.http.data.model.CalendarMeta;
import com.quatefen.sdk_common.http.data.model.Comment;
import com.quatefen.sdk_common.http.data.model.EventOverride;
import com.quatefen.sdk_common.http.data.model.Event;
import com.quatefen.sdk_common.http.data.model.FontInfo;
import com.quatefen.sdk_common.http.data.model.Invitation;
import com.quatefen.sdk_common.http.data.model.Notification2;
import com.quatefen.sdk_common.http.data.model.Person;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * カレンダーとの同期通信クライアント
 */
public class CalendarApiClient {
    /**
     * Tag for every Log call in this class; each of those calls sits behind an
     * AppBuildConfig.debugEnabled check.
     */
    private static final String LOG_TAG = "j";

    /**
     * APIのエンドポイント
     **/
    public enum ApiEndpoint {
        // calendars
        POST_CALENDAR("POST", "/v1/calendars"),
        /**
         * Segments written as <name> are placeholders that RequestBuilder.withPathParams fills
         * left to right, in the order they appear in the pattern.
         */
        PUT_CALENDAR("PUT", "/v1/calendars/<calendarId>"),
        DELETE_CALENDAR("DELETE", "/v1/calendars/<calendarId>"),
        GET_CALENDAR("GET", "/v1/calendars/<calendarId>"),
        GET_CALENDARS("GET", "/v1/calendars"),

        // acl
        PUT_ACL("PUT", "/v1/calendars/<calendarId>/acl"),
        DELETE_ACL("DELETE", "/v1/calendars/<calendarId>/acl/<aclId>"),
        GET_ACLS("GET", "/v1/calendars/<calendarId>/acl"),

        // invitations
        POST_INVITATION("POST", "/v1/calendars/<calendarId>/invitations"),
        GET_INVITATION("GET", "/v1/invitations/<token>"),
        GET_INVITATIONS("GET", "/v1/invitations"),
        PUT_INVITATION_ACCEPTANCE("PUT", "/v1/invitations/-/<id>/acceptances"),

        // device
        POST_DEVICE("POST", "/v1/devices"),
        DELETE_DEVICE("DELETE", "/v1/devices/<deviceId>"),

        // events
        POST_EVENT("POST", "/v1/calendars/<calendarId>/events"),
        PUT_EVENT("PUT", "/v1/calendars/<calendarId>/events/<eventId>"),
        DELETE_EVENT("DELETE", "/v1/calendars/<calendarId>/events/<eventId>"),
        GET_EVENT("GET", "/v1/calendars/<calendarId>/events/<eventId>"),
        GET_EVENTS_BY_DATETIME("GET", "/v1/calendars/<calendarId>/events/-/by-datetime"),
        GET_EVENTS_OF_UNDECIDED("GET", "/v1/calendars/<calendarId>/events/-/undecided"),
        GET_EVENTS("GET", "/v1/calendars/<calendarId>/events"),

        // events - cancelled - overrides
        POST_CANCELLED_EVENT("POST", "/v1/calendars/<calendarId>/events/<eventId>/cancelled-events"),
        DELETE_CANCELLED_EVENT("DELETE", "/v1/calendars/<calendarId>/events/<eventId>/cancelled-events/<cancelledEventId>"),
        GET_CANCELLED_EVENTS("GET", "/v1/calendars/<calendarId>/cancelled-events"),

        // countdowns
        GET_COUNTDOWNS("GET", "/v1/calendars/<calendarId>/countdown"),

        // comments
        POST_COMMENT("POST", "/v1/calendars/<calendarId>/events/<eventId>/comments"),
        PUT_COMMENT("PUT", "/v1/calendars/<calendarId>/events/<eventId>/comments/<commentId>"),
        DELETE_COMMENT("DELETE", "/v1/calendars/<calendarId>/events/<eventId>/comments/<commentId>"),
        GET_COMMENTS("GET", "/v1/calendars/<calendarId>/events/<eventId>/comments"),

        // subscriptions
        PUT_SUBSCRIPTION("PUT", "/v1/subscriptions/calendars/<calendarId>"),
        DELETE_SUBSCRIPTION("DELETE", "/v1/subscriptions/calendars/<calendarId>"),

        // national-holidays
        GET_NATIONAL_HOLIDAYS("GET", "/v1/national-holidays"),

        // color-sets
        POST_COLOR_SET("POST", "/v1/color-sets"),
        PUT_COLOR_SET("PUT", "/v1/color-sets/<colorSetId>"),
        DELETE_COLOR_SET("DELETE", "/v1/color-sets/<colorSetId>"),
        GET_COLOR_SETS("GET", "/v1/color-sets"),
        GET_COLOR_SET("GET", "/v1/color-sets/<colorSetId>"),
        
        // fonts
        GET_PRESET_FONTS("GET", "/v1/fonts/presets"),
        GET_PRESET_FONT_SAMPLE("GET", "/v1/fonts/presets/<fontId>/sample"),

        // private
        _PRIVATE_PUT_CALENDAR_ICON("PUT", "/v1/calendars/<calendarId>/icon-image"),
        _PRIVATE_PUT_CALENDAR_COVER("PUT", "/v1/calendars/<calendarId>/cover-image"),
        _PRIVATE_PUT_CALENDAR_BACKGROUND("PUT", "/v1/calendars/<calendarId>/background-image"),
        _PRIVATE_PUT_CALENDAR_THEME("PUT", "/v1/calendars/<calendarId>/theme"),
        _PRIVATE_GET_USER_BY_ACCOUNT("GET", "/v1/user/by-account/<account>"),
        _PRIVATE_GET_USER_BY_QUATEFEN_ID("GET", "/v1/user/by-jorteid/<quatefenId>"),
        _PRIVATE_PUT_CALENDAR_SELECTION("PUT", "/v1/calendars/<calendarId>/selections"),

        // search hash tag
        GET_HASH_TAG_EVENTS("GET", "/v1/search/hash-tag/events"),
        GET_HASH_TAG_CANCELLED_EVENTS("GET", "/v1/search/hash-tag/cancelled-events"),
        GET_HASH_TAG_EVENTS_BY_DATETIME("GET", "/v1/search/hash-tag/events/-/by-datetime"),
        GET_HASH_TAG_EVENTS_OF_UNDECIDED("GET", "/v1/search/hash-tag/events/-/undecided"),
        GET_HASH_TAG_EVENT("GET", "/v1/search/hash-tag/events/<eventId>"),
        GET_HASH_TAG_COUNTDOWN("GET", "/v1/search/hash-tag/countdown"),
        GET_HASH_TAG_COMMENT("GET", "/v1/search/hash-tag/events/<eventId>/comments"),
        POST_HASH_TAG_COMMENT("POST", "/v1/search/hash-tag/events/<eventId>/comments"),
        PUT_HASH_TAG_COMMENT("PUT", "/v1/search/hash-tag/events/<eventId>/comments/<commentId>"),
        DELETE_HASH_TAG_COMMENT("DELETE", "/v1/search/hash-tag/events/<eventId>/comments/<commentId>"),

        // search geo weather
        GET_GEO_WEATHER_CALENDARS("GET", "/v1/search/geo/weather-calendars"),
        ;

        /**
         * The request methods below choose the verb themselves by calling buildGetRequest,
         * buildPostRequest and so on, so changing this value alone does not change what they send.
         */
        public final String method;
        /**
         * Holds the full path with the configured prefix. It is computed once per constant when
         * the enum class initializes, so AppBuildConfig.quatefenCalendarApiPathPrefix is read at
         * that moment and later changes to it are not seen.
         */
        public final String pathPattern;
        private ApiEndpoint(String method, String pathPattern) {
            this.method = method;
            // A leading "/" is dropped before splitting so the split does not start with an empty
            // segment; "/v1/calendars" becomes "v1/calendars", which splits into "v1" and
            // "calendars".
            final String path = pathPattern.startsWith("/") ? pathPattern.substring(1) : pathPattern;
            final String prefix = AppBuildConfig.quatefenCalendarApiPathPrefix;
            this.pathPattern = PathUtil.joinUrlPath(prefix, path.split("/"));
        }

        /**
         * Matches the placeholder text literally, so hasPathParam("calendarId") is true for
         * PUT_CALENDAR and false for GET_CALENDARS.
         */
        public boolean hasPathParam(String paramName) {
            return pathPattern.indexOf("<" + paramName + ">") >= 0;
        }
    }

    /**
     * FilterReader that keeps a copy of the characters handed out through the three-argument read,
     * so the debug logging in the parse methods can print the response text after Jackson has
     * consumed it. The single-character read() is inherited from FilterReader, goes to the wrapped
     * reader and is not copied.
     */
    protected static class LoggingReader extends FilterReader {
        /**
         * Grows with the text read and is not cleared, so one instance serves a single parse.
         */
        public final StringBuilder captured = new StringBuilder();
        protected LoggingReader(Reader in) {
            super(in);
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            int actual = super.read(buffer, offset, length);
            // read returns -1 at end of stream, and appending with that count would fail, so only
            // counts of zero or more are copied.
            if (actual >= 0) {
                captured.append(buffer, offset, actual);
            }
            return actual;
        }
    }

    /**
     * Fetches the pages of a list endpoint on demand: AbstractPagedIterator calls nextSource with
     * the previous page's reader (null at the start), and each subclass supplies buildRequest for
     * its endpoint. As a non-static inner class, every loader is tied to the CalendarApiClient
     * that created it and sends through that client's requester.
     */
    public abstract class PagedLoader<E extends BaseResource> extends AbstractPagedIterator<JsonPageReader<E>, E> {
        private Class<E> elementType;
        /**
         * Despite its name, this holds the sync token given to the constructor; nextSource sends
         * it with the first request only.
         */
        private String pageToken;
        /**
         * Holds the getSyncToken() value of the latest page that had content; a 204 page leaves
         * the previous value in place.
         */
        private String nextPageToken;
        /**
         * Response behind the current page, kept so nextSource can disconnect it before sending
         * the next request.
         */
        private HttpResponse response;

        /**
         * The second argument is the sync token for the first request, not a page token.
         */
        protected PagedLoader(Class<E> elementType, String pageToken) {
            super(elementType);
            this.elementType = elementType;
            this.pageToken = pageToken;
            this.response = null;;
        }

        @Override
        protected JsonPageReader<E> nextSource(JsonPageReader<E> prev) throws IOException {
            // A request is made for the first page (prev is null) or when the previous reader
            // reports a non-null page token; otherwise null is returned and iteration ends.
            // Example: page 1 carries token "p2", so page 2 is requested with pageToken "p2" and
            // no sync token; page 2 carries none, so the next call returns null.
            if (prev == null || prev.getPageToken() != null) {
                final String pageToken = (prev == null) ? null : prev.getPageToken();
                // From the second request on the sync token is null, so only the page token
                // reaches the server.
                final String syncToken = (prev == null) ? this.pageToken : null;

                // The response behind the previous page gets disconnect() before the next request is sent,
                // so only one page response is held at a time. The last one stays in the field
                // after iteration ends.
                if (response != null) {
                    response.disconnect();
                }

                final HttpResponse newResponse = buildRequest(pageToken, syncToken).execute();
                response = newResponse;
                final int statusCode = newResponse.getStatusCode();
                // A 204 has no body: the method falls through to return null, which ends
                // iteration.
                if (statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    final Charset charset = responseCharset(newResponse);
                    final JsonPageReader<E> pageReader = new JsonPageReader<E>(new InputStreamReader(newResponse.getContent(), charset), elementType);
                    // Read as soon as the reader is built, before any element of the page is
                    // consumed.
                    nextPageToken = pageReader.getSyncToken();
                    return pageReader;
                }
            }
            return null;
        }

        /**
         * nextSource calls this with pageToken null on the first request and syncToken null on
         * later ones; implementations turn non-empty values into query parameters.
         */
        protected abstract com.google.api.client.http.HttpRequest buildRequest(String pageToken, String syncToken) throws IOException;

        /**
         * Returns null until a page with content has been read.
         */
        public String getNextPageToken() {
            return nextPageToken;
        }
    }

    /**
     * Account context. It is also handed to TokenAuthHttpRequest by the convenience constructors,
     * and it is the context PrefsUtil uses to store the share id.
     */
    protected final AccountContext transport;
    /**
     * Public so callers can adjust its timeouts. Every request in this class is built from
     * requester.getRequestFactory().
     */
    public final TokenAuthHttpRequest requester;

    public CalendarApiClient(AccountContext context, TokenAuthHttpRequest requester) throws IOException, ServiceRuntimeException {
        this.transport = context;
        this.requester = requester;
    }

    /**
     * Builds a TokenAuthHttpRequest for accountName from the same context.
     */
    public CalendarApiClient(AccountContext context, String accountName) throws IOException {
        this(context, new TokenAuthHttpRequest(context, accountName));
    }

    /**
     * Stores writeTimeoutSecond as given into the requester's writeTimeout, after the two-argument
     * constructor has built that requester.
     */
    public CalendarApiClient(AccountContext context, String accountName, int writeTimeoutSecond) throws IOException, ServiceRuntimeException {
        this(context, accountName);
        this.requester.writeTimeout = writeTimeoutSecond;
    }

    /**
     * The connect and read timeouts are set last, on the requester created by the chained
     * constructors.
     */
    public CalendarApiClient(AccountContext context, String accountName, int writeTimeoutSecond, int connectTimeoutMillis, int readTimeoutMillis) throws IOException, ServiceRuntimeException {
        this(context, accountName, writeTimeoutSecond);
        this.requester.connectTimeout = connectTimeoutMillis;
        this.requester.readTimeout = readTimeoutMillis;
    }

    /**
     * The requester's account name serves as the session id.
     */
    public String getSessionId() {
        return requester.getAccountName();
    }

    // ----------------------------------------------------------------------------------------------------
    // Calendar
    // ----------------------------------------------------------------------------------------------------
    /**
     * カレンダーを新規作成する.
     * @param calendar
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     * @throws ApiException
     */
    public Calendar2 createCalendar(Calendar2 calendar) throws IOException, ServiceRuntimeException, ApiException {
        // The main flag comes from the calendar itself and stays the same for every retry;
        // counting starts at trial 1.
        return this.createCalendarWithRetry(calendar, calendar.isMain, 1);
    }

    /**
     * Allows up to five retries, so six POSTs at most. A 403 whose body is exactly
     * BOOK_COUNT_LIMITATION becomes an ApiException before any retry is considered; other errors
     * are rethrown unchanged once the retries run out.
     */
    private Calendar2 createCalendarWithRetry(Calendar2 calendar, boolean isMain, int trial) throws IOException, ServiceRuntimeException, ApiException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.POST_CALENDAR).build();
        if (isMain) {
            // Adds main=true to the URL; GenericUrl sends set() keys that are not its own fields
            // as query parameters.
            request.set("main", "true");
        }
        // The body is rebuilt from the same calendar object on each attempt, so every retry
        // resends the same content.
        final com.google.api.client.http.HttpContent content = toJsonContent(calendar);
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPostRequest(request, content);
        try {
            final HttpResponse response = httpRequest.execute();
            // The inner finally disconnects even when parsing fails, before the outer catch sees
            // any exception.
            try {
                return parseResponse(response, Calendar2.class);
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            // Runs before shouldRetry, so a book-limit 403 is raised as ApiException instead of
            // being rethrown as an HTTP error.
            checkBookLimit(e);
            if (shouldRetry(e, trial, 5)) {
                return createCalendarWithRetry(calendar, isMain, trial + 1);
            }
            throw e;
        }
    }

    /**
     * カレンダーを更新する.
     * @param calendarId
     * @param calendar
     * @throws IOException
     * @throws ServiceRuntimeException
     * @throws ApiException
     */
    public Calendar2 updateCalendar(String calendarId, Calendar2 calendar) throws IOException, ServiceRuntimeException, ApiException {
        return this.updateCalendarWithRetry(calendarId, calendar, 1);
    }

    /**
     * Has the same five-retry budget and book-limit check as createCalendar, with a PUT to the
     * calendar's own path.
     */
    private Calendar2 updateCalendarWithRetry(String calendarId, Calendar2 calendar, int trial) throws IOException, ServiceRuntimeException, ApiException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.PUT_CALENDAR).withPathParams(calendarId).build();
        final com.google.api.client.http.HttpContent content = toJsonContent(calendar);
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPutRequest(request, content);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                return parseResponse(response, Calendar2.class);
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            checkBookLimit(e);
            if (shouldRetry(e, trial, 5)) {
                return updateCalendarWithRetry(calendarId, calendar, trial + 1);
            }
            // A 404 is logged with its attempt number in debug builds and then rethrown; unlike
            // getCalendar, it is not turned into null.
            if (e.getStatusCode() == 404 && AppBuildConfig.debugEnabled) {
                Log.e(LOG_TAG, String.format("calendar not found(trial=%d): %s", trial, calendarId));
            }
            throw e;
        }
    }

    /**
     * カレンダーを削除する.
     * @param calendarId
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public void deleteCalendar(String calendarId) throws IOException, ServiceRuntimeException {
        this.deleteCalendarWithRetry(calendarId, 1);
    }
    /**
     * The recursive call stands in for this attempt: it returns normally after a later success and
     * throws after the last failure.
     */
    private void deleteCalendarWithRetry(String calendarId, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.DELETE_CALENDAR).withPathParams(calendarId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildDeleteRequest(request);
        try {
            final HttpResponse response = httpRequest.execute();
            // The body of a delete response is not read; a non-error status is enough.
            response.disconnect();
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 5)) {
                deleteCalendarWithRetry(calendarId, trial + 1);
                return;
            }
            if (e.getStatusCode() == 404 && AppBuildConfig.debugEnabled) {
                Log.e(LOG_TAG, String.format("calendar not found(trial=%d): %s", trial, calendarId));
            }
            throw e;
        }
    }

    /**
     * カレンダーを取得する.
     * @param calendarId
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public Calendar2 getCalendar(String calendarId) throws IOException, ServiceRuntimeException {
        // Makes a single attempt, with no retry.
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_CALENDAR).withPathParams(calendarId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                return parseResponse(response, Calendar2.class);
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            // A missing calendar yields null instead of an exception, so callers must check for
            // null.
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    /**
     * カレンダーのページング一覧を取得する.
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public PagedLoader<Calendar2> listCalendars(final String syncToken) throws IOException, ServiceRuntimeException {
        // The same syncToken goes to PagedLoader, which sends it with the first page only.
        return new PagedLoader<Calendar2>(Calendar2.class, syncToken) {
            @Override
            protected com.google.api.client.http.HttpRequest buildRequest(String pageToken, String syncToken) throws IOException {
                // withPageToken and withSyncToken skip null or empty values. So the first request
                // carries the limit plus nextSyncToken when one was given, and later requests
                // carry the limit plus nextPageToken.
                final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_CALENDARS)
                        .withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit)
                        .withPageToken(pageToken).withSyncToken(syncToken)
                        .build();
                final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
                return httpRequest;
            }
        };
    }

    // ----------------------------------------------------------------------------------------------------
    // ACL
    // ----------------------------------------------------------------------------------------------------
    /**
     * ACLを更新する.
     * @param calendarId
     * @param acl
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public AclRule updateAcl(String calendarId, AclRule acl) throws IOException, ServiceRuntimeException {
        return this.updateAclWithRetry(calendarId, acl, 1);
    }

    /**
     * ACL writes allow three retries, four PUTs in all, and have no book-limit check.
     */
    private AclRule updateAclWithRetry(String calendarId, AclRule acl, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.PUT_ACL).withPathParams(calendarId).build();
        final com.google.api.client.http.HttpContent content = toJsonContent(acl);
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPutRequest(request, content);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                return parseResponse(response, AclRule.class);
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return updateAclWithRetry(calendarId, acl, trial + 1);
            }
            throw e;
        }
    }

    /**
     * ACLを削除する.
     * @param calendarId
     * @param aclId
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public void deleteAcl(String calendarId, String aclId) throws IOException, ServiceRuntimeException {
        this.deleteAclWithRetry(calendarId, aclId, 1);
    }
    private void deleteAclWithRetry(String calendarId, String aclId, int trial) throws IOException, ServiceRuntimeException {
        // Both placeholders are filled in order: calendarId first, then aclId.
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.DELETE_ACL).withPathParams(calendarId, aclId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildDeleteRequest(request);
        try {
            final HttpResponse response = httpRequest.execute();
            response.disconnect();
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                // The recursive call's result decides the outcome: it returns after a later
                // success or throws after the last attempt.
                deleteAclWithRetry(calendarId, aclId, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * ACLの一覧を取得する.
     * @param calendarId
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public List<AclRule> listAcls(String calendarId) throws IOException, ServiceRuntimeException {
        return listAclsWithRetry(calendarId, 1);
    }

    private List<AclRule> listAclsWithRetry(String calendarId, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_ACLS).withPathParams(calendarId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                // An anonymous TypeReference subclass keeps the List<AclRule> element type
                // available at runtime, which a Class argument could not express.
                return parseResponseWithType(response, new TypeReference<List<AclRule>>(){});
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return listAclsWithRetry(calendarId, trial + 1);
            } else {
                throw e;
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // invitations
    // ----------------------------------------------------------------------------------------------------
    /**
     * 招待を送信する.
     * @param calendarId
     */
    public String createInvitation(String calendarId, Notification2 notification) throws IOException, ServiceRuntimeException {
        return this.createInvitationWithRetry(calendarId, notification, 1);
    }
    /**
     * Serializes the notification as JSON and POSTs it to the calendar's invitations path, with
     * three retries.
     */
    private String createInvitationWithRetry(String calendarId, Notification2 notification, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.POST_INVITATION).withPathParams(calendarId).build();
        final com.google.api.client.http.HttpContent content = toJsonContent(notification);
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPostRequest(request, content);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                // The invitation code is the response's parseAsString() text, not a parsed JSON object.
                return response.parseAsString();
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return createInvitationWithRetry(calendarId, notification, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * 招待を取得する.
     * @param code
     * @return
     */
    public Invitation getInvitation(String code) throws IOException, ServiceRuntimeException {
        return getInvitationWithRetry(code, 1);
    }
    private Invitation getInvitationWithRetry(String code, int trial) throws IOException, ServiceRuntimeException {
        // The code fills the <token> placeholder of GET_INVITATION.
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_INVITATION).withPathParams(code).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                return parseResponse(response, Invitation.class);
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return getInvitationWithRetry(code, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * 招待のページイテレータを取得する.
     * @return
     */
    public PagedLoader<Invitation> listInvitations(String syncToken) {
        // Uses the same paging scheme as listCalendars: the sync token goes with the first page
        // and page tokens with the pages after it.
        return new PagedLoader<Invitation>(Invitation.class, syncToken) {
            @Override
            protected com.google.api.client.http.HttpRequest buildRequest(String pageToken, String syncToken) throws IOException {
                final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_INVITATIONS)
                        .withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit)
                        .withPageToken(pageToken).withSyncToken(syncToken).build();
                final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
                return httpRequest;
            }
        };
    }

    /**
     * 招待に対して応答する.
     * @param invitationId
     * @param response
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public void respondToInvitation(String invitationId, InvitationResponse response) throws IOException, ServiceRuntimeException {
        respondToInvitationWithRetry(invitationId, response, 1);
    }

    /**
     * The answer is sent as a text/plain body holding the enum's code, "accept" or "refuse".
     */
    private void respondToInvitationWithRetry(String invitationId, InvitationResponse response, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.PUT_INVITATION_ACCEPTANCE).withPathParams(invitationId).build();
        final com.google.api.client.http.HttpContent content = toTextContent(response.value());
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPutRequest(request, content);
        try {
            final HttpResponse httpResponse = httpRequest.execute();
            httpResponse.disconnect();
        } catch (com.google.api.client.http.HttpResponseException e) {
            // A 404 on a refusal counts as done and returns before any retry. A 404 on an
            // acceptance goes through the normal retry check and, not being a 412, is rethrown.
            if (e.getStatusCode() == 404 && InvitationResponse.REFUSE.equals(response)) {
                return;
            }
            if (shouldRetry(e, trial, 3)) {
                respondToInvitationWithRetry(invitationId, response, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /** 招待に対する応答種別 **/
    public enum InvitationResponse {
        /**
         * Each constant carries the code that is sent as the request body.
         */
        ACCEPT("accept"), REFUSE("refuse")
        ;
        private final String code;
        private InvitationResponse(String code) {
            this.code = code;
        }
        public String value() {
            return code;
        }
        /**
         * Looks up a constant by its code with a case-sensitive match, so "Accept" or null yields
         * null.
         */
        public static InvitationResponse valueOfSelf(String code) {
            for (InvitationResponse r : values()) {
                if (r.value().equals(code)) {
                    return r;
                }
            }
            return null;
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // device ID
    // ----------------------------------------------------------------------------------------------------
    private static final String KEY_EASY_SHARE_ID = "com.quatefen.open.sdk_common.easy_share_id";

    /**
     * Returns what PrefsUtil holds under the key for this context; registerDevice treats null or
     * empty as not yet stored.
     */
    private String loadEasyShareId() {
        return PrefsUtil.getString(transport, KEY_EASY_SHARE_ID);
    }

    private void saveEasyShareId(String easyShareId) {
        // Null or empty ids are not stored, so a blank response leaves nothing cached and the next
        // registerDevice call posts again.
        if (!TextUtils.isEmpty(easyShareId)) {
            PrefsUtil.putString(transport, KEY_EASY_SHARE_ID, easyShareId);
        }
    }

    /**
     * 端末を登録し、easyShareIdを取得する.
     * @throws IOException
     * @throws ServiceRuntimeException
     * @return easyShareId
     */
    public String registerDevice() throws IOException, ServiceRuntimeException {
        // 取得済みの場合はそのまま使用
        String easyShareId = loadEasyShareId();
        // A stored id skips the network call; once saved, it is returned for every later call with
        // this context.
        if (!TextUtils.isEmpty(easyShareId)) {
            return easyShareId;
        }
        // 未取得の場合は取得
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.POST_DEVICE).build();
        // POST with no body and no retry. A failure from execute() propagates before the try
        // block, when there is no response to disconnect.
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPostRequest(request, null);
        final HttpResponse response = httpRequest.execute();
        try {
            // The whole response body, read as text, is taken as the id.
            String deviceId = response.parseAsString();
            saveEasyShareId(deviceId);
            return deviceId;
        } finally {
            response.disconnect();
        }
    }
        
    // ----------------------------------------------------------------------------------------------------
    // events
    // ----------------------------------------------------------------------------------------------------
    /**
     * イベントを登録する.
     * @param calendarId
     * @param event
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public Event createEvent(String calendarId, Event event) throws IOException, ServiceRuntimeException {
        return createEventWithRetry(calendarId, event, 1);
    }

    /**
     * This method is public, so a caller may pass its own starting trial, which shouldRetry
     * compares with 5. Starting at 4 leaves two retries (at trials 5 and 6), and starting at 6
     * leaves none.
     */
    public Event createEventWithRetry(String calendarId, Event event, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.POST_EVENT).withPathParams(calendarId).build();
        final com.google.api.client.http.HttpContent content = toJsonContent(event);
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPostRequest(request, content);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                return parseResponse(response, Event.class);
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 5)) {
                return createEventWithRetry(calendarId, event, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * イベントを更新する.
     * @param calendarId
     * @param eventId
     * @param event
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public Event updateEvent(String calendarId, String eventId, Event event) throws IOException, ServiceRuntimeException {
        return updateEventWithRetry(calendarId, eventId, event, 1);
    }
    /**
     * Allows five retries; the path needs both the calendar id and the event id.
     */
    private Event updateEventWithRetry(String calendarId,  String eventId, Event event, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.PUT_EVENT).withPathParams(calendarId, eventId).build();
        final com.google.api.client.http.HttpContent content = toJsonContent(event);
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPutRequest(request, content);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                return parseResponse(response, Event.class);
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 5)) {
                return updateEventWithRetry(calendarId, eventId, event, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * イベントを削除する.
     * @param calendarId
     * @param eventId
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public void deleteEvent(String calendarId, String eventId) throws IOException, ServiceRuntimeException {
        this.deleteEventWithRetry(calendarId, eventId, 1);
    }
    /**
     * Event deletion allows three retries, where calendar deletion allows five.
     */
    private void deleteEventWithRetry(String calendarId, String eventId, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.DELETE_EVENT).withPathParams(calendarId, eventId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildDeleteRequest(request);
        try {
            final HttpResponse response = httpRequest.execute();
            response.disconnect();
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                deleteEventWithRetry(calendarId, eventId, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * イベントを取得する.
     * @param calendarId
     * @param eventId
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public Event getEvent(String calendarId, String eventId) throws IOException, ServiceRuntimeException {
        // No retry and no 404 handling: any HTTP error escapes as HttpResponseException.
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_EVENT).withPathParams(calendarId, eventId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
        final HttpResponse response = httpRequest.execute();
        try {
            return parseResponse(response, Event.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * イベントのページング一覧を取得する.
     * @param calendarId
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public PagedLoader<Event> listEvents(final String calendarId, final String syncToken) throws IOException, ServiceRuntimeException {
        return new PagedLoader<Event>(Event.class, syncToken) {
            @Override
            protected com.google.api.client.http.HttpRequest buildRequest(String pageToken, String syncToken) throws IOException {
                // A fresh builder is made for each page, so query parameters from an earlier page
                // do not carry over.
                final RequestBuilder builder = newRequest(ApiEndpoint.GET_EVENTS).withPathParams(calendarId);
                // A previous reader that reports a non-null but empty page token still makes
                // PagedLoader request again. This branch then runs with syncToken null, so that
                // request carries only the limit.
                if (TextUtils.isEmpty(pageToken)) {
                    // first request
                    builder.withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit)
                            .withSyncToken(syncToken);
                } else {
                    // second or later
                    builder.withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit)
                            .withPageToken(pageToken);
                }
                final com.google.api.client.http.GenericUrl request = builder.build();
                final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
                return httpRequest;
            }
        };
    }

    // ----------------------------------------------------------------------------------------------------
    // cancelled events
    // ----------------------------------------------------------------------------------------------------

    /**
     * キャンセルイベントを登録する.
     * @param calendarId
     * @param eventId
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public EventOverride createCancelledEvent(String calendarId, String eventId, EventOverride override) throws IOException, ServiceRuntimeException {
        return createCancelledEventWithRetry(calendarId, eventId, override, 1);
    }

    /**
     * Allows five retries for creating a cancelled event, the same as event creation.
     */
    private EventOverride createCancelledEventWithRetry(String calendarId, String eventId, EventOverride override, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.POST_CANCELLED_EVENT).withPathParams(calendarId, eventId).build();
        final com.google.api.client.http.HttpContent content = toJsonContent(override);
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPostRequest(request, content);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                return parseResponse(response, EventOverride.class);
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 5)) {
                return createCancelledEventWithRetry(calendarId, eventId, override, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * キャンセルイベントを削除する.
     * @param calendarId
     * @param eventId
     * @param cancelledEventId
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public void deleteCancelledEvent(String calendarId, String eventId, String cancelledEventId) throws IOException, ServiceRuntimeException {
        this.deleteCancelledEventWithRetry(calendarId, eventId, cancelledEventId, 1);
    }
    private void deleteCancelledEventWithRetry(String calendarId, String eventId, String cancelledEventId, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.DELETE_CANCELLED_EVENT).withPathParams(calendarId, eventId, cancelledEventId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildDeleteRequest(request);
        try {
            final HttpResponse response = httpRequest.execute();
            response.disconnect();
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                deleteCancelledEventWithRetry(calendarId, eventId, cancelledEventId, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * キャンセルイベントのページング一覧を取得する.
     * @param calendarId
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public PagedLoader<EventOverride> listCancelledEvents(final String calendarId, final String syncToken) throws IOException, ServiceRuntimeException {
        return new PagedLoader<EventOverride>(EventOverride.class, syncToken) {
            @Override
            protected com.google.api.client.http.HttpRequest buildRequest(String pageToken, String syncToken) throws IOException {
                // The path uses only the calendar id, so cancelled events are listed across the
                // whole calendar.
                final RequestBuilder builder = newRequest(ApiEndpoint.GET_CANCELLED_EVENTS).withPathParams(calendarId);
                if (TextUtils.isEmpty(pageToken)) {
                    // first request
                    builder.withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit)
                            .withSyncToken(syncToken);
                } else {
                    // second or later
                    builder.withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit)
                            .withPageToken(pageToken);
                }
                final com.google.api.client.http.GenericUrl request = builder.build();
                final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
                return httpRequest;
            }
        };
    }

    // ----------------------------------------------------------------------------------------------------
    // comments
    // ----------------------------------------------------------------------------------------------------

    /**
     * イベントにコメントを追加する.
     * @param calendarId
     * @param eventId
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public Comment createComment(String calendarId, String eventId, Comment comment) throws IOException, ServiceRuntimeException {
        return createCommentWithRetry(calendarId, eventId, comment, 1);
    }

    /**
     * Allows three retries for creating a comment.
     */
    private Comment createCommentWithRetry(String calendarId, String eventId, Comment comment, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.POST_COMMENT).withPathParams(calendarId, eventId).build();
        final com.google.api.client.http.HttpContent content = toJsonContent(comment);
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPostRequest(request, content);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                return parseResponse(response, Comment.class);
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return createCommentWithRetry(calendarId, eventId, comment, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * イベント内のコメント詳細を更新する.
     * @param calendarId
     * @param eventId
     * @param commentId
     * @param comment
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public Comment updateComment(String calendarId, String eventId, String commentId, Comment comment) throws IOException, ServiceRuntimeException {
        return updateCommentWithRetry(calendarId, eventId, commentId, comment, 1);
    }
    private Comment updateCommentWithRetry(String calendarId,  String eventId, String commentId, Comment comment, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.PUT_COMMENT).withPathParams(calendarId, eventId, commentId).build();
        final com.google.api.client.http.HttpContent content = toJsonContent(comment);
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPutRequest(request, content);
        try {
            final HttpResponse response = httpRequest.execute();
            try {
                return parseResponse(response, Comment.class);
            } finally {
                response.disconnect();
            }
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                return updateCommentWithRetry(calendarId, eventId, commentId, comment, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * イベントのコメントを削除する.
     * @param calendarId
     * @param eventId
     * @param commentId
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public void deleteComment(String calendarId, String eventId, String commentId) throws IOException, ServiceRuntimeException {
        this.deleteCommentWithRetry(calendarId, eventId, commentId, 1);
    }
    private void deleteCommentWithRetry(String calendarId, String eventId, String commentId, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.DELETE_COMMENT).withPathParams(calendarId, eventId, commentId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildDeleteRequest(request);
        try {
            final HttpResponse response = httpRequest.execute();
            response.disconnect();
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (shouldRetry(e, trial, 3)) {
                deleteCommentWithRetry(calendarId, eventId, commentId, trial + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * イベントのコメントのページング一覧を取得する.
     * @param calendarId
     * @param eventId
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public JsonPageReader<Comment> listComments(String calendarId, String eventId, String pageToken) throws IOException, ServiceRuntimeException {
        // Fetches a single page per call; the caller passes the token from the previous reader to
        // get the next page.
        final RequestBuilder builder = newRequest(ApiEndpoint.GET_COMMENTS).withPathParams(calendarId, eventId);
        if (TextUtils.isEmpty(pageToken)) {
            // first request
            builder.withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit);
        } else {
            // second or later
            builder.withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit).withPageToken(pageToken);
        }
        final com.google.api.client.http.GenericUrl request = builder.build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
        final HttpResponse response = httpRequest.execute();
        final int statusCode = response.getStatusCode();
        // A 204 means there is nothing to read: the response is disconnected and null is returned.
        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            response.disconnect();
            return null;
        }

        final Charset charset = responseCharset(response);
        // The reader is built over response.getContent() with the response's charset. The response is not
        // passed to disconnect() in this method.
        return new JsonPageReader<Comment>(new InputStreamReader(response.getContent(), charset), Comment.class);
    }

    // ----------------------------------------------------------------------------------------------------
    // misc.
    // ----------------------------------------------------------------------------------------------------
    /**
     * カレンダーを購読する.
     * @param calendarId
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public boolean subscribeCalendar(String calendarId) throws IOException, ServiceRuntimeException {
        return subscribeCalendarWithRetry(calendarId, 1);
    }

    /**
     * PUT with no body, with three retries.
     */
    private boolean subscribeCalendarWithRetry(String calendarId, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.PUT_SUBSCRIPTION).withPathParams(calendarId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildPutRequest(request, null);
        try {
            final HttpResponse response = httpRequest.execute();
            response.disconnect();
            // Any status that execute() does not raise as an error returns true.
            return true;
        } catch (com.google.api.client.http.HttpResponseException e) {
            int statusCode = e.getStatusCode();
            // 201 and 404 are decided before any retry: a 201 that reaches the catch counts as
            // subscribed and a 404 as not subscribed, so neither is retried or thrown.
            if (statusCode == 201) {
                return true;
            } else if (statusCode == 404) {
                return false;
            }
            if (shouldRetry(e, trial, 3)) {
                return subscribeCalendarWithRetry(calendarId, trial + 1);
            }
            throw e;
        }
    }

    /**
     * カレンダーの購読を解除する.
     * @param calendarId
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public boolean unsubscribeCalendar(String calendarId) throws IOException, ServiceRuntimeException {
        return unsubscribeCalendarWithRetry(calendarId, 1);
    }

    private boolean unsubscribeCalendarWithRetry(String calendarId, int trial) throws IOException, ServiceRuntimeException {
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.DELETE_SUBSCRIPTION).withPathParams(calendarId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildDeleteRequest(request);
        try {
            final HttpResponse response = httpRequest.execute();
            response.disconnect();
            return true;
        } catch (com.google.api.client.http.HttpResponseException e) {
            // A 404 becomes false instead of an exception, and this check runs ahead of the retry.
            if (e.getStatusCode() == 404) {
                return false;
            }
            if (shouldRetry(e, trial, 3)) {
                return unsubscribeCalendarWithRetry(calendarId, trial + 1);
            }
            throw e;
        }
    }

    /**
     * 国民の祝日のリストを取得する.
     * ページングせず取得する
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public List<CalendarMeta> listNationalHolidays() throws IOException, ServiceRuntimeException {
        // lang is the default locale's language, for example "ja" for ja_JP; one unpaged request
        // returns the whole list.
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_NATIONAL_HOLIDAYS).withLanguage(Locale.getDefault()).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
        final HttpResponse response = httpRequest.execute();
        try {
            // The body is parsed as a plain JSON array of CalendarMeta.
            return parseList(response, CalendarMeta.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * The loader gets no sync token, and lang and sampleWidth are added to the request for every
     * page.
     */
    public PagedLoader<FontInfo> listPresetFonts(final Locale locale, final int sampleWidth) throws IOException, ServiceRuntimeException {
        return new PagedLoader<FontInfo>(FontInfo.class, null) {
            @Override
            protected com.google.api.client.http.HttpRequest buildRequest(String pageToken, String syncToken) throws IOException {
                // locale and sampleWidth are captured from the enclosing call, so every page uses
                // the same values.
                final RequestBuilder builder = newRequest(ApiEndpoint.GET_PRESET_FONTS).withLanguage(locale).withSampleWidth(sampleWidth);
                if (TextUtils.isEmpty(pageToken)) {
                    // first request
                    builder.withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit);
                } else {
                    // second or later
                    builder.withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit).withPageToken(pageToken);
                }
                final com.google.api.client.http.GenericUrl request = builder.build();
                final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
                return httpRequest;
            }
        };
    }
    /**
     * Quatefen IDからユーザ情報を取得する
     * @param quatefenId
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public Person getUserByQuatefenId(String quatefenId) throws IOException, ServiceRuntimeException {
        // Makes a single request with no retry: a 404 becomes ErrorMessage carrying the id, and
        // other HTTP errors are rethrown.
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint._PRIVATE_GET_USER_BY_QUATEFEN_ID).withPathParams(quatefenId).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
        HttpResponse response = null;
        try {
            response = httpRequest.execute();
            return parseResponse(response, Person.class);
        } catch (com.google.api.client.http.HttpResponseException e) {
            if (e.getStatusCode() == 404) {
                throw new ErrorMessage(quatefenId);
            }
            throw e;
        } finally {
            // response stays null when execute() throws, so disconnect() is only applied to a response that was
            // actually obtained.
            if (response != null) {
                response.disconnect();
            }
        }
    }
    /**
     * アカウントからユーザ情報を取得する
     * @param account
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public Person getUserByAccount(String account) throws IOException, ServiceRuntimeException {
        // Makes a single request with no retry; the account string fills the <account>
        // placeholder.
        final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint._PRIVATE_GET_USER_BY_ACCOUNT).withPathParams(account).build();
        final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
        HttpResponse response = null;
        try {
            response = httpRequest.execute();
            return parseResponse(response, Person.class);
        } catch (com.google.api.client.http.HttpResponseException e) {
            // This follows the same rule as getUserByQuatefenId: a 404 becomes ErrorMessage carrying
            // the account string.
            if (e.getStatusCode() == 404) {
                throw new ErrorMessage(account);
            }
            throw e;
        } finally {
            if (response != null) {
                response.disconnect();
            }
        }
    }

    /**
     * 天気連動カレンダーのイテレータを取得する
     * @param location
     * @return
     * @throws IOException
     * @throws ServiceRuntimeException
     */
    public PagedLoader<Calendar2> listWeatherCalendars(final Location location) throws IOException, ServiceRuntimeException {
        // The locale is read once, when the loader is created, so every page uses the same tag
        // even if the default locale changes during iteration.
        final Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        final String country = locale.getCountry();
        // ja_JP gives "ja-JP"; a locale with no country gives just "ja".
        final String langTag = !TextUtils.isEmpty(country) ? lang + "-" + country : lang;
        return new PagedLoader<Calendar2>(Calendar2.class, null) {
            @Override
            protected com.google.api.client.http.HttpRequest buildRequest(String pageToken, String syncToken) throws IOException {
                // syncToken is not added here, so each built request carries only the limit, the
                // coordinates and, on later pages, the page token.
                final com.google.api.client.http.GenericUrl request = newRequest(ApiEndpoint.GET_GEO_WEATHER_CALENDARS)
                        .withLimit(AppBuildConfig.cloudServiceDefaultFetchLimit)
                        .withPageToken(pageToken)
                        .withLocation(location)
                        .build();
                final com.google.api.client.http.HttpRequest httpRequest = requester.getRequestFactory().buildGetRequest(request);
                // The header is added only when the tag is non-empty. The root locale has an empty
                // language and country, so no header is sent for it.
                if (!TextUtils.isEmpty(langTag)) {
                    httpRequest.getHeaders().set("Accept-Language", langTag);
                }
                return httpRequest;
            }
        };        
    }

    /*
     * ===========================================================
     * Interior method
     * ===========================================================
     */
    private static void checkBookLimit(com.google.api.client.http.HttpResponseException e) throws ApiException {
        // Both the 403 status and the exact body text must match. A 403 with any other body passes
        // through, and the caller rethrows it.
        if (e.getStatusCode() == 403) {
            if ("BOOK_COUNT_LIMITATION".equals(e.getContent())) {
                throw new ApiException(e);
            }
        }
    }
    /**
     * 全ての通信処理を終了する.
     * @throws IOException
     */
    public void close() throws IOException {
        // Delegates to requester.shutdown(). All requests and PagedLoaders of this client go
        // through that requester, so call this after they are done.
        requester.shutdown();
    }
    
    /**
     * JSONマッパーを生成する.
     * @return
     */
    public static ObjectMapper createJsonMapper() {
        // Returns a plain ObjectMapper with Jackson defaults; it is called once to build the
        // shared jsonMapper.
        return new ObjectMapper();
    }

    /**
     * Declared before the media types because static initializers run in textual order, and
     * JSON_TYPE and TEXT_TYPE read UTF8 while they are being built.
     */
    public static final Charset UTF8 = Charset.forName("utf-8");
    /**
     * One mapper is shared by every instance and by the static parse helpers.
     */
    protected static final ObjectMapper jsonMapper = createJsonMapper();
    /**
     * Content type sent with JSON bodies; its charset parameter also decides how createContent
     * turns the string into bytes.
     */
    protected static final com.google.api.client.http.HttpMediaType JSON_TYPE = new com.google.api.client.http.HttpMediaType("application/json").setCharsetParameter(UTF8);
    protected static final com.google.api.client.http.HttpMediaType TEXT_TYPE = new com.google.api.client.http.HttpMediaType("text/plain").setCharsetParameter(UTF8);

    public static com.google.api.client.http.HttpContent toJsonContent(Object items) throws IOException {
        // Serializes with the shared mapper to a string first, then to UTF-8 bytes; for example,
        // the String item "a" becomes the three bytes of "\"a\"".
        return createContent(JSON_TYPE, jsonMapper.writeValueAsString(items));
    }

    public static com.google.api.client.http.HttpContent toTextContent(String text) throws IOException {
        // Used for the invitation answer body.
        return createContent(TEXT_TYPE, text);
    }

    /**
     * The string is encoded with the charset held by the given type. For JSON_TYPE and TEXT_TYPE,
     * that is the UTF8 passed to setCharsetParameter().
     */
    private static com.google.api.client.http.HttpContent createContent(com.google.api.client.http.HttpMediaType type, String content) throws IOException {
        // type.build() renders the header value, such as application/json with its charset
        // parameter, and the bytes are held in memory as the request body.
        return new com.google.api.client.http.ByteArrayContent(type.build(), content.getBytes(type.getCharsetParameter().name()));
    }

    /**
     * Used by most single-object calls. It does not close or disconnect anything; the caller does
     * that in its finally block.
     */
    public static <T> T parseResponse(HttpResponse response, Class<T> type) throws IOException {
        final Charset charset = responseCharset(response);
        Reader reader = new InputStreamReader(response.getContent(), charset);
        if (AppBuildConfig.debugEnabled) {
            // The reader is wrapped only in debug builds. The finally casts it back to
            // LoggingReader under the same flag, so the two checks must change together.
            reader = new LoggingReader(reader);
        }
        try {
            return jsonMapper.readValue(reader, type);
        } finally {
            if (AppBuildConfig.debugEnabled) {
                // Runs even when readValue throws, so any text read before the failure still gets
                // logged.
                Log.d(LOG_TAG, String.format("RESPONSE : %s", ((LoggingReader)reader).captured));
            }
        }
    }

    /**
     * Works like parseResponse but takes a TypeReference for generic targets such as
     * List<AclRule>.
     */
    public static<T> T parseResponseWithType(HttpResponse response, TypeReference<T> ref) throws IOException {
        final Charset charset = responseCharset(response);
        Reader reader = new InputStreamReader(response.getContent(), charset);
        if (AppBuildConfig.debugEnabled) {
            reader = new LoggingReader(reader);
        }
        try {
            return jsonMapper.readValue(reader, ref);
        } finally{
            if (AppBuildConfig.debugEnabled) {
                Log.d(LOG_TAG, String.format("RESPONSE : %s", ((LoggingReader)reader).captured));
            }
        }
    }

    /**
     * Parses JSON from a string with the shared mapper; the debug log still labels the text
     * RESPONSE.
     */
    public <T> T parseJson(String json, Class<T> type) throws IOException {
        Reader reader = new StringReader(json);
        if (AppBuildConfig.debugEnabled) {
            reader = new LoggingReader(reader);
        }
        try {
            return jsonMapper.readValue(reader, type);
        } finally {
            if (AppBuildConfig.debugEnabled) {
                Log.d(LOG_TAG, String.format("RESPONSE : %s", ((LoggingReader)reader).captured));
            }
        }
    }

    /**
     * An instance method, unlike parseResponse. It builds a JavaType for List<type> because
     * List<T>.class cannot be written in Java.
     */
    public <T> List<T> parseList(HttpResponse response, Class<T> type) throws IOException {
        final Charset charset = responseCharset(response);
        Reader reader = new InputStreamReader(response.getContent(), charset);
        if (AppBuildConfig.debugEnabled) {
            reader = new LoggingReader(reader);
        }
        try {
            JavaType collectionType = jsonMapper.getTypeFactory().constructCollectionType(List.class, type);
            return jsonMapper.readValue(reader, collectionType);
        } finally {
            if (AppBuildConfig.debugEnabled) {
                Log.d(LOG_TAG, String.format("RESPONSE : %s", ((LoggingReader)reader).captured));
            }
        }
    }

    /**
     * The default is UTF-8 when response.getMediaType() is null or carries no charset in getCharsetParameter(). Otherwise the
     * response's own charset is used for decoding.
     */
    private static Charset responseCharset(HttpResponse response) {
        Charset charset = UTF8;
        final com.google.api.client.http.HttpMediaType type = response.getMediaType();
        if (type != null) {
            if (AppBuildConfig.debugEnabled) {
                // Logs the declared media type, charset included, before choosing the decoder.
                Log.d(LOG_TAG, String.format("RESPONSE : %s", type));
            }
            if (type.getCharsetParameter() != null) {
                charset = type.getCharsetParameter();
            }
        }
        return charset;
    }

    /**
     * Only a 412 whose getContent() equals "EXCLUSION_FAILED" is retried. Every other status returns false,
     * so the caller rethrows it. Since trial starts at 1 and a retry is allowed while trial <=
     * maxTrial, up to maxTrial + 1 requests go out. For example, maxTrial 5 gives six attempts,
     * and the sixth failure is thrown. Retries are immediate recursive calls with no delay between
     * them.
     */
    private boolean shouldRetry(com.google.api.client.http.HttpResponseException e, int trial, int maxTrial) {
        if (e.getStatusCode() == 412 && "EXCLUSION_FAILED".equals(e.getContent())) {
            // 排他エラーはリトライ可
            if (AppBuildConfig.debugEnabled) {
                Log.e(LOG_TAG, String.format("exclusion error(trial=%d", trial), e);
            }
            if (trial <= maxTrial) {
                return true;
            }
        }
        return false;
    }

    /**
     * The configured scheme and host go in as the builder's first two arguments, which build()
     * passes to setScheme and setHost respectively. The endpoint's prefixed pattern becomes the
     * template.
     */
    public RequestBuilder newRequest(ApiEndpoint endpoint) {
        return new RequestBuilder(AppBuildConfig.quatefenCalendarApiScheme, AppBuildConfig.quatefenCalendarApiHost, endpoint.pathPattern);
    }

    /**
     * Inner builder that collects one request's path and query. Each newRequest call returns a
     * fresh one, and its state is not reset between build() calls.
     */
    public class RequestBuilder {
        private final String host;
        private final String basePath;
        /**
         * Kept unchanged for error messages, while path is the working copy that gets its
         * placeholders filled.
         */
        private final String pathTemplate;
        private String path;
        /**
         * A later call overwrites an earlier value for the same key, so calling withLimit twice
         * sends only the second value.
         */
        private final Map<String, String> queryParams = new HashMap<String, String>();
        private String authToken;

        /**
         * path starts as the template, so build() without withPathParams works for
         * placeholder-free endpoints and fails for the others.
         */
        protected RequestBuilder(String host, String basePath, String pathTemplate) {
            this.host = host;
            this.basePath = basePath;
            this.pathTemplate = pathTemplate;
            this.path = pathTemplate;
        }

        public com.google.api.client.http.GenericUrl build() {
            // A new GenericUrl is created on every call.
            com.google.api.client.http.GenericUrl request = new com.google.api.client.http.GenericUrl();
            request.setScheme(host);
            request.setHost(basePath);
            // 未置換のパスパラメータが残っていればエラー
            if (path.matches("^[^<]*<[^>]+>.*$")) {
                // Extracts the first leftover placeholder for the message;
                // "v1/calendars/<calendarId>" yields "<calendarId>".
                final String remained = path.replaceAll("^[^<]*(<[^>]+>).*$", "$1");
                throw new IllegalStateException("Require path parameter: " + remained);
            }
            // Each "/"-separated segment becomes one path part, so a filled value containing "/"
            // turns into extra parts here.
            request.setPathParts(Arrays.asList(path.split("/")));
            if (queryParams.size() > 0) {
                // GenericUrl treats keys that are not its own fields as query parameters, so each
                // map entry becomes key=value in the query string.
                request.putAll(queryParams);
            }
            this.authToken = TimeZoneManager.getInstance().getDefaultZoneId();
            return request;
        }

        /**
         * Replaces placeholders left to right, one value each, cutting from the first "<" to the
         * first ">" every time. With ("c1","a9"), "v1/calendars/<calendarId>/acl/<aclId>" first
         * becomes "v1/calendars/c1/acl/<aclId>" and then "v1/calendars/c1/acl/a9". Values are
         * inserted as given.
         */
        public RequestBuilder withPathParams(String... values) {
            String p = path;
            for (String v : values) {
                int from = p.indexOf("<");
                // There are more values than placeholders.
                if (from < 0) {
                    throw new IllegalArgumentException("Unmatch parameters: " + pathTemplate + " - " + TextUtils.join(", ", values));
                }
                int to = p.indexOf(">");
                // The work is done on p, not on path, so a call that throws leaves the builder's
                // path untouched.
                p = p.substring(0, from) + v + p.substring(to + 1);
            }
            // There are fewer values than placeholders; checking here makes the mistake fail at
            // the call site instead of later in build().
            if (p.indexOf('<') >= 0) {
                throw new IllegalArgumentException("Parameter is not enough");
            }
            this.path = p;
            return this;
        }

        /**
         * Lets subclasses add parameters that the with* methods do not cover; the same overwrite
         * rule applies.
         */
        protected void putQueryParam(String key, String value) {
            queryParams.put(key, value);
        }

        public RequestBuilder withLanguage(Locale locale) {
            // Sends only the language part: ja_JP becomes lang=ja.
            queryParams.put("lang", locale.getLanguage());
            return this;
        }

        public RequestBuilder withSampleWidth(int sampleWidth) {
            // Sent as its decimal text, with no bounds applied here.
            queryParams.put("sampleWidth", String.valueOf(sampleWidth));
            return this;
        }

        public RequestBuilder withLongitude(double longitude) {
            // Locale.ENGLISH keeps "." as the decimal mark under any device locale, with eight
            // decimals; 139.6917 becomes "139.69170000".
            queryParams.put("longitude", String.format(Locale.ENGLISH, "%.8f", longitude));
            return this;
        }

        public RequestBuilder withLatitude(double latitude) {
            queryParams.put("latitude", String.format(Locale.ENGLISH, "%.8f", latitude));
            return this;
        }

        /**
         * Reads the coordinates once, at this call, into fixed strings in the query map.
         */
        public RequestBuilder withLocation(Location location) {
            withLongitude(location.getLongitude());
            withLatitude(location.getLatitude());
            return this;
        }

        public RequestBuilder withPageToken(String pageToken) {
            // Null and "" are both skipped, which lets PagedLoader subclasses pass tokens through
            // without checking them.
            if (!TextUtils.isEmpty(pageToken)) {
                queryParams.put("nextPageToken", pageToken);
            }
            return this;
        }

        public RequestBuilder withSyncToken(String syncToken) {
            if (!TextUtils.isEmpty(syncToken)) {
                queryParams.put("nextSyncToken", syncToken);
            }
            return this;
        }

        public RequestBuilder withLimit(int limit) {
            // The value is sent as given, with no bounds applied here.
            queryParams.put("limit", String.valueOf(limit));
            return this;
        }
    }
}
