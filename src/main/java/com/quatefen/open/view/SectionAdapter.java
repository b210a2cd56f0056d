/*
 * Merges section adapters and answers the RowAdapter questions for each position by asking the
 * child adapter that owns it. When that child is not a RowAdapter, the answers fall back to a
 * non-tappable CAPTION row. Header views come from the child when it is a RowAdapter, and
 * otherwise from an inflated section layout. Either way, each header is styled from its row type
 * and sized from its enabled state. setActive calls are recorded in checkStates by hash code, so a
 * repeated call with the same flag is skipped, and isAdapterActive reads that same map.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.widget.CaptionSectionAdapter;
import com.quatefen.open.widget.EnabledCaptionAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 行がタップ可能かを判定する仕組みを追加したMergeAdapter
 */
public class SectionAdapter extends MergeAdapter implements RowAdapter {
    /** チェックステータス */
    private final Map<Integer, Boolean> checkStates = new HashMap<Integer, Boolean>();

    /** Context */
    private final WeakReference<Context> contextRef;

    /** LayoutInflater */
    private LayoutInflater inflater = null;

    /**
     * Contextを指定
     */
    public SectionAdapter(final Context context) {
        // The context is held weakly, so getContext and getInflater can return null once it has
        // been collected.
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Contextを返す
     *
     * @return Context
     */
    protected Context getContext() {
        return this.contextRef.get();
    }

    /**
     * LayoutInflaterを返す
     *
     * @return LayoutInflater
     */
    protected LayoutInflater getInflater() {
        // The inflater is created lazily with a double check under a lock. If the context is
        // already gone, it stays null and creation is retried on the next call.
        if(this.inflater == null) {
            synchronized (this) {
                if(this.inflater == null) {
                    Context context = getContext();
                    this.inflater = context == null ? null : LayoutInflater.from(context);
                }
            }
        }
        return this.inflater;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRowEnabled(final int position) {
        // The merged-list position is passed to the child adapter as it is.
        final ListAdapter adapter = getAdapter(position);
        if(adapter instanceof RowAdapter) {
            return ((RowAdapter) adapter).isRowEnabled(position);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RowType getRowType(final int position) {
        final ListAdapter adapter = getAdapter(position);
        if(adapter instanceof RowAdapter) {
            return ((RowAdapter) adapter).getRowType(position);
        }
        // Positions owned by a section that is not a RowAdapter are treated as plain captions.
        return RowType.CAPTION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A RowAdapter child's own header is styled and returned. Otherwise a section layout is
        // inflated once and then reused through convertView.
        final ListAdapter adapter = getAdapter(position);

        if (adapter instanceof RowAdapter) {
            final View view = ((RowAdapter)adapter).getHeaderView(position, convertView, parent);

            // セクションタイプに応じて背景色などを調整
            SectionViews.applySectionType(view, getRowType(position));

            // Viewの高さをセクションに合わせて変更
            SectionViews.setWrapHeight(view, isRowEnabled(position));

            return view;
        } else if (convertView == null) {
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null);
        }

        // セクションタイプに応じて背景色などを調整
        SectionViews.applySectionType(convertView, getRowType(position));

        // Viewの高さをセクションに合わせて変更
        SectionViews.setWrapHeight(convertView, isRowEnabled(position));

        // Only the fallback header is passed to ToolbarBinder.bindDefault, because RowAdapter
        // headers return earlier.
        ToolbarBinder.bindDefault(convertView);

        return convertView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getHeaderId(final int position) {
        final ListAdapter adapter = getAdapter(position);
        if(adapter instanceof RowAdapter) {
            return ((RowAdapter)adapter).getHeaderId(position);
        }
        // Without a RowAdapter child, each position becomes its own header id, so no two such rows
        // share a header.
        return position;
    }

    /**
     * <p>super#setActive(ListAdapter, boolean)を呼び出します。<br />
     * 既に呼び出し済の場合はスキップします。</p>
     */
    @Override
    public void setActive(final ListAdapter adapter, boolean updateHeaderState) {
        if(adapter == null) {
            return;
        }
        // The map is keyed by hash code, so objects with equal hash codes share one entry, and no
        // method here removes entries.
        final Boolean state = this.checkStates.get(adapter.hashCode());
        // Example: a first call with true reaches the parent and stores true. A second call with
        // true is skipped. A later call with false reaches the parent again.
        if(state == null || !state.equals(updateHeaderState)) {
            try {
                super.setActive(adapter, updateHeaderState);
            } finally {
                // The flag is stored in finally, so it is recorded even if the parent call throws,
                // and a retry with the same flag is then skipped.
                this.checkStates.put(adapter.hashCode(), updateHeaderState);
            }
        }
    }

    /**
     * <p>super#setActive(View, boolean)を呼び出します。<br />
     * 既に呼び出し済の場合はスキップします。</p>
     */
    @Override
    public void setActive(final View row, boolean updateHeaderState) {
        if(row == null) {
            return;
        }
        final Boolean state = this.checkStates.get(row.hashCode());
        if(state == null || !state.equals(updateHeaderState)) {
            try {
                super.setActive(row, updateHeaderState);
            } finally {
                this.checkStates.put(row.hashCode(), updateHeaderState);
            }
        }
    }

    /**
     * <p>Viewのリストを表示するAdapterを追加します。</p>
     */
    @Override
    public void addViews(List<View> rows, boolean allHeaders) {
        // True wraps the rows in an EnabledCaptionAdapter and false wraps them in a
        // CaptionSectionAdapter. Both receive the weakly held context, which may be null.
        if (allHeaders) {
            addAdapter(new EnabledCaptionAdapter(getContext(), rows));
        } else {
            addAdapter(new CaptionSectionAdapter(getContext(), rows));
        }
    }

    /**
     * 指定のAdapterが有効として登録済の場合はtrue
     */
    public boolean isAdapterActive(ListAdapter adapter) {
        // True only after a setActive call with true for an object with this adapter's hash code.
        final Boolean state = this.checkStates.get(adapter.hashCode());
        return state != null && state;
    }
}
