/*
 * Base adapter for one market section that acts as its own single section: getSections returns
 * only this adapter, every position maps to section 0, and the header id is the adapter's hash
 * code. getHeaderView inflates a header with a title plus login and restore buttons, shown when
 * canLogin or canRestore allow. By default they are allowed when the owning fragment implements
 * the matching listener. Button clicks reach onClick, which forwards the subclass's MarketSource
 * to that listener, so setFragment must be called for the buttons to do anything.
 */
package com.quatefen.open.market;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

/**
 * マーケットのセクションを表示するADAPTERの基底クラス
 */
abstract public class MarketSectionAdapter<E> extends ListAdapterBase<E> implements View.OnClickListener, SectionIndexer, RowAdapter {

	/**
	 * 所属するコントローラー
	 */
	private android.support.v4.app.Fragment fragment = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public MarketSectionAdapter(Context context) {
		super(context);
	}

	/**
	 * FragmentControllerの設定
	 * @param controller FragmentController
	 */
	public void setFragment(android.support.v4.app.Fragment controller) {
		this.fragment = controller;
	}

	/**
	 * 所属するFragmentの取得
	 * @return 所属するFragment
	 */
	public final android.support.v4.app.Fragment getFragment() {
		return fragment;
	}

	protected abstract String getSectionTitle();
	protected abstract MarketListeners.MarketSource getMarketType();
	protected boolean canLogin(int position) {
		// Subclasses can narrow this; the default only checks the fragment's type, so it is false
		// until setFragment is called with a listener.
		return (getFragment() instanceof MarketListeners.OnLoginListener);
	}
	protected boolean canRestore(int position) {
		return (getFragment() instanceof MarketListeners.OnRestoreListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getHeaderView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = getInflater().inflate(R.layout.item_list_market_history_section, null, false);
		}
		TextView title = (TextView)view.findViewById(com.salesforce.androidsdk.R.id.title);
		JButton login = (JButton)view.findViewById(R.id.login);
		JButton restore = (JButton)view.findViewById(R.id.restore);

		title.setText(getSectionTitle());
		login.setVisibility(canLogin(position) ? View.VISIBLE : View.GONE);
		// The listener is attached even when the button is hidden; visibility alone decides
		// whether it can be pressed.
		login.setOnClickListener(this);
		restore.setVisibility(canRestore(position) ? View.VISIBLE : View.GONE);
		restore.setOnClickListener(this);

		ToolbarBinder.bindDefault(view);
		return view;
	}

	@Override
	public void onClick(View view) {
		// A null view and ids other than login and restore are ignored; CarrierPurchaseAdapter
		// handles its cancel button first and passes other ids here.
		switch (view == null ? -1 : view.getId()) {
			case R.id.login:
				android.support.v4.app.Fragment fragment = getFragment();
				if (fragment instanceof MarketListeners.OnLoginListener) {
					((MarketListeners.OnLoginListener)fragment).onLogin(getMarketType());
				}
				break;
			case R.id.restore:
				fragment = getFragment();
				if (fragment instanceof MarketListeners.OnRestoreListener) {
					((MarketListeners.OnRestoreListener)fragment).onRestore(getMarketType());
				}
				break;
		}
	}


	@Override
	public RowType getRowType(int position) {
		return RowType.CUSTOM;
	}

	@Override
	public long getHeaderId(int position) {
		// The adapter's hash code gives every row of this section the same header id and keeps it
		// distinct from other section adapters.
		return this.hashCode();
	}

	@Override
	public int getPositionForSection(int section) {
		// Always 0 because the adapter is one section starting at its first row; canRestore in
		// CarrierPurchaseAdapter relies on this.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return new Object[]{this};
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public boolean isRowEnabled(int position) {
		return true;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
