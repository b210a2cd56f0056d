/*
 * Shown when the export receiver is missing, and offers to open the target app's store page or to
 * close. Closing, or coming back from the store with request code 20, pops the back stack and
 * returns to the configuration screen below it.
 */
package com.quatefen.open.support.legacy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

/**
 * JORTEの更新をマーケットで促す画面を保持します。
 */
public class UpdateAppFragment extends BaseFragment
        implements View.OnClickListener, QuatefenConstants
{
	/**
	 * ファクトリメソッド。
	 * @param context コンテキスト
	 * @return フラグメント
	 */
	static public UpdateAppFragment newInstance(Context context) {
		UpdateAppFragment fragment = new UpdateAppFragment();
		Bundle args = new Bundle();
		args.putString("title", context.getString(R.string.receive_legacy__update_title));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_receive_legacy_update_app, container, false);

		JButton execButton = (JButton)view.findViewById(R.id.exec);
		JButton closeButton = (JButton)view.findViewById(R.id.close);

		execButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// The result code is ignored; any return from the store closes this screen.
			case 20:
				// マーケットから戻った
				closeFragment();
				break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.close:
				// 画面を閉じる
				closeFragment();
				break;
			case R.id.exec:
				// マーケットを開く
				openMarketPage();
				break;
		}
	}

	/**
	 * マーケットページを表示します。
	 */
	private void openMarketPage() {
		// マーケットへ遷移
		Intent intent = ExportUtils.createMarketIntent();
		// Started for a result so that onActivityResult fires on return; if no activity handles
		// the market scheme, startActivityForResult throws ActivityNotFoundException.
		startActivityForResult(intent, 20);
	}

	/**
	 * フラグメントを閉じます。
	 */
	private void closeFragment() {
		// Pops one entry; if that leaves the stack empty, ReceiveLegacyActivity's back-stack
		// listener finishes the activity.
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
