/*
 * Runs a carrier's OAuth authorization-code login or purchase flow and reads the values carrier
 * pages send back in redirect URLs. The flow from createTokenFlow passes through addRequestParams,
 * which marks each authorization request as a purchase or a login. After the page redirects with a
 * code, fetchToken exchanges it, looks up the user profile, registers the device and saves the
 * credential. buildBillingUrl and buildCancelUrl build the pages to load. Each has/get pair reads
 * one query parameter: has tests for a "name=" substring, and get parses the URL and returns the
 * decoded value or null.
 */
package com.quatefen.open.billing.quatefen;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.quatefen.open.OAuthClient;
import com.quatefen.open.OAuthToken;
import com.quatefen.open.api.client.ApiClient;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.open.oauth2.OAuth2Helper;
import com.quatefen.open.oauth2.OAuth2Params;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.LoginType;
import com.quatefen.sdk_common.http.ErrorMessage;
import com.quatefen.sdk_common.http.data.model.UserProfile;

import java.io.IOException;

public class BillingHelper extends OAuth2Helper implements RedirectUrlParser {

    private Context context;
    /**
     * Null when built through the OAuth2Params constructor. It decides the request type in
     * addRequestParams and supplies the endpoints for the billing and cancel URL builders.
     */
    private BillingService billingService;
    /**
     * Optional value sent as request_param; null or empty leaves the parameter out.
     */
    private String requestParam;

    /**
     * OAuth settings are read from the service, so service must be non-null here.
     */
    public BillingHelper(Context context, HttpTransport credentialStore, BillingService service, String requestParam) {
        super(context, credentialStore, service.getOauth2Params());
        this.context = context;
        this.billingService = service;
        this.requestParam = requestParam;
    }

    /**
     * This is the signature QuatefenBillingCancelActivity looks up by reflection; changing it makes
     * createBillingHelper return null.
     */
    public BillingHelper(Context context, HttpTransport credentialStore, BillingService service) {
        this(context, credentialStore, service, null);
    }

    /**
     * Login-only form: billingService and requestParam stay null, so addRequestParams sends the
     * login request type.
     */
    public BillingHelper(Context context, HttpTransport credentialStore, OAuth2Params oauth2Params) {
        super(context, credentialStore, oauth2Params);
        this.context = context;
    }

    @Override
    protected AuthorizationCodeFlow createTokenFlow(Context context, OAuth2Params oauth2Params) {
        // httpTransport and jsonFactory come from the superclass. The client id and secret are
        // sent as client parameters to the token server URL.
        return new ApiClient.Builder(oauth2Params.getAccessMethod(), httpTransport, jsonFactory,
                new GenericUrl(oauth2Params.getTokenServerUrl()),
                new ClientParametersAuthentication(oauth2Params.getClientId(), oauth2Params.getClientSecret()), oauth2Params.getClientId(),
                oauth2Params.getAuthorizationServerEncodedUrl())
                .build();
    }

    @Override
    protected AuthorizationCodeRequestUrl addRequestParams(AuthorizationCodeRequestUrl request) {
       /*
         * 同じredirectUriであってもリクエストごとに可変パラメータを与えることができる
         *
         * デフォルトでは特に指定がない場合は認証を行う
         * billingHelperの場合はBillingServiceが指定されていた場合は決済を、そうでない場合はログインを想定する
         */
        request.set("request_type", billingService != null ? LoginType.PURCHASE.value() : LoginType.LOGIN.value());
        // An empty string is treated like null, so request_param is set only when there is text to
        // send.
        if (!TextUtils.isEmpty(requestParam)) {
            request.set("request_param", requestParam);
        }
        return request;
    }

    @Override
    protected String parseTokenResponse(TokenResponse response) throws IOException {
        // Both of these superclass hooks throw if called; the code-for-token exchange is done in
        // fetchToken.
        throw new UnsupportedOperationException("Do not use.");
    }

    @Override
    protected String parseAuthResponse(String errorInfo, Credential errorDescription) throws IOException {
        throw new UnsupportedOperationException("Do not use.");
    }

