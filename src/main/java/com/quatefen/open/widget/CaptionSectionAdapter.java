/*
 * A list adapter over a fixed list of views that presents all of its content as one caption
 * section that cannot be clicked. It reports itself as its only section, marks every row as
 * CAPTION and not enabled, and builds a sticky header from a shared section layout. The host
 * Context is held weakly, and the LayoutInflater is created from it on the first request for a
 * header.
 */
package com.quatefen.open.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * キャプション行用のアダプタクラス
 */
public class CaptionSectionAdapter extends com.commonsware.cwac.sacklist.SackOfViewsAdapter  implements SectionIndexer, RowAdapter {
    private LayoutInflater inflater = null;
    private final WeakReference<Context> contextRef;

    /**
     * コンストラクタ
     * @param context
     * @param apexViews
     */
    public CaptionSectionAdapter(Context context, List<View> apexViews) {
        super(apexViews);
        // Held weakly so the adapter does not keep the Context alive; getHostContext can therefore
        // return null.
        contextRef = new WeakReference<>(context);
    }

    protected Context getHostContext() {
        return contextRef.get();
    }

    protected LayoutInflater getInflater() {
        // Creates the inflater once, under a lock, with a double check. If the Context is already
        // gone, the field stays null and the next call tries again.
        if(inflater==null) {
            synchronized(this) {
                if(inflater==null) {
                    Context host = getHostContext();
                    inflater = (host==null ? null : LayoutInflater.from(host));
                }
            }
        }
        return inflater;
    }

    @Override
    public Object[] getSections() {
        // The adapter itself is the single section object, which is why both section lookup
        // methods below answer 0.
        return new Object[] { this };
    }

    @Override
    public RowAdapter.RowType getRowType(int position) {
        return RowAdapter.RowType.CAPTION;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when there is no view to recycle; recycled views are restyled by the
            // lines below. This requires the host Context to still be reachable, because otherwise
            // getInflater returns null.
            convertView = getInflater().inflate(SectionViews.getSectionLayoutId(), null);
        }

        SectionViews.applySectionType(convertView, getRowType(position));
        // isRowEnabled is false in this class, so the header's wrap height is set for a row that
        // is not enabled.
        SectionViews.setWrapHeight(convertView, isRowEnabled(position));
        ToolbarBinder.bindDefault(convertView);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Every position returns the same id, the adapter's hash code, so all rows of one adapter
        // share a single sticky header.
        return hashCode();
    }

    @Override
    public boolean isRowEnabled(int position) {
        return false;
    }

    @Override
    public int getPositionForSection(int i) {
        return 0;
    }
    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

}
