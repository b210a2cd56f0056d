/*
 * Shows the purchase history fragment in the common container and reports that fragment to the
 * base class through isShowMenu.
 */
package com.quatefen.open.market;

import android.os.Bundle;

import com.quatefen.open.base.BaseBillActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * マーケット商品購入履歴表示アクティビティクラス
 */
public class MarketHistoryActivity extends BaseBillActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		// The fragment is created only on first launch; after recreation the restored one is kept.
		if(savedInstanceState == null){
			final PurchaseHistoryFragment fragment = PurchaseHistoryFragment.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}

	@Override
	protected android.support.v4.app.Fragment isShowMenu(){
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

}
