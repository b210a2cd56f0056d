/*
 * Shows the market home screen: one list that joins a banner section, a centered "recommend"
 * header and a product section, plus three buttons. onCreateView builds the joined adapter and
 * wires the listeners. onViewCreated starts loadRecommendation, which fetches a ThemeCatalog in
 * the background or reuses the one already held, and updateAdapters then fills both sections from
 * it. The catalog lives in the recommendation field, is saved into the instance-state bundle and
 * is restored in onCreate, so a recreated screen skips the network call. A tap either opens the
 * product detail screen with request code 13 or asks the hosting activity, which must implement
 * OnMarketRequestListener, to show a filtered list.
 */
package com.quatefen.open.market;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.api.PagedListApi;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.data.market.ThemeCatalog;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.ProductDetail;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;
import com.quatefen.sdk_common.market.Gender;
import com.quatefen.sdk_common.market.ItemKind;
import com.quatefen.sdk_common.market.ListCategory;
import com.quatefen.sdk_common.market.MarketCategory;
import com.quatefen.sdk_common.market.ProductTarget;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;

/**
 * ホーム画面
 */
public class MarketHomeFragment extends MarketFragmentBase
        implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private static final String TAG = "o";

	/**
	 * Bundle key for the saved catalog; onCreate reads it back only when onSaveInstanceState wrote
	 * it.
	 */
	private static final String ARG_API_RECOMMEND = "arg_api_recommend";
    
    private ListView listView;
	private com.quatefen.sdk_ui.widget.JButton calendarButton;
	private com.quatefen.sdk_ui.widget.JButton designButton;
	private com.quatefen.sdk_ui.widget.JButton purchaseHistoriesButton;

    /**
     * Both section adapters are created in createAdapter and refilled in place by updateAdapters,
     * so their items change while the list keeps the same adapter object.
     */
    private BannerAdapter bannerAdapter;
    private ProductAdapter recommendAdapter;
	
	/**
	 * Last catalog loaded. It is null until a load succeeds, and it is set back to null when a
	 * load returns nothing. The background task reads it to decide whether to fetch again.
	 */
	private ThemeCatalog recommendation;

	/**
	 * Stores the market title string resource under the "title" argument key.
	 */
	public static MarketHomeFragment newInstance() {
		Bundle args = new Bundle();
		args.putInt("title", R.string.quatefen_market);
		MarketHomeFragment fragment = new MarketHomeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A missing key leaves the field null, which makes loadRecommendation fetch again.
			recommendation = (!savedInstanceState.containsKey(ARG_API_RECOMMEND)) ? null : (ThemeCatalog) savedInstanceState.getSerializable(ARG_API_RECOMMEND);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_market_home, container, false);
		getArguments();

		listView = (ListView) view.findViewById(R.id.list);
		calendarButton = (JButton) view.findViewById(R.id.calendar);
		designButton = (JButton) view.findViewById(R.id.design);
		purchaseHistoriesButton = (JButton) view.findViewById(R.id.purchase_histories);

		calendarButton.setOnClickListener(this);
		designButton.setOnClickListener(this);
		purchaseHistoriesButton.setOnClickListener(this);

		// createAdapter also assigns bannerAdapter and recommendAdapter, so it must run before any
		// call to updateAdapters.
		listView.setAdapter(createAdapter());
		listView.setOnItemClickListener(this);
    	return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Loading starts here, after onCreateView has attached the joined adapter, because
		// updateAdapters does nothing unless the list already holds a MergeAdapter.
		super.onViewCreated(view, savedInstanceState);
		
		//読み込み
		loadRecommendation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is written when no catalog is held, so on recreation onCreate finds no key and
		// leaves the field null.
		if (recommendation != null) {
			outState.putSerializable(ARG_API_RECOMMEND, recommendation);
		}
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no case, so the click is ignored.
		int id = (v == null ? -1 : v.getId());
		switch (id) {
			case R.id.calendar: {
            	FragmentActivity activity = getActivity();
    	        // The hosting activity must implement OnMarketRequestListener; otherwise the tap
    	        // throws IllegalStateException.
    	        if (!(activity instanceof OnMarketRequestListener)) {
    	            throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
    	        }
    	        ((OnMarketRequestListener) activity).onMarketShown();
    	        break;
			}
			case R.id.design: {
            	FragmentActivity activity = getActivity();
    	        if (!(activity instanceof OnMarketRequestListener)) {
    	            throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
    	        }
    	        ((OnMarketRequestListener) activity).onMarketHidden();
    	        break;
			}
			case R.id.purchase_histories: {
                startActivity(new Intent(getActivity(), MarketHistoryActivity.class));
    	        break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof BannerValue) {
			BannerValue product = (BannerValue) obj;
			// A banner with no action gives a null kind and a null value, so it takes the else
			// branch and requests ListCategory.DEFAULT with a null value.
			ItemKind itemType = (product.action == null ? null : ItemKind.valueOfSelf(product.action.type));
			String value = (product.action == null ? null : product.action.value);
			if (ItemKind.ITEM.equals(itemType)) {
				Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
				intent.putExtra("product_id", value);
				// Started from the activity, so the result with code 13 goes to the activity's
				// onActivityResult, not to this fragment's.
				getActivity().startActivityForResult(intent, 13);

			} else {
				FragmentActivity activity = getActivity();
		        if (!(activity instanceof OnMarketRequestListener)) {
		            throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
		        }
		        ((OnMarketRequestListener) activity).onMarketRequested(null, (ItemKind.CP.equals(itemType) ? ListCategory.CP : (ItemKind.GROUP.equals(itemType) ? ListCategory.GROUP : ListCategory.DEFAULT)), value, null, null);
			}
			
		} else if (obj instanceof ProductDetail) {
			ProductDetail product = (ProductDetail) obj;
			if (product.isItemInfo()) {
				Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
				intent.putExtra("product_id", product.getProductId());
				getActivity().startActivityForResult(intent, 13);

			} else {
				// Only a RecommendValue carries an action. Any other non-item ProductDetail keeps
				// both values null and so requests the DEFAULT list with a null value.
				ItemKind itemType = null;
				String value = null;
				if (obj instanceof RecommendValue) {
					RecommendValue item = (RecommendValue) obj;
					itemType = (item.action == null ? null : ItemKind.valueOfSelf(item.action.type));
					value = (item.action == null ? null : item.action.value);
				}

				FragmentActivity activity = getActivity();
		        if (!(activity instanceof OnMarketRequestListener)) {
		            throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
		        }
		        ((OnMarketRequestListener) activity).onMarketRequested(null, (ItemKind.CP.equals(itemType) ? ListCategory.CP : (ItemKind.GROUP.equals(itemType) ? ListCategory.GROUP : ListCategory.DEFAULT)), value, null, null);
			}
		}
	}
	
	private void loadRecommendation() {
		final MarketCategory category = MarketCategory.MARKET_TOP;
		// Gender comes from the "recommend_gender" setting and falls back to the int value of
		// Gender.BOTH when the setting is absent.
		final Gender gender = Gender.valueOfSelf(GeneralSettings.getInstance().getInt("recommend_gender", Gender.BOTH.value().intValue()));
		new DialogAsyncTask<Void, Void, ThemeCatalog>(getActivity(), MarketHomeFragment.this) {

			@Override
			protected ThemeCatalog doInBackground(Void... params) {
				FragmentActivity context = getActivity();
				// Returning null here leads onPostExecute to clear the field and empty both
				// sections.
				if (context == null) {
					return null;
				}
				
				PagedListApi api = null;
				try {
					// 取得済みのおすすめがあれば再取得しない
		        	if (recommendation == null) {
	    	            // The API client is built only when a fetch is needed and is closed in the
	    	            // finally block.
	    	            api = new PagedListApi(new AccountContext(context,
		                		new AccountHttpTransport(context, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.fasterxml.jackson.databind.ObjectMapper())),
	    	            		QuatefenApplication.getInstance().getAccountId());
		            	return api.getRecommendations(category, gender);
		        	} else {
		        		return recommendation;
		        	}

				} catch (IOException e) {
		            // A failed fetch is logged only in debug builds. The method then falls through
		            // and returns the field's current value.
		            if (AppBuildConfig.debugEnabled) {
		                Log.e(TAG, "Failed to query market. (Recommend)", e);
		            }

		        } finally {
		        	// api stays null when the cached catalog was returned, so close runs only
		        	// after a real fetch; errors from close are ignored.
		        	if (api != null) {
		        		try {
		        			api.close();
		        		} catch (IOException e) {};
		        	}
		        }
				return recommendation;
			}
			
			@Override
			protected void onPostExecute(ThemeCatalog recommend) {
				super.onPostExecute(recommend);
				// The result is stored even when null, so a failed load leaves nothing cached and
				// the next load retries.
				recommendation = recommend;
                updateAdapters(recommend);
			}
			
		}.execute();
	}
	
    /**
     * Order of addition sets list positions: banners first, then the section header view, then the
     * recommended products.
     */
    private BaseAdapter createAdapter() {
		com.commonsware.cwac.merge.MergeAdapter adapter = new com.commonsware.cwac.merge.MergeAdapter();

		// バナー
		bannerAdapter = new BannerAdapter(getActivity());
		adapter.addAdapter(bannerAdapter);

		// おすすめ
		{
			View section = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_section, null, false);
			JTextView text = (JTextView) section.findViewById(R.id.section_title);
			if (text != null) {
				text.setText(R.string.recommend);
				text.setGravity(Gravity.CENTER);
			}
			ToolbarBinder.bindDefault(section);
			adapter.addView(section);

			recommendAdapter = new ProductAdapter(getActivity());
			adapter.addAdapter(recommendAdapter);
		}
	    return adapter;
    }
    
    private void updateAdapters(ThemeCatalog recommend) {
    	// Returns early when the view is gone or the list holds some other adapter, for example
    	// when the task finishes after the view is destroyed.
    	ListAdapter adapter = (listView == null ? null : listView.getAdapter());
    	if (!(adapter instanceof com.commonsware.cwac.merge.MergeAdapter)) {
    		return;
    	}
    	
		BannerAdapter bannerAdapter = this.bannerAdapter;
		ProductAdapter recommendAdapter = this.recommendAdapter;
		
        // バナー
        if (bannerAdapter != null) {
        	// Each section is cleared before it is refilled, so a reload replaces the items
        	// instead of appending to them. A null catalog, or null lists in it, leave the section
        	// empty.
        	bannerAdapter.clear();
            if (recommend != null && recommend.banners != null) {
            	bannerAdapter.addAll(recommend.banners);
            }
        }
        
		// おすすめ
		if (recommendAdapter != null) {
			recommendAdapter.clear();
			if (recommend != null && recommend.recommendations != null) {
				recommendAdapter.addAll(recommend.recommendations);
			}
		}

		((com.commonsware.cwac.merge.MergeAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    public ProductTarget getMarketCategory() {
    	// The home screen reports ProductTarget.ALL as its market category.
    	return ProductTarget.ALL;
    }
}
