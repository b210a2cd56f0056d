/*
 * An HTTP client for the auth server and the calendar device API, built on one shared
 * HttpTransport and one Jackson ObjectMapper. Auth URLs are built the same way in each method:
 * scheme, host, optional port, path prefix, then the grant path or "account". login posts a
 * password grant, reads the JSON into an OAuthToken, then registers the device and fetches the
 * user profile with that token. refresh posts a refresh grant and writes the new values into the
 * token it was given. close shuts down the shared transport, so it should be the last call on an
 * instance.
 */
package com.quatefen.open;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.ResultCallback;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.TokenAuthHttpRequest;
import com.quatefen.sdk_common.http.data.model.UserProfile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OAuth2認証を行うためのクライアント
 */
public class OAuthClient {
    static {
        // Log transport messages at INFO and above only; request and response bodies are not logged
        Logger.getLogger(HttpTransport.class.getName()).setLevel(Level.INFO);
    }

    /**
     * Used by every request, and shut down by close.
     */
    private final HttpTransport transport;
    private final ObjectMapper mapper;

    public OAuthClient() {
        this(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport());
    }
    /**
     * Lets callers supply their own transport. The no-argument constructor uses the
     * Android-compatible transport from the Google HTTP client.
     */
    public OAuthClient(HttpTransport transport) {
        this.transport = transport;
        this.mapper = new ObjectMapper();
    }

    /**
     * ユーザのログイン(get access token)を行う
     * @param context コンテキスト
     * @param account ユーザ名(mail address)
     * @param password ユーザ パスワード
     * @param scope スコープ
     * @return 認証クレデンシャル情報
     * @throws ServiceRuntimeException サービス例外
     * @throws IOException 通信例外
     */
    public OAuthToken login(Context context, String account, String password, String scope) throws ServiceRuntimeException, IOException {
        GenericUrl url = new GenericUrl();
        url.setScheme(AppBuildConfig.apiAuthScheme);
        url.setHost(AppBuildConfig.apiAuthHost);
        if(AppBuildConfig.apiAuthPort!=null) {
            url.setPort(AppBuildConfig.apiAuthPort);
        }

        url.appendRawPath(AppBuildConfig.apiAuthPathPrefix);
        url.appendRawPath(AppBuildConfig.apiAuthPathGrant);

        // A LinkedHashMap keeps the form fields in the order they are inserted here.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("grant_type", "password");
        params.put("username", account);
        params.put("password", password);
        params.put("scope", scope);
        params.put("client_id", AppBuildConfig.apiAuthClientId);
        UrlEncodedContent form = new UrlEncodedContent(params);

        TokenAuthHttpRequest credential = null;
        // When an account name is stored, the request goes through an account-aware request
        // factory. When the name is empty, the plain transport factory is used.
        String targetAccount = CloudAccountStore.getAccountName(context);
        if(!TextUtils.isEmpty(targetAccount)) {
            credential = new TokenAuthHttpRequest(
                    new AccountContext(context, new AccountHttpTransport(context, transport, mapper)),
                    targetAccount
            );
        }

        OAuthToken token;
        try {
            HttpRequest request = credential==null ? transport.createRequestFactory().buildPostRequest(url, form) : credential.getRequestFactory().buildPostRequest(url, form);
            try {
                HttpResponse response = request.execute();
                try {
                    token = mapper.readValue(response.getContent(), OAuthToken.class);
                } finally {
                    response.disconnect();
                }
            } catch (HttpResponseException e) {
                // A 400 response becomes a ServiceRuntimeException holding the server's response
                // body. Any other error status is rethrown unchanged.
                if(e.getStatusCode()==HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new ServiceRuntimeException(e.getContent());
                }
                throw e;
            }
        } finally {
            // The account-aware helper is shut down after the request, whether it succeeded or
            // failed. It is never shut down when it was not created.
            if(credential!=null) credential.shutdown();
        }

        // These calls need the parsed token, because its attach supplies the Bearer header. They
        // run only after the token request succeeded.
        registerDevice(context, token);
        UserProfile remote = fetchAccount(token);
        token.accessToken = remote.account;
        token.refreshToken = QuatefenConstants.APP_KEY;
        token.userName = remote.authnId;
        return token;
    }

