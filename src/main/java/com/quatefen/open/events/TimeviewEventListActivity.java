/*
 * Hosts one event list fragment, chosen by the type passed in the launching intent, and refreshes
 * it while the screen is in front. onCreate reads "arg_event_list_type". It closes the screen
 * unless the type is TASK or IMPORTANT, and on first creation adds an EventListFragment3 to the
 * container. Between onResume and onPause a broadcast receiver listens for three change actions
 * and hands a fresh ViewOptions to the fragment currently in the container.
 */
package com.quatefen.open.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.define.EventType;
import com.quatefen.sdk_common.ValueUtils;
import com.pasonatquila.pasonamypage.R;

/**
 * 単項目リスト表示画面
 */
public class TimeviewEventListActivity extends BaseActivity {
	/**
	 * Registered only between onResume and onPause; the instanceof check skips the call when the
	 * container holds another fragment or none.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent == null ? null : intent.getAction();
			Fragment f = getCurrentFragment();
			if ((f instanceof EventListFragment3) && (
					"com.quatefen.open.action.EVENT_CHANGED".equals(action) ||
							"com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD".equals(action) ||
							"com.quatefen.open.action.FULL_REFRESH".equals(action))) {
				((EventListFragment3)f).onOptionsChanged(new ViewOptions());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		getWindow().setLayout(-1, -1);

		Intent intent = getIntent();
		Bundle args = intent == null ? null : intent.getExtras();
		// An absent key passes null to valueOfSelf; a null or other type closes the screen before
		// any fragment is added.
		EventType type = EventType.valueOfSelf(args != null && args.containsKey("arg_event_list_type") ? args.getInt("arg_event_list_type") : null);
		if (type == null || !ValueUtils.containsAny(type, EventType.TASK, EventType.IMPORTANT)) {
			// イベント種別が正しくない
			finish();
			return;
		}

		// After recreation the fragment manager puts the existing EventListFragment3 back, so a
		// new one is added only on first launch.
		if (savedInstanceState == null) {
			EventListFragment3 f = EventListFragment3.newInstance(this, type);

			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			trans.add(R.id.container, f);
			trans.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quatefen.open.action.FULL_REFRESH");
		filter.addAction("com.quatefen.open.action.EVENT_CHANGED");
		filter.addAction("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must mirror registerReceiver in onResume, because each resume registers the same
		// receiver again.
		unregisterReceiver(receiver);
	}

	protected Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}
}
