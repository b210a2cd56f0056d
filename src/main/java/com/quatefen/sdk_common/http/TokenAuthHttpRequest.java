/*
 * Transport that authenticates every request for one account. The constructor reads the account
 * record to get the carrier, the token type (taken from the record's displayName) and the current
 * credential. It also caches the app's package name and version code in static fields, looked up
 * only while the cached version code is still null. intercept adds an Accept-Language header, an
 * optional initial-sync marker, and either the credential's Authorization header or a quick-share
 * id from preferences. On a 401 with a valid token, handleResponse takes a class-wide lock,
 * switches to a newer stored token or saves the current one, and then asks the library to resend;
 * a 401 without one throws ServiceRuntimeException.
 */
package com.quatefen.sdk_common.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.PrefsUtil;
import com.quatefen.sdk_common.ResourceIds;
import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.account.Credential;
import com.quatefen.sdk_common.account.ResultCallback;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;

public class TokenAuthHttpRequest extends CloudHttpTransport {
    /**
     * Static caches shared by all instances and filled on the first construction.
     */
    private static String packageName;
    private static Integer versionCode;

    private final String accountName;
    private final Carrier accountType;
    private final String tokenType;
    /**
     * Not final because handleResponse replaces it after a 401; the retried request's intercept
     * then attaches the new credential.
     */
    private Credential token;
    private final boolean initialSync;
    
    public TokenAuthHttpRequest(final AccountContext context, final String accountName, boolean initialSync) throws IOException, ServiceRuntimeException {
        super(context);
        AccountInfo account = context.findRecord(accountName);
        // Without a record the given name is kept and carrier, type and token stay null, so
        // intercept uses the share-id path and any 401 throws.
        this.accountName = account != null ? account.accountName : accountName;
        this.accountType = account != null ? account.carrier : null;
        this.tokenType = account != null ? account.displayName : null;
        this.token = account != null ? account.credential : null;
        this.initialSync = initialSync;
        // The null check limits the package lookup to the first instance that finds no cached
        // value.
        if (versionCode == null) {
            try {
                packageName = context.getPackageName();
                versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            } catch (Exception e) {
                if (AppBuildConfig.debugEnabled) {
                    Log.e(tag, "failed to get version code.", e);
                }
                // Storing -1 on failure prevents later constructors from attempting the lookup
                // again.
                versionCode = -1;
            }
        }
    }

    public TokenAuthHttpRequest(final AccountContext context, final String accountName) throws IOException, ServiceRuntimeException {
        this(context, accountName, false);
    }

    public String getAccountName() {
        return accountName;
    }
    
    @Override
    @SuppressLint("NewApi")
    public void intercept(final HttpRequest req) throws IOException {
        // accept-language
        String localeStr = getLocaleString(context, ResourceIds.StringIds.quatefen_res_locale_support);
        if (!TextUtils.isEmpty(localeStr)) {
            req.getHeaders().set("Accept-Language", localeStr);
        }

        if (initialSync) {
            req.getHeaders().set("QuatefenInitialSync", "appstart");
        }

        if (token != null) {
            // The Authorization value reaches the request only when the credential calls onResult
            // on this callback.
            token.attach(new RequestHeaderCallback(req));
        } else {
            String shareId = PrefsUtil.getString(context, "com.quatefen.open.sdk_common.easy_share_id");
            if (!TextUtils.isEmpty(shareId)) {
                req.getHeaders().set("QuatefenQuickShare", shareId);
            }
        }

        // Base logging runs last, so the logged headers include the ones added here.
        super.intercept(req);
    }
    