    @Override
    public String fetchToken(String code) throws IOException {
        // Uses the same redirect URI and scopes as the authorization request. execute() throws
        // IOException on a failed exchange, and then nothing is saved.
        Log.i(params.name(), "retrieveAndStoreAccessToken");
        TokenResponse tokenResponse = flow.newTokenRequest(code)
                .setRedirectUri(params.getRederictUri())
                .setScopes(parseScopes(params.getScope()))
                .execute();
        // The debug logs say only whether each token is present, never its value.
        if (AppBuildConfig.debugEnabled) {
            Log.i(params.name(), "Found tokenResponse");
            Log.i(params.name(), "Access Token found : " + (tokenResponse.getAccessToken() != null));
            Log.i(params.name(), "Refresh Token found : " + (tokenResponse.getRefreshToken() != null));
        }

        OAuthToken credential = new OAuthToken();
        credential.accessToken2 = tokenResponse.getAccessToken();
        credential.tokenType = tokenResponse.getTokenType();
        // getExpiresInSeconds returns a Long, so a missing expiry is stored as the text "null".
        credential.expiresIn = String.valueOf(tokenResponse.getExpiresInSeconds());
        credential.refreshToken2 = tokenResponse.getRefreshToken();
        credential.scope = tokenResponse.getScope();

        // The profile fetch uses the tokens filled in above. A null profile throws ErrorMessage
        // before the device is registered or anything is saved, and the message includes the scope
        // as JSON when it can be serialized.
        OAuthClient api = new OAuthClient(httpTransport);
        UserProfile user = api.fetchAccount(credential);
        if(user == null) {
            try {
                throw new ErrorMessage("user not found, scope : " + (new ObjectMapper().writeValueAsString(credential.scope)));
            } catch (JsonProcessingException e) {
                throw new ErrorMessage("user not found");
            }
        }
        if(AppBuildConfig.debugEnabled) {
            Log.i(params.name(), String.format("user information : %s", new ObjectMapper().writeValueAsString(user)));
        }
        // After registration, the account id, service id and authn id go into accessToken,
        // refreshToken and userName, while accessToken2 and refreshToken2 keep the OAuth tokens.
        // The object is then saved and the account id returned.
        api.registerDevice(context, credential);
        credential.accessToken = user.account;
        credential.refreshToken = params.getServiceId();
        credential.userName = user.authnId;
        CloudAccountStore.saveCredential(context, credential);

        return user.account;
    }

    @Override
    public String buildBillingUrl(String tokenId) {
        // Adds tokenId to the service's billing endpoint as the query parameter "token";
        // GenericUrl encodes the value.
        GenericUrl builder = new GenericUrl(billingService.getBillingUrl());
        builder.set("token", tokenId);
        return builder.build();
    }

    @Override
    public String buildCancelUrl(String orderId) {
        GenericUrl builder = new GenericUrl(billingService.getCancelUrl());
        builder.set("orderId", orderId);
        builder.set("resultUri", billingService.getCancelRedirectUri());
        return builder.build();
    }

    @Override
    public boolean hasCode(String redirectUrl) {
        // A plain substring test on the raw URL; getCode does the real parsing and returns null
        // when the parameter is absent.
        return redirectUrl.contains("code=");
    }

    @Override
    public String getCode(String redirectUrl) {
        Uri uri = Uri.parse(redirectUrl);
        return uri.getQueryParameter("code");
    }

    @Override
    public boolean hasError(String redirectUrl) {
        return redirectUrl.contains("error=");
    }

    @Override
    public String getError(String redirectUrl) {
        Uri uri = Uri.parse(redirectUrl);
        return uri.getQueryParameter("error");
    }

    @Override
    public boolean hasSessionToken(String redirectUrl) {
        return redirectUrl.contains("session_token=");
    }

    @Override
    public String getSessionToken(String redirectUrl) {
        Uri uri = Uri.parse(redirectUrl);
        return uri.getQueryParameter("session_token");
    }

    @Override
    public boolean hasResult(String redirectUrl) {
        return redirectUrl.contains("result=");
    }

    @Override
    public String getResult(String redirectUrl) {
        Uri uri = Uri.parse(redirectUrl);
        return uri.getQueryParameter("result");
    }

    @Override
    public boolean hasBillingToken(String redirectUrl) {
        return redirectUrl.contains("billingToken=");
    }

    @Override
    public String getBillingToken(String redirectUrl) {
        Uri uri = Uri.parse(redirectUrl);
        return uri.getQueryParameter("billingToken");
    }

    @Override
    public boolean hasErrorCode(String redirectUrl) {
        return redirectUrl.contains("errorCode=");
    }

    @Override
    public String getErrorCode(String redirectUrl) {
        Uri uri = Uri.parse(redirectUrl);
        return uri.getQueryParameter("errorCode");
    }

    @Override
    public boolean hasServiceErrorCode(String redirectUrl) {
        return redirectUrl.contains("serviceErrorCode=");
    }

    @Override
    public String getServiceErrorCode(String redirectUrl) {
        Uri uri = Uri.parse(redirectUrl);
        return uri.getQueryParameter("serviceErrorCode");
    }
}
