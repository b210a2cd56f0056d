/*
 * Serves a WebView's requests for the OAuth redirect address itself. When a URL starts with the
 * configured redirect prefix and an account name is set, shouldInterceptRequest fetches that URL
 * through a token-authenticated GET for the account. It then hands the WebView either the fetched
 * body or a small HTML page that navigates to the final URL or to the Location header. A failure
 * that offers no Location is kept in a volatile field, which onPageStarted clears and hasError
 * reports, and the WebView then gets null. escapeJavaScriptString, parseCharset and
 * parseContentType turn the response into the values that page or WebResourceResponse needs.
 */
package com.quatefen.open.oauth2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.TokenAuthHttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 認証処理
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AuthInterceptWebViewClient extends WebViewClient {

    private static final String TAG = "b";
    public static final Charset UTF8_CHARSET = Charset.forName("utf-8");

    /**
     * URL prefix that selects which requests are intercepted. It is also compared with the URL
     * reached after redirects, to choose between passing the body through and sending a redirect
     * page.
     */
    private final String redirectPrefix;
    /**
     * Account whose token authenticates the intercepted request; a null or empty name turns
     * interception off.
     */
    private final String accountName;

    /**
     * Last failure recorded by shouldInterceptRequest, which the WebView calls off the UI thread;
     * volatile so that hasError, read on another thread, sees the write.
     */
    private volatile Exception exception;

    public AuthInterceptWebViewClient(String redirectPrefix, String accountName) {
        super();
        this.redirectPrefix = redirectPrefix;
        this.accountName = accountName;
    }

    /**
     * True only when an intercept since the last onPageStarted failed and had no Location header
     * to fall back on.
     */
    protected boolean hasError() {
        return exception != null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Clears the previous failure so that hasError reflects only the page now loading.
        this.exception = null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Intercepts only when the prefix and the account name are both non-empty and the URL
        // starts with the prefix; every other request falls through to the default at the end.
        if (!TextUtils.isEmpty(redirectPrefix) &&
                url.startsWith(redirectPrefix) && !TextUtils.isEmpty(accountName)) {
            // A fresh transport is created for each intercepted request, and the outer finally
            // shuts it down on every path, including the returns.
            HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
            try {
                Context context = view.getContext();

                // アクセストークンを取得
                AccountHttpTransport tokenTransport = new AccountHttpTransport(context, transport, new ObjectMapper());
                AccountContext authContext = new AccountContext(context, tokenTransport);
                // The GET goes through the request factory of TokenAuthHttpRequest for
                // accountName, built on an AccountContext over the AccountHttpTransport, so it
                // carries that account's token.
                HttpRequest request = new TokenAuthHttpRequest(authContext, accountName)
                        .createRequestFactory()
                        .buildGetRequest(new GenericUrl(url));

                try {
                    // リクエスト実行
                    HttpResponse response = request.execute();
                    try {
                        // 正常取得!(HTTP/200)
                        final int status = response.getStatusCode();
                        // Any status other than 200 becomes an HttpResponseException, so the catch
                        // below can still try the Location header.
                        if (status != 200) {
                            // not normal response
                            throw new HttpResponseException.Builder(
                                    status,
                                    response.getStatusMessage(),
                                    response.getHeaders()
                            ).build();
                        }

                        // After execute, the request URL is the one the HTTP client ended on,
                        // since it is changed when a redirect is followed. A URL still under the
                        // prefix means the body is handed over; any other URL sends the WebView to
                        // that outside address.
                        String redirectUrl = request.getUrl().toString();
                        if(redirectUrl.startsWith(redirectPrefix)){
                            // ------------------------------------------------------------
                            // リダイレクトURLの時
                            // ------------------------------------------------------------
                            String contentType = parseContentType(response);
                            Charset charset = parseCharset(response);

                            if(AppBuildConfig.debugEnabled) {
                                AccountInfo accountInfo = CloudAccountStore.getAccount(context, accountName);
                                Log.i(TAG, "shouldInterceptRequest : " + url + " contentType = " + contentType + " charset = " + charset.name() + " account = " + new ObjectMapper().writeValueAsString(accountInfo));
                            }
                            // The whole body is copied into memory because the finally below
                            // disconnects the response before the WebView reads the returned
                            // stream.
                            byte[] content;
                            {
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                try {
                                    com.google.api.client.util.IOUtils.copy(response.getContent(), output);
                                    content = output.toByteArray();
                                } finally {
                                    output.close();
                                }
                            }
                            // Passes the body through with the media type and charset taken from
                            // the response, so the WebView decodes it as the server declared.
                            return new WebResourceResponse(contentType, charset.name(), new ByteArrayInputStream(content));

                        }else{
                            // ------------------------------------------------------------
                            // リダイレクトURLでない(=外部サイトへの遷移)の時
                            // ------------------------------------------------------------
                            // DOMを作成(外部サイトへリダイレクト)
                            String html = "";
                            html += "<!DOCTYPE html>";
                            html += "<html>";
                            html += "<head>";
                            html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + UTF8_CHARSET.name() + "\" />";
                            html += "<meta http-equiv=\"Content-Script-Type\" content=\"text/javascript\" />";
                            html += "<script type=\"text/javascript\">";
                                // The URL sits inside a double-quoted script literal, so it is
                                // escaped first. The meta Refresh with delay 0 below navigates
                                // even when script does not run, with the URL HTML-encoded for the
                                // attribute.
                                html += "location.href = \"" + escapeJavaScriptString(redirectUrl) + "\";";
                            html += "</script>";
                            html += "<meta http-equiv=\"Refresh\" content=\"0; URL=" + TextUtils.htmlEncode(redirectUrl) + "\" />";
                            html += "</head>";
                            html += "</html>";

                            // Responseを作成
                            return new WebResourceResponse("text/html", UTF8_CHARSET.name(), new ByteArrayInputStream(html.getBytes()));
                        }
                    } finally {
                        // 接続を切断
                        response.disconnect();
                    }
                } catch (Exception ex) {
                    // 例外発生時はリクエストのヘッダにある遷移先へ強制的にリダイレクト
                    HttpHeaders headers = request.getResponseHeaders();
                    // Headers of the last response received, so a Location sent with a redirect or
                    // error response can still steer the WebView to the authorization page.
                    String url_authorize = null;
                    if (headers != null) {
                        url_authorize = headers.getLocation();
                    }

                    if(TextUtils.isEmpty(url_authorize)){
                        // Without a Location there is nothing to fall back on. Rethrowing hands
                        // the failure to the outer catch, which records it and returns null.
                        throw ex;
                    }

                    if(AppBuildConfig.debugEnabled) {
                        Log.i(TAG, "Force redirect : " + url_authorize);
                    }

                    // DOMを作成(アクセス画面へ遷移)
                    String html = "";
                    html += "<!DOCTYPE html>";
                    html += "<html>";
                    html += "<head>";
                    html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + UTF8_CHARSET.name() + "\" />";
                    html += "<meta http-equiv=\"Content-Script-Type\" content=\"text/javascript\" />";
                    html += "<script type=\"text/javascript\">";
                        // Same escaping and Refresh fallback as the redirect page above, here
                        // pointing at the Location value.
                        html += "location.href = \"" + escapeJavaScriptString(url_authorize) + "\";";
                    html += "</script>";
                    html += "<meta http-equiv=\"Refresh\" content=\"0; URL=" + TextUtils.htmlEncode(url_authorize) + "\" />";
                    html += "</head>";
                    html += "</html>";

                    // Responseを作成
                    return new WebResourceResponse("text/html", UTF8_CHARSET.name(), new ByteArrayInputStream(html.getBytes()));
                }
            } catch (Exception ex) {
                // 例外発生時
                this.exception = ex;
                if (AppBuildConfig.debugEnabled) {
                    Log.e(TAG, "shouldInterceptRequest is failed : " + url, ex);
                }
                // Returning null after recording the failure lets the WebView load the URL itself,
                // and callers learn of the failure through hasError.
                return null;
            } finally {
                try {
                    transport.shutdown();
                } catch (IOException e) {
                    // A failed shutdown is ignored so it cannot replace the response or failure
                    // already chosen.
                    ;
                }
            }
        }
        // URLs outside the prefix, or requests with no account, get the default WebViewClient
        // behaviour.
        return super.shouldInterceptRequest(view, url);
    }

    private static String escapeJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
                    || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Takes the charset parameter of the response media type, falling back to UTF-8 when there is
     * no media type or no charset parameter. For example, text/html; charset=Shift_JIS gives
     * Shift_JIS, while application/json gives UTF-8.
     */
    private static Charset parseCharset(HttpResponse response) {
        Charset charset = UTF8_CHARSET;
        HttpMediaType contentType = response.getMediaType();
        if(contentType != null) {
            if(AppBuildConfig.debugEnabled) {
                Log.d(TAG, String.format("RESPONSE : %s", contentType));
            }
            charset = contentType.getCharsetParameter();
            if(charset == null) {
                charset = UTF8_CHARSET;
            }
        }

        return charset;
    }

    /**
     * Joins mainType and subType with a slash, or uses mainType alone
     * when subType is null. Falls back to text/html when the media type or
     * mainType is missing.
     */
    private static String parseContentType(HttpResponse response) {
        String contentType = "text/html";
        HttpMediaType type = response.getMediaType();
        if(type != null) {
            if(AppBuildConfig.debugEnabled) {
                Log.d(TAG, String.format("RESPONSE : %s", type));
            }
            String mainType = type.getType();
            String subType = type.getSubType();
            if(mainType != null) {
                if(subType != null) {
                    // Parameters are dropped here, so text/html; charset=utf-8 yields text/html;
                    // the charset is passed separately via parseCharset.
                    contentType = mainType + "/" + subType;
                } else {
                    contentType = mainType;
                }
            } else {
                contentType = "text/html";
            }
        }

        return contentType;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
