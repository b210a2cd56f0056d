/*
 * Contact screen with three buttons; onClick dispatches by view id to the store review page, an
 * email launch, or the in-app request form.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

/**
 * 問い合わせフラグメント
 */
public class UserRequestFragment extends BaseFragment implements View.OnClickListener {
	private static final String EMPTY = "";

	private JButton reviewButton;
	private JButton emailButton;
	private JButton formButton;

	/**
	 * Sets only the title resource argument.
	 */
	public static UserRequestFragment newInstance(){
		Bundle args = new Bundle();
		args.putInt("title", R.string.settings__user_request);
		UserRequestFragment fragment = new UserRequestFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_request, container, false);

		Bundle args = getArguments();
		reviewButton = (JButton)v.findViewById(R.id.review);
		emailButton  = (JButton)v.findViewById(R.id.email);
		formButton   = (JButton)v.findViewById(R.id.form);

		reviewButton.setOnClickListener(this);
		emailButton.setOnClickListener(this);
		formButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no button, so the click is ignored.
		int id = (v == null)? -1 : v.getId();
		if(id == R.id.review){
			ActivityUtils.launchUri(getActivity(), "market://details?id=com.example.app");
		}else if(id == R.id.email){
			ActivityUtils.launchUri(getActivity(), EMPTY);
		}else if(id == R.id.form){
			// The form opens only when online, with mode 1; offline taps do nothing.
			if(ActivityUtils.isNetworkConnected(getActivity())) {
				Intent intent = new Intent(getActivity(), UserRequestFormActivity.class);
				intent.putExtra("mode", 1);
				startActivity(intent);
			}
		}
	}

}
