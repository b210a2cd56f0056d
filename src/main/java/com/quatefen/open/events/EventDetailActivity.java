/*
 * Shows the details of one event, picking the detail fragment from the service type extra, and
 * provides a bound storage service to that fragment through StorageServiceProvider. The binding is
 * made at the start of onCreate and released in onDestroy. When no storage service resolves the
 * activity closes, while a missing id or service type makes onCreate throw.
 */
package com.quatefen.open.events;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.service.StorageServiceProvider;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.types.CalendarSource;
import com.pasonatquila.pasonamypage.R;

/**
 * イベント詳細を表示するアクティビティ。
 */
public class EventDetailActivity extends BaseActivity implements StorageServiceProvider {
	/** ストレージサービス */
    private IStorageService storageService = null;
    /** Whether bindService was called for serviceConnection */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs asynchronously after bindService, so storageService is null until then and
            // again after a disconnect.
            storageService = IStorageService.StorageServiceStub.asInterface(service);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            storageService = null;
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Service binding
        Intent serviceIntent = createStorageServiceIntent();
        if (serviceIntent == null) {
            finish();
            return;
        }
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;

        setContentView(R.layout.activity_common);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    	Intent intent = getIntent();
    	Bundle args = intent == null ? null : intent.getExtras();
    	// The selected date is optional and passes through as null when absent.
    	Long id = args != null && args.containsKey("id") ? args.getLong("id") : null;
    	Long selectedDate = args != null && args.containsKey("selected_date") ? args.getLong("selected_date") : null;
    	String serviceType = args != null && args.containsKey("service_type") ? args.getString("service_type") : null;

    	if (id == null || TextUtils.isEmpty(serviceType)) {
    		// Missing arguments are treated as a programming error and crash the activity instead
    		// of closing it as a missing service does.
    		throw new IllegalStateException(String.format("You must specify the %s and %s.", "id", "service_type"));
    	}
    	// The fragment is added only on first creation, since after recreation the fragment
    	// manager already holds it.
    	if (savedInstanceState == null) {
    		BaseFragment fragment = null;
    		// Service type "google" opens the Google Calendar fragment, the work-time calendar
    		// source opens EventDetailFragment2, and any other value falls back to
    		// EventDetailFragment.
    		if ("google".equals(serviceType)) {
    			// Google Calendarイベント
    			fragment = GoogleEventDetailFragment.newInstance(id, selectedDate);
    		} else if (serviceType != null && CalendarSource.WORK_TIME.value().equals(serviceType)) {
    			// Pasona出勤簿予定
    			fragment = EventDetailFragment2.newInstance(id, selectedDate);
    		} else {
    			// Jorteイベントなど
    			fragment = EventDetailFragment.newInstance(id, selectedDate);
    		}
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
    }

    /**
     * DBサービスを利用するためのIntentを作成して返す
     * @return Intent
     */
    private Intent createStorageServiceIntent() {
        final Intent intent = new Intent(IStorageService.class.getName());
        final ResolveInfo resolveInfo = AppUtils.selectResolveInfo(this, getPackageManager().queryIntentServices(intent, 0));
        if (resolveInfo == null) {
            return null;
        }

        // The resolved service's class name is combined with this app's package to make the intent
        // explicit; null comes back when AppUtils selects no service.
        final String packageName = resolveInfo.serviceInfo.name;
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
	public IStorageService getStorageService() {
		return storageService;
	}

}
