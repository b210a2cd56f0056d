/*
 * Chooses and hosts the editor fragment for a new or existing event, and gives editors access to
 * storage and image services through the provider interfaces. onCreate binds both services when
 * they resolve and works out the entry kind and calendar from the extras. It then picks an editor
 * by whether an id is present, whether the event is a Google one, and by kind. Editors call back
 * through ViewEventListener to swap in another editor, and while resumed a bus subscriber waits
 * for a saved Event to schedule a sync and close.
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

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.service.ImageServiceProvider;
import com.quatefen.open.service.StorageServiceProvider;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.util.DispatcherProvider;
import com.pasonatquila.pasonamypage.R;

/**
 * イベントを編集するアクティビティ。
 */
public class EventEditActivity extends BaseActivity implements EventEditorBase.ViewEventListener, ImageServiceProvider, StorageServiceProvider {
	/** ストレージサービス */
    private IStorageService storageService = null;
    /** Whether bindService was called for each connection */
    private boolean storageServiceBound = false;
    /**
     * Each bound flag is set only when its bindService call was made, so onDestroy unbinds just
     * those connections.
     */
    private boolean imageServiceBound = false;
    private ServiceConnection storageServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            storageService = IStorageService.StorageServiceStub.asInterface(service);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            storageService = null;
        }
    };
    /** 保存完了検知リスナ */
    private DispatcherProvider.Callback saveListener = new DispatcherProvider.Callback() {
    	// This listener is registered in onResume and unregistered in onPause, so a save event is
    	// handled only while the activity is in the foreground; 3000 is the delay argument handed
    	// to SyncScheduler.
    	@SuppressWarnings("unused")
		@com.google.common.eventbus.Subscribe
        public void sub(QuatefenContract.Event aEvent) {
    		//同期を予約
    		SyncScheduler.scheduleSyncAfter(EventEditActivity.this, 3000);
    		// 終了
    		finish();
    	}
    };

    /** 画像サービス */
    private IImageService imageService = null;
    private ServiceConnection imageServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            imageService = IImageService.ImageServiceStub.asInterface(service);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            imageService = null;
        }
    };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Service binding
        Intent serviceIntent = createStorageServiceIntent();
        // Unlike the detail and comment screens, a missing service does not close this one; the
        // matching getter just keeps returning null.
        if (serviceIntent != null) {
        	bindService(serviceIntent, storageServiceConnection, Context.BIND_AUTO_CREATE);
        	storageServiceBound = true;
        }
        serviceIntent = createImageServiceIntent();
        if (serviceIntent != null) {
        	bindService(serviceIntent, imageServiceConnection, Context.BIND_AUTO_CREATE);
        	imageServiceBound = true;
        }
        
        setContentView(R.layout.activity_common);

    	Intent intent = getIntent();
    	Bundle args = intent == null ? null : intent.getExtras();
    	Long id = args != null && args.containsKey("id") ? args.getLong("id") : null;
    	Long selectedDate = args != null && args.containsKey("selected_date") ? args.getLong("selected_date") : null;
    	Integer pasonaDay = args != null && args.containsKey("pasona_day") ? Integer.valueOf(args.getInt("pasona_day")) : null;
    	/** デフォルトのイベント情報 */
    	ViewEvent event = args != null && args.containsKey("arg_event_base") ? (ViewEvent)args.getParcelable("arg_event_base") : null;
    	// Kind is resolved in order: the arg_event_kind extra, then the passed event's kind, then
    	// SCHEDULE, so kind is never null past the default below.
    	EntryKind kind = EntryKind.valueOfSelf(args == null ? null : args.getString("arg_event_kind"));
    	if (kind == null && event != null && event.kind != null) {
    		kind = EntryKind.valueOfSelf(event.kind);
    	}
    	if (kind == null) {
    		// デフォルトの編集種別はSCHEDULE
    		kind = EntryKind.SCHEDULE;
    	}
    	CalendarId calendarId = args != null && args.containsKey("calendar_id") ? (CalendarId)args.getParcelable("calendar_id") : null;
    	// Without a calendar_id extra, the editable calendar for the kind is looked up; the check
    	// below covers a null result.
    	if (calendarId == null) {
    		// デフォルトのカレンダーを読み込み
    		calendarId = CalendarHelper.findEditableCalendar(this, kind);
    	}
    	String serviceType = args != null && args.containsKey("service_type") ? args.getString("service_type") : null;

    	// Work-time entries need neither. Every other kind needs a calendar, or both an id and a
    	// service type, or onCreate throws; for example, a schedule with no calendar found, an id
    	// set and an empty service type throws.
    	if (!EntryKind.WORK_TIME.equals(kind) && calendarId == null && (id == null || TextUtils.isEmpty(serviceType))) {
    		throw new IllegalStateException(String.format("%s specified, or you need to specify the %s and %s.", "calendar_id", "id", "service_type"));
    	}
    	if (savedInstanceState == null) {
    		EventEditorBase fragment = null;
    		// An id means an existing event. Service type "google" opens the Google editor
    		// whatever the kind; otherwise the kind picks the editor, and work time uses the
    		// pasona_day extra, which may be null.
    		if (id != null) {
    			// 既存イベント
    			if ("google".equals(serviceType)) {
    				// Google Calendarイベント
    				fragment = GoogleEventEditFragment.newInstance(id, selectedDate, event);
	    		} else {
	    			switch (kind) {
	    			case SCHEDULE:
	    			case TASK:
		    			// Jorteイベントなど
		    			fragment = EventEditFragment2.newInstance(id, selectedDate, event);
		    			break;
	    			case DIARY:
		    			// Jorteことノート
		    			fragment = EventDiaryEditFragment.newInstance(id, event);
		                break;
	    			case WORK_TIME:
	    				// Pasona出勤簿
	    				fragment = PasonaWorkTimeFragment.newInstanceForDay(pasonaDay);
	    				break;
	    			// Any other kind finishes without adding a fragment, here and in the new-event
	    			// switch below.
	    			default:
	    				// 未対応の種別はイベント編集できない
	    				finish();
	    				return;
	    			}
	    		}
    		} else {
    			// 新規イベント
    			if (calendarId != null && calendarId.isGoogle()) {
    				// Google Calendarイベント
    				fragment = GoogleEventEditFragment.newInstanceForCalendar(calendarId, event);
	    		} else {
	    			// For a new event, a Google calendar has already taken the branch above.
	    			// Otherwise the kind decides, and calendarId can be null here only for
	    			// work-time entries, which do not use it.
	    			switch (kind) {
	    			case SCHEDULE:
	    			case TASK:
		    			// Jorteイベントなど
		    			fragment = EventEditFragment2.newInstance(calendarId, kind, event);
		    			break;
	    			case DIARY:
		    			// Jorteことノート
		    			fragment = EventDiaryEditFragment.newInstance(calendarId, event);
		                break;
	    			case WORK_TIME:
	    				// Pasona出勤簿
	    				fragment = PasonaWorkTimeFragment.newInstanceToday();
	    				break;
	    			default:
	    				// 未対応の種別はイベント編集できない
	    				finish();
	    				return;
	    			}
	    		}
    		}
			// Reached only with a fragment chosen, since every unsupported kind returned above.
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.container, fragment).commit();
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

        final String packageName = resolveInfo.serviceInfo.name;
        intent.setComponent(new ComponentName(this, packageName));
        return intent;
    }

    /**
     * 画像サービスを利用するためのIntentを作成して返す
     * @return Intent
     */
    private Intent createImageServiceIntent() {
        final Intent intent = new Intent(IImageService.class.getName());
        final ResolveInfo resolveInfo = AppUtils.selectResolveInfo(this, getPackageManager().queryIntentServices(intent, 0));
        if (resolveInfo == null) {
            return null;
        }

        final String packageName = resolveInfo.serviceInfo.name;
        intent.setComponent(new ComponentName(this, packageName));
        return intent;
    }

    @Override
    protected void onDestroy() {
    	// The flags are checked separately because either service may have failed to resolve in
    	// onCreate.
    	if (storageServiceBound) {
    		unbindService(storageServiceConnection);
    	}
    	if (imageServiceBound) {
    		unbindService(imageServiceConnection);
    	}
    	super.onDestroy();
    }

	@Override
	protected void onResume() {
		super.onResume();
		registerEventListener(saveListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterEventListener(saveListener);
	}
	
	/**
	 * フラグメント遷移を実行
	 * @param fragment フラグメント
	 */
	protected void showFragment(EventEditorBase fragment) {
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Replace removes the current editor from the container. No back stack entry is added, so
		// Back leaves the activity rather than returning to the previous editor.
		transaction.replace(R.id.container, fragment);
		// フェードで遷移
		transaction.setTransition(4099);
		transaction.commit();
	}

	@Override
	public IStorageService getStorageService() {
		return storageService;
	}

	@Override
	public IImageService getImageService() {
		return imageService;
	}

	@Override
	public void onEventSelected(CalendarId editingCalendarId, ViewEvent aEventNew) {
		// An empty kind, or one that valueOfSelf maps to null, falls back to SCHEDULE. Only
		// schedule, task and diary get a new editor; any other kind, work time included, closes
		// the activity.
		EntryKind kind = TextUtils.isEmpty(aEventNew.kind) ? null : EntryKind.valueOfSelf(aEventNew.kind);
		if (kind == null) {
    		// デフォルトの編集種別はSCHEDULE
    		kind = EntryKind.SCHEDULE;
    	}
		switch (kind) {
		case SCHEDULE:
		case TASK:
			// Jorteイベントなど
			showFragment(EventEditFragment2.newInstance(editingCalendarId, kind, aEventNew));
			break;
		case DIARY:
			// Jorteことノート
			showFragment(EventDiaryEditFragment.newInstance(editingCalendarId, aEventNew));
            break;
		default:
			// 未対応の種別はイベント編集できない
			finish();
			return;
		}
	}

	@Override
	public void onEventChanged(CalendarId editingCalendarId, ViewEvent aEventNew) {
		// Day and minute fields are recomputed first for any begin or end time of 1440 minutes or
		// more. The Google editor is then used whatever the event's kind.
		normalizeAllDayTimes(aEventNew);
		GoogleEventEditFragment fragment = GoogleEventEditFragment.newInstanceForCalendar(editingCalendarId, aEventNew);
		showFragment(fragment);
	}

	private void normalizeAllDayTimes(ViewEvent event) {
		ViewTime begin = event.getBeginTime();
		if (begin != null) {
			// 1440 minutes is one full day, and smaller or null values leave the event's fields
			// untouched. For 1450 the fields become hour 24, minute 10, and beginDay and beginMin
			// are read from cTime only after toMillis(false) has run.
			if (begin.minutes != null && begin.minutes >= 1440) {
				// 終日の場合の分調整
				CalendarTime cTime = new CalendarTime(begin.timeZone);
				cTime.setFields(
						0,
						begin.minutes % 60,
						begin.minutes / 60,
						begin.day,
						begin.month - 1,
						begin.year);
				cTime.toMillis(false);
				event.beginDay = cTime.getJulianDay();
				event.beginMin = cTime.minute + cTime.hour * 60;
			}
		}
		ViewTime end = event.getEndTime();
		if (end != null) {
			// Same adjustment as for the begin time, writing endDay and endMin.
			if (end.minutes != null && end.minutes >= 1440) {
				// 終日の場合の分調整
				CalendarTime cTime = new CalendarTime(end.timeZone);
				cTime.setFields(
						0,
						end.minutes % 60,
						end.minutes / 60,
						end.day,
						end.month - 1,
						end.year);
				cTime.toMillis(false);
				event.endDay = cTime.getJulianDay();
				event.endMin = cTime.minute + cTime.hour * 60;
			}
		}
	}

}
