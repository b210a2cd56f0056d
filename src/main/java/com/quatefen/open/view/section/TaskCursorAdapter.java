/*
 * Loads task entries through a cursor and shows them under a task caption header. refresh runs a
 * background query whose row cap comes from the display_setting_todo_count setting. When that
 * query finishes, this adapter is handed back to the parent adapter if the parent implements
 * AdapterConsumer. The parent also receives the show-tasks and display-settings callbacks. The
 * value passed to setPosition is kept and returned by getSectionCount.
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
import com.quatefen.open.view.adapter.MoreCursorAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.pasonatquila.pasonamypage.R;

public class TaskCursorAdapter extends MoreCursorAdapter
		implements RowAdapter, SectionIndexAdapter, AdapterAttachable, Refreshable {

	/**
	 * One lock object shared by every instance of this class and returned from each loader's
	 * getLock.
	 */
	static final Object LOADER_KEY = new Object();

	private int sectionCount = 0;
	/**
	 * Fixed at construction; it is passed to each loader, and when false, createItemBackground
	 * does nothing.
	 */
	private final boolean autoRefresh;

	public TaskCursorAdapter(Context context, boolean autoRefresh) {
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
			markReloadPending();
			return;
		}
		startLoading();

		// The parent is read now, on the calling thread, and this captured value is used when the
		// task completes.
		final AdapterConsumer consumer = (getAdapter() instanceof AdapterConsumer ? (AdapterConsumer)getAdapter() : null);
		new MoreRowBinder(getContext(), this, isAutoRefresh()) {
			// Set by the count query in queryCursor and read through hasMoreRows; it stays false
			// when no count query runs.
			private boolean more = false;

			@Override
			protected Object getLock() {
				return LOADER_KEY;
			}

			@Override
			protected Cursor queryCursor(Context context) {
				EventLoader loader = new EventLoader(context);
				EventRepository.QueryBuilder<?> builder = loader.createQueryBuilder();
				builder.orderByNames(EntryKind.TASK.value());
				builder.setRecurring(true);
				EventRepository.Selection selection = builder.buildSelection(context);
				EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);

				DisplayCountLimit limit = DisplayCountLimit.valueOfSelf(GeneralSettings.getInstance().getIntegerSetting("display_setting_todo_count"));
				// A limit of 0 yields a null cursor, so no task rows are loaded.
				if(limit.value() == 0) {
					return null;
				}
				Uri uri = dao.getIgnoreTimelineUri();
				// Only a load-more pass with a finite limit is capped; otherwise the query below
				// returns every matching row.
				if(isLoadMore() && !DisplayCountLimit.ALL.equals(limit)) {
					Uri.Builder uriBuilder = uri.buildUpon();
					if(isLoadMore() && !DisplayCountLimit.ALL.equals(limit)) {
						uriBuilder.appendQueryParameter("limit", String.valueOf(limit.value()));
					}

					Cursor countCursor = null;
					try {
						// The count query uses the uncapped URI: with a limit of 5 and 8 matching
						// rows, more becomes true.
						countCursor = dao.query(context, uri, selection.selection, selection.selectionArgs, null);
						if(countCursor != null) {
							more = countCursor.getCount() > limit.value();
						}
					} finally {
						if(countCursor != null && !countCursor.isClosed()) {
							countCursor.close();
						}
					}

					// The capped query returns the newest ids first, limited by the query
					// parameter.
					return dao.query(context, uriBuilder.build(), selection.selection, selection.selectionArgs, "events._id DESC");
				} else {
					return dao.query(context, uri, selection.selection, selection.selectionArgs, "events._id DESC");
				}
			}

			@Override
			public boolean hasMoreRows() {
				return more;
			}

			@Override
			protected void onPostExecute(Cursor cursor) {
				super.onPostExecute(cursor);
				// Runs after the base class has handled the cursor.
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
	protected void createItemBackground() {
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
	protected void onSettingsClick() {
		BaseAdapter adapter = getAdapter();
		if(adapter instanceof ViewCallbacks.RefreshListener) {
			((ViewCallbacks.RefreshListener)adapter).openDisplaySettings();
		}
	}

	@Override
	protected Integer getTargetDay(EventData event) {
		return null;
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
