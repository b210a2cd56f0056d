/*
 * Shows a pushed web page full screen in a WebView with JavaScript enabled, created through
 * newInstance with the page URI in its arguments. Taps on links with the app's custom scheme are
 * intercepted: a public web page link goes to ActivityUtils.launchUri, and an event-detail link
 * opens AdDetailActivity with the event ID packed by EvveTroManager.writePageArgs. JavaScript
 * alerts are shown as dialog fragments, and the back key steps back through page history. An OK
 * result from the detail screen closes the host activity with OK.
 */
package com.quatefen.open.ads.evvetro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quatefen.open.ads.AdComponent;
import com.quatefen.open.ads.AdDetailActivity;
import com.quatefen.open.ads.AdService;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * プッシュ通知画面
 */
public class EvveTroPushFragment extends AdComponent implements View.OnKeyListener {

    /**
     * ログタグ
     */
    private static final String logTag = "c";

    /**
     * WebView
     */
    private WebView webView;

    /**
     * 進捗バー
     */
    private ProgressBar progressBar;

    /**
     * リンク用のWebViewClient
     */
    private static class LinkWebViewClient extends WebViewClient {
        /**
         * The WebView holds this client, so weak references keep it from retaining the activity or
         * fragment; once either is gone, links get default handling.
         */
        private final WeakReference<FragmentActivity> activityRef;
        private final WeakReference<AdComponent> listenerRef;
        public LinkWebViewClient(FragmentActivity activity, AdComponent listener) {
            this.activityRef = new WeakReference<FragmentActivity>(activity);
            this.listenerRef = new WeakReference<AdComponent>(listener);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final FragmentActivity activity = activityRef.get();
            final AdComponent listener = listenerRef.get();
            if (activity == null || listener == null) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            Uri uri = Uri.parse(url);
            // The scheme comparison ignores case but the prefix checks below do not, so a link
            // whose scheme differs only in case passes here and then falls through to default
            // handling.
            if ("com.example.portalapp".equalsIgnoreCase(uri.getScheme())) {
                if (url.startsWith("com.example.portalapp://publicWebPage")) {
                    String publicUrl = uri.getQueryParameter("url");
                    if (!TextUtils.isEmpty(publicUrl)) {
                        // Handled only if launchUri reports success; an empty url parameter or a
                        // failed launch returns false, and the WebView loads the original link
                        // itself.
                        if (ActivityUtils.launchUri(activity, publicUrl)) {
                            return true;
                        }
                    }
                } else if (url.startsWith("com.example.portalapp://deliverEventDetail")) {
                    // The id query parameter becomes calendarId; an empty one leaves the link to
                    // default handling.
                    final String calendarId = uri.getQueryParameter("id");
                    if (!TextUtils.isEmpty(calendarId)) {
                        Intent intent = new Intent(activity, AdDetailActivity.class);
                        // パラメータを追加
                        intent.putExtra("ad_service", AdService.PROFILE_PASSPORT.value());
                        EvveTroManager.PageArgs args = new EvveTroManager.PageArgs();
                        args.calendarId = calendarId;
                        EvveTroManager.writePageArgs(intent, args);
                        // Started through the fragment, so the result for request code 0x101 comes
                        // back to its onActivityResult.
                        listener.startActivityForResult(intent, 0x101);
                        return true;
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    private static class AlertChromeClient extends WebChromeClient {
        private final WeakReference<FragmentActivity> activityRef;
        private final WeakReference<AdComponent> listenerRef;
        public AlertChromeClient(FragmentActivity activity, AdComponent listener) {
            this.activityRef = new WeakReference<FragmentActivity>(activity);
            this.listenerRef = new WeakReference<AdComponent>(listener);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            final FragmentActivity activity = activityRef.get();
            final AdComponent listener = listenerRef.get();
            if (activity != null && listener != null) {
                String title = view.getTitle();
                if (TextUtils.isEmpty(title)) {
                    title = activity.getString(com.salesforce.androidsdk.R.string.app_name);
                }
                JAlertDialogFragment dialogFragment = JAlertDialogFragment.newInstance(listener, -1,
                        new JAlertDialogFragment.Builder()
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok));
                com.quatefen.sdk_ui.util.ActivityUtils.postEvent(activity, dialogFragment);
                // The alert is confirmed at once, so the page's script carries on without waiting
                // for the dialog to be dismissed; returning true suppresses the WebView's own
                // alert.
                result.confirm();
                return true;
            }
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * インスタンスを作成する。
     * @param uri 表示するウェブページのURI
     * @return インスタンス
     */
    public static EvveTroPushFragment newInstance(final String uri) {
        // The key must match the one onCreateView reads.
        Bundle args = new Bundle();
        args.putString("uri", uri);
        EvveTroPushFragment f = new EvveTroPushFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_passport_push_notification, container,false);
        Bundle args = this.getArguments();

        webView = (WebView) view.findViewById(R.id.webview);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        // The WebView is set up and loaded each time the view is created, including a recreated
        // view.
        final String url = args == null ? null : args.getString("uri");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);
        // Both clients get the current activity and this fragment, and hold them weakly.
        webView.setWebViewClient(new LinkWebViewClient(getActivity(), this));
        webView.setWebChromeClient(new AlertChromeClient(getActivity(), this));
        webView.loadUrl(url);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The window is resized only once the activity exists; -1 for width and height is
        // ViewGroup.LayoutParams.MATCH_PARENT.
        super.onActivityCreated(savedInstanceState);
        // 画面全体に表示する
        getActivity().getWindow().setLayout(-1, -1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is acted on, so one back press moves back one page rather than two;
        // returning false passes the key on.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            // DOWN以外は無視する。
            return false;
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            // 戻るキーを押された場合、webViewが戻る可能な場合は、webViewを戻る
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x101 is the request code LinkWebViewClient uses for the event-detail screen. On
        // RESULT_OK the host activity also reports OK and closes; any other result keeps this page
        // open.
        if (requestCode == 0x101) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }
    }
}
