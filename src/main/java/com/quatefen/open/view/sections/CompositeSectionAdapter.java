/*
 * Combines two task sections into one list: a captioned to-do section and a timeline list, kept in
 * an array indexed by SectionType ordinal. Calls from the containing list (header view, parent
 * adapter, reload, resume, pause, cursor release) are passed to each section that implements the
 * matching interface. Before their own lifecycle call, reload, onResume and onPause push the
 * expanded flag into the sections as their completed filter. notifyDataSetChanged recomputes each
 * section's starting row before notifying observers.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.HeaderViewAware;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.sdk_common.AppBuildConfig;
import com.pasonatquila.pasonamypage.R;

/**
 * セクションデータを複合したアダプタ
 */
public class CompositeSectionAdapter extends SectionAdapter implements SectionIndexAdapter, AdapterAttachable, CursorReleasable, HeaderViewAware, ListLifecycle {
	/** ログタグ */
	private static final String TAG = "f";

	/**
	 * セクション定義
	 */
	public enum SectionType {
		/** ToDo */
		NO_TIMELINE,
		/** ToDo/時間指定 */
		TIMELINE
	}
	private android.support.v4.app.Fragment fragment = null;
	/** 親アダプター */
	private BaseAdapter parentAdapter;
	/** セクションアダプター */
	private ListAdapter[] adapters = new ListAdapter[SectionType.values().length];
	/** ヘッダービュー */
	private View rootView = null;
	/** 完了済みデータを展開表示するか */
	private boolean expanded = false;

	private int sectionOffset = 0;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public CompositeSectionAdapter(Context context) {
		super(context);

		// 初期化
		init();
	}

	@Override
	public void setHeaderView(View rootView) {
		// The view is kept and also handed to each section that implements HeaderViewAware; the
		// sections already exist because the constructor creates them.
		this.rootView = rootView;

		// 各セクションで処理
		for (ListAdapter section : adapters) {
			if(section instanceof HeaderViewAware) {
				((HeaderViewAware)section).setHeaderView(rootView);
			}
		}
	}

	/**
	 * 親アダプタをセットします.
	 * @param adapter 親アダプタ
	 */
	@Override
	public void attachAdapter(BaseAdapter adapter) {
		// 親アダプター保持
		parentAdapter = adapter;
		// 各セクションで処理
		for (ListAdapter section : adapters) {
			// The outer parent adapter, not this composite, is what each section receives.
			if(section instanceof AdapterAttachable) {
				((AdapterAttachable)section).attachAdapter(parentAdapter);
			}
		}
	}

	/**
	 * 初期化.
	 * アダプターを生成します.
	 */
	private void init() {
		if (!createAdapters() && AppBuildConfig.debugEnabled) {
            Log.d(getClass().getSimpleName(), "Failed to create contents.");
		}
	}

	/**
	 * アダプター生成.
	 * @return 処理結果(true:成功 false:失敗)
	 */
	private boolean createAdapters() {
		Context context = getContext();

		// Adapterを作成して登録 引数にcontextを渡す
		SectionType type;
		
		// ToDo
		type = SectionType.NO_TIMELINE;
		{
			TaskSectionAdapter section = new TaskSectionAdapter(context);
			section.setCaption(context.getString(R.string.todo));
			adapters[type.ordinal()] = section;
			// Sections are added in SectionType order, the same order notifyDataSetChanged walks
			// the array when it computes offsets.
			addAdapter(adapters[type.ordinal()]);
		}

		// タイムライン
		type = SectionType.TIMELINE;
		{
			adapters[type.ordinal()] = new TaskListView(context, false);
			addAdapter(adapters[type.ordinal()]);
		}

		return true;
	}

	@Override
	public void reload() {
		// サブアダプターをロードします。
		for (SectionType s : SectionType.values()) {
			ListAdapter adapter = adapters[s.ordinal()];
			if (adapter == null) {
				continue;
			}
			// Each section is marked active and given the current filter before its own reload
			// runs, so that reload sees the filter.
			setActive(adapter, true);
			if (adapter instanceof TaskSectionAdapter) {
				((TaskSectionAdapter)adapter).setCompletedFilter(expanded);
			} else if (adapter instanceof DataListView2) {
				((DataListView2)adapter).setCompletedFilter(expanded);
			}
			if(adapter instanceof ListLifecycle) {
				((ListLifecycle)adapter).reload();
			}
		}
	}

