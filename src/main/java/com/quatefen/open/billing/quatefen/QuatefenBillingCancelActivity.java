/*
 * Shows a carrier's cancellation page in a WebView and reports the outcome to the calling
 * activity. onCreate reads service_id and order_id from the intent, builds the carrier helper by
 * reflection and loads its cancel URL. RedirectWebViewClient starts one CancelResultTask when the
 * page errors or reaches the cancel redirect URI. The task reads result, billingToken and error
 * codes from the redirect and refreshes premium status, and onPostExecute returns them with
 * RESULT_OK or 2. cancelHandled and finished survive recreation, so no second task starts and a
 * finished run closes on resume.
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

import com.google.api.client.http.HttpTransport;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.open.oauth2.AuthInterceptWebViewClient;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

public class QuatefenBillingCancelActivity extends BaseActivity {

    private static final String LOG_TAG = QuatefenBillingCancelActivity.class.getSimpleName();

    /**
     * HTTP transport created in onCreate, handed to the helper's constructor and shut down in
     * onDestroy.
     */
    private HttpTransport credentialStore;

    /**
     * Built by createBillingHelper and also read by CancelResultTask on its background thread.
     */
    private RedirectUrlParser billingHelper;
    private BillingService billingService;

    private String serviceId = null;
    private String orderId = null;
    /**
     * Set once a CancelResultTask has started, so later page loads do not start another one.
     */
    private boolean cancelHandled = false;
    /**
     * Set in the task's finally block; onResume finishes the activity while it is true.
     */
    private boolean finished = false;

    private WebView webView;
    private CookieManager cookieManager;

    /**
     * Both extras are required: onCreate finishes at once if either is null or empty.
     */
    public static Intent createIntent(Context context, String serviceId, String orderId) {
        Intent intent = new Intent(context, QuatefenBillingCancelActivity.class);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("order_id", orderId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppBuildConfig.debugEnabled) {
            Log.i(LOG_TAG, "Starting task to cancel purchases.");
        }

        // Set first so that every early exit, including the missing-extras return below, reports
        // RESULT_CANCELED unless the task later sets another result.
        setResult(RESULT_CANCELED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        findViewById(R.id.container).setBackgroundColor(
                ThemeManager.getInstance().getColorSet().back_color);

        serviceId = getIntent().getStringExtra("service_id");
        if (TextUtils.isEmpty(serviceId) && AppBuildConfig.debugEnabled) {
            Log.d(LOG_TAG, "No extra: service_id");
        }
        orderId = getIntent().getStringExtra("order_id");
        if (TextUtils.isEmpty(orderId) && AppBuildConfig.debugEnabled) {
            Log.d(LOG_TAG, "No extra: order_id");
        }
        if(TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(orderId)){
            finish();
            return;
        }

        // Must exist before createBillingHelper, which passes it to the helper's constructor.
        credentialStore = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
        billingHelper = createBillingHelper();

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);

        // The helper adds the order id and the service's cancel redirect URI as query parameters.
        final String cancellationUrl = billingHelper.buildCancelUrl(orderId);
        if (AppBuildConfig.debugEnabled) {
            Log.i(LOG_TAG, "Using cancellationUrl = " + cancellationUrl);
        }

        // createInstance must run before the CookieSyncManager.getInstance calls here and in
        // onResume, onPause and onPageFinished. onResume and onPause start and stop the sync.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        cookieManager = CookieManager.getInstance();

        // The client watches for the cancel redirect URI; the cancel URL and stored account name
        // go to its superclass.
        webView.setWebViewClient(new RedirectWebViewClient(findBillingService().getCancelRedirectUri(),
                findBillingService().getCancelUrl(), CloudAccountStore.getAccountName(this)));
        webView.loadUrl(cancellationUrl);
    }

    /**
     * Resolves serviceId lazily: first the provider's case-insensitive prefix match, then the
     * BillingService constant with the same name. An unknown id leaves it null. The result is
     * cached in billingService.
     */
    protected BillingService findBillingService() {
        if(billingService == null) {
            BillingProvider provider = BillingProvider.valueOfSelf(serviceId);
            if (provider != null) {
                billingService = BillingService.valueOf(provider.name());
            }
        }
        return billingService;
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();

        if (AppBuildConfig.debugEnabled) {
            Log.i(LOG_TAG, "onResume called with " + finished);
        }

        // The task has already ended, so there is nothing left to show.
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

        // Keys are prefixed with the simple class name, e.g.
        // "QuatefenBillingCancelActivity.mOrderId", and must match those read in
        // onRestoreInstanceState.
        String className = this.getClass().getSimpleName();

        if (!TextUtils.isEmpty(serviceId)) {
            outState.putString(className + ".mServiceId", serviceId);
        }
        if (!TextUtils.isEmpty(orderId)) {
            outState.putString(className + ".mOrderId", orderId);
        }
        outState.putBoolean(className + ".mCancelHandled", cancelHandled);
        outState.putBoolean(className + ".mIsFinished", finished);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String className = this.getClass().getSimpleName();

        // Missing keys fall back to null or false. This runs after onCreate, so it replaces the
        // values onCreate read from the intent.
        serviceId = savedInstanceState != null && savedInstanceState.containsKey(className + ".mServiceId") ?
                savedInstanceState.getString(className + ".mServiceId") : null;
        orderId = savedInstanceState != null && savedInstanceState.containsKey(className + ".mOrderId") ?
                savedInstanceState.getString(className + ".mOrderId") : null;
        cancelHandled = savedInstanceState != null && savedInstanceState.containsKey(className + ".mCancelHandled") ?
                savedInstanceState.getBoolean(className + ".mCancelHandled") : false;
        finished = savedInstanceState != null && savedInstanceState.containsKey(className + ".mIsFinished") ?
                savedInstanceState.getBoolean(className + ".mIsFinished") : false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cookies are cleared only when the activity is really finishing, not when it is recreated
        // for a configuration change.
        if (isFinishing() && cookieManager != null) {
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
        }

        // Null when onCreate returned early for missing extras. Shutdown errors are printed only
        // in debug builds.
        if (credentialStore != null) {
            try {
                credentialStore.shutdown();
            } catch (IOException e) {
                if (AppBuildConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Instantiates the helper class configured for the billing service
    private RedirectUrlParser createBillingHelper() {
        // Needs serviceId resolved to a BillingService; all three constants name BillingHelper.
        final BillingService s = findBillingService();
        final String helperCls = s.getHelperClassName();
        try {
            Class cls = Class.forName(helperCls);
            // The helper class needs a public (Context, HttpTransport, BillingService) constructor; any
            // reflection failure is printed and yields null.
            Constructor ctor = cls.getConstructor(new Class[]{Context.class, HttpTransport.class, BillingService.class});
            return (RedirectUrlParser) ctor.newInstance(new Object[]{this, credentialStore, s});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Watches page loads of the cancel flow; redirectUri is the app-scheme URI the cancel page
     * returns to.
     */
    private class RedirectWebViewClient extends AuthInterceptWebViewClient {

        private final String redirectUri;

        public RedirectWebViewClient(String redirectUri, String authUri, String targetAccountName) {
            super(authUri, targetAccountName);
            this.redirectUri = redirectUri;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (AppBuildConfig.debugEnabled) {
                Log.d(LOG_TAG, "onPageStarted : " + url + " handled = " + cancelHandled);
            }
            // Hidden at each page start; onPageFinished decides whether to show it again.
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (AppBuildConfig.debugEnabled) {
                Log.d(LOG_TAG, "onPageFinished : " + url + " handled = " + cancelHandled);
            }
            // Saves cookies written by the carrier pages to storage.
            CookieSyncManager.getInstance().sync();

            // hasError comes from the superclass. On error the task runs with no URL, which ends
            // the activity with code 2, no token and only service_id as an extra.
            if (hasError()) {
                view.setVisibility(View.INVISIBLE);
                if (cancelHandled) {
                    return;
                }
                // The check outside the lock is a quick exit; the check inside it keeps a single
                // task even if two callbacks race.
                synchronized (RedirectWebViewClient.class) {
                    if (!cancelHandled) {
                        new CancelResultTask(view.getContext()).execute();
                        cancelHandled = true;
                    }
                }
            } else if (url.startsWith(redirectUri)) {
                // On reaching the redirect URI, the full URL, query included, goes to the task for
                // parsing.
                view.setVisibility(View.INVISIBLE);

                if (cancelHandled) {
                    return;
                }
                synchronized (RedirectWebViewClient.class) {
                    if (!cancelHandled) {
                        new CancelResultTask(view.getContext()).execute(url);
                        cancelHandled = true;
                    }
                }
            } else {
                // Any other page belongs to the carrier flow and must stay visible for the user.
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private class CancelResultTask extends AsyncTask<String, Void, Void> {

        /**
         * Becomes true only when the result is ok and a billingToken is present.
         */
        private boolean success = false;

        private String billingToken = null;
        private String errorCode = null;
        private String serviceErrorCode = null;

        /**
         * Weak so that a running task does not keep a destroyed activity alive.
         */
        private final WeakReference<Context> contextRef;

        public CancelResultTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... params) {
            // An empty params array or a null URL skips parsing; finished is still set by the
            // finally block.
            String result = params != null && params.length > 0 ? params[0] : null;
            try {
                if (TextUtils.isEmpty(result)) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.i(LOG_TAG, "Not doing anything for url " + result);
                    }
                    return null;
                }
                if (AppBuildConfig.debugEnabled) {
                    Log.i(LOG_TAG, "Redirect URL found " + result);
                }

                try {
                    // Without a result parameter nothing is recorded and the premium check is
                    // skipped.
                    if (billingHelper.hasResult(result)) {
                        // Example: "...?result=ok&billingToken=t1" sets billingToken to t1 and
                        // success to true. "...?result=ng&errorCode=E1" sets only errorCode. Codes
                        // other than ok or ng map to null and take the failure branch.
                        BillingResult status = BillingResult.valueOfSelf(billingHelper.getResult(result));
                        if (BillingResult.SUCCESS.equals(status)) {
                            if (billingHelper.hasBillingToken(result)) {
                                billingToken = billingHelper.getBillingToken(result);
                                if (AppBuildConfig.debugEnabled) {
                                    Log.i(LOG_TAG, "Found billingToken = " + billingToken);
                                }
                                success = true;
                            }
                        } else {
                            if (billingHelper.hasErrorCode(result)) {
                                errorCode = billingHelper.getErrorCode(result);
                            }
                            if (billingHelper.hasServiceErrorCode(result)) {
                                serviceErrorCode = billingHelper.getServiceErrorCode(result);
                            }
                            if (AppBuildConfig.debugEnabled) {
                                Log.i(LOG_TAG, "Error occurred error = " + errorCode + " serviceError = " + serviceErrorCode);
                            }
                        }

                        Context context = contextRef.get();
                        // Premium status is checked again after either outcome, but only while the
                        // context can still be reached.
                        if(context != null) PremiumBilling.getInstance().checkAccountsPremium(context);
                    }
                } catch (Exception e2) {
                    if (AppBuildConfig.debugEnabled) {
                        e2.printStackTrace();
                    }
                }
            } finally {
                // Set on every exit, including the early return and exceptions, so onResume closes
                // an activity that resumes later.
                finished = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void description) {
            if (AppBuildConfig.debugEnabled) {
                Log.i(LOG_TAG, " ++++++++++++ Starting mainscreen again");
            }
            // Extras are added only when non-empty; service_id is echoed back from the intent.
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(serviceId)) {
                intent.putExtra("service_id", serviceId);
            }
            if (!TextUtils.isEmpty(billingToken)) {
                intent.putExtra("billing_token", billingToken);
            }
            if (!TextUtils.isEmpty(errorCode)) {
                intent.putExtra("error_code", errorCode);
            }
            if (!TextUtils.isEmpty(serviceErrorCode)) {
                intent.putExtra("service_error_code", serviceErrorCode);
            }
            // RESULT_OK is -1. Every other outcome, including an error page, an ng result or a
            // missing token, returns the custom code 2.
            setResult(success ? RESULT_OK : 2, intent);
            finish();
        }
    }
}