    private static String getLocaleString(Context context, int supportLanguage) {
        Locale locale = Locale.getDefault();
        String supported = context.getString(supportLanguage);
        // A non-empty supported-language resource replaces the locale's language. For example,
        // resource "ja" with locale en_US gives "ja-US", an empty resource gives "en-US", and an
        // empty country gives just "en".
        String[] languages = !TextUtils.isEmpty(supported) ? new String[]{
                supported,
                locale.getCountry()
        } : new String[]{
                locale.getLanguage(),
                locale.getCountry()
        };
        StringBuilder strbuf = new StringBuilder();
        for (String language : languages) {
            if (!TextUtils.isEmpty(language)) {
                if (strbuf.length() > 0) {
                    strbuf.append('-');
                }
                strbuf.append(language);
            }
        }
        return strbuf.toString();
    }
    /**
     * Copies the authorization string the credential produces into the request's Authorization
     * header.
     */
    private class RequestHeaderCallback extends ResultCallback {
        private final HttpRequest request;

        public RequestHeaderCallback(final HttpRequest request) {
            this.request = request;
        }

        @Override
        public void onResult(String authorization) {
            request.getHeaders().setAuthorization(authorization);
        }
    }


    @Override
    public boolean handleResponse(final HttpRequest request, final HttpResponse response, boolean supportsRetry) throws IOException {
        // The base call only logs; its false result is ignored.
        super.handleResponse(request, response, supportsRetry);

        boolean retry = false;
        // Only 401 triggers token handling; any other status logs the request in debug and
        // requests no retry.
        if (response.getStatusCode() == 401) {
            if (hasValidToken()) {
                if (AppBuildConfig.debugEnabled) {
                    Log.d(tag, "token is refreshable. try refreshing token.");
                }
                // Locking on the class serializes 401 handling across every instance, so
                // concurrent failures share one refresh.
                synchronized (TokenAuthHttpRequest.class) {
                    Credential tokenOnMemory = ((AccountContext) context).findToken(accountType, tokenType);
                    // A stored token that differs from the one held here means another request has
                    // already refreshed it, so that token is reused without saving.
                    if (tokenOnMemory != null && !tokenOnMemory.isSameAs(token)) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.d(tag, "token is already refresh. retry request with new token.");
                        }
                        token = tokenOnMemory;
                        retry = true;
                    } else {
                        // Saves the held credential through the store; the lookup after the lock
                        // then supplies the token used for the retry.
                        try {
                            ((AccountContext) context).saveToken(accountName, accountType, tokenType, token);
                        } catch (ServiceRuntimeException e) {
                            if (AppBuildConfig.debugEnabled) {
                                Log.e(tag, "failed to refresh token.", e);
                            }
                            throw e;
                        } catch (EOFException e) {
                            if (AppBuildConfig.debugEnabled) {
                                Log.e(tag, "failed to refresh token. may have been disconnected connection from server.", e);
                            }
                            try {
                                ((AccountContext) context).saveToken(accountName, accountType, tokenType, token);
                            } catch(Exception e2) {
                                if (AppBuildConfig.debugEnabled) {
                                    Log.e(tag, "failed to refresh token.", e2);
                                }
                                throw e2;
                            }
                        } catch (IOException e) {
                            if (AppBuildConfig.debugEnabled) {
                                Log.e(tag, "failed to refresh token.", e);
                            }
                            throw e;
                        } catch (RuntimeException e) {
                            if (AppBuildConfig.debugEnabled) {
                                Log.e(tag, "failed to refresh token.", e);
                            }
                            throw e;
                        }
                    }
                }
                // Retry is still false here only when the save path ran.
                if (!retry) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.d(tag, "token refreshed. retry request with new token.");
                    }
                    token = ((AccountContext) context).findToken(accountType, tokenType);
                    retry = true;
                }
            } else {
                // A 401 with no token, or with one that is no longer valid, escapes as an
                // unchecked exception instead of a retry.
                throw new ServiceRuntimeException("invalid access token.");
            }
        } else {
            if (AppBuildConfig.debugEnabled) {
                Log.d("CloudServiceHttp", String.format("%s %s", request.getRequestMethod(), request.getUrl()));
            }
        }
        // True makes the library resend the request, up to the configured retry count, and
        // intercept runs again for the new attempt.
        return retry;
    }

    /**
     * isValid is declared to throw IOException, so the check can fail with I/O.
     */
    public boolean hasValidToken() throws IOException {
        return token != null && token.isValid();
    }
}