	@Override
	public void onResume() {
		for (ListAdapter adapter : this.adapters) {
			if (adapter == null) {
				continue;
			}
			// ToDo/イベントアダプタ
			if (adapter instanceof TaskSectionAdapter) {
				((TaskSectionAdapter)adapter).setCompletedFilter(expanded);
			} else if (adapter instanceof DataListView2) {
				((DataListView2)adapter).setCompletedFilter(expanded);
			}
			// A section that implements ListLifecycle gets only onResume here. Other sections
			// re-run their query through refresh if they can.
			if(adapter instanceof ListLifecycle) {
				((ListLifecycle)adapter).onResume();
			} else if(adapter instanceof Refreshable) {
				((Refreshable)adapter).refresh();
			}
		}
	}

	@Override
	public void onPause() {
		for (ListAdapter adapter : this.adapters) {
			if (adapter == null) {
				continue;
			}
			// ToDo/イベントアダプタ
			if (adapter instanceof TaskSectionAdapter) {
				((TaskSectionAdapter)adapter).setCompletedFilter(expanded);
			} else if (adapter instanceof DataListView2) {
				((DataListView2)adapter).setCompletedFilter(expanded);
			}
			// Only one branch runs per section, checked in this order: ListLifecycle.onPause, else
			// onActionComplete, else refresh.
			if(adapter instanceof ListLifecycle) {
				((ListLifecycle)adapter).onPause();
			} else if (adapter instanceof ActionCompletable) {
				((ActionCompletable) adapter).onActionComplete();
			} else if(adapter instanceof Refreshable) {
				((Refreshable)adapter).refresh();
			}
		}
	}

	@Override
	public void releaseCursor() {
		for(int i=0; i<adapters.length; i++) {
			// CursorAdapter.changeCursor(null) closes the section's old cursor. A section that is
			// also CursorReleasable then gets its own releaseCursor too.
			if(adapters[i] instanceof CursorAdapter) {
				((CursorAdapter)adapters[i]).changeCursor(null);
			}
			if(adapters[i] instanceof CursorReleasable) {
				((CursorReleasable)adapters[i]).releaseCursor();
			}
		}
	}

	@Override
	public boolean isRowEnabled(int position) {
		// The position is ignored: every row is enabled while the composite has at least one row,
		// and none otherwise.
		return getCount() > 0;
	}

	@Override
	public RowAdapter.RowType getRowType(int position) {
		return RowAdapter.RowType.CAPTION;
	}

	@Override
	public long getHeaderId(int position) {
		// The instance hash gives every position the same header id, so the whole composite shares
		// one header.
		return hashCode();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = getInflater();
            // A view is inflated only when none is recycled; the title and toolbar are rebound on
            // every call.
            convertView = inflater.inflate(SectionViews.getSectionLayoutId(), null);
		}

		TextView tv = (TextView)convertView.findViewById(R.id.section_title);
		if (tv != null) {
			tv.setText(R.string.task);
		}

        ToolbarBinder.bindDefault(convertView);
        return convertView;
    }

	@Override
	public void setPosition(int position) {
		Log.d(TAG, "updateOverallSection( " + position + " )");
		sectionOffset = position;
	}

	@Override
	public void notifyDataSetChanged() {
		// Offsets accumulate row counts in array order, skipping empty slots. For example, with 3
		// to-do rows and 5 timeline rows, the to-do section gets setPosition(0), and the timeline
		// section gets setPosition(3) if it is a SectionIndexAdapter.
		int offset = 0;
		for (ListAdapter adapter : adapters) {
			if (adapter == null) {
				continue;
			}
			if (adapter instanceof SectionIndexAdapter) {
				((SectionIndexAdapter) adapter).setPosition(offset);
			}
			offset += adapter.getCount();
		}
		// Positions are set before observers are notified, so any redraw reads the new offsets.
		super.notifyDataSetChanged();
	}
}
