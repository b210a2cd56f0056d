/*
 * Shows the market web page in a WebView and turns the page's purchase requests into local
 * installs. The page URL carries locale, app and OS details. Links to the market's host stay in
 * the WebView, while links to other hosts open outside it. Page script calls present(productId) on
 * the object named android, which opens a confirmation dialog. Its positive button comes back
 * through onButtonClicked and starts a background install. Each installed product is appended to
 * subscribedProducts, which is kept across recreation and sent back as the activity result with
 * the full list.
 */
package com.quatefen.open.market.provisional;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.billing.ProvisionalProductDto;
import com.quatefen.open.billing.ProvisionalProductManager;
import com.quatefen.open.define.Platform;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.market.PaymentType;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.dialog.QuatefenAlertDialog;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.Locale;

public class ProvisionalMarketFragment extends BaseFragment implements View.OnKeyListener, JAlertDialogFragment.ClickCallback { ;

    private static final String TAG = ProvisionalMarketFragment.class.getSimpleName();

    private static final String ARG_SUBSCRIBE_PRODUCTS = "arg_subscribe_products";
    private static final String DLG_ALERT_PRODUCT_ID = "alert_params_product_id";
    /**
     * Base address of the market page. Its authority decides which links stay inside the WebView,
     * and buildMarketUrl appends query parameters to it.
     */
    private static final String MARKET_URL = "https://agenda-dl.market.example/agenda_store/";

    private static final int REQUEST_CONFIRM_SUBSCRIBE = 257;
    private static final int REQUEST_SUCCEED_PURCHASE = 258;
    private static final int REQUEST_PRODUCT_NOT_FOUND = 259;
    private static final int REQUEST_SERVER_ERROR = 259;

    private WebView webView;

    /**
     * Products installed while this screen is open. The list grows by one per successful install
     * and is only cleared when restoring from saved state, so the activity result holds every
     * install made so far.
     */
    private ArrayList<ProvisionalProductDto> subscribedProducts = new ArrayList<ProvisionalProductDto>();

    private CookieManager cookieManager;

    public static ProvisionalMarketFragment newInstance() {
        Bundle args = new Bundle();
        // The only argument set is the title string id; no product data goes in.
        args.putInt("title", R.string.market);
        ProvisionalMarketFragment fragment = new ProvisionalMarketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_provisional_market, container, false);

        if (savedInstanceState != null) {
            // Cleared before refilling so a second onCreateView on the same instance cannot
            // duplicate entries. The key may be absent because onSaveInstanceState skips an empty
            // list.
            subscribedProducts.clear();
            if (savedInstanceState.containsKey(ARG_SUBSCRIBE_PRODUCTS)) {
            	ArrayList<ProvisionalProductDto> list = savedInstanceState.getParcelableArrayList(ARG_SUBSCRIBE_PRODUCTS);
                this.subscribedProducts.addAll(list);
            }
        }

