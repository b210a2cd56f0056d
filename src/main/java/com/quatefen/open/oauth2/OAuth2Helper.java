package com.quatefen.open.oauth2;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * OAuth 2.0 authorization-code sign-in with one service of {@link OAuth2Params}: builds the
 * authorization page URL and exchanges the code that its redirect carries for a token.
 */
public abstract class OAuth2Helper implements TokenFetcher {
    protected final OAuth2Params params;
    protected final HttpTransport httpTransport;
    protected final JsonFactory jsonFactory;
    protected final AuthorizationCodeFlow flow;

    public OAuth2Helper(Context context, HttpTransport httpTransport, OAuth2Params params) {
        this.params = params;
        this.httpTransport = httpTransport;
        this.jsonFactory = JacksonFactory.getDefaultInstance();
        this.flow = createTokenFlow(context, params);
    }

    /**
     * The flow that talks to the service's token server.
     */
    protected abstract AuthorizationCodeFlow createTokenFlow(Context context, OAuth2Params oauth2Params);

    /**
     * Adds the parameters of this kind of request to the authorization URL.
     */
    protected AuthorizationCodeRequestUrl addRequestParams(AuthorizationCodeRequestUrl request) {
        return request;
    }

    protected abstract String parseTokenResponse(TokenResponse response) throws IOException;

    protected abstract String parseAuthResponse(String errorInfo, Credential errorDescription) throws IOException;

    /**
     * The authorization page to open in the browser.
     */
    public String buildAuthorizationUrl() {
        AuthorizationCodeRequestUrl url = flow.newAuthorizationUrl()
                .setRedirectUri(params.getRederictUri())
                .setScopes(parseScopes(params.getScope()));
        return addRequestParams(url).build();
    }

    @Override
    public String getToken() {
        return buildAuthorizationUrl();
    }

    /**
     * Exchanges the authorization code for a token.
     */
    @Override
    public String fetchToken(String code) throws IOException {
        TokenResponse response = flow.newTokenRequest(code)
                .setRedirectUri(params.getRederictUri())
                .setScopes(parseScopes(params.getScope()))
                .execute();
        return parseTokenResponse(response);
    }

    /**
     * Space- or comma-separated scopes.
     */
    protected static Collection<String> parseScopes(String scope) {
        List<String> scopes = new ArrayList<>();
        if (!TextUtils.isEmpty(scope)) {
            for (String s : scope.split("[\\s,]+")) {
                if (!s.isEmpty()) {
                    scopes.add(s);
                }
            }
        }
        return scopes;
    }
}
