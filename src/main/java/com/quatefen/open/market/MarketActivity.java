/*
 * Hosts the market screens in one container. onCreate picks the first fragment from the intent
 * extras: a list type without a view type opens the detail list; otherwise the view type selects
 * the design, calendar or home fragment, with home as the default. Later screens are pushed
 * through showFragment in response to the market listener callbacks, and each one is added to the
 * back stack.
 */
package com.quatefen.open.market;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.sdk_common.market.ListCategory;
import com.quatefen.sdk_common.market.MarketCategory;
import com.quatefen.sdk_common.market.ProductTarget;
import com.pasonatquila.pasonamypage.R;

/**
 * マーケット画面表示アクティビティクラス
 */
public class MarketActivity extends BaseActivity implements MarketFragmentBase.OnMarketRequestListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);

		MarketCategory other = null;
		ListCategory listType = null;
		String itemId = null;
		final Intent intent = getIntent();
		final Bundle params = intent == null ? null : intent.getExtras();
		if(params != null && params.containsKey("arg_view_type")){
			other = MarketCategory.valueOfSelf(params.getString("arg_view_type"));
		}
		if(params != null && params.containsKey("arg_list_type")){
			listType = ListCategory.valueOfSelf(params.getString("arg_list_type"));
		}
		if(params != null && params.containsKey("arg_item_id")){
			itemId = params.getString("arg_item_id");
		}

		// After recreation the fragment manager restores the existing fragment, so a new one is
		// created only on first launch.
		if(savedInstanceState == null){
			final MarketFragmentBase fragment;
			if(other == null && listType != null) {
				fragment = MarketDetailFragment.newInstance(null, listType, itemId, null);
			} else {
				if(other == null){
					other = MarketCategory.MARKET_TOP;
				}
				// Any category other than DESIGN or CALENDAR, including MARKET_TOP, opens the home
				// fragment.
				switch(other){
					case DESIGN:
						fragment = DesignMarketFragment.newDefaultInstance();
						break;
					case CALENDAR:
						fragment = CalendarMarketFragment.newDefaultInstance();
						break;
					default:
						fragment = MarketHomeFragment.newInstance();
						break;
				}
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}

	}

	protected void showFragment(final MarketFragmentBase fragment) {
		final android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment);
		// Adding to the back stack lets Back return to the previous market screen instead of
		// leaving the activity.
		transaction.addToBackStack((String) null);
		// フェード遷移
		transaction.setTransition(4099);
		transaction.commit();
	}

	@Override
	public void onMarketShown() {
		showFragment(CalendarMarketFragment.newDefaultInstance());
	}

	@Override
	public void onMarketHidden() {
		showFragment(DesignMarketFragment.newDefaultInstance());
	}

	@Override
	public void onMarketRequested(final String productId, final ListCategory listType, final String categoryId, String keyword, ProductTarget productTarget) {
		showFragment(MarketDetailFragment.newInstance(productId, listType, categoryId, keyword, productTarget));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When request 13 returns result 7 or 8, that code is passed on to this activity's caller
		// and the activity finishes; all other results are left to the superclass.
		if(requestCode == 13) {
			switch(resultCode){
				case 7:
				case 8:
					setResult(resultCode);
					finish();
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