        /**
         * 表示するウェブビュー
         */
        webView = (WebView) rootView.findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);

        //クッキーを共有するための処理
        CookieSyncManager.createInstance(getActivity());
        // Cookie syncing starts here and is then toggled by onResume and onPause, so the page's
        // cookies are synced while the screen is visible.
        CookieSyncManager.getInstance().startSync();
        cookieManager = CookieManager.getInstance();

        //webViewの設定
        WebSettings websetting = webView.getSettings();
        // JavaScript must be on for the page to reach the bridge registered next, which the page
        // calls as android.present(productId).
        websetting.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavascriptInterface(), "android");
        webView.setWebViewClient(new MarketWebViewClient());
        webView.setWebChromeClient(new JsAlertChromeClient());
        webView.loadUrl(buildMarketUrl(getActivity()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!subscribedProducts.isEmpty()) {
            outState.putParcelableArrayList(ARG_SUBSCRIBE_PRODUCTS, subscribedProducts);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Back is handled. It steps back in the page history and consumes the
        // event; when there is no history it returns false, so Back falls through to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                WebView webView = this.webView;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                break;
            }
        }
        return false;
    }

    @Override
    public void onButtonClicked(int callId, Bundle data, DialogInterface dialog, int which) {
        // Only the confirmation dialog leads anywhere. The success and error dialogs share this
        // callback, but their ids fall through without action.
        switch (callId) {
        case REQUEST_CONFIRM_SUBSCRIBE:
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String productId = null;
                if (data != null && data.containsKey(DLG_ALERT_PRODUCT_ID)) {
                    productId = data.getString(DLG_ALERT_PRODUCT_ID);
                }
                // The id comes from the data bundle built in showPurchaseConfirmation. An empty or
                // missing id silently skips the purchase.
                if (!TextUtils.isEmpty(productId)) {
                    purchaseProduct(productId);
                }
            }
            break;
        }
    }

    /**
     * Chooses the dialog from the id the page sent. An empty id gets an error dialog with only OK;
     * otherwise a confirm/cancel dialog carries the id in its data bundle so onButtonClicked can
     * read it back.
     */
    private void showPurchaseConfirmation(String productId) {
        if (TextUtils.isEmpty(productId)) {
            JAlertDialogFragment confirm = JAlertDialogFragment.newInstance(this, REQUEST_PRODUCT_NOT_FOUND, new JAlertDialogFragment.Builder()
                    .setTitleId(R.string.error).setMessageId(R.string.error_download_explanation).setPositiveButton(R.string.ok));
            ActivityUtils.showDialog(getActivity(), confirm);
        } else {
            Bundle data = new Bundle();
            data.putString(DLG_ALERT_PRODUCT_ID, productId);
            JAlertDialogFragment confirm = JAlertDialogFragment.newInstance(this, REQUEST_CONFIRM_SUBSCRIBE, new JAlertDialogFragment.Builder()
                    .setTitleId(R.string.confirm).setMessageId(R.string.confirm_download_explanation)
                    .setPositiveButton(R.string.ok).setNegativeButton(R.string.cancel).setData(data));
            ActivityUtils.showDialog(getActivity(), confirm);
        }
    }

    /**
     * マーケットと同じドメインのURLのみwebviewで表示するもの
     */
    public class MarketWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            // Links are compared by authority only. For example, a link to another path on the
            // market host stays here, while a link to any other host is handed to launchUri and
            // the WebView load is cancelled by returning true.
            if (ValueUtils.equalsIgnoringEmpty(Uri.parse(url).getAuthority(), Uri.parse(MARKET_URL).getAuthority())) {
                //ドメインが同じならwebviewで表示
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                //ドメインが違う場合は、ブラウザに飛ばす
                if (getActivity() != null) {
                    com.quatefen.open.util.ActivityUtils.launchUri(getActivity(), url);
                    return true;
                } else {
                    // Without an attached activity nothing can open the link externally, so the
                    // default behaviour applies instead.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        }
    }

    /**
     * Android側とjavascriptで接続するためのインターフェース
     */
    public class JavascriptInterface {
        /**
         * The annotation exposes this method to page script, and it forwards the product id
         * straight to showPurchaseConfirmation.
         */
        @android.webkit.JavascriptInterface
        public void present(String productId) {
            showPurchaseConfirmation(productId);
        }
    }

    /**
     * JavaScriptからalertを呼ばれた際の処理
     */
    public class JsAlertChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            FragmentActivity activity = getActivity();
            // With no activity or an empty message it returns false and leaves the alert to the
            // WebView's default handling.
            if (activity != null && !TextUtils.isEmpty(message)) {
                // The page title becomes the dialog title, falling back to the app name when the
                // title is empty.
                String title = view == null ? null : view.getTitle();
                if (TextUtils.isEmpty(title)) {
                    title = activity.getString(com.salesforce.androidsdk.R.string.app_name);
                }
                new QuatefenAlertDialog.ThemedAlertDialogBuilder(activity)
                    .setTitleText(title)
                    .setMessageText(message)
                    .addPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Releasing the JsResult unblocks the page's alert() call. The dialog
                            // is not cancelable, so this button is the only way to close it.
                            result.cancel();
                        }
                    })
                    .setCancelableFlag(false)
                    .create().show();
                return true;
            }
            return false;
        }
    }

    /**
     * 購入実行.
     *
     * @param productId 商品ID
     */
    private void purchaseProduct(final String productId) {
        // The task is given both the activity and this fragment. The install runs off the UI
        // thread, and its outcome is handled back on the UI thread in onSubscribed.
        DialogAsyncTask<Void, Void, ProvisionalProductDto> task = new DialogAsyncTask<Void, Void, ProvisionalProductDto>(getActivity(), this) {
            @Override
            protected ProvisionalProductDto doInBackground(Void... params) {
                return subscribeInBackground(params);
            }
            @Override
            protected void onPostExecute(ProvisionalProductDto product) {
                onSubscribed(product);
            }
            protected ProvisionalProductDto subscribeInBackground(Void... params) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The product is recorded with the free payment type before it is installed.
                    ProvisionalProductDto subscribed = ProvisionalProductDto.create(productId, PaymentType.FREE, true);
                    try {
                        ProvisionalProductManager.getInstance().install(activity, subscribed.productId, subscribed, true);
                        return subscribed;
                    } catch (Exception e) {
                        if (AppBuildConfig.debugEnabled) {
                            Log.e(TAG, String.format("Failed to subscribe for product. [%s]", productId), e);
                        }
                    }
                }
                return null;
            }
            protected void onSubscribed(ProvisionalProductDto subscribed) {
                // The parent's onPostExecute is still called here because the override above does
                // not call it.
                super.onPostExecute(subscribed);
                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                // If the activity or fragment has gone away in the meantime, the result is dropped
                // without a dialog or an activity result.
                if (activity != null && fragment != null) {
                    if (subscribed == null) {
                        ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(fragment, REQUEST_SERVER_ERROR, new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.error).setMessageId(R.string.error_download_explanation).setPositiveButton(R.string.ok)));
                    } else {
                        subscribedProducts.add(subscribed);
                        Intent result = new Intent();
                        // The whole accumulated list is set as the result each time, so after two
                        // installs the caller receives both products, not just the latest one.
                        result.putParcelableArrayListExtra(ARG_SUBSCRIBE_PRODUCTS, subscribedProducts);
                        activity.setResult(Activity.RESULT_OK, result);
                        ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(fragment, REQUEST_SUCCEED_PURCHASE, new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.quatefen_market)
                            .setMessage(activity.getString(R.string.markets__succeed_purchase))
                            .setPositiveButton(R.string.ok)));
                        // The analytics event sends the requested product id and the content type
                        // value, or null when the product has no content type.
                        FlurryManager.getInstance().sendLogEventWithPairs(
                                "content_download",
                                new String[] {"legacyId", productId},
                                new String[] {"contentType", subscribed.contentType == null ? null : String.valueOf(subscribed.contentType.value())}
                        );
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * 市場URLの構築.
     *
     * @param context コンテキスト
     * @return 市場URL
     */
    private String buildMarketUrl(Context context) {
        // Parameters are appended in a fixed order to the market base URL. For example, a default
        // locale of Japan with Japanese language yields lcc=JP and lcl=ja, followed by appVer,
        // osVer, pf and appPkg.
        Uri.Builder urlBuilder = Uri.parse(MARKET_URL).buildUpon();
        Locale locale = Locale.getDefault();
        String appVer = null;
        String appPkg = null;
        try {
            // The package name is read before the package lookup, so if getPackageInfo fails
            // appPkg is still set while appVer stays null.
            appPkg = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appPkg, 0);
            int versionCode = packageInfo.versionCode;
            appVer = packageInfo.versionName;
        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "failed to get version code.", e);
            }
        }
        //国設定
        urlBuilder.appendQueryParameter("lcc", locale.getCountry());
        //○言語設定
        urlBuilder.appendQueryParameter("lcl", locale.getLanguage());
        //　アプリのバージョン
        urlBuilder.appendQueryParameter("appVer", appVer);
        //OSのバージョン
        urlBuilder.appendQueryParameter("osVer", Build.VERSION.RELEASE);
        //android用識別子
        urlBuilder.appendQueryParameter("pf", Platform.ANDROID.value());
        //パッケージ名
        urlBuilder.appendQueryParameter("appPkg", appPkg);
        return urlBuilder.build().toString();
    }

}
