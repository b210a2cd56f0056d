/*
 * Adapter for the undated task block under a single fixed "task" header. refresh starts a
 * TaskLoader unless a load is already running, in which case it marks a reload as pending. The
 * loader shares LOCK with this view and passes the header flag as its append mode. Settings clicks
 * and the calendar set request are forwarded to the wrapping adapter when it implements
 * RefreshListener.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatefen.open.EventManager;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.AdapterConsumer;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.RefillAdapter;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.sdk_db.event.EventData;
import com.pasonatquila.pasonamypage.R;

/**
 * タスク一覧のビューアダプタ
 */
public class TaskListView extends RefillAdapter
        implements RowAdapter, SectionIndexAdapter, AdapterAttachable, Refreshable {

    private static final String TAG = TaskListView.class.getSimpleName();

    /**
     * Lock object returned by TaskLoader.getLock.
     */
    static final Object LOCK = new Object();

    /** タスク数 */
    private int taskCount = 0;
    /**
     * Decides whether the header actions apply; it is also passed to the loader as its append
     * flag.
     */
    private final boolean showHeader;

    /**
     * インスタンスを生成する。
     *
     * @param context コンテキスト
     */
    public TaskListView(Context context, boolean showHeader) {
        super(context);
        this.showHeader = showHeader;
    }

    @Override
    protected EventManager getSettings() {
        return EventManager.getInstance(EventManager.ManagerScope.DATALIST);
    }

    @Override
    protected Integer getEventColor(EventData instance) {
        // No per-event color is given, so items fall back to the base adapter's handling.
        return null;
    }

    @Override
    public boolean isRowEnabled(int position) {
        Log.d(TAG, "hasHeader: " + (getCount() > 0));

        // Rows are enabled only while the adapter holds at least one item.
        return getCount() > 0;
    }

    @Override
    protected void endUpdate() {
        // nop
    }

    @Override
    public RowAdapter.RowType getRowType(int position) {
        return RowAdapter.RowType.CAPTION;
    }

    @Override
    public long getHeaderId(int position) {
        // Every row returns the same id, so all rows share one header.
        return hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View cv = convertView;
        if(cv == null) {
            cv = getInflater().inflate(SectionViews.getSectionLayoutId(), null);
        }

        TextView title = cv.findViewById(R.id.section_title);
        if(title != null) {
            // The title is always the fixed task label, whatever the position.
            title.setText(R.string.task);
        }
        ToolbarBinder.bindDefault(cv);
        return cv;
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
    protected void onSettingClick() {
        // Opening display settings is left to the wrapping adapter when it can do so.
        BaseAdapter adapter = getAdapter();
        if(adapter instanceof ViewCallbacks.RefreshListener) {
            ((ViewCallbacks.RefreshListener) adapter).openDisplaySettings();
        }
    }

    @Override
    public void refresh() {
        // ロード中の場合はリロード待機状態にする
        if(isLoading()) {
            markPendingReload();
            return;
        }

        // ロード中状態にしてからデータをロード
        startLoading();
        // The wrapping adapter is passed as consumer only when it implements AdapterConsumer, so
        // that TaskLoader can attach the result to it.
        AdapterConsumer consumer = getAdapter() instanceof AdapterConsumer ? (AdapterConsumer)getAdapter() : null;
        // Arguments are append = isShowHeader() and scrollEnd = false.
        new TaskLoader(this, getContext2(), this,
                isShowHeader(), false, consumer
        ).execute();
    }

    @Override
    protected void loadCalendarSets() {
        // Without a header there is nothing to show, so the call returns early.
        if(!isShowHeader()) {
            return;
        }

        BaseAdapter adapter = getAdapter();
        if(adapter instanceof ViewCallbacks.RefreshListener) {
            ((ViewCallbacks.RefreshListener) adapter).showTasks();
        }
    }

    @Override
    public void setPosition(int position) {
        // タスク数を保持する
        this.taskCount = position;
    }

    protected boolean isShowHeader() {
        return showHeader;
    }

    @Override
    public boolean onLongClick(View v) {
        // Long clicks are not consumed.
        return false;
    }
}
