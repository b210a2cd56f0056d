/*
 * Loads task entries into an ordered set of list items and shows them under a task caption header.
 * refresh starts a replace task that reads task events, capped by the display_setting_todo_count
 * setting when appending more. The task reports whether more rows exist, how many were left out,
 * and the entry kind used for that extra line. When it finishes, this adapter is handed to the
 * parent if the parent implements AdapterConsumer. The parent also receives the show-tasks and
 * display-settings callbacks.
 */
package com.quatefen.open.view.section;

import com.quatefen.open.util.ToolbarBinder;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatefen.open.EventLoader;
import com.quatefen.open.EventManager;
import com.quatefen.open.define.DisplayCountLimit;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.AdapterConsumer;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.open.view.adapter.RefillAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;
import com.quatefen.sdk_ui.view.refill.eventlist.SortableItem;
import com.pasonatquila.pasonamypage.R;

import java.util.LinkedHashSet;
import java.util.Set;

public class TaskListAdapter extends RefillAdapter
		implements RowAdapter, SectionIndexAdapter, AdapterAttachable, Refreshable {

	/**
	 * One lock object shared by every instance of this class and returned from each task's
	 * getLock.
	 */
	static final Object LOADER_KEY = new Object();

	private int sectionCount = 0;
	/**
	 * Fixed at construction; it is passed to each task, and when false, loadCalendarSets does
	 * nothing.
	 */
	private final boolean autoRefresh;

	/**
	 * Convenience constructor with auto refresh turned on.
	 */
	public TaskListAdapter(Context context) {
		this(context, true);
	}

	public TaskListAdapter(Context context, boolean autoRefresh) {
		super(context);
		this.autoRefresh = autoRefresh;
	}

	@Override
	protected EventManager getSettings() {
		return EventManager.getInstance(EventManager.ManagerScope.TIMEVIEW);
	}

	@Override
	public boolean isRowEnabled(int at) {
		// The position is ignored: every row is enabled once the adapter has any rows.
		return (getCount() > 0);
	}

	@Override
	public RowType getRowType(int at) {
		return RowType.CAPTION;
	}

	@Override
	public long getHeaderId(int at) {
		// Every position shares one header id taken from this instance's hash code.
		return hashCode();
	}

	@Override
	public View getHeaderView(int position, View rowView, ViewGroup parent) {
		// 初回はレイアウトを生成する.
		if (rowView == null) {
			// Inflated only when no row view is passed in for reuse; a reused view only has its
			// title and toolbar rebound below.
			rowView = getInflater().inflate(SectionViews.getSectionLayoutId(), null);
		}

		// セクションのタイトルを設定する.
		TextView title = (TextView) rowView.findViewById(R.id.section_title);
		if (title != null) title.setText(R.string.task);
		ToolbarBinder.bindDefault(rowView);
		return rowView;
	}

	@Override
	public void refresh() {
		// While a load is running, the call only marks a pending reload and returns; otherwise
		// startLoading runs before the task is created.
		if(this.isLoading()) {
			markPendingReload();
			return;
		}
		startLoading();

		// The parent is read now, on the calling thread, and this captured value is used when the
		// task completes.
		final AdapterConsumer consumer = (getAdapter() instanceof AdapterConsumer ? (AdapterConsumer)getAdapter() : null);
		new ReplaceTask(getContext2(), this, isAutoRefresh(), true) {
			private boolean more = false;
			// These belong to this one task: size is the number of matching rows and hidden is how
			// many of them were not loaded.
			private int size = 0, hidden = 0;

			@Override
			protected Object getLock() {
				return LOADER_KEY;
			}

			@Override
			protected Set<SortableItem> loadRefills(Context context) {
				// Insertion order keeps the newest-first order of the query; items equal under
				// equals are kept only once.
				Set<SortableItem> items = new LinkedHashSet<>();
				DisplayCountLimit limit = DisplayCountLimit.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_todo_count"));
				// A limit of 0 returns an empty set, and hasHeader reports false for the same
				// setting.
				if(limit.value() == 0) {
					return items;
				}
				EventLoader loader = new EventLoader(context);
				EventRepository.QueryBuilder<?> builder = loader.createQueryBuilder();
				builder.orderByNames(EntryKind.TASK.value());
				builder.setRecurring(true);
				EventRepository.Selection selection = builder.buildSelection(context);

				EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
				Uri uri = dao.getIgnoreTimelineUri();
				// Only an append-more pass with a finite limit is capped; otherwise every matching
				// row is loaded.
				if(isAppendMore() && !DisplayCountLimit.ALL.equals(limit)) {
					Uri.Builder uriBuilder = uri.buildUpon();
					if(isAppendMore() && !DisplayCountLimit.ALL.equals(limit)) {
						uriBuilder.appendQueryParameter("limit", String.valueOf(limit.value()));
					}

					Cursor countCursor = null;
					try {
						// Counts every matching row without the cap, to fill size and more.
						countCursor = dao.query(context, uri, selection.selection, selection.selectionArgs, null);
						if(countCursor != null) {
							size = countCursor.getCount();
							more = size > limit.value();
						}
					} finally {
						if(countCursor != null && !countCursor.isClosed()) {
							countCursor.close();
						}
					}

					EntityCursor<EventData> cursor = null;
					try {
						cursor = dao.query(context, uriBuilder.build(), selection.selection, selection.selectionArgs, "events._id DESC");
						while(cursor != null && cursor.moveToNext()) {
							items.add(new EventItem(cursor.getEntity()));
						}
					} finally {
						if(cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}

				} else {
					EntityCursor<EventData> cursor = null;
					try {
						cursor = dao.query(context, uri, selection.selection, selection.selectionArgs, "events._id DESC");
						while(cursor != null && cursor.moveToNext()) {
							items.add(new EventItem(cursor.getEntity()));
						}
					} finally {
						if(cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}

					// On the uncapped path, size equals the number of items, so hidden ends up 0.
					size = items.size();
				}

				// Example: 25 matching rows with a limit of 10 load 10 items, so hidden is 15, and
				// more is true since 25 > 10.
				hidden = size - items.size();
				return items;
			}

			@Override
			public boolean hasHeader() {
				// Reads the setting again on each call, so it reflects the current value rather
				// than the one loadRefills used.
				DisplayCountLimit limit = DisplayCountLimit.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_todo_count"));
				return (limit.value() != 0);
			}

			@Override
			public boolean hasExtraItems() {
				return more;
			}

			@Override
			public int getExtraCount() {
				// Zero unless the capped path ran.
				return hidden;
			}

			@Override
			public EntryKind getExtraHeader() {
				return EntryKind.TASK;
			}

			@Override
			protected void onPostExecute(Set<SortableItem> items) {
				super.onPostExecute(items);
				// Runs after the base class has handled the loaded items.
				if(consumer != null) consumer.attachAdapter(getOwner());
			}
		}.execute();
	}

	public int getSectionCount() {
		return sectionCount;
	}

	@Override
	public void setPosition(int at) {
		this.sectionCount = at;
	}

	protected boolean isAutoRefresh() {
		return autoRefresh;
	}

	@Override
	protected void loadCalendarSets() {
		// When auto refresh is off, this adapter never asks the parent to show tasks.
		if(!isAutoRefresh()) {
			return;
		}
		BaseAdapter adapter = getAdapter();
		if(adapter instanceof ViewCallbacks.RefreshListener) {
			((ViewCallbacks.RefreshListener)adapter).showTasks();
		}
	}

	@Override
	protected void onSettingClick() {
		BaseAdapter adapter = getAdapter();
		if(adapter instanceof ViewCallbacks.RefreshListener) {
			((ViewCallbacks.RefreshListener)adapter).openDisplaySettings();
		}
	}

	@Override
	protected Integer getEventColor(EventData event) {
		// Task rows get no event color.
		return null;
	}

	@Override
	protected void endUpdate() {
	}

	@Override
	protected boolean isWithDate() {
		return true;
	}

	@Override
	protected boolean isWithMonth() {
		return true;
	}

	@Override
	public boolean onLongClick(View view) {
		// Long clicks are not consumed.
		return false;
	}
}
