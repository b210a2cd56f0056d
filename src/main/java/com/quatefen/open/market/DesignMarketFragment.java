/*
 * Design-category market screen built on MarketListFragment, mirroring the calendar screen but
 * reporting DESIGN for both category hooks. The factories store the title resource and optional
 * list type in the arguments. The tab and page lists each consist of one search label. When the
 * pager lands on an item matching that label, the fragment opens a MarketSearchFragment for design
 * products as a dialog, with itself as the first argument.
 */
package com.quatefen.open.market;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.quatefen.sdk_common.market.ListCategory;
import com.quatefen.sdk_common.market.MarketCategory;
import com.quatefen.sdk_common.market.ProductTarget;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.pasonatquila.pasonamypage.R;

/**
 * デザインのマーケット画面
 */
public class DesignMarketFragment extends MarketListFragment {

	/**
	 * インスタンス構築<br>
	 * @param type リストタイプ
	 * @return このFragmentのインスタンス
	 */
	public static DesignMarketFragment newInstance(ListCategory type) {
		Bundle args = new Bundle();
		args.putInt("title", R.string.design);
		// When type is null the list-type key is simply not written, so no null string is stored.
		if (type != null) {
			args.putString("arg_list_type", type.value());
		}
		DesignMarketFragment fragment = new DesignMarketFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * デフォルトインスタンス構築
	 * @return このFragmentのインスタンス
	 */
	public static DesignMarketFragment newDefaultInstance() {
		return newInstance(ListCategory.DEFAULT);
	}

	@Override
	protected MarketCategory getMarketHeader() {
		return MarketCategory.DESIGN;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override 
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		return super.onCreateView(inflater, container, savedState);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void applySelection(ListAdapter adapter, int position, int choice) {
		// Emptying the adapter first keeps repeated selections from adding duplicate labels; an
		// adapter that is not an ArrayAdapter is skipped by both checks.
		if (adapter instanceof ArrayAdapter) {
			((ArrayAdapter<?>) adapter).clear();
		}

		if (adapter instanceof ArrayAdapter) {
			// タブ一覧
			final String searchLabel = getString(R.string.markets__search_text);
			// The result is always a single tab, the localized search label, regardless of
			// position or choice.
			Object[] tabItems = {searchLabel};
			((ArrayAdapter)adapter).addAll(tabItems);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] getPageItems(int position) {
		// Each position returns the same one-element array, so only a search page exists.
		final String searchLabel = getString(R.string.markets__search_text);
		return new Object[]{
				searchLabel,
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPageScrolled(int position, int index, Object pageItem, int lastPosition) {
		super.onPageScrolled(position, index, pageItem, lastPosition);
		// Page items are expected to be Strings as produced by getPageItems; a null item survives
		// the cast and is filtered by the emptiness check.
		final String label = (String)pageItem;

		if (!TextUtils.isEmpty(label)) {
			// The comparison uses the localized text, which must match the label built in
			// getPageItems and applySelection.
			if (label.equals(getString(R.string.markets__search_text))) {
				// SEARCH表示
				MarketSearchFragment search = MarketSearchFragment.newInstance(this, ProductTarget.DESIGN);
				ActivityUtils.showDialog(getActivity(), search);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProductTarget getMarketCategory() {
		return ProductTarget.DESIGN;
	}
	
}
