/*
 * Shows one address in a WebView built in onCreateView and handles Back itself. The address comes
 * from the "uri" entry, read from saved state when there is any and otherwise from the arguments
 * set by newInstance. Back walks the WebView history; once it is empty, it hides the webview
 * container, shows the main view inside the host fragment's layout, and hides this fragment.
 * setFragmentManager must be called before that case is reached, because the host's view and
 * fragment manager are used there.
 */
package com.quatefen.open.pasona.bannerview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatefen.open.base.BaseFragment;
import com.pasonatquila.pasonamypage.R;

public class BannerFragment extends BaseFragment implements View.OnKeyListener {
	/**
	 * Host fragment whose view contains both webview_fragment and quatefen_mainview.
	 */
	private Fragment fragmentManager;
	private WebView webView;

	private String url = null;
	private boolean loaded;

	private class BannerWebViewClient extends WebViewClient {
		/**
		 * Loading every link in the same view and returning true keeps navigation inside this
		 * WebView instead of handing it off.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	public static BannerFragment newInstance(String url) {
		Bundle args = new Bundle();
		// A null url leaves the key absent, so onCreateView ends up passing a null url to loadUrl.
		if (url != null) {
			args.putString("uri", url);
		}
		BannerFragment fragment = new BannerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
		if (savedInstanceState != null) {
			url = !args.containsKey("uri") ? null : args.getString("uri");
		}
		else {
			if (args != null) {
				url = !args.containsKey("uri") ? null : args.getString("uri");
			}
		}

			// Destroys a WebView left over from an earlier view creation before replacing it.
			if (webView != null) {
				webView.destroy();
			}
			webView = new WebView(getActivity());
			webView.setOnKeyListener(this);
			webView.setWebViewClient(new BannerWebViewClient());
			webView.loadUrl(url);
			loaded = true;
			webView.getSettings().setJavaScriptEnabled(true);
			// Focus is needed so key events reach onKey.
			webView.requestFocus();
		return webView;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				fragmentManager.getView().findViewById(R.id.webview_fragment).setVisibility(View.GONE);
				fragmentManager.getView().findViewById(R.id.quatefen_mainview).setVisibility(View.VISIBLE);
				fragmentManager.getFragmentManager().beginTransaction().hide(this).commit();
			}
			// Returning true consumes Back in both branches, so the activity never sees it.
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	public void onResume() {
		webView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		loaded = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The null check covers a fragment that never created its view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	public void setFragmentManager(Fragment fm) {
		this.fragmentManager = fm;
	}
}
