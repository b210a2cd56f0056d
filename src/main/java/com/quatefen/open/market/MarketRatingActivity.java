/*
 * Opens the rating and comment entry fragment for the product named by the product_id extra.
 */
package com.quatefen.open.market;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * マーケット評価/コメント登録アクティビティクラス
 */
public class MarketRatingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);

		final Intent intent = getIntent();
		final Bundle params = intent == null ? null : intent.getExtras();
		// A missing intent, extras or key gives a null product id; the fragment is created only on
		// first launch, not after recreation.
		final String productId = (params != null && params.containsKey("product_id")) ?
				params.getString("product_id") : null;
		if(savedInstanceState == null){
			final MarketRatingFragment fragment = MarketRatingFragment.newInstance(productId);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}

}
