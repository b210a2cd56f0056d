/*
 * A sticky-header list that passes reload, resume and pause to its adapter, choosing the call by
 * which interfaces the adapter implements. It releases the adapter's cursor on detach. It calls
 * refreshKeepingPosition when its width changes between two nonzero values, and it does no work on
 * checked rows.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.widget.JStickyHeaderListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TimeviewListView extends JStickyHeaderListView implements CursorReleasable, ListLifecycle {

    public TimeviewListView(final Context context) {
        super(context);
    }

    public TimeviewListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeviewListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips the first layout, where the old width is 0, and changes in height alone.
        if(w > 0 && oldw > 0 && w != oldw) {
            // 画面サイズが変化した場合はリストの位置を維持
            refreshKeepingPosition();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The adapter's cursor is released before the parent's own detach work.
        releaseCursor();
        super.onDetachedFromWindow();
    }

    @Override
    public void reload() {
        StickyListHeadersAdapter adapter =  getAdapter();
        // ListLifecycle takes precedence over Refreshable, and adapters with neither are ignored.
        if(adapter instanceof ListLifecycle) {
            ((ListLifecycle)adapter).reload();
        } else if(adapter instanceof Refreshable) {
            ((Refreshable)adapter).refresh();
        }
    }

    @Override
    public void onResume() {
        StickyListHeadersAdapter adapter =  getAdapter();
        // On resume, an adapter that is only Refreshable gets a refresh.
        if(adapter instanceof ListLifecycle) {
            ((ListLifecycle)adapter).onResume();
        } else if(adapter instanceof Refreshable) {
            ((Refreshable)adapter).refresh();
        }
    }

    @Override
    public void onPause() {
        StickyListHeadersAdapter adapter =  getAdapter();
        // The checks run in the order ListLifecycle, ActionCompletable, Refreshable, and only the
        // first match is called.
        if(adapter instanceof ListLifecycle) {
            ((ListLifecycle)adapter).onPause();
        } else if(adapter instanceof ActionCompletable) {
            ((ActionCompletable)adapter).onActionComplete();
        } else if(adapter instanceof Refreshable) {
            ((Refreshable)adapter).refresh();
        }
    }

    @Override
    public void releaseCursor() {
        StickyListHeadersAdapter adapter =  getAdapter();
        // Does nothing unless the adapter implements CursorReleasable.
        if(adapter instanceof CursorReleasable) {
            ((CursorReleasable)adapter).releaseCursor();
        }
    }
}
