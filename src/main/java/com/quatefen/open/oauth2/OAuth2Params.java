/*
 * Holds the OAuth2 client settings for three carriers, one enum constant each, and finds a
 * constant by its service ID. All three share the client ID, the scope, the placeholder client
 * secret, the bearer-header access method, the helper class name and a token server URL built from
 * the configured grant path. They differ in service ID, in the carrier-specific authorize path and
 * in the custom-scheme redirect URI. The constructor derives a service domain from the service ID,
 * and getClientSecret replaces the placeholder with a value assembled from build configuration.
 */
package com.quatefen.open.oauth2;

import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.GenericUrl;
import com.quatefen.open.billing.quatefen.BillingHelper;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.Carrier;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum OAuth2Params {
    /**
     * Arguments follow the constructor order: service ID, client ID, client secret, token server
     * URL, authorization URL, access method, scope, redirect URI and helper class name.
     */
    AU(Carrier.AU.value(),
            AppBuildConfig.apiAuthClientId,
            "quatefen_open-client_secret",
            buildAuthorizationUrl(AppBuildConfig.apiAuthScheme, AppBuildConfig.apiAuthHost, AppBuildConfig.apiAuthPort, AppBuildConfig.apiAuthPathPrefix, AppBuildConfig.apiAuthPathGrant),
            buildAuthorizationUrl(AppBuildConfig.apiAuthScheme, AppBuildConfig.apiAuthHost, AppBuildConfig.apiAuthPort, AppBuildConfig.apiAuthPathPrefix, "/v2/oauth2/auone/authorize"),
            BearerToken.authorizationHeaderAccessMethod(),
            "quatefen",
            "jopen-au://cb-auth",
            BillingHelper.class.getName()
    ),
    DOCOMO(Carrier.DOCOMO.value(),
            AppBuildConfig.apiAuthClientId,
            "quatefen_open-client_secret",
            buildAuthorizationUrl(AppBuildConfig.apiAuthScheme, AppBuildConfig.apiAuthHost, AppBuildConfig.apiAuthPort, AppBuildConfig.apiAuthPathPrefix, AppBuildConfig.apiAuthPathGrant),
            buildAuthorizationUrl(AppBuildConfig.apiAuthScheme, AppBuildConfig.apiAuthHost, AppBuildConfig.apiAuthPort, AppBuildConfig.apiAuthPathPrefix, "/v2/oauth2/docomo/authorize"),
            BearerToken.authorizationHeaderAccessMethod(),
            "quatefen",
            "jopen-dcm://cb-auth",
            BillingHelper.class.getName()
    ),
    SOFTBANK(Carrier.SOFTBANK.value(),
            AppBuildConfig.apiAuthClientId,
            "quatefen_open-client_secret",
            buildAuthorizationUrl(AppBuildConfig.apiAuthScheme, AppBuildConfig.apiAuthHost, AppBuildConfig.apiAuthPort, AppBuildConfig.apiAuthPathPrefix, AppBuildConfig.apiAuthPathGrant),
            buildAuthorizationUrl(AppBuildConfig.apiAuthScheme, AppBuildConfig.apiAuthHost, AppBuildConfig.apiAuthPort, AppBuildConfig.apiAuthPathPrefix, "/v2/oauth2/softbank/authorize"),
            BearerToken.authorizationHeaderAccessMethod(),
            "quatefen",
            "jopen-sb://cb-auth",
            BillingHelper.class.getName()
    );

    /**
     * Builds both the token and the authorization URLs. A null port is left out so that the
     * scheme's default applies. The prefix is appended raw before the path, so prefix /api and
     * path /v2/x give the path /api/v2/x.
     */
    private static String buildAuthorizationUrl(String scheme, String host,
                                                  Integer port, String pathprefix, String path) {
        GenericUrl url = new GenericUrl();
        url.setScheme(scheme);
        url.setHost(host);
        if (port != null) {
            url.setPort(port);
        }
        url.appendRawPath(pathprefix);
        url.appendRawPath(path);
        return url.build();
    }

    private String clientId;
    private String clientSecret;
    private String tokenServerUrl;
    private String authorizationServerEncodedUrl;
    private Credential.AccessMethod accessMethod;
    private String scope;
    private String serviceId;
    private String rederictUri;
    private String helperClassName;
    /**
     * Not passed in; derived from serviceId in the constructor.
     */
    private String serviceDomain;

    OAuth2Params(String serviceId, String clientId, String clientSecret, String tokenServerUrl, String authorizationServerEncodedUrl, Credential.AccessMethod accessMethod, String scope, String rederictUri, String helperClassName) {
        this.serviceId = serviceId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenServerUrl = tokenServerUrl;
        this.authorizationServerEncodedUrl = authorizationServerEncodedUrl;
        this.accessMethod = accessMethod;
        this.scope = scope;
        this.rederictUri = rederictUri;
        this.helperClassName = helperClassName;

        // Reverses the dot-separated parts of the service ID, so a.b.c becomes c.b.a, and an ID
        // without dots comes back unchanged.
        List<String> names = Arrays.asList(serviceId.split("\\."));
        Collections.reverse(names);
        this.serviceDomain = TextUtils.join(".", names);

        // Runs while the enum class initialises, once for each constant.
        Log.d("OAuth2Params", "service domain: " + this.serviceDomain);
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceDomain() {
        return serviceDomain;
    }

    public String getClientId() {
        // Checked on every call rather than at construction, so an empty configured client ID
        // fails only when the ID is first requested.
        if(clientId == null || clientId.length() == 0) {
            throw new IllegalArgumentException("Please provide a valid clientId in the Oauth2Params class");
        }

        return clientId;
    }

    public String getClientSecret() {
        // Every constant stores this placeholder, so each call returns the five configured parts
        // joined in the order Sky, River, Sea, Lake, Pond; any other stored value is returned as
        // is.
        if("quatefen_open-client_secret".equals(clientSecret)){
            String s0 = AppBuildConfig.apiAuthClientSecretLake;
            String s1 = AppBuildConfig.apiAuthClientSecretRiver;
            String s2 = AppBuildConfig.apiAuthClientSecretPond;
            String s3 = AppBuildConfig.apiAuthClientSecretSky;
            String s4 = AppBuildConfig.apiAuthClientSecretSea;
            return s3 + s1 + s4 + s0 + s2;
        } else {
            return clientSecret;
        }
    }

    public String getScope() {
        return scope;
    }

    public String getRederictUri() {
        return rederictUri;
    }

    public String getTokenServerUrl() {
        return tokenServerUrl;
    }

    public String getAuthorizationServerEncodedUrl() {
        return authorizationServerEncodedUrl;
    }

    public Credential.AccessMethod getAccessMethod() {
        return accessMethod;
    }

    public String getHelperClassName() {
        return helperClassName;
    }

    /**
     * Scans values in declaration order with equals, so the first match wins, and an unknown or
     * null ID yields null.
     */
    public static OAuth2Params serviceIdOf(String serviceId){
        for(OAuth2Params oAuth2Params : values()){
            if(oAuth2Params.getServiceId().equals(serviceId)){
                return oAuth2Params;
            }
        }
        return null;
    }
}
