/*
 * Section adapter for the Google Play source that never loads real billing items. refresh, called
 * from the constructor, logs in debug builds and replaces the list with a single placeholder item.
 * getView shows the no-purchases text for every row, and the login and restore buttons in the
 * section header are always hidden.
 */
package com.quatefen.open.market;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.open.billing.BillingObserver;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_common.AppBuildConfig;
import com.pasonatquila.pasonamypage.R;

/**
 * Google Playのアイテム一覧を表示するADAPTER
 */
public class GooglePlaySectionAdapter extends MarketSectionAdapter<BillingObserver> implements Refreshable {
	private static final String TAG = "e";
    
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public GooglePlaySectionAdapter(Context context) {
		super(context);
		refresh();
	}

	@Override
	protected String getSectionTitle() {
		return getContext2().getString(R.string.purchase_on_google);
	}

	@Override
	protected MarketListeners.MarketSource getMarketType() {
		return MarketListeners.MarketSource.GOOGLE_PLAY;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Every row, including the placeholder, renders the same no-purchases text; the root of
		// the inflated layout is cast to TextView.
		if (view == null) {
			view = getInflater().inflate(R.layout.simple_list_item_1, null, false);
		}
		((TextView)view).setText(R.string.markets__purchase_commodity_none);
		ToolbarBinder.bindDefault(view);
		return view;
	}
	
	@Override
	public void refresh() {
		if (AppBuildConfig.debugEnabled) {
			Log.d(TAG, "Unsupported In-app Billing v3.");
		}
		showUnavailable();
		notifyDataSetChanged();
	}
	
	/**
	 * 利用不可時体制
	 */
	private void showUnavailable() {
		// Clearing first leaves exactly one row, so the section always shows one item.
		super.clear();
		super.add(new PlaceholderBillingItem());
	}
	
	private class PlaceholderBillingItem implements BillingObserver {
	}
	
	@Override
	protected boolean canLogin(int position) {
		// Returning false overrides the base check on the fragment's listener interfaces, so the
		// header's login button never appears; canRestore below does the same for restore.
		return false;
	}

	@Override
	protected boolean canRestore(int position) {
		return false;
	}

}
