/*
 * Opens an editor for a new or existing entry and swaps editors as the user moves between them.
 * onCreate takes an optional "begin" time and an entry kind that defaults to SCHEDULE. It also
 * takes a calendar id, falling back to an editable calendar for that kind, and closes the screen
 * if none is found. A Google calendar gets a GoogleEventEditFragment2 and any other calendar an
 * EventEditFragment. The editors call back through ViewEventListener: a selected entry opens an
 * EventEditFragment, and a changed one has its begin fields recomputed and opens a
 * GoogleEventEditFragment2.
 */
package com.quatefen.open.events;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.common.eventbus.Subscribe;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.util.DispatcherProvider;
import com.pasonatquila.pasonamypage.R;

/**
 * 新規登録/編集画面
 */
public class NewEditActivity extends BaseActivity implements EventEditorBase.ViewEventListener {

	/**
	 * Any QuatefenContract.Event posted while this screen is resumed ends editing. A sync is
	 * scheduled with a 3000 delay and the activity closes.
	 */
	private DispatcherProvider.Callback listener = new DispatcherProvider.Callback() {
		@Subscribe
		public void sub(QuatefenContract.Event event) {
			SyncScheduler.scheduleSyncAfter(NewEditActivity.this, 3000);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		
		Intent intent = getIntent();
		Bundle args = intent == null ? null : intent.getExtras();
		// Stays null when "begin" is absent, and is passed to the editor factories as it is.
		Long eventTime = args != null && args.containsKey("begin") ? args.getLong("begin") : null;
		EntryKind eventKind = EntryKind.valueOfSelf(args == null ? null : args.getString("arg_event_kind"));
		if (eventKind == null) {
			eventKind = EntryKind.SCHEDULE;
		}
		CalendarId calendarId = args != null && args.containsKey("calendar_id") ? args.<CalendarId>getParcelable("calendar_id") : null;
		if (calendarId == null) {
			// Reached only when the extras carry no calendar, so an explicit calendar id always
			// wins over this lookup.
			calendarId = CalendarHelper.findEditableCalendar(this, eventKind);
		}
		if (calendarId == null) {
			// カレンダーが見つからない
			finish();
			return;
		}

		// A restored activity already has its editor back in the container, so one is created only
		// on first launch.
		if (savedInstanceState == null) {
			EventEditorBase f;
			if (calendarId.isGoogle()) {
				f = GoogleEventEditFragment2.newInstance(calendarId, eventTime);
			} else {
				f = EventEditFragment.newInstance(calendarId, eventKind, eventTime);
			}

			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction trans = manager.beginTransaction();
			trans.add(R.id.container, f);
			trans.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with unregisterEventListener in onPause, so the listener only reacts to events
		// posted while this screen is in front.
		registerEventListener(listener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterEventListener(listener);
	}

	/**
	 * Uses replace, so the current editor leaves the container; with no back-stack entry, Back
	 * does not return to it.
	 */
	protected void showFragment(EventEditorBase fragment) {
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.container, fragment);
		trans.setTransition(4099);
		trans.commit();
	}

	@Override
	public void onEventSelected(CalendarId calendarId, ViewEvent event) {
		showFragment(EventEditFragment.newInstance(calendarId, event));
	}

	@Override
	public void onEventChanged(CalendarId calendarId, ViewEvent event) {
		updateEventTimes(event);
		showFragment(GoogleEventEditFragment2.newInstance(calendarId, event));
	}

	/**
	 * Leaves the event unchanged when the begin minute count is missing (read as -1) or below
	 * 1440. For example, 1500 minutes gives hour 25 and minute 0 to setFields, and beginTime.month
	 * is lowered by one on the way. After toMillis(false), the Julian day and hour*60+minute are
	 * read back into beginDay and beginMin.
	 */
	private void updateEventTimes(ViewEvent viewEvent) {
		ViewTime beginTime = viewEvent.getBeginTime();
		int viewBeginMinutes = (beginTime == null || beginTime.minutes == null) ? -1 : beginTime.minutes;
		if (viewBeginMinutes >= 1440) {
			CalendarTime beginCalendarTime = new CalendarTime(beginTime.timeZone);
			beginCalendarTime.setFields(0, viewBeginMinutes % 60, viewBeginMinutes / 60, beginTime.day, beginTime.month - 1, beginTime.year);
			beginCalendarTime.toMillis(false);
			viewEvent.beginDay = beginCalendarTime.getJulianDay();
			viewEvent.beginMin = beginCalendarTime.minute + (beginCalendarTime.hour * 60);
		}
	}
}
