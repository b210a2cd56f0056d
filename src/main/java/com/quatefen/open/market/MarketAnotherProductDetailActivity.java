/*
 * Product detail activity whose onQuery swaps in the detail of another product.
 */
package com.quatefen.open.market;

import com.pasonatquila.pasonamypage.R;

/**
 * マーケット商品詳細(別商品)表示アクティビティクラス
 */
public class MarketAnotherProductDetailActivity extends MarketProductDetailActivity implements MarketListeners.OnQueryListener {

	@Override
	public void onQuery(final String productId) {
		// The replacement is not added to the back stack, so Back does not return to the earlier
		// product.
		final MarketProductDetailFragment fragment = MarketProductDetailFragment.newInstance(productId);
		// フェード遷移
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
					.setTransition(4099).commit();
	}

}
