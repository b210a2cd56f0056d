/*
 * Shows premium information in a JavaScript-enabled WebView and starts purchases from it.
 * onCreateView picks the first page from saved state, then from the mode argument: mode 2 opens
 * the purchase confirmation page and any other mode the premium page. It loads that page and
 * registers a JavaScript bridge named "android" whose purchase call goes to launchPurchase. The
 * purchase button either reports that premium is already active, loads the confirmation page, or
 * opens a command choice screen whose result can lead to cloud settings and a background premium
 * recheck. lastPageUrl, updated as each page finishes, is what gets saved and restored, and the
 * footer shows only on the premium page while premium is inactive.
 */
package com.quatefen.open.market.premium;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.CommandSelectActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.billing.quatefen.BillingProvider;
import com.quatefen.open.market.BaseMarketFragment;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.dialog.QuatefenAlertDialog;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PremiumFragment extends BaseMarketFragment implements View.OnClickListener, View.OnKeyListener {
    /** ロギングタグ */
    private static final String LOG_TAG = "PremiumFragment";

    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * インスタンス構築
     * @param mode モード
     * @return フラグメント
     */
    public static PremiumFragment newInstance(Integer mode) {
        Bundle extras = new Bundle();
        extras.putInt("title", R.string.quatefen_premium);
        // mode is stored only when given. onCreateView then falls back to the premium page, just
        // as for any mode other than 2.
        if ( mode != null ) {
            extras.putInt("mode", mode);
        }

        PremiumFragment fragment = new PremiumFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    /** Web View */
    private WebView webView;
    /** Cookie Manager */
    private CookieManager cookieManager;
    /** 購入ボタン */
    private JButton purchaseButton;
    /** 最後に表示されたURL */
    private String lastPageUrl = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_premium, container, false);
        // エクストラを解析
        Bundle args = getArguments();
        // The restored address takes priority, so a recreated screen reopens the last finished
        // page instead of the start page chosen by mode.
        if ( savedInstanceState != null ) {
            lastPageUrl = !savedInstanceState.containsKey("extras_last_page_url") ? null : savedInstanceState.getString("extras_last_page_url");
        } else if ( args != null ) {
            if ( args.containsKey("mode") ) {
                if ( args.getInt("mode") != 2 ) {
                    // プレミアムページ
                    lastPageUrl = getPremiumUrl(getActivity());
                } else {
                    // 購入確認ページ
                    lastPageUrl = getChoiceUrl(getActivity());
                }
            }
        }
        // Covers missing arguments, a missing mode and saved state without the key: in each case
        // the premium page is the default.
        if ( TextUtils.isEmpty(lastPageUrl) ) {
            lastPageUrl = getPremiumUrl(getActivity());
        }

        // ビューを設定
        purchaseButton = fragment.findViewById(R.id.purchase);
        purchaseButton.setOnClickListener(this);

        webView = fragment.findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);

        // クッキー設定
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();
        cookieManager = CookieManager.getInstance();

        // Web設定
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the JavascriptInterface instance to page scripts as window.android; only its
        // annotated purchase method can be called from script.
        webView.addJavascriptInterface(new JavascriptInterface(), "android");
        webView.setWebViewClient(new PremiumWebViewClient());
        webView.setWebChromeClient(new PremiumChromeClient());
        webView.loadUrl(lastPageUrl);

        // ヘッダーを非表示
        View header;
        if ( (header = fragment.findViewById(R.id.header)) != null ) {
            header.setVisibility(View.GONE);
        }

        return fragment;
    }

    /*
     * (非 Javadoc)
     * @see BaseMarketFragment#A()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Cookie sync runs only while the fragment is resumed: it starts here and stops in
        // onPause.
        CookieSyncManager.getInstance().startSync();
    }

    /*
     * (非 Javadoc)
     * @see BaseMarketFragment#B()
     */
    @Override
    public void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(lastPageUrl)) {
            outState.putString("extras_last_page_url", lastPageUrl);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back moves through the WebView history first. Only when there is no earlier page is the
        // key left unhandled, returning false. Only ACTION_DOWN is acted on, so the matching up
        // event also returns false.
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                if ( webView != null && webView.canGoBack() ) {
                    webView.goBack();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1 and the click is ignored.
        int id = v==null ? -1 : v.getId();
        if ( id == R.id.purchase ) {
            FragmentActivity activity = getActivity();
            if ( activity != null ) {
                // With premium already active, only an information dialog is shown and no purchase
                // flow starts.
                if ( PremiumBilling.getInstance().isPremiumActive(activity) ) {
                    // プレミアム追加済
                    com.quatefen.sdk_ui.util.ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(this, -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.confirm)
                                    .setMessageId(R.string.premiums__available_premium)
                                    .setPositiveButton(R.string.close)
                    ));
                } else {
                    // With the carrier supported, the confirmation page loads in place. Otherwise
                    // the user first chooses between anonymous and account purchase.
                    if ( QuatefenApplication.getInstance().isCarrierSupported(Carrier.QUATEFEN) ) {
                        // 購入確認ページを表示
                        webView.loadUrl(getChoiceUrl(activity));
                    } else {
                        // コマンド選択ダイアログを表示
                        List<String> commandIds = new ArrayList<>();
                        List<String> commands = new ArrayList<>();
                        List<String> summaries = new ArrayList<>();
                        // The three lists are parallel: index i of each describes the same
                        // command. Command id 2 is anonymous purchase and 1 is account purchase,
                        // matching the handling of request 258 in onActivityResult.
                        commandIds.add(String.valueOf(2)); commands.add(getString(R.string.premiums__anonymous_purchase_title)); summaries.add(getString(R.string.premiums__anonymous_purchase_summary));
                        commandIds.add(String.valueOf(1)); commands.add(getString(R.string.premiums__account_purchase_title)); summaries.add(getString(R.string.premiums__account_purchase_summary));
                        Intent intent = new Intent(getActivity(), CommandSelectActivity.class);
                        intent.putExtra("title", getString(R.string.confirm));
                        intent.putExtra("command_ids", commandIds.toArray(new String[commandIds.size()]));
                        intent.putExtra("commands", commands.toArray(new String[commands.size()]));
                        intent.putExtra("summaries", summaries.toArray(new String[summaries.size()]));
                        intent.putExtra("show_footer", true);
                        // Request code 258 is matched in onActivityResult to read the chosen
                        // command id.
                        startActivityForResult(intent, 258);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 is the return from the CloudSettingActivity started below. The premium state
        // is rechecked off the main thread only if the carrier is now supported and the activity
        // passes ActivityUtils.checkActivity.
        if ( requestCode == 11 ) {
            // クラウド設定からの戻り
            if ( QuatefenApplication.getInstance().isCarrierSupported(Carrier.QUATEFEN) && ActivityUtils.checkActivity(getActivity()) ) {
                // lastPageUrl is copied now, so onPostExecute judges the footer for the page shown
                // when the task started. The root view is held weakly so a destroyed view is not
                // kept alive.
                final String currentUrl = lastPageUrl;
                final WeakReference<View> mainRef = new WeakReference<>(getView());
                new DialogAsyncTask<Void,Void,Void>(getActivity(),this) {
                    @Override
                    protected Void doInBackground(Void... params) {
                        FragmentActivity activity = getActivity();
                        if ( activity == null ) {
                            return null;
                        }
                        // If the recheck fails, the error is only logged in debug builds;
                        // onPostExecute still runs with whatever premium state is then held.
                        try {
                            // プレミアム状況を即時更新
                            PremiumBilling.getInstance().checkAccountsPremium(activity);
                        } catch (Exception e) {
                            if ( AppBuildConfig.debugEnabled ) {
                                Log.e(getLogTag(), "Failed to restore the premium state", e);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        FragmentActivity activity = getActivity();
                        if ( activity == null ) {
                            return;
                        }
                        View footer = null;
                        View main = mainRef.get();
                        if ( main != null ) {
                            footer = main.findViewById(R.id.footer);
                        }

                        if ( footer != null ) {
                            // Same rule as in onPageStarted: the footer is visible only on the
                            // premium page while premium is not active.
                            footer.setVisibility(isPremiumUrl(currentUrl) && !PremiumBilling.getInstance().isPremiumActive(activity) ? View.VISIBLE : View.GONE);
                        }
                    }
                }.execute();
            }

        } else if ( requestCode == 258 ) {
            // A cancelled result or missing data leaves -1, which matches no command, so nothing
            // happens.
            int selected = -1;
            if ( resultCode == Activity.RESULT_OK && data != null ) {
                selected = data.getIntExtra("select_command_id", -1);
            }
            if ( selected == 1 ) {
                // Cloudに同意する(アカウント設定画面に飛ばす)
                Intent intent = new Intent(getActivity(), CloudSettingActivity.class);
                intent.putExtra("quatefen_only", true);
                startActivityForResult(intent, 11);
            } else if ( selected == 2 ) {
                // 購入確認ページを表示
                webView.loadUrl(getChoiceUrl(getActivity()));
            }
        }
    }

    /**
     * 課金実行
     * @param type 決済種別
     * @param productId プロダクトID
     * @param productType 商品種別
     * @param period 有効期間
     * @param period_type 有効期間種別
     */
    private void launchPurchase(String type, String productId, String productType, String period, String period_type) {
        // The provider is parsed from the type string. Anything other than Google Play goes to
        // launchProviderPurchase with only the product id, type and period. Both callees take
        // productId before type, the reverse of this method's parameter order.
        BillingProvider p = BillingProvider.valueOfSelf(type);
        if ( BillingProvider.GOOGLE_PLAY.equals(p) ) {
            // Google Play課金
            launchGooglePlayPurchase(productId, type, productType, JsonUtils.parseIntOrNull(period), JsonUtils.parseIntOrNull(period_type), null);
        } else {
            // その他の決済
            launchProviderPurchase(productId, type, JsonUtils.parseIntOrNull(period));
        }
    }


    public class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void purchase(String type, String productId, String productType, String period, String period_type) {
            if ( AppBuildConfig.debugEnabled ) {
                Log.d(PremiumFragment.getLogTag(), "JS I/F purchase(" + type + " , " + productId + " , " + productType
                        + " , " + period + " , " + period_type + ")");
            }
            // Every argument reaches launchPurchase as the raw string passed by the page script.
            launchPurchase(type, productId, productType, period, period_type);
        }
    }

    public class PremiumWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri current = Uri.parse(url);
            // Links on the same host as the premium page fall through to the default and stay in
            // the WebView. Any other host is handed to ActivityUtils.launchUri, and returning true
            // stops the WebView from loading it. Without an activity, the default handling applies
            // even to other hosts.
            if ( ValueUtils.equalsIgnoringEmpty(current.getAuthority(), Uri.parse("https://portal.example/premium/premium.php").getAuthority()) ) {
                // 同一ホストはWebView内で表示
            } else {
                if ( getActivity() != null ) {
                    ActivityUtils.launchUri(getActivity(), url);
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The footer is updated as loading starts, using the new address, so it is already set
            // while the page draws.
            View footer = null;
            View main = getView();
            if ( main == null ) {
                footer = null;
            } else {
                footer = main.findViewById(R.id.footer);
            }
            if ( footer != null ) {
                footer.setVisibility(isPremiumUrl(url) && !PremiumBilling.getInstance().isPremiumActive(view.getContext()) ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // lastPageUrl follows the last page that finished loading. That is the value
            // onSaveInstanceState saves and the request-11 footer check uses.
            lastPageUrl = url;

            // ヘッダータイトルを更新
            String title = view.getTitle();
            View main = getView();
            if ( main != null ) {
                ToolbarBinder.setHeaderTitle(main, title);
            }
        }
    }

    private String getPremiumUrl(Context context) {
        // Both page addresses come from PremiumBilling.buildInfoUri on a fixed base. isPremiumUrl
        // compares only host and the last two path segments, so whatever else buildInfoUri adds
        // does not affect the footer check.
        return PremiumBilling.getInstance().buildInfoUri(context, "https://portal.example/premium/premium.php").toString();
    }

    private static boolean isPremiumUrl(String url) {
        // Matches when the host equals the premium page's host and the last two path segments
        // equal its last two, so any earlier path prefix and the query are ignored. A URL with
        // fewer than two segments never matches. The confirmation page differs in its last
        // segment, so it does not match.
        Uri compare = Uri.parse(url);
        List<String> comparePathes = compare.getPathSegments();

        Uri premium = Uri.parse("https://portal.example/premium/premium.php");
        List<String> premiumPathes = premium.getPathSegments();

        return ValueUtils.equalsIgnoringEmpty(compare.getAuthority(), premium.getAuthority())
            && comparePathes.size()>=2 && premiumPathes.size()>=2
            && ValueUtils.equalsIgnoringEmpty(
                comparePathes.get(comparePathes.size()-2), premiumPathes.get(premiumPathes.size()-2))
            && ValueUtils.equalsIgnoringEmpty(
                comparePathes.get(comparePathes.size()-1), premiumPathes.get(premiumPathes.size()-1));
    }

    private String getChoiceUrl(Context context) {
        return PremiumBilling.getInstance().buildInfoUri(context, "https://portal.example/premium/choice_chk.php").toString();
    }

    public class PremiumChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            FragmentActivity activity = getActivity();
            if ( activity != null && !TextUtils.isEmpty(message) ) {
                String title = view == null ? null : view.getTitle();
                if (TextUtils.isEmpty(title)) {
                    title = activity.getString(com.salesforce.androidsdk.R.string.app_name);
                }
                QuatefenAlertDialog.ThemedAlertDialogBuilder builder = new QuatefenAlertDialog.ThemedAlertDialogBuilder(activity)
                        .setTitleText(title)
                        .setMessageText(message)
                        .addPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                result.cancel();
                            }
                        })
                        .setCancelableFlag(false);
                builder.create().show();

                return true;
            }

            return false;
        }
    }

}
