/*
 * List adapter section showing purchases made through mobile carriers. Construction calls refresh,
 * which shows a single login-required placeholder when the feature store is not ready. Otherwise
 * it runs an AsyncTask that pages through the account's billing history off the main thread and
 * keeps AU, DOCOMO and SOFTBANK orders that BillingMessages treats as entitled. It then replaces
 * the list, or shows a no-purchases placeholder. Placeholder item classes drive three view types
 * in getView, and real orders are bound with date, status, icon and an optional cancel button
 * whose click is forwarded with the order to the owning fragment.
 */
package com.quatefen.open.market;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.api.client.http.HttpTransport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.BillingApi;
import com.quatefen.open.api.model.billing.ProductOrder;
import com.quatefen.open.billing.BillingMessages;
import com.quatefen.open.billing.BillingType;
import com.quatefen.open.billing.quatefen.PurchaseStatus;
import com.quatefen.open.calendarset.CloudAccountStore;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.account.AccountInfo;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * キャリアから戻った購入データを表示するADAPTER
 */
public class CarrierPurchaseAdapter extends MarketSectionAdapter<ProductOrder> implements Refreshable {
	private static final String TAG = "f";

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public CarrierPurchaseAdapter(Context context) {
		super(context);
		// Loading starts from the constructor, so callers need not call refresh themselves; the
		// fetch result arrives later on the main thread.
		refresh();
	}
	
	@Override
	protected String getSectionTitle() {
		return getContext2().getString(R.string.purchase_on_carrier);
	}
	
	
	@Override
	protected MarketListeners.MarketSource getMarketType() {
		return MarketListeners.MarketSource.QUATEFEN;
	}

	
	/**
	 * Marker subclasses carry no data; their runtime type alone selects the view type and disables
	 * restore.
	 */
	private class LoginRequiredItem extends ProductOrder {
	}

	private class EmptyPurchaseItem extends ProductOrder {
	}

	@Override
	public int getViewTypeCount() {
		// Matches the three values returned by getItemViewType: 0 for the login placeholder, 1 for
		// the empty placeholder, 2 for a real order.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		ProductOrder item = getItem(position);
		if (item instanceof LoginRequiredItem) {
			return 0;
		}
		if (item instanceof EmptyPurchaseItem) {
			return 1;
		}
		return 2;
	}

	@Override
	protected boolean canRestore(int position) {
		// 未ログイン・購入無しの表示中は復帰不可
		int viewType = getItemViewType(getPositionForSection(position));
		// Since getPositionForSection always returns 0, this checks the first item, which is the
		// placeholder whenever showNotLoggedIn or showNoPurchases has run, because each clears the
		// list before adding it.
		return viewType != 0 && viewType != 1 && super.canRestore(position);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		switch (getItemViewType(position)) {
		case 0:
			if (view == null) {
				view = getInflater().inflate(R.layout.simple_list_item_1, null, false);
			}
			// The login placeholder takes up no space; it only exists to select this view type.
			view.setVisibility(View.GONE);
			break;
		case 1:
			if (view == null) {
				view = getInflater().inflate(R.layout.simple_list_item_1, null, false);
			}
			((TextView)view).setText(R.string.markets__purchase_commodity_none);
			break;
		default:
			ProductOrder item = getItem(position);
			if (view == null) {
				view = getInflater().inflate(R.layout.item_list_market_history, null, false);
			}
			// ListView recycles views per view type, so a reused view here is always the
			// item_list_market_history layout.
			bindPurchaseItem(view, item);
			break;
		}
		ToolbarBinder.bindDefault(view);
		return view;
	}

	/**
	 * 購入アイテムをバインド
	 * @param view リストアイテム
	 * @param item アイテム
	 */
	@SuppressWarnings("deprecation")
	private void bindPurchaseItem(View view, ProductOrder item) {
		final Context context = view.getContext();
		
		UniversalImageView icon = null;
		JTextView date = null;
		JTextView title = null;
		JTextView price = null;
		JButton cancellation = null;
		icon = (UniversalImageView)view.findViewById(com.salesforce.androidsdk.R.id.icon);
		date = (JTextView)view.findViewById(R.id.date);
		title = (JTextView)view.findViewById(com.salesforce.androidsdk.R.id.title);
		price = (JTextView)view.findViewById(R.id.price);
		cancellation = (JButton)view.findViewById(R.id.cancellation);
		
		// The date field is hidden; the purchase date is folded into the price text instead.
		date.setVisibility(View.GONE);
		price.setVisibility(View.VISIBLE);
		title.setText(TextUtils.isEmpty(item.productName) ? "" : item.productName);
		CalendarTime time = new CalendarTime();
		time.setMillis(item.purchaseDatetime);
		PurchaseStatus status = PurchaseStatus.valueOfSelf(item.status);
		// A purchased status gets no label; any other status appends its label in brackets on a
		// second line, giving "<date text>\n(<label>)".
		String statusLabel = PurchaseStatus.PURCHASED.equals(status) ? null : BillingMessages.getStatusLabel(context, status);
		price.setText(context.getString(R.string.markets__to_purchased, QuatefenDateUtils.formatDate(context, time))
				+ (TextUtils.isEmpty(statusLabel) ? "" : ("\n" + "(" + statusLabel + ")")));

		if (TextUtils.isEmpty(item.productIcon)) {
			icon.clearImage();
		} else {
			icon.setImageURI(Uri.parse(item.productIcon));
		}

		BillingType billingType = BillingType.valueOfSelf(item.paymentType);
		// in_app_billingのモデルからサブスクリプションを識別するには2つのマーカーを使用する。
		// 1. BillingType.SUBSCRIPTION
		// 2. orderIdに値がある
		boolean supportedSubscription = BillingType.SUBSCRIPTION.equals(billingType) && !TextUtils.isEmpty(item.orderId);
		if (supportedSubscription) {
			// Even a subscription shows the cancel button only when BillingMessages reports it as
			// purchased.
			supportedSubscription = BillingMessages.isPurchased(item);
		}
		cancellation.setVisibility(supportedSubscription ? View.VISIBLE : View.GONE);
		if (supportedSubscription) {
			// The order is stored on the button so onClick can hand it to the fragment; clearing
			// the tag and listener in the other branch stops a recycled row from keeping a
			// previous order.
			cancellation.setTag(R.id.vtag_item, item);
			cancellation.setOnClickListener(this);
		} else {
			cancellation.setTag(R.id.vtag_item, null);
			cancellation.setOnClickListener(null);
		}
	}
	
