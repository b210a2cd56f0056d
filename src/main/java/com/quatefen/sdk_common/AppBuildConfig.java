/*
 * Holds the libraries' settings in public static fields, filled by reflection: init reads each
 * value by field name from a given BuildConfig class through value, str, bool and integer, derives
 * alias and composed fields, and lets one system property redirect the API endpoints. The static
 * initializer calls init once with the app's BuildConfig when that class can be loaded, so the
 * fields are set as soon as this class is first touched; a later init call overwrites them. Only
 * init is synchronized; the fields themselves are read and written without locking.
 */
package com.quatefen.sdk_common;

import java.lang.reflect.Field;
import java.net.URI;

/**
 * Run-time configuration of the libraries. The app fills it once at start-up from its own
 * BuildConfig class ({@link #init(Class)}); the libraries read the fields.
 * <p>
 * When the system property {@value #SERVER_PROPERTY} is set (a base URL such as
 * http://127.0.0.1:8080) every API host, scheme and port points at that server; path prefixes stay.
 */
public final class AppBuildConfig {

    /** System property that points every API at one server (base URL). */
    public static final String SERVER_PROPERTY = "pasonamypage.server";

    /**
     * Both flags are set from the same BuildConfig boolean in init; a missing or non-Boolean field
     * makes both false.
     */
    public static boolean DEBUG = false;
    public static boolean debugEnabled = false;

    // cloud service
    public static int cloudServiceDefaultRetry = 3;
    /**
     * These defaults survive init only when BuildConfig lacks a numeric field of that name;
     * integer falls back to the current value, so a second init keeps whatever an earlier one
     * loaded.
     */
    public static int cloudServiceDefaultConnTimeout = 1000;
    public static int cloudServiceDefaultReadTimeout = 10000;
    public static int cloudServiceDefaultFetchLimit = 500;

    // OAuth
    public static String apiAuthClientId;
    /**
     * Copied by name as strings; each is null when the BuildConfig has no such public field.
     */
    public static String apiAuthClientSecretRiver;
    public static String apiAuthClientSecretSea;
    public static String apiAuthClientSecretSky;
    public static String apiAuthClientSecretLake;
    public static String apiAuthClientSecretPond;
    public static String apiAuthScheme;
    public static String apiAuthHost;
    /**
     * Only an Integer field in BuildConfig fills this; any other type, or a missing field, leaves
     * it null. With the server property it becomes the base URL's port, or null when the URL has
     * none.
     */
    public static Integer apiAuthPort;
    public static String apiAuthPathPrefix;
    public static String apiAuthPathGrant;

    // APIs (a host may carry a port: "host:port")
    public static String marketApiScheme;
    /**
     * These hosts may carry a port, because the server override stores the raw authority (host
     * plus port) here rather than the bare host.
     */
    public static String marketApiHost;
    public static String marketApiPathPrefix;
    public static String quatefenCalendarApiScheme;
    public static String quatefenCalendarApiHost;
    public static String quatefenCalendarApiPathPrefix;
    /**
     * Copies of the calendar API settings made in init; the server override then sets them the
     * same way as the originals.
     */
    public static String calendarApiScheme;
    public static String calendarApiHost;
    public static String calendarApiPathPrefix;
    public static String searchApiScheme;
    public static String searchApiHost;
    public static String searchApiPathPrefix;
    public static String quatefenStorageApiHost;
    public static String quatefenContentApiHost;
    public static String quatefenContentApiScheme;
    public static String billingApiScheme;
    public static String billingApiHost;
    public static String billingApiPathPrefix;
    public static String storageApiUrl;
    public static String quatefenContentPresetIconBaseUrl;

    // content providers, sync and actions
    public static String providerAuthority;
    /**
     * Aliases: PROVIDER_AUTHORITY mirrors providerAuthorityQuatefen, and SYNC_AUTHORITY mirrors
     * providerAuthority, which is read from the sync key.
     */
    public static String PROVIDER_AUTHORITY;
    public static String SYNC_AUTHORITY;
    public static String providerAuthorityQuatefen;
    public static String providerAuthorityInternal;
    public static String providerAuthorityPreferences;
    public static boolean DEFAULT_SYNC_SETTING = true;
    public static String actionEventReminder;

    // web pages
    public static String newAccountUrl;
    public static String forgotPasswordUrl;

    // portal
    public static String pasonaAppId;
    public static String pasonaAccessToken;
    public static String pasonaGcmSenderId;
    public static String pasonaBanner;
    public static String pasonaEventCalendarUrl;

