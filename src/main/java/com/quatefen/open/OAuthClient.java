package com.quatefen.open;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.a.a.c.e;
import com.google.a.a.c.m;
import com.google.a.a.c.o;
import com.google.a.a.c.p;
import com.google.a.a.c.q;
import com.google.a.a.c.t;
import com.google.a.a.c.y;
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
        // Log transport details
        Logger.getLogger(t.class.getName()).setLevel(Level.CONFIG);
    }

    /**
     * Transport passed in or the default one; closing this client closes it too, see close().
     */
    private final t transport;
    private final ObjectMapper mapper;

    public OAuthClient() {
        this(com.google.a.a.b.a.a.a_2.a());
    }
    /**
     * The mapper created here is shared by every request this client makes, including the account
     * transport built in login.
     */
    public OAuthClient(t transport) {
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
        e url = new e();
        url.e(AppBuildConfig.apiAuthScheme);
        url.f(AppBuildConfig.apiAuthHost);
        // The port is set only when one is configured; otherwise the URL carries none of its own.
        if(AppBuildConfig.apiAuthPort!=null) {
            url.a(AppBuildConfig.apiAuthPort);
        }

        url.h(AppBuildConfig.apiAuthPathPrefix);
        url.h(AppBuildConfig.apiAuthPathGrant);

        // LinkedHashMap keeps insertion order, so the form fields iterate in the order they are
        // put here.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("grant_type", "password");
        params.put("username", account);
        params.put("password", password);
        params.put("scope", scope);
        params.put("client_id", AppBuildConfig.apiAuthClientId);
        y form = new y(params);

        // A credential is built only when an account name is already stored; with none, the
        // request is made straight from the transport.
        TokenAuthHttpRequest credential = null;
        String targetAccount = CloudAccountStore.getAccountName(context);
        if(!TextUtils.isEmpty(targetAccount)) {
            credential = new TokenAuthHttpRequest(
                    new AccountContext(context, new AccountHttpTransport(context, transport, mapper)),
                    targetAccount
            );
        }

        OAuthToken token;
        try {
            // Both paths post the same URL and form; only the request factory differs.
            m request = credential==null ? transport.a().a(url, form) : credential.getRequestFactory().a(url, form);
            try {
                p response = request.k();
                try {
                    token = mapper.a(response.h(), OAuthToken.class);
                } finally {
                    // Runs whether or not mapping the body throws.
                    response.j();
                }
            } catch (q e) {
                // A 400 reply becomes a ServiceRuntimeException; any other failure is rethrown
                // unchanged.
                if(e.b()==HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new ServiceRuntimeException(e.d());
                }
                throw e;
            }
        } finally {
            // Disposed on every path, including a failed request, since it was created for this
            // call alone.
            if(credential!=null) credential.dispose();
        }

        // Runs before fetchAccount. Both rely on accessToken2 from the grant response, and
        // registerDevice returns at once when no device id is stored.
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
        e url = new e();
        url.e(AppBuildConfig.apiAuthScheme);
        url.f(AppBuildConfig.apiAuthHost);
        if(AppBuildConfig.apiAuthPort!=null) {
            url.a(AppBuildConfig.apiAuthPort);
        }

        url.h(AppBuildConfig.apiAuthPathPrefix);
        url.h(AppBuildConfig.apiAuthPathGrant);

        String s1 = AppBuildConfig.apiAuthClientSecretLake;
        String s2 = AppBuildConfig.apiAuthClientSecretRiver;
        String s3 = AppBuildConfig.apiAuthClientSecretPond;
        String s4 = AppBuildConfig.apiAuthClientSecretSky;
        String s5 = AppBuildConfig.apiAuthClientSecretSea;

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("grant_type", "refresh_token");
        // Uses refreshToken2, the value the server returned, not refreshToken, which login
        // overwrites.
        params.put("refresh_token", token.refreshToken2);
        params.put("scope", token.scope);
        // The five parts are joined in this fixed order; changing the order changes the value
        // sent.
        params.put("client_secret", s4+s2+s5+s1+s3);
        y form = new y(params);

        m request = transport.a().a(url, form);

        try {
            p response = request.k();
            String json = response.k();
            JsonNode tree = mapper.a(json);
            // The token passed in is updated in place, field by field, so a failure part way
            // leaves it partly updated.
            token.accessToken2 = tree.a("access_token").r();
            token.tokenType = tree.a("token_type").r();
            token.expiresIn = tree.a("expires_in").r();
            token.refreshToken2 = tree.a("refresh_token").r();
            token.scope = tree.a("scope").r();
        } catch (q e) {
            // Here it is a 401 reply that becomes a ServiceRuntimeException; all else is rethrown.
            if(e.b()==HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new ServiceRuntimeException(e.d());
            }
            throw e;
        }

        // Returns true whenever no exception is thrown; failures never yield false.
        return true;
    }

    /**
     * アクセストークンからユーザ情報を取得
     * @param token アクセストークン情報
     * @return ユーザ情報
     * @throws IOException 通信エラー
     */
    public UserProfile fetchAccount(final Credential token) throws IOException {
        e url = new e();
        url.e(AppBuildConfig.apiAuthScheme);
        url.f(AppBuildConfig.apiAuthHost);
        if(AppBuildConfig.apiAuthPort!=null) {
            url.a(AppBuildConfig.apiAuthPort);
        }

        url.h(AppBuildConfig.apiAuthPathPrefix);
        url.e().add("account");

        // The callback receives the string the credential supplies; for an OAuthToken this is
        // "Bearer " plus accessToken2.
        p response = transport.a(new o() {
            @Override
            public void a(final m request) throws IOException {
                token.attach(new ResultCallback() {
                    @Override
                    public void onResult(String accessToken) {
                        request.f().a(accessToken);
                    }
                });
            }
        }).b(url).k();
        try {
            // Parsed with the response's charset, or UTF-8 when it gives none.
            return mapper.a(openReader(response), UserProfile.class);
        } finally {
            response.j();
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
        if(TextUtils.isEmpty(deviceId)) {
            // デバイスIDがない場合はサーバ登録しない
            return;
        }

        e url = new e();
        url.e(AppBuildConfig.quatefenCalendarApiScheme);
        url.f(AppBuildConfig.quatefenCalendarApiHost);
        url.h(AppBuildConfig.quatefenCalendarApiPathPrefix);
        // The path ends in v1/devices/<deviceId>, after the configured prefix.
        url.e().add("v1");
        url.e().add("devices");
        url.e().add(deviceId);

        transport.a(new o() {
            @Override
            public void a(final m request) throws IOException {
                token.attach(new ResultCallback() {
                    @Override
                    public void onResult(String accessToken) {
                        request.f().a(accessToken);
                    }
                });
                if(!TextUtils.isEmpty(deviceId)) {
                    request.f().a("QuatefenQuickShare", deviceId);
                }
            }
        }).a(url).k().j();
    }

    /**
     * json reader
     *
     * @param response response
     * @return reader
     * @throws IOException
     */
    private Reader openReader(p response) throws IOException {
        // No charset on the response falls back to UTF-8.
        Charset charset = response.l();
        if(charset==null) {
            charset = Charset.forName("UTF-8");
        }
        return new InputStreamReader(response.h(), charset);
    }

    /**
     * Closes the transport given to the constructor, which affects every other holder of it.
     */
    public void close() throws IOException {
        transport.c();
    }
}
