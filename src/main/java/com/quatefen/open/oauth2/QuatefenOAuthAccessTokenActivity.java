/*
 * Runs a WebView sign-in for one billing service and returns the outcome to the caller as an
 * activity result. The service id from the intent selects a BillingService, whose named helper
 * class is built by reflection around a shared HTTP transport. That helper supplies the first URL
 * and parses redirects. When a page ends in an error or lands on the redirect URI, a single
 * TokenTask exchanges the code for an access token off the UI thread, marks the activity finished
 * and returns the service id, any error code and the token. The handled and finished flags and the
 * session token are saved and restored across recreation.
 */
package com.quatefen.open.oauth2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.api.client.http.HttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.billing.quatefen.BillingProvider;
import com.quatefen.open.billing.quatefen.BillingService;
import com.quatefen.open.billing.quatefen.RedirectUrlParser;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.open.service.QuatefenService;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class QuatefenOAuthAccessTokenActivity extends BaseActivity {

	private static final String TAG = "QuatefenOAuthAccessTokenActivity";

    /**
     * The service id is required; onCreate finishes immediately without it.
     */
    public static Intent createIntent(Context context, String serviceId) {
    	Intent intent = new Intent(context, QuatefenOAuthAccessTokenActivity.class);
    	intent.putExtra("service_id", serviceId);
    	return intent;
    }

    private String serviceId = null;
    private boolean authHandled = false;
    private boolean billingHandled = false;
    private boolean finished = false;
    private String sessionToken = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Canceled is the default result, so leaving before the token task ends reports a
		// cancellation.
		setResult(RESULT_CANCELED);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        View container = findViewById(R.id.container);
        container.setBackgroundColor(ThemeManager.getInstance().getColorSet().back_color);

        Intent intent = getIntent();

        this.serviceId = intent.getStringExtra("service_id");
        if (TextUtils.isEmpty(serviceId)) {
        	finish();
        	return;
        }

        // The transport must exist before createHelper runs, because it is passed to the helper's
        // constructor.
        this.sessionStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        this.helper = createHelper();

        /**
         * 表示するウェブビュー
         */
        webView = (WebView) findViewById(R.id.webview);
        WebSettings websetting = webView.getSettings();
        websetting.setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);

        // The start page comes from the helper rather than from a fixed URL.
        String url = helper.getToken();

        /**
         * Cookie共有のため
         */
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        cookieManager = CookieManager.getInstance();

		webView.setWebViewClient(new OAuthWebViewClient(getProvider().getOauth2Params().getRederictUri()
				, getProvider().getOauth2Params().getAuthorizationServerEncodedUrl()
				, CloudAccountStore.getAccount(this)));
		webView.loadUrl(url);
	}

    /**
     * Resolved lazily and cached: the provider matching the service id is mapped to the
     * BillingService constant with the same name. It stays null when no provider matches, and the
     * lookup is retried on the next call.
     */
    protected BillingService getProvider() {
    	if (billingService == null) {
    		BillingProvider bp = BillingProvider.valueOfSelf(serviceId);
    		if (bp != null) {
    			billingService = BillingService.valueOf(bp.name());
    		}
    	}
    	return billingService;
    }
    private BillingService billingService;

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		// A completed exchange sets finished, so if the screen comes back after that, for example
		// after restoring state, it closes at once.
		if (finished) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys are prefixed with the simple class name, as in
		// QuatefenOAuthAccessTokenActivity.mAuthHandled. Empty strings are not stored.
		String clazz = getClass().getSimpleName();
		if (!TextUtils.isEmpty(serviceId)) {
			outState.putString(clazz + ".mServiceId", serviceId);
		}
		outState.putBoolean(clazz + ".mAuthHandled", authHandled);
		outState.putBoolean(clazz + ".mBillingHandled", billingHandled);
		outState.putBoolean(clazz + ".mIsFinished", finished);
		if (!TextUtils.isEmpty(sessionToken)) {
			outState.putString(clazz + ".mSessionToken", sessionToken);
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Missing keys fall back to null or false. This runs after onCreate, so the restored
		// service id replaces the one read from the intent.
		super.onRestoreInstanceState(savedInstanceState);
		String clazz = getClass().getSimpleName();
		serviceId = savedInstanceState != null && savedInstanceState.containsKey(clazz + ".mServiceId") ? savedInstanceState.getString(clazz + ".mServiceId") : null;
		authHandled = savedInstanceState != null && savedInstanceState.containsKey(clazz + ".mAuthHandled") ? savedInstanceState.getBoolean(clazz + ".mAuthHandled") : false;
		billingHandled = savedInstanceState != null && savedInstanceState.containsKey(clazz + ".mBillingHandled") ? savedInstanceState.getBoolean(clazz + ".mBillingHandled") : false;
		finished = savedInstanceState != null && savedInstanceState.containsKey(clazz + ".mIsFinished") ? savedInstanceState.getBoolean(clazz + ".mIsFinished") : false;
		sessionToken = savedInstanceState != null && savedInstanceState.containsKey(clazz + ".mSessionToken") ? savedInstanceState.getString(clazz + ".mSessionToken") : null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate may have finished early, before these were set up
		if (isFinishing() && cookieManager != null) {
			// Cookies are wiped only when the activity is really finishing, so a recreation keeps
			// the sign-in session.
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();
		}
	    try {
	      if (sessionStore != null) {
	        sessionStore.shutdown();
	      }
	    } catch (IOException e) {
	      // ignore
	    }
	}

	private class OAuthWebViewClient extends AuthInterceptWebViewClient {

		private final String redirectUri;
		public OAuthWebViewClient(String redirectUrl, String authoorizationServerEncodedUrl, String cloudAccountName) {
			super(authoorizationServerEncodedUrl, cloudAccountName);
			this.redirectUri = redirectUrl;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page is hidden while loading, and onPageFinished decides whether to show it.
			view.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			//セッションを同期
			CookieSyncManager.getInstance().sync();

			// authHandled is checked again inside the lock so only one TokenTask runs even if
			// several pages finish. On an error the task starts with no URL, so it ends as a
			// cancellation.
			if (hasError()) {
				view.setVisibility(View.INVISIBLE);
				if (!authHandled) {
					synchronized (OAuthWebViewClient.class) {
						if (!authHandled) {
							//ここから制御をインターセプトする
							new TokenTask().execute();
							authHandled = true;
						}
					}
				}
			} else {
				// Reaching the redirect URI means the service has answered, so the page stays
				// hidden and its URL is handed to TokenTask for parsing.
				if (url.startsWith(redirectUri)) {
					/*エラーページ以外の場合*/
					view.setVisibility(View.INVISIBLE);
					if (!authHandled) {
						synchronized (OAuthWebViewClient.class) {
							if (!authHandled) {
								//ここから制御をインターセプトする
								new TokenTask().execute(url);
								authHandled = true;
							}
						}
					}
				} else {
					view.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private class TokenTask extends AsyncTask<String, Void, String> {

		/**
		 * success and errorCode are written in the background and read in onPostExecute.
		 */
		private boolean success;
		private String errorCode;

		public TokenTask() {
			success = false;
			errorCode = null;
		}

		@Override
		protected String doInBackground(String... params) {
			return exchangeToken(params);
		}

		@Override
		protected void onPostExecute(String result) {
			finishWithResult(result);
		}

		protected String exchangeToken(String... params) {
			// With no URL, as in the error path, nothing is parsed and null is returned; the
			// finally block still marks the activity finished.
			String url = params != null && params.length > 0 ? params[0] : null;
			try {
				if (TextUtils.isEmpty(url)) {
					return null;
				}
				try {
	    			// A code in the redirect is exchanged for an access token over the network. A
	    			// session token is kept only when the URL carries one, and a premium restore
	    			// starts after success.
	    			if (helper.hasCode(url)) {
						//認証トークンを獲得する
	    				String code = helper.getCode(url);
						String accessToken = helper.fetchToken(code);
                        sessionToken = null;
                		if (helper.hasSessionToken(url)) {
                			sessionToken = helper.getSessionToken(url);
                		}
			        	success = true;
			        	QuatefenService.startPremiumRestore(QuatefenApplication.getInstance());
			        	return accessToken;
	    			} else if (helper.hasError(url)) {
	    				// A redirect with an error parameter records its code. Any exception in
	    				// this block is swallowed and ends as a null token.
	    				errorCode = helper.getError(url);
	    			}
				} catch (Exception e) {
				}
				return null;
			} finally {
		    	finished = true;
			}
		}

		protected void finishWithResult(String token) {

			Intent data = new Intent();
			if (!TextUtils.isEmpty(serviceId)) {
				data.putExtra("service_id", serviceId);
			}
			if (!TextUtils.isEmpty(errorCode)) {
				data.putExtra("error_code", errorCode);
			}
			// The token travels in the data URI; on failure it is null, giving oauth:/null.
			data.setData(Uri.parse("oauth:/" + token));
			// RESULT_CANCELED is 0, so a failure returns result code 2, while success returns
			// RESULT_OK with the same extras.
			setResult(success ? RESULT_OK : RESULT_CANCELED | 0x02, data);

			QuatefenOAuthAccessTokenActivity.this.finish();
		}
	}

	/**
	 * The helper class named by the service must have a public constructor taking a Context, an
	 * HttpTransport and OAuth2Params. Any reflection failure prints the stack trace and returns
	 * null.
	 */
	private RedirectUrlParser createHelper() {
		BillingService service = getProvider();
		String helperClass = service.getHelperClassName();
		try {
			Class<?> clazz = Class.forName(helperClass);
			Constructor<?> constructor = clazz.getConstructor(new Class[]{Context.class, HttpTransport.class, OAuth2Params.class});
			return (RedirectUrlParser) constructor.newInstance(new Object[]{this, sessionStore, service.getOauth2Params()});
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Set in onCreate; it stays null when onCreate returns early for a missing service id.
	 */
	private CookieManager cookieManager;
	private WebView webView;
	/**
	 * Built by createHelper; it parses redirect URLs and performs the token fetch.
	 */
	private RedirectUrlParser helper;
	/**
	 * HTTP transport shared with the helper and shut down in onDestroy.
	 */
	private HttpTransport sessionStore;

}