    static {
        // Until the app calls init, the values come from the app's BuildConfig when it is present,
        // so that classes which copy them into constants never see nulls.
        try {
            // Class.forName also initializes that class; a missing class is caught, so the
            // libraries run with defaults and nulls until init is called.
            init(Class.forName("com.quatefen.open.BuildConfig"));
        } catch (ClassNotFoundException e) {
            // no app build config: the fields keep their defaults until init is called
        }
    }

    private AppBuildConfig() {
    }

    /**
     * Fills the configuration from the app's BuildConfig class (its static fields are read by
     * name), then applies the {@value #SERVER_PROPERTY} setting. Called once from
     * Application.attachBaseContext; calling it again reloads everything.
     */
    public static synchronized void init(Class<?> buildConfig) {
        DEBUG = bool(buildConfig, "DEBUG");
        debugEnabled = DEBUG;

        cloudServiceDefaultRetry = integer(buildConfig, "CLOUD_SERVICE_DEFAULT_RETRY", cloudServiceDefaultRetry);
        cloudServiceDefaultConnTimeout = integer(buildConfig, "CLOUD_SERVICE_DEFAULT_CONN_TIMEOUT", cloudServiceDefaultConnTimeout);
        cloudServiceDefaultReadTimeout = integer(buildConfig, "CLOUD_SERVICE_DEFAULT_READ_TIMEOUT", cloudServiceDefaultReadTimeout);
        cloudServiceDefaultFetchLimit = integer(buildConfig, "CLOUD_SERVICE_DEFAULT_FETCH_LIMIT", cloudServiceDefaultFetchLimit);

        apiAuthClientId = str(buildConfig, "API_AUTH_CLIENT_ID");
        apiAuthClientSecretRiver = str(buildConfig, "API_AUTH_CLIENT_SECRET_RIVER");
        apiAuthClientSecretSea = str(buildConfig, "API_AUTH_CLIENT_SECRET_SEA");
        apiAuthClientSecretSky = str(buildConfig, "API_AUTH_CLIENT_SECRET_SKY");
        apiAuthClientSecretLake = str(buildConfig, "API_AUTH_CLIENT_SECRET_LAKE");
        apiAuthClientSecretPond = str(buildConfig, "API_AUTH_CLIENT_SECRET_POND");
        apiAuthScheme = str(buildConfig, "API_AUTH_SCHEME");
        apiAuthHost = str(buildConfig, "API_AUTH_HOST");
        Object port = value(buildConfig, "API_AUTH_PORT");
        // A Long or String constant is neither widened nor parsed here; it yields null.
        apiAuthPort = port instanceof Integer ? (Integer) port : null;
        apiAuthPathPrefix = str(buildConfig, "API_AUTH_PATHPREFIX");
        apiAuthPathGrant = str(buildConfig, "API_AUTH_PATH_GRANT");

        marketApiScheme = str(buildConfig, "QUATEFEN_MARKET_API_SCHEME");
        marketApiHost = str(buildConfig, "QUATEFEN_MARKET_API_HOST");
        marketApiPathPrefix = str(buildConfig, "QUATEFEN_MARKET_API_PATHPREFIX");
        quatefenCalendarApiScheme = str(buildConfig, "QUATEFEN_CALENDAR_API_SCHEME");
        quatefenCalendarApiHost = str(buildConfig, "QUATEFEN_CALENDAR_API_HOST");
        quatefenCalendarApiPathPrefix = str(buildConfig, "QUATEFEN_CALENDAR_API_PATHPREFIX");
        searchApiScheme = str(buildConfig, "QUATEFEN_SEARCH_API_SCHEME");
        searchApiHost = str(buildConfig, "QUATEFEN_SEARCH_API_HOST");
        searchApiPathPrefix = str(buildConfig, "QUATEFEN_SEARCH_API_PATHPREFIX");
        // Copied before the override block, so without a server property these equal the calendar
        // API values; with it, both sets get the same scheme and authority.
        calendarApiScheme = quatefenCalendarApiScheme;
        calendarApiHost = quatefenCalendarApiHost;
        calendarApiPathPrefix = quatefenCalendarApiPathPrefix;
        // The storage and content schemes stay local because they are needed only to compose URLs
        // after the override block; the content scheme is also published at the end.
        String storageScheme = str(buildConfig, "QUATEFEN_STORAGE_API_SCHEME");
        quatefenStorageApiHost = str(buildConfig, "QUATEFEN_STORAGE_API_HOST");
        String contentScheme = str(buildConfig, "QUATEFEN_CONTENT_API_SCHEME");
        quatefenContentApiHost = str(buildConfig, "QUATEFEN_CONTENT_API_HOST");
        billingApiScheme = str(buildConfig, "QUATEFEN_BILLING_API_SCHEME");
        billingApiHost = str(buildConfig, "QUATEFEN_BILLING_API_HOST");
        billingApiPathPrefix = str(buildConfig, "QUATEFEN_BILLING_API_PATHPREFIX");
        String storagePath = str(buildConfig, "QUATEFEN_STORAGE_API_PATH");
        String presetIconPath = str(buildConfig, "QUATEFEN_CONTENT_PRESET_ICON_BASE_PATH");
        // Kept local so the override can rebase them before they are published.
        String bannerUrl = str(buildConfig, "PASONA_BANNER");
        String eventCalendarUrl = str(buildConfig, "PASONA_EVENT_CALENDAR_URL");

        providerAuthorityQuatefen = str(buildConfig, "PROVIDER_AUTHORITY_QUATEFEN");
        providerAuthorityInternal = str(buildConfig, "PROVIDER_AUTHORITY_INTERNAL");
        providerAuthorityPreferences = str(buildConfig, "PROVIDER_AUTHORITY_PREFERENCES");
        providerAuthority = str(buildConfig, "PROVIDER_AUTHORITY_SYNC");
        SYNC_AUTHORITY = providerAuthority;
        PROVIDER_AUTHORITY = providerAuthorityQuatefen;
        actionEventReminder = str(buildConfig, "ACTION_EVENT_REMINDER");

        newAccountUrl = str(buildConfig, "URL_NEW_QUATEFEN_ACCOUNT");
        forgotPasswordUrl = str(buildConfig, "URL_FORGOT_PASSWORD");

        pasonaAppId = str(buildConfig, "PASONA_APP_ID");
        pasonaAccessToken = str(buildConfig, "PASONA_ACCESS_TOKEN");
        pasonaGcmSenderId = str(buildConfig, "PASONA_GCM_SENDER_ID");

        // the one server setting
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && server.trim().length() > 0) {
            URI base = URI.create(server.trim());
            String scheme = base.getScheme();
            String authority = base.getRawAuthority();
            apiAuthScheme = scheme;
            apiAuthHost = base.getHost();
            apiAuthPort = base.getPort() < 0 ? null : base.getPort();
            marketApiScheme = scheme;
            marketApiHost = authority;
            quatefenCalendarApiScheme = scheme;
            quatefenCalendarApiHost = authority;
            searchApiScheme = scheme;
            searchApiHost = authority;
            calendarApiScheme = scheme;
            calendarApiHost = authority;
            storageScheme = scheme;
            quatefenStorageApiHost = authority;
            contentScheme = scheme;
            quatefenContentApiHost = authority;
            billingApiScheme = scheme;
            billingApiHost = authority;
            bannerUrl = rebase(bannerUrl, scheme, authority);
            eventCalendarUrl = rebase(eventCalendarUrl, scheme, authority);
        }
        quatefenContentApiScheme = contentScheme;
        storageApiUrl = storageScheme + "://" + quatefenStorageApiHost + storagePath;
        quatefenContentPresetIconBaseUrl = contentScheme + "://" + quatefenContentApiHost + presetIconPath;
        pasonaBanner = bannerUrl;
        pasonaEventCalendarUrl = eventCalendarUrl;
    }

    /** The same URL on another scheme and authority (path and query kept). */
    private static String rebase(String url, String scheme, String authority) {
        // A missing URL stays null rather than becoming a bare rebased root.
        if (url == null) {
            return null;
        }
        URI u = URI.create(url);
        String rest = u.getRawPath() == null ? "" : u.getRawPath();
        if (u.getRawQuery() != null) {
            rest += "?" + u.getRawQuery();
        }
        return scheme + "://" + authority + rest;
    }

    private static Object value(Class<?> c, String name) {
        try {
            // getField finds only public fields, inherited ones included; get(null) reads a static
            // field's value.
            Field f = c.getField(name);
            return f.get(null);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static String str(Class<?> c, String name) {
        Object v = value(c, name);
        return v == null ? null : v.toString();
    }

    private static boolean bool(Class<?> c, String name) {
        Object v = value(c, name);
        // Only a Boolean true gives true; a missing field or a value of another type gives false.
        return v instanceof Boolean && (Boolean) v;
    }

    private static int integer(Class<?> c, String name, int def) {
        Object v = value(c, name);
        // Any Number is accepted and narrowed with intValue, so a long constant is truncated to
        // int.
        return v instanceof Number ? ((Number) v).intValue() : def;
    }
}
