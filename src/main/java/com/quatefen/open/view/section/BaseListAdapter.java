/*
 * Turns user actions from section list rows and headers into screen launches on behalf of the
 * Fragment the adapter is attached to, and scrolls the list header view to a position. Each
 * callback first reads the Fragment set by setFragment and returns silently when it is null or has
 * no activity, so nothing runs before setFragment is called. Event details, event lists, the
 * editor and display settings are started through the Fragment with startActivityForResult, so
 * their results come back to that Fragment under request codes 19, 4 or 30. Links are opened with
 * plain startActivity instead.
 */
package com.quatefen.open.view.section;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.SectionIndexer;

import com.quatefen.open.command.ActionRequest;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.EventType;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.events.TimeviewEventListActivity;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.init.DisplaySettingActivity;
import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.open.util.ListViewHelper;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.view.adapter.HeaderViewAware;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.model.CalendarSystem;
import com.quatefen.sdk_common.types.CalendarSource;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.pasonatquila.pasonamypage.R;

/**
 * セクション表示で利用する様々な共通関数などを実装。
 *
 */
public abstract class BaseListAdapter extends SectionAdapter implements SectionIndexer, RowAdapter,
		ViewCallbacks.CalendarSelectListener, ViewCallbacks.EventActionListener, ViewCallbacks.DualActionListener,
		ViewCallbacks.RefreshListener, HeaderViewAware {
	/** リストアダプタの呼び出し元Fragment */
	private Fragment fragment = null;
	/** リストアダプタのヘッダビュー */
	private View anchorView = null;

	public BaseListAdapter(Context context)
    {
        super(context);
    }

	/**
	 * リストアダプタの呼び出し元Fragment をセットする
	 * @param fragment Fragment インスタンス
	 */
	public void setFragment(Fragment fragment) {
		// Every action callback below depends on this reference; until it is set they all return
		// without doing anything.
		this.fragment = fragment;
	}

	/**
	 * リストアダプタの呼び出し元Fragment を取得する
	 * @return Fragment インスタンス
	 */
	public final Fragment getFragment() {
		return fragment;
	}

	@Override
	public void setHeaderView(View anchorView) {
		// Kept only for enableFlag and disableFlag, which pass it to the list scroll helpers.
		this.anchorView = anchorView;
	}

	public final View getAnchorView() {
		return anchorView;
	}

	@Override
	public void onEventAction(long id, String serviceType, Long selectedDate, Long endMillis, EventData eventData)
	{
		// Opens event details under request code 19. Only the id, the service type and, when
		// non-null, the selected date go into the intent, so the detail screen has to find the
		// event by id.
		Fragment fragment = getFragment();
		FragmentActivity activity = fragment == null ? null : fragment.getActivity();
		if (fragment == null || activity == null)
		{
			// fragment is deactivated.
			return;
		}

		Intent intent = new Intent(activity, EventDetailActivity.class);
		intent.putExtra("service_type", serviceType);
		intent.putExtra("id", id);
		if (selectedDate != null)
		{
			intent.putExtra("selected_date", selectedDate);
		}
		fragment.startActivityForResult(intent, 19);
	}
	
	@Override
	public void onPasonaEventAction(QuatefenContract.PasonaEvent event)
	{
		// Uses the same detail screen and request code as the id-based overload. The service type
		// is always the work-time value from PasonaEventUtils, and the event's row id is sent as
		// the id.
		Fragment fragment = getFragment();
		FragmentActivity activity = fragment == null ? null : fragment.getActivity();
		if (fragment == null || activity == null)
		{
			// fragment is deactivated.
			return;
		}
		
		Intent intent = new Intent(activity, EventDetailActivity.class);
		intent.putExtra("id", event.rowId);
		intent.putExtra("service_type", PasonaEventUtils.getWorkTimeValue());
		
		fragment.startActivityForResult(intent, 19);
	}

	@Override
	public void onEventLinkAction(EventLink eventUrl) {
		Fragment fragment = getFragment();
		if (fragment == null || fragment.getActivity() == null) {
			// fragment is deactivated.
			return;
		}
        // A non-empty URL takes priority and is wrapped by buildSsoUrl together with the link type
        // before it is opened. The address branch is tried only when the URL is empty.
        String uriString = eventUrl.getUrl();
        if (!TextUtils.isEmpty(uriString)) {
            String ssoUrl = PasonaSessionHelper.getInstance().buildSsoUrl(getContext(), uriString, eventUrl.getLinkType());
            Uri uri = Uri.parse(ssoUrl);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);

                // A missing handler app is logged rather than thrown, so tapping a link that no
                // app can open does nothing visible.
                try {
                    getFragment().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("ActivityNotFound", "No activity found for URL:" + uriString);
                    e.printStackTrace();
                }
            }
        } else if (eventUrl.getLinkType() == -3 && !TextUtils.isEmpty(eventUrl.getAddress())) {
            // マップの場合はGoogleMapsアプリを起動
            // URI:geo:0,0?q=<address>
            Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(eventUrl.getAddress()));
            if (uri != null) {
                // The address is percent-encoded with Uri.encode so that spaces and symbols stay
                // one query value. The intent is pinned to the maps package, so if that app is
                // absent the exception is caught and logged rather than another app being offered.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.google.android.apps.maps");

                try {
                    getFragment().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("ActivityNotFound", "No activity found for URI:" + uri);
                    e.printStackTrace();
                }
            }
        }
	}

	@Override
	public void onEventAction(int julianDay, EntryKind kind) {
		Fragment fragment = getFragment();
		FragmentActivity activity = fragment == null ? null : fragment.getActivity();
		
		if (fragment == null || activity == null)
		{
			// fragment is deactivated.
			return;
		}

		// 予定追加
		CalendarId calendarId = CalendarHelper.findEditableCalendar(activity, kind);
		// A missing calendar and a calendar without calendarValue are both treated as not
		// editable, and show an error dialog instead of opening the editor.
		if (calendarId == null || calendarId.calendarValue == null) {
			ActivityUtils.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
					.setTitleId(R.string.permissions__error_title)
					.setMessage(activity.getString(R.string.permissions__error_event_creatable, activity.getString(R.string.calendar)))
					.setPositiveButton(R.string.ok)));
		} else {
			Intent intent = new Intent(activity, EventEditActivity.class);
			// The template event carries the chosen calendar, the kind, the Gregorian scheme, the
			// app's event source and the default time zone. For TASK the begin day stays unset, so
			// a new task starts without a date.
			ViewEvent item = new ViewEvent();
			item.calendarId = calendarId.calendarValue;
			item.kind = kind.value();
			if(!EntryKind.TASK.equals(kind))
			{
				// tasks以外は開始日を設定
				item.beginDay = julianDay;
			}
			item.colorScheme = CalendarSystem.GREGORIAN.value();
			item.type = CalendarSource.QUATEFEN_EVENTS.value();
			item.beginTz = CalendarTime.getDefaultZoneId();

			intent.putExtra("calendar_id", calendarId);
			intent.putExtra("arg_event_base", item);
			intent.putExtra("arg_event_kind", kind.value());
			fragment.startActivityForResult(intent, 4);
		}
	}
	
	@Override
	public void onCalendarSelected(CalendarId calendarId) {
		Fragment fragment = getFragment();
		FragmentActivity activity = fragment == null ? null : fragment.getActivity();
		if (fragment == null || activity == null) {
			// fragment is deactivated.
			return;
		}
		
		// Only Fragments implementing ActionRequest.ActionListener react; for any other Fragment,
		// selecting a calendar is ignored.
		if (fragment instanceof ActionRequest.ActionListener) {
			((ActionRequest.ActionListener)fragment).onAction(new ActionRequest(ActionRequest.ActionType.SHOW_CALENDAR_EVENT_LIST, calendarId));
		}
	}
	
	@Override
	public void showImportantEvents() {
		Fragment fragment = getFragment();
		FragmentActivity activity = fragment == null ? null : fragment.getActivity();
		if (fragment == null || activity == null) {
			// fragment is deactivated.
			return;
		}
		
		// Both list screens share TimeviewEventListActivity and differ only in the
		// arg_event_list_type extra: IMPORTANT here and TASK in showTasks.
		Intent intent = new Intent(getContext(), TimeviewEventListActivity.class);
		intent.putExtra("arg_event_list_type", EventType.IMPORTANT.value());
		fragment.startActivityForResult(intent, 19);
	}
	
	@Override
	public void showTasks() {
		Fragment fragment = getFragment();
		FragmentActivity activity = fragment == null ? null : fragment.getActivity();
		if (fragment == null || activity == null) {
			// fragment is deactivated.
			return;
		}
		
		Intent intent = new Intent(getContext(), TimeviewEventListActivity.class);
		intent.putExtra("arg_event_list_type", EventType.TASK.value());
		fragment.startActivityForResult(intent, 19);
	}
	
	@Override
	public void openDisplaySettings() {
		Fragment fragment = getFragment();
		FragmentActivity activity = fragment == null ? null : fragment.getActivity();
		
		if (fragment == null || activity == null)
		{
			// fragment is deactivated.
			return;
		}
		
		Intent intent = new Intent(activity, DisplaySettingActivity.class);
		// Display settings return under request code 30, separate from the 19 used by the detail
		// and list screens.
		fragment.startActivityForResult(intent, 30);
	}

    protected void enableFlag(int position) {
		// Smoothly scrolls the anchor view's list to position. Any exception from the helper is
		// swallowed, so a failed scroll never reaches the caller.
		try {
			ListViewHelper.smoothScrollToPosition(getAnchorView(), position);
		} catch (Exception e) {
			// ignore
		}
    }

    protected void disableFlag(int position) {
		// Unlike enableFlag, this jumps straight to position with setSelection, without animation,
		// and drops exceptions in the same way.
		try {
			ListViewHelper.setSelection(getAnchorView(), position);
		} catch (Exception e) {
			// ignore
		}
    }
}