    /**
     * アクセス トークンを更新する
     * @param token トークン情報
     */
    public boolean refresh(OAuthToken token) throws ServiceRuntimeException, IOException {
        GenericUrl url = new GenericUrl();
        url.setScheme(AppBuildConfig.apiAuthScheme);
        url.setHost(AppBuildConfig.apiAuthHost);
        if(AppBuildConfig.apiAuthPort!=null) {
            url.setPort(AppBuildConfig.apiAuthPort);
        }

        url.appendRawPath(AppBuildConfig.apiAuthPathPrefix);
        url.appendRawPath(AppBuildConfig.apiAuthPathGrant);

        String s1 = AppBuildConfig.apiAuthClientSecretLake;
        String s2 = AppBuildConfig.apiAuthClientSecretRiver;
        String s3 = AppBuildConfig.apiAuthClientSecretPond;
        String s4 = AppBuildConfig.apiAuthClientSecretSky;
        String s5 = AppBuildConfig.apiAuthClientSecretSea;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", token.refreshToken2);
        params.put("scope", token.scope);
        // The client secret is assembled by joining five configured pieces in this exact order.
        // Changing the order changes the secret that is sent.
        params.put("client_secret", s4+s2+s5+s1+s3);
        UrlEncodedContent form = new UrlEncodedContent(params);

        HttpRequest request = transport.createRequestFactory().buildPostRequest(url, form);

        try {
            HttpResponse response = request.execute();
            String json = response.parseAsString();
            JsonNode tree = mapper.readTree(json);
            token.accessToken2 = tree.get("access_token").asText();
            token.tokenType = tree.get("token_type").asText();
            token.expiresIn = tree.get("expires_in").asText();
            token.refreshToken2 = tree.get("refresh_token").asText();
            token.scope = tree.get("scope").asText();
        } catch (HttpResponseException e) {
            // Unlike login, the status mapped to ServiceRuntimeException here is 401.
            if(e.getStatusCode()==HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new ServiceRuntimeException(e.getContent());
            }
            throw e;
        }

        return true;
    }

    /**
     * アクセストークンからユーザ情報を取得
     * @param token アクセストークン情報
     * @return ユーザ情報
     * @throws IOException 通信エラー
     */
    public UserProfile fetchAccount(final Credential token) throws IOException {
        GenericUrl url = new GenericUrl();
        url.setScheme(AppBuildConfig.apiAuthScheme);
        url.setHost(AppBuildConfig.apiAuthHost);
        if(AppBuildConfig.apiAuthPort!=null) {
            url.setPort(AppBuildConfig.apiAuthPort);
        }

        url.appendRawPath(AppBuildConfig.apiAuthPathPrefix);
        url.getPathParts().add("account");

        // The initializer runs for each request built by this factory. It asks the credential for
        // its header value, and the callback writes that value as the Authorization header.
        HttpResponse response = transport.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(final HttpRequest request) throws IOException {
                token.attach(new ResultCallback() {
                    @Override
                    public void onResult(String accessToken) {
                        request.getHeaders().setAuthorization(accessToken);
                    }
                });
            }
        }).buildGetRequest(url).execute();
        try {
            return mapper.readValue(openReader(response), UserProfile.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * デバイスIDをサーバ登録する
     * @param context コンテキスト
     * @param token アクセストークン情報
     * @throws IOException 通信エラー
     */
    public void registerDevice(Context context, final Credential token) throws IOException {
        final String deviceId = PrefsUtil.getString(context, "com.quatefen.open.sdk_common.easy_share_id");
        // With no stored device id, the method returns without making any request.
        if(TextUtils.isEmpty(deviceId)) {
            // デバイスIDがない場合はサーバ登録しない
            return;
        }

        GenericUrl url = new GenericUrl();
        url.setScheme(AppBuildConfig.quatefenCalendarApiScheme);
        url.setHost(AppBuildConfig.quatefenCalendarApiHost);
        url.appendRawPath(AppBuildConfig.quatefenCalendarApiPathPrefix);
        url.getPathParts().add("v1");
        url.getPathParts().add("devices");
        url.getPathParts().add(deviceId);

        transport.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(final HttpRequest request) throws IOException {
                token.attach(new ResultCallback() {
                    @Override
                    public void onResult(String accessToken) {
                        request.getHeaders().setAuthorization(accessToken);
                    }
                });
                if(!TextUtils.isEmpty(deviceId)) {
                    request.getHeaders().set("QuatefenQuickShare", deviceId);
                }
            }
        }).buildDeleteRequest(url).execute().disconnect();
    }

    /**
     * json reader
     *
     * @param response response
     * @return reader
     * @throws IOException
     */
    private Reader openReader(HttpResponse response) throws IOException {
        // Uses the charset from the response's Content-Type and falls back to UTF-8 when none is
        // declared.
        Charset charset = response.getContentCharset();
        if(charset==null) {
            charset = Charset.forName("UTF-8");
        }
        return new InputStreamReader(response.getContent(), charset);
    }

    public void close() throws IOException {
        transport.shutdown();
    }
}
