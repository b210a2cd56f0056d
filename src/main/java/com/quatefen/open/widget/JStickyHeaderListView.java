/*
 * A sticky-header list view that reacts to theme changes by replacing its selector, divider and
 * divider height, then asking a BaseAdapter to refresh. refreshKeepingPosition sets the same
 * adapter again to force a rebuild, saving and then restoring the first visible row and its pixel
 * offset. getParentAdapter unwraps a HeaderViewListAdapter to reach a MergeAdapter.
 * applyAdapterFlag registers a child adapter's header or non-header section with that MergeAdapter
 * through SectionViews. It remembers the last flag for each adapter hash, so a repeat call with
 * the same flag skips the work.
 */
package com.quatefen.open.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quatefen.open.util.SectionViews;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;

import java.util.HashMap;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * テーマ変更イベントに対応したリストビュー
 */
public class JStickyHeaderListView extends StickyListHeadersListView implements EventHandler {

    /**
     * ヘッダーを持つrowアダプタのフラグを保持する
     */
    private final Map<Integer, Boolean> checkedAdapters = new HashMap<Integer, Boolean>();

    public JStickyHeaderListView(Context context) {
        super(context);
        initWithStyle(context, null, 0);
    }

    public JStickyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithStyle(context, attrs, 0);
    }

    public JStickyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithStyle(context, attrs, defStyle);
    }

    protected void initWithStyle(Context context, AttributeSet attrs, int defStyle) {
        initAttributes(context, attrs);
    }

    /**
     * ListViewの再描画を行う。再描画時にスクロール位置を維持する。
     */
    public void refreshKeepingPosition() {
        // スクロール位置を退避する
        final int position = this.getFirstVisiblePosition();
        final ListView wrappedList = this.getWrappedList();
        // Pixel offset of the first child's top inside the wrapped list, or 0 when there are no
        // children. If row 12 is first and scrolled up by 40px, this is -40 and is restored as
        // setSelectionFromTop(12, -40). It is captured before setAdapter because setting the
        // adapter resets the scroll.
        final int top = (wrappedList!=null && wrappedList.getChildCount()>0 ? wrappedList.getChildAt(0).getTop() : 0);

        // リストを再描画する
        this.setAdapter(this.getAdapter());

        // スクロール位置を復元する
        if(position>=0 && position<this.getCount()) {
            // The range check stops an out-of-range selection when the rebuilt list is shorter; in
            // that case the list stays at its reset position.
            this.setSelectionFromTop(position, top);
        }
    }

    protected com.commonsware.cwac.merge.MergeAdapter getParentAdapter() {
        ListAdapter jadapter = getAdapter();
        // Unwraps only one level. Returns null unless the adapter underneath is a MergeAdapter.
        if(jadapter instanceof HeaderViewListAdapter) {
            jadapter = ((HeaderViewListAdapter) jadapter).getWrappedAdapter();
        }
        if(jadapter instanceof com.commonsware.cwac.merge.MergeAdapter) {
            return (com.commonsware.cwac.merge.MergeAdapter) jadapter;
        }
        return null;
    }

    protected boolean applyAdapterFlag(com.commonsware.cwac.merge.MergeAdapter parentAdapter, ListAdapter adapter, boolean header) {
        if(adapter==null) { return false; }
        // The map is keyed by hashCode, so distinct adapters with equal hashes share an entry. A
        // cached flag equal to the one requested returns true without calling SectionViews.
        Boolean b = checkedAdapters.get(adapter.hashCode());
        if(b!=null && b.equals(header)) { return true; }
        try {
            return SectionViews.addAdapterSection(parentAdapter, adapter, header);
        } finally {
            // The flag is recorded in finally, so it is cached even when addAdapterSection returns
            // false or throws. A later call with the same flag then returns true without trying
            // again.
            checkedAdapters.put(adapter.hashCode(), header);
        }
    }

    @Override
    public void onEventChanged(ThemeSource themeSource) {
        try {
            ThemeColors palette = themeSource.getPaletteHolder();
            CalendarColorSet colorSet = themeSource.getColorSet();

            // A new selector is built from the current color set on every theme event.
            setSelector(new CellStateDrawable(getContext(), colorSet));
            setDivider(palette.getListLineDrawable());
            setDividerHeight(palette.getScaledLineHeight());

            // アダプタに変更を通知する
            StickyListHeadersAdapter adapter = getAdapter();
            // Only BaseAdapter subclasses are notified; other adapter types keep their current
            // views.
            if(adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        } catch(NullPointerException e) {
            // A NullPointerException anywhere above, for example from a missing palette or color
            // set, is printed and swallowed. Whatever steps ran before it stay applied.
            e.printStackTrace();
        }
    }

    protected void initAttributes(Context context, AttributeSet attrs) {
        if(attrs==null) { return; }
    }

}
