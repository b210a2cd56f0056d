/*
 * Hosts a CommentEditFragment for one event and exposes a storage service to it through
 * StorageServiceProvider. The service is bound before anything else in onCreate and unbound in
 * onDestroy. The activity closes when no service resolves or when the calendar id or event id
 * extra is missing; the account id and comment stay optional.
 */
package com.quatefen.open.events;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.service.StorageServiceProvider;
import com.quatefen.sdk_common.AppUtils;
import com.pasonatquila.pasonamypage.R;

/**
 * ユーザコメント編集のアクティビティ。
 */
public class CommentEditActivity extends BaseActivity implements StorageServiceProvider {
	
	/**
	 * Set only by the connection callbacks, so it is null until the asynchronous bind completes
	 * and again after a disconnect; getStorageService can therefore return null.
	 */
	private IStorageService storageService = null;
	/**
	 * Records that bindService was called, so onDestroy unbinds only then and resets the flag.
	 */
	private boolean serviceBound = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			storageService = IStorageService.StorageServiceStub.asInterface(service);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			storageService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Service binding
		final Intent serviceIntent = createStorageServiceIntent();
		if (serviceIntent == null) {
            finish();
            return;
        }
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;

		setContentView(R.layout.activity_common);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		Intent intent = getIntent();
		Bundle args = intent == null ? null : intent.getExtras();
        Long calendarId = args != null && args.containsKey("calendar_id") ? args.getLong("calendar_id") : null;
		Long eventId = args != null && args.containsKey("event_id") ? args.getLong("event_id") : null;
        String userId = args != null && args.containsKey("account_id") ? args.getString("account_id") : null;
		ViewComment comment = args != null && args.containsKey("comment") ? (ViewComment)args.getParcelable("comment") : null;
		
		// This return comes after binding, so the onDestroy that follows finish still releases the
		// binding.
		if (calendarId == null || eventId == null) {
			finish();
			return;
		}

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, CommentEditFragment.newInstance(
				calendarId, eventId, userId, comment
			)).commit();
		}
	}

    /**
     * DBサービスを利用するためのIntentを作成して返す
     * @return Intent
     */
    private Intent createStorageServiceIntent() {
        // The interface name serves as the intent action. AppUtils.selectResolveInfo chooses among
        // the matching services, and null is returned when none is chosen.
        final Intent intent = new Intent(IStorageService.class.getName());
        final ResolveInfo resolveInfo = AppUtils.selectResolveInfo(this, getPackageManager().queryIntentServices(intent, 0));
        if (resolveInfo == null) {
            return null;
        }

        final String packageName = resolveInfo.serviceInfo.name;
        // The chosen service's class name (serviceInfo.name) is paired with this app's own package
        // to make the intent explicit.
        intent.setComponent(new ComponentName(this, packageName));
        return intent;
    }

	@Override
	protected void onDestroy() {
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public IStorageService getStorageService() {
		return storageService;
	}

}
