/*
 * Opens the product detail fragment for the product_id extra in a full-screen window and exposes
 * that fragment to the base class through isShowMenu.
 */
package com.quatefen.open.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseBillActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * マーケット商品詳細表示アクティビティクラス
 */
public class MarketProductDetailActivity extends BaseBillActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		// The window is sized to fill the screen in both directions before any fragment is added.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		final Intent intent = getIntent();
		final Bundle params = intent == null ? null : intent.getExtras();
		// A missing intent, extras or key yields a null product id, which is still passed to the
		// fragment.
		final String productId = (params != null && params.containsKey("product_id")) ?
				params.getString("product_id") : null;
		if(savedInstanceState == null){
			final MarketProductDetailFragment fragment = MarketProductDetailFragment.newInstance(productId);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}

	@Override
	protected android.support.v4.app.Fragment isShowMenu(){
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

}