	@Override
	public void onClick(View view) {
		// A null view maps to -1, so it falls through to the superclass handler.
		switch (view == null ? -1 : view.getId()) {
		case R.id.cancellation:
			android.support.v4.app.Fragment fragment = getFragment();
			// If no fragment is set, or it does not implement OnItemActionListener, the click is
			// dropped.
			if (fragment instanceof MarketListeners.OnItemActionListener) {
				((MarketListeners.OnItemActionListener)fragment).onItemAction(getMarketType(), view.getTag(R.id.vtag_item));
			}
			break;
		default:
			super.onClick(view);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void refresh() {
		final Context context = getContext2();
		// Without a ready feature store no request is made and the list shows only the login
		// placeholder.
		if (!QuatefenApplication.getInstance().isFeatureStoreReady()) {
			showNotLoggedIn();
			return;
		}
		// Weak references let the context and adapter be collected while the task runs; each is
		// checked again before use.
		final WeakReference<Context> ref = new WeakReference<Context>(context);
		final WeakReference<CarrierPurchaseAdapter> adapterRef = new WeakReference<CarrierPurchaseAdapter>(this);
		new AsyncTask<Void, Void, List<ProductOrder>>() {
			@Override
			protected List<ProductOrder> doInBackground(Void... params) {
				return fetchPurchases(params);
			}
			@Override
			protected void onPostExecute(List<ProductOrder> purchases) {
				deliverResult(purchases);
			}
			/**
			 * アカウントの購入パターンをAsyncTaskでフェッチする。
			 * @param params non
			 * @return キャリア購入リスト
			 */
			protected List<ProductOrder> fetchPurchases(Void... params) {
				Context context = ref.get();
				if (context == null) {
					// A null result, like a missing account, makes deliverResult show the
					// no-purchases placeholder.
					return null;
				}
				AccountInfo accountInfo = CloudAccountStore.findAccountInfo(context);
				if (accountInfo == null) {
					return null;
				}
				
				List<ProductOrder> purchases = new ArrayList<ProductOrder>();
				AccountHttpTransport transport = null;
				// This transport is shut down in the outer finally whether the fetch succeeds or
				// fails.
				HttpTransport httpTransport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
				try {
					transport = new AccountHttpTransport(context, httpTransport, new ObjectMapper());
					AccountContext contextProxy = new AccountContext(context, transport);
					BillingApi billingApi = new BillingApi(contextProxy, accountInfo.accountName);
					try {
						System.currentTimeMillis();
						// Pages of history are consumed through hasNext and next; the inner
						// finally closes the API even if iteration throws.
						BillingApi.PagedRequest<ProductOrder> paged = billingApi.histories(false, null, null);
						while (paged.hasNext()) {
							ProductOrder order = paged.next();
							Carrier carrier = Carrier.valueOfSelf(order.serviceId);
							// Only orders from the three carriers that are still entitled are
							// kept; orders from any other service are skipped.
							if ((Carrier.AU.equals(carrier) || Carrier.DOCOMO.equals(carrier) || Carrier.SOFTBANK.equals(carrier))
									&& BillingMessages.isEntitled(order)) {
								purchases.add(order);
							}
						}
					} finally {
						billingApi.close();
					}
				} catch (IOException e) {
					// An IOException is logged only in debug builds, and the method still returns
					// whatever orders were collected before the failure, possibly an empty list.
					if (AppBuildConfig.debugEnabled) {
						Log.e(TAG, "Failed to quatefen open authentication.", e);
					}
				} finally {
					try {
						httpTransport.shutdown();
					} catch (IOException e) {
						// ignore
					}
				}
				return purchases;
			}
			/**
			 * フェッチ結果を適用してAdapterを再表示する
			 * @param result フェッチした購入データ
			 */
			protected void deliverResult(List<ProductOrder> result) {
				super.onPostExecute(result);
				// This runs on the main thread via onPostExecute; if the adapter has already been
				// collected, the result is discarded.
				CarrierPurchaseAdapter adapter = adapterRef.get();
				if (adapter == null) {
					return;
				}
				// A null or empty result shows the single no-purchases placeholder instead of an
				// empty list.
				if (result != null && !result.isEmpty()) {
					adapter.clear();
					adapter.addAll(result);
				} else {
					adapter.showNoPurchases();
				}
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}
	
	/**
	 * 購入無し
	 */
	private void showNoPurchases() {
		// Clearing first guarantees the placeholder is the only item, which canRestore relies on.
		super.clear();
		super.add(new EmptyPurchaseItem());
	}
	
	/**
	 * 未ログイン
	 */
	private void showNotLoggedIn() {
		super.clear();
		super.add(new LoginRequiredItem());
	}
	
}
