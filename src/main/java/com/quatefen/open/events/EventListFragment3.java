/*
 * Shows one sticky-header list of either tasks or important events, picked by the EventType given
 * to newInstance. onCreateView reads that type back, first from saved state and otherwise from the
 * arguments, and builds an EventListAdapter that wraps a single section adapter. It stores that
 * section in adapters at the slot for its AdapterType ordinal. onViewCreated then activates and
 * reloads the sections, onOptionsChangedWithData reloads only the selected one, and onDestroyView
 * releases their cursors. EventListAdapter also handles row callbacks by opening the detail or
 * edit screen, a browser, or a dialog.
 */
package com.quatefen.open.events;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.EventType;
import com.quatefen.open.dialog.NotificationDialogFragment;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.util.CalendarHelper;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SelectedDateAware;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.open.view.section.ImportantAdapter;
import com.quatefen.open.view.section.TaskCursorAdapter;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.util.QuatefenDateUtils;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;
import com.pasonatquila.pasonamypage.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EventListFragment3 extends BaseFragment {
	private static final String TAG = "y";
	/**
	 * The ordinals index adapters: IMPORTANT is slot 0 and TASK is slot 1.
	 */
	public enum AdapterType {
		IMPORTANT, TASK}

	private GestureDetectRelativeLayout gestureLayout;
	private JStickyHeaderListView listView;
	private EventType eventListType;
	/**
	 * One slot per AdapterType; createAdapter fills only the slot for the current list type, so
	 * the other slot stays null and every loop skips nulls.
	 */
	private ListAdapter[] adapters = new ListAdapter[AdapterType.values().length];

	public EventListFragment3() {
	}

	/**
	 * The type's value goes into the arguments in every case, but a title resource only for TASK
	 * and IMPORTANT.
	 */
	public static EventListFragment3 newInstance(Context context, EventType eventListType) {
		Bundle b = new Bundle();
		switch(eventListType) {
			case TASK:
				b.putInt("title", R.string.task );
				break;
			case IMPORTANT:
				b.putInt("title", R.string.important );
				break;
		}
		b.putInt("arg_event_list_type", eventListType.value() );
		EventListFragment3 fragment = new EventListFragment3();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_timeview_event_list, container, false);
		final Bundle b = getArguments();

		gestureLayout = (GestureDetectRelativeLayout) v.findViewById(R.id.gesture_container);
		listView = (JStickyHeaderListView) v.findViewById(R.id.list);

		// Saved state wins over arguments, so a recreated view keeps its type. The type must end
		// up non-null, because createAdapter switches on it.
		eventListType = null;
		if(savedInstanceState != null){
			eventListType = savedInstanceState.containsKey("arg_event_list_type") ? EventType.valueOfSelf(savedInstanceState.getInt("arg_event_list_type")) : null;
		} else if(b != null){
			eventListType = b.containsKey("arg_event_list_type") ? EventType.valueOfSelf(b.getInt("arg_event_list_type")) : null;
		}

		// The adapter must be set here, before onViewCreated, so that updateAdapters finds a
		// SectionAdapter on the list.
		listView.setAdapter(createAdapter(eventListType));
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateAdapters();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Uses the same key as the arguments, so onCreateView's saved-state branch reads it back.
		super.onSaveInstanceState(outState);
		if(eventListType != null) {
			outState.putInt("arg_event_list_type", eventListType.value());
		}
	}

	@Override
	public void onDestroyView() {
		// カーソルの破棄
		for(int i=0; i<adapters.length; i++) {
			// Closes cursors before the view goes away; CursorAdapter.changeCursor(null) closes
			// the old cursor, and CursorReleasable sections release theirs in their own way.
			if(this.adapters[i] instanceof CursorAdapter) {
				((CursorAdapter) this.adapters[i]).changeCursor(null);
			}
			if(this.adapters[i] instanceof CursorReleasable) {
				((CursorReleasable) this.adapters[i]).releaseCursor();
			}
		}
		super.onDestroyView();
	}

	/**
	 * Maps a section kind to the chosen list type: a TASK section is selected only when the list
	 * type is EventType.TASK, and a null section kind is never selected.
	 */
	private boolean isSectionSelected(EventType selectedSectionType, AdapterType sectionType) {
		if(sectionType == null) {
			return false;
		}
		switch(sectionType) {
			case TASK:
				return EventType.TASK.equals(selectedSectionType);
			case IMPORTANT:
				return EventType.IMPORTANT.equals(selectedSectionType);
		}
		return false;
	}

	/**
	 * Throws for any other adapter class; adapters only ever receives the TaskListAdapter and
	 * ImportantListAdapter subclasses, so lookups on it resolve.
	 */
	private AdapterType typeOf(ListAdapter adapter) {
		if(adapter instanceof TaskCursorAdapter) {
			return AdapterType.TASK;
		}
		if(adapter instanceof ImportantAdapter) {
			return AdapterType.IMPORTANT;
		}
		throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
	}

	/**
	 * リストアダプタを作成します。
     */
	private StickyListHeadersAdapter createAdapter(EventType listType) {
		final Context context = getActivity();
		final StickyListHeadersAdapter result;
		EventListAdapter eventsAdapter = new EventListAdapter(context);
		eventsAdapter.setFragment(this);
		// Switching on a null enum throws NullPointerException. A list type other than TASK or
		// IMPORTANT adds no section, leaving an empty container.
		switch (listType) {
			case TASK: {
				TaskListAdapter taskAdapter = new TaskListAdapter(context);
				// The link goes both ways: the section is attached to the container, and the
				// container lists the section.
				taskAdapter.attachAdapter(eventsAdapter);
				eventsAdapter.addAdapter(taskAdapter);
				this.adapters[AdapterType.TASK.ordinal()] = taskAdapter;
				break;
			}
			case IMPORTANT: {
				ImportantListAdapter importantAdapter = new ImportantListAdapter(context);
				importantAdapter.attachAdapter(eventsAdapter);
				eventsAdapter.addAdapter(importantAdapter);
				this.adapters[AdapterType.IMPORTANT.ordinal()] = importantAdapter;
				break;
			}
		}
		result = eventsAdapter;
		return result;
	}

	private void updateAdapters() {
		// Returns quietly when the view is gone or the adapter is not a SectionAdapter.
		StickyListHeadersAdapter adapter = listView == null ? null : listView.getAdapter();
		if(!(adapter instanceof SectionAdapter)){
			return;
		}
		AdapterType[] types = AdapterType.values();
		for(int i=0; i<types.length; i++) {
			// types[i] matches adapters[i] because createAdapter filled the slots by ordinal.
			ListAdapter section = adapters[i];
			if(section == null) {
				continue;
			}
			((SectionAdapter) adapter).setActive(section, isSectionSelected(eventListType, types[i]));
			// The date is set to today before reload, so the reload uses it.
			if(section instanceof SelectedDateAware) {
				((SelectedDateAware) section).setSelectedDate(QuatefenDateUtils.getTodayJulianDay());
			}
			if(section instanceof ListLifecycle) {
				((ListLifecycle) section).reload();
			}
			// A ListLifecycle section gets both reload and onResume; refresh runs only for a
			// section without ListLifecycle.
			if(section instanceof ListLifecycle) {
				((ListLifecycle) section).onResume();
			} else if(section instanceof Refreshable) {
				((Refreshable) section).refresh();
			}
		}
		((SectionAdapter) adapter).notifyDataSetChanged();
	}

	@Override
	public void onOptionsChangedWithData(ViewOptions options, ThemeSource themeSource) {
		super.onOptionsChangedWithData(options, themeSource);
		// Only the selected section reacts. Exactly one of reload, onActionComplete or refresh
		// runs, and the first interface that matches wins.
		for(ListAdapter section : adapters) {
			if (section == null) {
				continue;
			}
			if(isSectionSelected(eventListType, typeOf(section))) {
				// Today's date is set before the reload, as in updateAdapters.
				if(section instanceof SelectedDateAware) {
					((SelectedDateAware) section).setSelectedDate(QuatefenDateUtils.getTodayJulianDay());
				}
				if(section instanceof ListLifecycle) {
					((ListLifecycle) section).reload();
				} else if(section instanceof ActionCompletable) {
					((ActionCompletable) section).onActionComplete();
				} else if(section instanceof Refreshable) {
					((Refreshable) section).refresh();
				}
			}
		}
	}

	/**
	 * Rows in the important list are never selectable.
	 */
	private class ImportantListAdapter extends ImportantAdapter {
		public ImportantListAdapter(Context context) {
			super(context, false);
		}

		@Override
		public boolean isItemSelectable(int position) {
			return false;
		}
	}

	/**
	 * Every task row reports itself disabled.
	 */
	private class TaskListAdapter extends TaskCursorAdapter {
		public TaskListAdapter(Context context) {
			super(context, false);
		}

		@Override
		public boolean isRowEnabled(int i) {
			return false;
		}
	}

	/**
	 * The container for the sections, which also receives their row callbacks; createAdapter sets
	 * the fragment so that the callbacks can start activities and show dialogs.
	 */
	private class EventListAdapter extends SectionAdapter implements ViewCallbacks.MarketNotificationListener, ViewCallbacks.EventActionListener {
		private Fragment fragment = null;

		public EventListAdapter(Context context) {
			super(context);
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}

		public final Fragment getFragment() {
			return this.fragment;
		}

		@Override
		public void onEventAction(long eventId, String serviceType, Long selectedDate, Long instanceTime, EventData instance) {
			// Each callback does nothing when no fragment is set or the fragment is no longer
			// attached to an activity.
			final Fragment fragment = getFragment();
			FragmentActivity context = fragment == null ? null : fragment.getActivity();
			if(fragment == null || context == null) {
				return;
			}
			Intent intent = new Intent(context, EventDetailActivity.class);
			intent.putExtra("service_type", serviceType);
			intent.putExtra("id", eventId);
			if(selectedDate != null) {
				intent.putExtra("selected_date", selectedDate);
			}
			// The result comes back to this fragment's onActivityResult with request code 19.
			fragment.startActivityForResult(intent, 19);
		}

		@Override
		public void onPasonaEventAction(QuatefenContract.PasonaEvent event) {
			final Fragment fragment = getFragment();
			FragmentActivity context = fragment == null ? null : fragment.getActivity();
			if(fragment == null || context == null) {
				return;
			}
			Intent intent = new Intent(context, EventDetailActivity.class);
			intent.putExtra("id", event.rowId);
			// No selected date is passed here; the service type comes from PasonaEventUtils rather
			// than from the caller.
			intent.putExtra("service_type", PasonaEventUtils.getWorkTimeValue());
			fragment.startActivityForResult(intent, 19);
		}

		@Override
		public void onEventLinkAction(EventLink link) {
			// A null URL, or one Uri.parse returns null for, does nothing; a URL that no app can
			// open is logged instead of crashing.
			String url = link.getUrl();
			if (url != null) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					try {
						EventListFragment3.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("ActivityNotFound", "No activity found for URL:" + url);
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onEventAction(int julianDay, EntryKind kind) {
			final Fragment fragment = getFragment();
			FragmentActivity context = fragment == null ? null : fragment.getActivity();
			if(fragment == null || context == null) {
				return;
			}
			// When kind has no editable calendar, an error dialog appears and the editor is not
			// opened.
			CalendarId calendarId = CalendarHelper.findEditableCalendar(context, kind);
			Long editKey = calendarId == null ? null : calendarId.calendarValue;
			if(editKey == null) {
				ActivityUtils.showDialog(context,
						JAlertDialogFragment.newInstance(fragment, -1,
								new JAlertDialogFragment.Builder()
										.setTitleId(R.string.permissions__error_title)
										.setMessage(context.getString(R.string.permissions__error_event_creatable, context.getString(R.string.calendar)))
										.setPositiveButton(R.string.ok)));
				return;
			}
			Intent intent = new Intent(context, NewEditActivity.class);
			// The begin extra is the Julian day turned into milliseconds through
			// QuatefenDateUtils.createTime.
			intent.putExtra("begin", QuatefenDateUtils.createTime(julianDay).toMillis(false));
			intent.putExtra("calendar_id", calendarId);
			fragment.startActivityForResult(intent, 4);
		}

		@Override
		public void onMarketNotification(String pushType, ViewMarketNotification notification) {
			final Fragment fragment = getFragment();
			FragmentActivity context = fragment == null ? null : fragment.getActivity();
			if(fragment == null || context == null) {
				return;
			}
			// The dialog is tied to the fragment, which receives its result.
			ActivityUtils.showDialog(context,
					NotificationDialogFragment.newInstance(fragment, pushType, notification));
		}

		@Override
		public void notifyDataSetChanged() {
			// Gives each section its starting row in the flat list. For example, an important
			// section with 3 rows starts at 0 and a following task section at 3. Here only one
			// slot is filled, so that section starts at 0.
			int position = 0;
			for(ListAdapter adapter : adapters) {
				if(adapter == null) {
					continue;
				}
				if(adapter instanceof SectionIndexAdapter) {
					((SectionIndexAdapter) adapter).setPosition(position);
				}
				position += adapter.getCount();
			}
			super.notifyDataSetChanged();
		}
	}
}
