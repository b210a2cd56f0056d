/*
 * Lists purchase history in a sticky-header list built from two section adapters, one for carrier
 * purchases and one for Google Play products. Both adapters receive this fragment so their rows
 * can call back through the MarketListeners interfaces. Login, restore and cancellation each go
 * through a confirmation dialog or a started activity tagged with a request code. onButtonClicked
 * handles the dialog answers and onActivityResult handles the activity results by that code; the
 * two callbacks are separate, so a code such as 258 means different things in each. After a
 * successful login or cancellation the adapters are refreshed so the list shows the new account
 * state.
 */
package com.quatefen.open.market;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.CommandSelectActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.model.billing.ProductOrder;
import com.quatefen.open.base.AppStateHelper;
import com.quatefen.open.billing.BillingMessages;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.billing.quatefen.BillingProvider;
import com.quatefen.open.billing.quatefen.QuatefenBillingCancelActivity;
import com.quatefen.open.dialog.AuthServiceSelectDialog;
import com.quatefen.open.oauth2.QuatefenOAuthAccessTokenActivity;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.account.Carrier;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 購入履歴一覧画面
 */
public class PurchaseHistoryFragment extends AppStateHelper
        implements View.OnClickListener, AdapterView.OnItemClickListener,
                AuthServiceSelectDialog.OnAuthServiceSelectListener,
                MarketListeners.OnItemActionListener, MarketListeners.OnLoginListener, MarketListeners.OnRestoreListener,
                JAlertDialogFragment.CancelCallback, JAlertDialogFragment.ClickCallback, JAlertDialogFragment.DismissCallback {
	
	private static final String TAG = "n";

    private JStickyHeaderListView listView;
	
	/**
	 * Carrier purchase rows; refreshed directly after every cancellation result, whatever its
	 * outcome.
	 */
	private CarrierPurchaseAdapter historyAdapter;
    /**
     * Google Play product rows; refreshed together with the history rows in refreshAdapters.
     */
    private GooglePlaySectionAdapter productAdapter;

	/**
	 * Stores the purchase-history title string resource under the "title" argument key.
	 */
	public static PurchaseHistoryFragment newInstance() {
		Bundle args = new Bundle();
		args.putInt("title", R.string.purchase_histories);
		PurchaseHistoryFragment fragment = new PurchaseHistoryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_market_history, container, false);
		getArguments();

		listView = (JStickyHeaderListView) view.findViewById(R.id.list);
		// createAdapter also assigns both adapter fields, so it must run before refreshAdapters
		// uses them.
		listView.setAdapter(createAdapter());
		listView.setOnItemClickListener(this);

    	return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loads the rows once the view exists; refreshAdapters returns early if the list has no
		// MergeAdapter.
		refreshAdapters();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		int id = (v == null ? -1 : v.getId());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 11: {
				// Result of the cloud settings screen started with code 11: the list is refreshed
				// only when the feature store is ready, whatever the result code.
				if (QuatefenApplication.getInstance().isFeatureStoreReady()) {
					refreshAdapters();
				}
				break;
			}
			case 258: {
	            // Result of the carrier OAuth screen. RESULT_OK clears the app caches and starts a
	            // manual sync using the application context, then refreshes if the store is ready.
	            // Result code 2 shows an authentication error dialog. Any other code does nothing.
	            if (resultCode == Activity.RESULT_OK) {
	            	QuatefenApplication app = QuatefenApplication.getInstance();
	            	app.clearCaches();
	            	SyncScheduler.startManualSync(getActivity().getApplicationContext());
	            	if (app.isFeatureStoreReady()) {
	            		refreshAdapters();
	            	}
	            } else if (resultCode == 2) {
	            	// 認証エラー
	            	JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(PurchaseHistoryFragment.this, -1, new JAlertDialogFragment.Builder()
	            	.setTitleId(R.string.cloud_setting)
	            	.setMessageId(R.string.auth_unknown_error_message)
	            	.setNegativeButton(R.string.ok));
	                ActivityUtils.showDialog(getActivity(), dialog);
	            }
				break;
			}
			case 259: {
				// Stays -1 when the command screen was cancelled or returned no data, so neither
				// branch below runs.
				int commandId = -1;
	            if (resultCode == Activity.RESULT_OK) {
	            	if (data != null) {
	            		commandId = data.getIntExtra("select_command_id", -1);
	            	}
	            }
	            // Ids match those put in onLogin: 1 opens cloud settings limited by the
	            // "quatefen_only" flag, with its result back under code 11; 2 opens the carrier
	            // choice dialog.
	            if (commandId == 1) {
	            	Intent intent = new Intent(getActivity(), CloudSettingActivity.class);
	            	intent.putExtra("quatefen_only", true);
	                startActivityForResult(intent, 11);

	            } else if (commandId == 2) {
	                AuthServiceSelectDialog dialog = AuthServiceSelectDialog.newInstance(PurchaseHistoryFragment.this);
	                ActivityUtils.showDialog(getActivity(), dialog);
	            }
				break;
			}
			case 260: {
				// Result of the cancellation screen started with code 260; history rows are
				// reloaded before any message is shown.
				if (historyAdapter != null) {
					historyAdapter.refresh();
				}
				if (resultCode == 2) {
					// エラーメッセージ
					String errorCode = null;
					// Both error codes are optional. Missing ones reach
					// BillingMessages.getErrorMessage as null.
					if (data != null && data.hasExtra("error_code")) {
						errorCode = data.getStringExtra("error_code");
					}
					String serviceCode = null;
					if (data != null && data.hasExtra("service_error_code")) {
						serviceCode = data.getStringExtra("service_error_code");
					}
					JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1, new JAlertDialogFragment.Builder()
					.setTitleId(R.string.error)
					.setMessage(BillingMessages.getErrorMessage(getActivity(), errorCode, serviceCode))
					.setPositiveButton(R.string.ok)
					);
					ActivityUtils.showDialog(getActivity(), dialog);

				} else if (resultCode == Activity.RESULT_OK) {
					// 購入解約完了
					JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1, new JAlertDialogFragment.Builder()
					.setTitleId(R.string.quatefen_market)
					.setMessageId(R.string.markets__complete_cancellation_product)
					.setPositiveButton(R.string.ok)
					);
					ActivityUtils.showDialog(getActivity(), dialog);
				}
				break;
			}

		}
		// The superclass sees every result after this switch, including unhandled codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAuSelected() {
    	// Each carrier opens the OAuth screen with request code 258, so all three share one result
    	// path in onActivityResult.
    	startActivityForResult(QuatefenOAuthAccessTokenActivity.createIntent(getActivity(), Carrier.AU.value()), 258);
	}

	@Override
	public void onDocomoSelected() {
    	startActivityForResult(QuatefenOAuthAccessTokenActivity.createIntent(getActivity(), Carrier.DOCOMO.value()), 258);
	}

	@Override
	public void onSoftbankSelected() {
    	startActivityForResult(QuatefenOAuthAccessTokenActivity.createIntent(getActivity(), Carrier.SOFTBANK.value()), 258);
	}

	@Override
	public void onLogin(MarketListeners.MarketSource marketSource) {
		// Login is offered only for the Quatefen source. Other sources are ignored.
		if (!MarketListeners.MarketSource.QUATEFEN.equals(marketSource)) {
			// Jorteのみ有効
			return;
		}

        // When the feature store is ready the carrier choice appears at once; otherwise the user
        // first picks between the two login commands.
        if (QuatefenApplication.getInstance().isFeatureStoreReady()) {
        	AuthServiceSelectDialog dialog = AuthServiceSelectDialog.newInstance(PurchaseHistoryFragment.this);
        	ActivityUtils.showDialog(getActivity(), dialog);

        } else {
        	// Three parallel lists: entry i of each describes the same command, so additions must
        	// keep them the same length and order.
        	List<String> commandIds = new ArrayList<>();
        	List<String> commands = new ArrayList<>();
        	List<String> summaries = new ArrayList<>();
        	// 未ログイン
        	commandIds.add(String.valueOf(2));
        	commands.add(getString(R.string.auth_anonymous_title));
        	summaries.add(getString(R.string.auth_anonymous_summary));

        	commandIds.add(String.valueOf(1));
        	commands.add(getString(R.string.auth_account_title));
        	summaries.add(getString(R.string.auth_account_summary));

        	Intent intent = new Intent(getActivity(), CommandSelectActivity.class);
        	intent.putExtra("title", getString(R.string.login));
        	intent.putExtra("command_ids", commandIds.toArray(new String[commandIds.size()]));
        	intent.putExtra("commands", commands.toArray(new String[commands.size()]));
        	intent.putExtra("summaries", summaries.toArray(new String[summaries.size()]));
        	// The chosen id comes back under "select_command_id" in onActivityResult case 259.
        	startActivityForResult(intent, 259);
        }
	}

	@Override
	public void onRestore(MarketListeners.MarketSource marketSource) {
		// Dialog code 258 routes the answer to onButtonClicked, which starts a restore task on
		// "yes".
		JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 258, new JAlertDialogFragment.Builder()
		.setTitleId(R.string.confirm)
		.setMessageId(R.string.markets__confirm_restore_all_product)
		.setPositiveButton(R.string.yes)
		.setNegativeButton(R.string.no)
		);
		ActivityUtils.showDialog(getActivity(), dialog);
	}

	@Override
	public void onItemAction(MarketListeners.MarketSource marketSource, Object account) {
		// Only a ProductOrder opens the cancel confirmation; any other object is ignored.
		if (account instanceof ProductOrder) {
			ProductOrder product = (ProductOrder) account;
			// An empty or null product name is shown as an empty string in the message.
			String productName = TextUtils.isEmpty(product.productName) ? "" : product.productName;

			Bundle args = new Bundle();
			// The order travels in the dialog's data bundle so onButtonClicked can read it back
			// under the "product" key.
			args.putSerializable("product", product);
			JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 257, new JAlertDialogFragment.Builder()
			.setTitleId(R.string.confirm)
			.setMessage(getActivity().getString(R.string.markets__confirm_cancellation_product, productName))
			.setPositiveButton(R.string.yes)
			.setNegativeButton(R.string.no)
			.setData(args)
			);
			ActivityUtils.showDialog(getActivity(), dialog);
		}	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onButtonClicked(int requestCode, Bundle arguments, DialogInterface dialog, int which) {
		switch (requestCode) {
			case 257:
				// Only the positive button acts, and only when the dialog bundle still holds the
				// order.
				if (DialogInterface.BUTTON_POSITIVE == which) {
					if (arguments != null && arguments.containsKey("product")) {
						ProductOrder product = (ProductOrder) arguments.getSerializable("product");
						
						// An order whose serviceId maps to no provider starts nothing, and this is
						// logged only in debug builds.
						BillingProvider provider = BillingProvider.valueOfSelf(product.serviceId);
						if (provider == null) {
							if (AppBuildConfig.debugEnabled) {
								Log.d(TAG, "cancel purchase: missing service");
							}
							break;
						}
						Intent intent = QuatefenBillingCancelActivity.createIntent(getActivity(), provider.value(), product.orderId);
						// The cancellation screen's answer arrives in onActivityResult under code
						// 260.
						startActivityForResult(intent, 260);
					}
				}
				break;
			case 258:
				if (DialogInterface.BUTTON_POSITIVE == which) {
					// Restore confirmed from onRestore: the task runs without a specific order.
					new RestorePurchaseTask(getActivity(), PurchaseHistoryFragment.this).execute();
				}
				break;
			case 259:
				if (DialogInterface.BUTTON_POSITIVE == which) {
					if (arguments != null && arguments.containsKey("product")) {
						ProductOrder product = (ProductOrder) arguments.getSerializable("product");
						// A null order in the bundle stops here with a debug-only log.
						if (product == null) {
							if (AppBuildConfig.debugEnabled) {
								Log.d(TAG, "restore purchase: missing product");
							}
							break;
						}
						new RestorePurchaseTask(getActivity(), PurchaseHistoryFragment.this).execute(product);
					}
				}
				break;
		}
	}
	@Override
	public void onCancelled(int requestCode, Bundle arguments, DialogInterface dialog) {
	}

	@Override
	public void onDismissed(int requestCode, Bundle arguments, DialogInterface dialog) {
	}

    private SectionAdapter createAdapter() {
		SectionAdapter adapter = new SectionAdapter(getActivity());

		// 購入履歴
		historyAdapter = new CarrierPurchaseAdapter(getActivity());
		historyAdapter.setFragment(this);
		adapter.addAdapter(historyAdapter);

		productAdapter = new GooglePlaySectionAdapter(getActivity());
		productAdapter.setFragment(this);
		adapter.addAdapter(productAdapter);

	    return adapter;
    }
    
    /**
     * Reloads both sections and notifies the outer adapter. It does nothing when the view is not
     * built or the list holds some other adapter.
     */
    private void refreshAdapters() {
    	se.emilsjolander.stickylistheaders.StickyListHeadersAdapter adapter = (listView == null ? null : listView.getAdapter());
    	if (!(adapter instanceof com.commonsware.cwac.merge.MergeAdapter)) {
    		return;
    	}
    	
		if (historyAdapter != null) {
			historyAdapter.refresh();
		}
		if (productAdapter != null) {
			productAdapter.refresh();
		}
		((com.commonsware.cwac.merge.MergeAdapter) adapter).notifyDataSetChanged();
    }
    
	/**
	 * Runs the premium account check off the UI thread under a dialog-backed task bound to this
	 * fragment.
	 */
	private class RestorePurchaseTask extends DialogAsyncTask<ProductOrder, Void, Void> {

		public RestorePurchaseTask(FragmentActivity context, android.support.v4.app.Fragment fragment) {
			super(context, fragment);
		}
		
		@Override
		protected Void doInBackground(ProductOrder... products) {
			FragmentActivity context = getActivity();
			// With no activity available the task ends without checking anything.
			if (context == null) {
				return null;
			}
			
			try {
				// An IOException from the premium check is only logged in debug builds, and the
				// task still completes normally.
				PremiumBilling.getInstance().checkAccountsPremium(context);
			} catch (IOException e) {
				if (AppBuildConfig.debugEnabled) {
					Log.e(TAG, "failed to restore premium product", e);
				}
			}
			return null;
		}
		
	}
	
}
