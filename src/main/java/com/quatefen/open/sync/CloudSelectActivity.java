/*
 * Hosts CloudSelectFragment inside the container of the activity_common layout; onResume and
 * onPause only defer to the base activity.
 */
package com.quatefen.open.sync;

import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

public class CloudSelectActivity extends BaseActivity {
	//--------------------------------------------------------------------------
	// Event Handler
	//--------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_common);

		// The fragment is added only on first creation, because after a re-creation the fragment
		// manager restores the existing one and adding again would stack a duplicate.
		if (savedInstanceState == null) {
			CloudSelectFragment fragment = CloudSelectFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
