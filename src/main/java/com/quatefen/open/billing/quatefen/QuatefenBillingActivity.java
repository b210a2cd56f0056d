/*
 * Runs an in-app purchase in one WebView in two phases: an authorization page, then a billing
 * page. Each phase has its own WebViewClient, which hides the view and starts a background task
 * once the phase's redirect URL loads. The auth task exchanges the code from the redirect for a
 * token and a session token. On success the activity swaps in the billing client and loads the
 * billing URL; otherwise it returns result code 2. The billing task reads the result, billing
 * token and error codes from the second redirect and refreshes premium state, and the activity
 * returns RESULT_OK or 3. A RedirectUrlParser built by reflection does the URL building and
 * parsing, and the progress flags survive recreation through the saved instance state.
 */
package com.quatefen.open.billing.quatefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.HttpTransport;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.billing.PurchaseChannel;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.open.content.billing.result.PurchaseResult;
import com.quatefen.open.oauth2.AuthInterceptWebViewClient;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

public class QuatefenBillingActivity extends BaseActivity {

	/**
	 * Log tag; logging and stack traces below run only when AppBuildConfig.debugEnabled is set.
	 */
	private static final String TAG = QuatefenBillingActivity.class.getSimpleName();

	/** CookieManager */
	private CookieManager cookieManager;

	/**
	 * Authorization/billでWebViewを共用
	 */
	private WebView webView;

	/** セッションストア */
	private HttpTransport sessionStore;

	/** サービスID */
	private String serviceId = null;
	/** 商品ID */
	private String productId = null;
	/** 取引タイプ */
	private PurchaseChannel sellingType = null;

	/** Auth処理完了フラグ */
	private boolean authHandled = false;
	/** 課金処理フラグ */
	private boolean billingHandled = false;
	/** 終了処理実行済フラグ */
	private boolean finished = false;

	/** セッショントークン */
	private String sessionToken = null;

	/** 課金用処理ヘルパー */
	private RedirectUrlParser helper;

	/** 課金サービス設定 */
	private BillingService billingConfig;
	
	/**
	 * Resolves lazily: the service_id extra is mapped to a BillingProvider, whose enum name
	 * selects the BillingService constant. If serviceId matches no provider it returns null and
	 * retries on the next call, so it is only meaningful after onCreate has read serviceId.
	 */
	protected BillingService getBillingConfig() {
		if (billingConfig == null) {
			BillingProvider provider = BillingProvider.valueOfSelf(serviceId);
			if (provider != null) {
				billingConfig = BillingService.valueOf(provider.name());
			}
		}
		return billingConfig;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppBuildConfig.debugEnabled) Log.i(TAG, "Starting task to purchase products.");

		{
			// Preset so that any early finish below, including the missing-extras case, reports
			// RESULT_CANCELED to the caller.
			setResult(RESULT_CANCELED);

			// タイトル無し
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_webview);
			findViewById(R.id.container).setBackgroundColor(ThemeManager.getInstance().getColorSet().back_color);

			serviceId = getIntent().getStringExtra("service_id");
			if (TextUtils.isEmpty(serviceId)) {
				if (AppBuildConfig.debugEnabled) Log.d(TAG, "No extra: service_id");
			}
			productId = getIntent().getStringExtra("product_id");
			if (TextUtils.isEmpty(productId)) {
				if (AppBuildConfig.debugEnabled) Log.d(TAG, "No extra: product_id");
			}
			// A missing selling_type extra reads as the default -1, which is passed to
			// valueOfSelf; the null check below treats a null lookup as missing.
			sellingType = PurchaseChannel.valueOfSelf(getIntent().getIntExtra("selling_type", -1));
			if (sellingType == null) {
				if (AppBuildConfig.debugEnabled) Log.d(TAG, "No extra: selling_type");
			}

			// All three extras are required, so a present service_id and product_id with no valid
			// selling type still finishes here. This happens before any WebView, cookie manager or
			// transport is created, which is why onDestroy null-checks cookieManager and
			// sessionStore.
			if (TextUtils.isEmpty(serviceId)
					|| TextUtils.isEmpty(productId)
					|| sellingType == null) {
				finish();
				return;
			}
		}
		{
			// HTTP transport handed to the helper and shut down in onDestroy.
			sessionStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
			// Must come after the extras check and the transport creation, because createHelper
			// reads productId and sellingType and passes sessionStore to the helper constructor.
			helper = createHelper();

			webView = (WebView) findViewById(R.id.webview);
			// JavaScript stays enabled for both the authorization and billing pages, since they
			// share this one WebView.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setVisibility(View.VISIBLE);

			// The helper's getToken value is the first URL loaded into the WebView.
			String authorizationUrl = helper.getToken();
			if (AppBuildConfig.debugEnabled) Log.i(TAG, "Using authorizationUrl = " + authorizationUrl);

			// Created before the first page loads so that onPageFinished, onResume and onPause can
			// call CookieSyncManager.getInstance.
			CookieSyncManager.createInstance(this);
			CookieSyncManager.getInstance().startSync();
			cookieManager = CookieManager.getInstance();
			// The auth client watches for the OAuth2 redirect URI from the config; the
			// authorization server URL and the stored cloud account go to the
			// AuthInterceptWebViewClient base.
			webView.setWebViewClient(new AuthPageClient(getBillingConfig().getOauth2Params().getRederictUri(), getBillingConfig().getOauth2Params().getAuthorizationServerEncodedUrl(), CloudAccountStore.getAccount(this)));
			webView.loadUrl(authorizationUrl);
		}
	}

    /**
     * Serializes productId, the selling type value and the billing redirect URI into JSON for the
     * helper. The helper class named by the config must have a (Context, HttpTransport, BillingService,
     * String) constructor. Returns null if any step throws.
     */
    private RedirectUrlParser createHelper() {
		BillingService billingService = getBillingConfig();
		String helperClassName = billingService.getHelperClassName();
		try {
			// PurchaseResult serves only as a carrier here: its productId, selling type int and
			// resultUri become the JSON extraData string passed to the helper.
			PurchaseResult result = new PurchaseResult();
			result.productId = productId;
			result.sellingType = sellingType.value();
			result.resultUri = billingService.getBillingRedirectUri();
			String extraData = new ObjectMapper().writeValueAsString(result);

			// The BillingService config names the implementation class, so each service can use
			// its own helper without a compile-time reference; the cast is unchecked.
			Class<? extends RedirectUrlParser> helperClass = (Class<? extends RedirectUrlParser>) Class.forName(helperClassName);
			Constructor<? extends RedirectUrlParser>  constructor =
					helperClass.getConstructor(Context.class, HttpTransport.class, BillingService.class, String.class);
			// The activity itself is passed as the Context argument.
			return constructor.newInstance(this, sessionStore, billingService, extraData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Begin syncing cookies
		CookieSyncManager.getInstance().startSync();
		if (AppBuildConfig.debugEnabled) Log.i(TAG, "onResume called with " + finished);
		// Either background task sets finished when the flow is over. If the activity returns to
		// the foreground, or is recreated with the flag restored, it closes at once instead of
		// showing the WebView again.
		if (finished) {
			finish();
		}
	}

	/**
	 * Stops the cookie sync started in onResume; each finished page still forces a sync.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Sync any unwritten cookies
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys are prefixed with the runtime class's simple name, e.g.
		// "QuatefenBillingActivity.mServiceId"; onRestoreInstanceState builds the same prefix to
		// read them back.
		String tag = getClass().getSimpleName();
		if (!TextUtils.isEmpty(serviceId)) {
			outState.putString(tag + ".mServiceId", serviceId);
		}
		if (!TextUtils.isEmpty(productId)) {
			outState.putString(tag + ".mProductId", productId);
		}
		if (sellingType != null) {
			outState.putInt(tag + ".mSellingType", sellingType.value());
		}
		// The three flags are always written, so after recreation a task that already ran is not
		// started again and a finished flow closes in onResume.
		outState.putBoolean(tag + ".mAuthHandled", authHandled);
		outState.putBoolean(tag + ".mBillingHandled", billingHandled);
		outState.putBoolean(tag + ".mIsFinished", finished);
		if (!TextUtils.isEmpty(sessionToken)) {
			outState.putString(tag + ".mSessionToken", sessionToken);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String tag = getClass().getSimpleName();
		// Runs after onCreate. Each field falls back to null or false when its key is absent,
		// overwriting what onCreate set, and sellingType is rebuilt from its int through
		// valueOfSelf.
		serviceId = (savedInstanceState != null && savedInstanceState.containsKey(tag + ".mServiceId")) ? savedInstanceState.getString(tag + ".mServiceId") : null;
		productId = (savedInstanceState != null && savedInstanceState.containsKey(tag + ".mProductId")) ? savedInstanceState.getString(tag + ".mProductId") : null;
		sellingType = (savedInstanceState != null && savedInstanceState.containsKey(tag + ".mSellingType")) ? PurchaseChannel.valueOfSelf(savedInstanceState.getInt(tag + ".mSellingType")) : null;
		authHandled = (savedInstanceState != null && savedInstanceState.containsKey(tag + ".mAuthHandled")) ? savedInstanceState.getBoolean(tag + ".mAuthHandled") : false;
		billingHandled = (savedInstanceState != null && savedInstanceState.containsKey(tag + ".mBillingHandled")) ? savedInstanceState.getBoolean(tag + ".mBillingHandled") : false;
		finished = (savedInstanceState != null && savedInstanceState.containsKey(tag + ".mIsFinished")) ? savedInstanceState.getBoolean(tag + ".mIsFinished") : false;
		sessionToken = (savedInstanceState != null && savedInstanceState.containsKey(tag + ".mSessionToken")) ? savedInstanceState.getString(tag + ".mSessionToken") : null;
	}

    @Override
	protected void onDestroy() {
        super.onDestroy();

		// onCreateで早期終了した場合は未初期化
		if (isFinishing() && cookieManager != null) {
			// Cookies are cleared only when the activity is really finishing, not on a
			// configuration change, so the web session survives recreation but not the end of the
			// activity.
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();
		}
        // Releases the transport from onCreate; it is null if onCreate returned early.
        try {
			if (sessionStore != null) {
				sessionStore.shutdown();
			}
		} catch (IOException e) {
			if(AppBuildConfig.debugEnabled) e.printStackTrace();
		}
    }

	/**
	 * 認証ページ用のWebViewClient
	 */
	@SuppressWarnings("deprecation")
	private class AuthPageClient extends AuthInterceptWebViewClient {

		/** リダイレクトURL **/
		private final String redirectUrl;

		/**
		 * redirectUrl is the OAuth2 redirect URI that marks the end of authorization; the other
		 * two arguments pass unchanged to the base class.
		 */
		public AuthPageClient(String redirectUrl, String authServerUrl, String accountStore) {
			super(authServerUrl, accountStore);
			this.redirectUrl = redirectUrl;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(AppBuildConfig.debugEnabled) Log.d(TAG, "onPageStarted : " + url + " handled = " + authHandled);
			// Every page is hidden while it loads, and onPageFinished decides whether to show it,
			// so redirect pages are never displayed.
			view.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(AppBuildConfig.debugEnabled) Log.d(TAG, "onPageFinished : " + url + " handled = " + authHandled);

			// Flushes cookies set by the finished page to storage.
			CookieSyncManager.getInstance().sync();
			// hasError comes from the base class. On error the task starts with no URL, so
			// fetchAuthCode parses nothing and sets finished, and finishAuth returns result code
			// 2.
			if (hasError()) {
				view.setVisibility(View.INVISIBLE);
				// onPageFinished can fire again for the same URL. The checked flag plus the lock
				// on the class object start a single AuthResultTask, and the restored flag blocks
				// it after recreation too.
				if (!authHandled) synchronized (AuthPageClient.class) {
					if (!authHandled) {
						new AuthResultTask().execute();
						authHandled = true;
					}
				}
			} else if(url.startsWith(redirectUrl))	{
				view.setVisibility(View.INVISIBLE);
				if (!authHandled) synchronized (AuthPageClient.class) {
					if (!authHandled) {
						new AuthResultTask().execute(url);
						authHandled = true;
					}
				}
			} else {
				// Any page that is not an error or the redirect is shown so the user can interact
				// with it.
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 課金ページ用のWebViewClient
	 */
    @SuppressWarnings("deprecation")
	private class BillingRedirectClient extends WebViewClient {

		/** リダイレクトURL **/
		private final String redirectUrl;

	    /**
	     * redirectUrl is the billing redirect URI from the config, which ends the billing phase.
	     */
	    public BillingRedirectClient(String redirectUrl) {
	        this.redirectUrl = redirectUrl;
	    }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(AppBuildConfig.debugEnabled) Log.d(TAG, "onPageStarted : " + url + " handled = " + billingHandled);
			view.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(AppBuildConfig.debugEnabled) Log.d(TAG, "onPageFinished : " + url + " handled = " + billingHandled);

			CookieSyncManager.getInstance().sync();
			// Uses the same prefix test and one-shot guard as the auth client, but on
			// billingHandled; the view's context is kept for the premium refresh after parsing.
			if(url.startsWith(redirectUrl))	{
				view.setVisibility(View.INVISIBLE);
				if (!billingHandled) synchronized (BillingRedirectClient.class) {
					if (!billingHandled) {
						new BillingResultTask(view.getContext()).execute(url);
						billingHandled = true;
					}
				}
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 認証結果取得処理
	 *
	 */
	@SuppressWarnings("deprecation")
	private class AuthResultTask extends AsyncTask<String, Void, String> {

		/** Auth確認フラグ */
		private boolean handled = false;
		/** エラーコード */
		private String errorCode = null;

		/**
		 * All helper calls, including fetchToken, run on the background thread; the outcome is
		 * applied on the UI thread in onPostExecute.
		 */
		@Override
		protected String doInBackground(String... redirectUrl) {
			return fetchAuthCode(redirectUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			finishAuth(result);
		}

		public AuthResultTask() {
			super();
		}

		/**
		 * Only the first vararg is used; with none, or an empty URL, nothing is parsed and handled
		 * stays false.
		 */
		protected String fetchAuthCode(String... redirectUrl) {
			String url = null;
			if (redirectUrl != null && redirectUrl.length > 0) {
				url = redirectUrl[0];
			}
			String result = null;
			try {
				if (TextUtils.isEmpty(url)) {
					if (AppBuildConfig.debugEnabled) Log.i(TAG, "Not doing anything for url " + url);
				} else {
					if (AppBuildConfig.debugEnabled) Log.i(TAG, "Redirect URL found " + url);
					try {
						// A code in the redirect counts as success even without a session token;
						// in that case sessionToken is reset to null and buildBillingUrl later
						// receives null.
						if (helper.hasCode(url)) {
							String code = helper.getCode(url);
							if (AppBuildConfig.debugEnabled) Log.i(TAG, "Found code");
							result = helper.fetchToken(code);
							sessionToken = null;
							if (helper.hasSessionToken(url)) {
								sessionToken = helper.getSessionToken(url);
							}
							handled = true;
						} else if (helper.hasError(url)) {
							errorCode = helper.getError(url);
						}
					} catch (Exception e) {
						if (AppBuildConfig.debugEnabled) e.printStackTrace();
					}
				}
			} finally {
				// Any outcome without a code, including a helper exception swallowed above, marks
				// the flow finished, so a later onResume closes the activity.
				if(!handled) {
					finished = true;
				}
			}
			return result;
		}

		/**
		 * Called on the UI thread with fetchAuthCode's return value; it branches only on handled.
		 */
		protected void finishAuth(String accessToken) {
			if (!handled) {
				if (AppBuildConfig.debugEnabled) Log.i(TAG, "Failed to authentication for open billing.");
				Intent data = new Intent();
				if (!TextUtils.isEmpty(serviceId)) {
					data.putExtra("service_id", serviceId);
				}
				if (!TextUtils.isEmpty(errorCode)) {
					data.putExtra("error_code", errorCode);
				}
				// Result code 2 reports an authentication failure and carries service_id plus
				// error_code when the redirect had one.
				setResult(2, data);
				finish();
			} else {
				// The session token read from the redirect, possibly null, is passed to the helper
				// to build the billing URL.
				String billingUrl = helper.buildBillingUrl(sessionToken);
				if (AppBuildConfig.debugEnabled) Log.i(TAG, "Using billingUrl = " + billingUrl);

				// The client is swapped before loading, so the next redirect is matched against
				// the billing redirect URI instead of the auth one.
				webView.setWebViewClient(new BillingRedirectClient(getBillingConfig().getBillingRedirectUri()));
				webView.loadUrl(billingUrl);
				webView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 課金結果取得処理
	 *
	 */
	@SuppressWarnings("deprecation")
	private class BillingResultTask extends AsyncTask<String, Void, Void> {

		/** Context */
		private final WeakReference<Context> contextRef;

		/** ハンドル済みフラグ */
		private boolean handled = false;
		/** 課金トークン */
		private String billingToken = null;
		/** エラーコード */
		private String errorCode = null;
		/** サービスエラーコード */
		private String serviceErrorCode = null;

		@Override
		protected Void doInBackground(String... redirectUrl) {
			return processRedirect(redirectUrl);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishWithResult(result);
		}

		/**
		 * Holds the context weakly so the background thread does not keep a destroyed activity
		 * alive; the premium check is skipped once it has been collected.
		 */
		public BillingResultTask(Context context) {
			super();
			this.contextRef = new WeakReference<Context>(context);
		}
		
		/**
		 * handled is set only by a SUCCESS result with a billing token. SUCCESS without a token
		 * leaves it false and yields result code 3 with no error codes.
		 */
		protected Void processRedirect(String... redirectUrl) {
			String url = null;
			if (redirectUrl != null && redirectUrl.length > 0) {
				url = redirectUrl[0];
			}
			try {
		        if (TextUtils.isEmpty(url)) {
		            if (AppBuildConfig.debugEnabled) Log.i(TAG, "Not doing anything for url " + url);
		        } else {
		            if (AppBuildConfig.debugEnabled) Log.i(TAG, "Redirect URL found " + url);
					try {
						// A redirect with no result parameter is ignored: no codes are read and no
						// premium check runs.
						if (helper.hasResult(url)) {
							// equals is called on the SUCCESS constant, so a null lookup from
							// valueOfSelf falls into the error branch instead of throwing.
							BillingResult result = BillingResult.valueOfSelf(helper.getResult(url));
							if (BillingResult.SUCCESS.equals(result)) {
								if (helper.hasBillingToken(url)) {
									billingToken = helper.getBillingToken(url);
									if (AppBuildConfig.debugEnabled) Log.i(TAG, "Found billingToken");
									handled = true;
								}
							} else {
								if (helper.hasErrorCode(url)) {
									errorCode = helper.getErrorCode(url);
								}
								if (helper.hasServiceErrorCode(url)) {
									serviceErrorCode = helper.getServiceErrorCode(url);
								}
								if (AppBuildConfig.debugEnabled) Log.i(TAG, "Error occurred error = " + errorCode + " serviceError = " + serviceErrorCode);
							}
							
							// Premium state is refreshed after every parsed result, success or
							// error, provided the context is still reachable.
							Context context = contextRef.get();
							if (context != null) {
								PremiumBilling.getInstance().checkAccountsPremium(context);
							}
						}
					} catch (Exception e) {
						if(AppBuildConfig.debugEnabled) e.printStackTrace();
					}
		        }
			} finally {
				// Unlike the auth task, this marks the flow finished on every outcome, since the
				// activity always closes after the billing redirect.
				finished = true;
			}
			return null;
		}

		/**
		 * Runs on the UI thread; the result argument is always null and unused.
		 */
		protected void finishWithResult(Void result) {
			if(AppBuildConfig.debugEnabled) Log.i(TAG, " ++++++++++++ Starting mainscreen again");
			
			Intent data = new Intent();
			if (!TextUtils.isEmpty(serviceId)) {
				data.putExtra("service_id", serviceId);
			}
			if (!TextUtils.isEmpty(billingToken)) {
				data.putExtra("billing_token", billingToken);
			}
			if (!TextUtils.isEmpty(errorCode)) {
				data.putExtra("error_code", errorCode);
			}
			if (!TextUtils.isEmpty(serviceErrorCode)) {
				data.putExtra("service_error_code", serviceErrorCode);
			}
			// RESULT_OK only when a billing token was found; otherwise 3, with error_code and
			// service_error_code added when present.
			setResult(handled ? RESULT_OK : 3, data);
			finish();
		}
	}
}
