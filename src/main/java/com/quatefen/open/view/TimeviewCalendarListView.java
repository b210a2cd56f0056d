/*
 * A sticky-header list that passes reload, resume and pause to its adapter, choosing the call by
 * which interfaces the adapter implements. It releases the adapter's cursor when it is detached
 * from the window. When its width changes between two nonzero values, it calls
 * refreshKeepingPosition. After that, in a posted task, it applies a CalendarAdapter's checked row
 * again.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.CursorReleasable;
import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.section.CalendarAdapter;
import com.quatefen.open.widget.JStickyHeaderListView;

import java.lang.ref.WeakReference;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * タイムビュー上に表示されるカレンダー及びカレンダーグループをリスト表示する
 */
public class TimeviewCalendarListView extends JStickyHeaderListView implements CursorReleasable, ListLifecycle {

    public TimeviewCalendarListView(final Context context) {
        super(context);
        init(context);
    }

    public TimeviewCalendarListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeviewCalendarListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Requiring both widths to be above zero skips the first layout, where the old width is 0.
        // A change in height alone never passes this check.
        if(w > 0 && oldw > 0 && w != oldw) {
            // 画面サイズが変化した場合はリストの位置を維持
            refreshKeepingPosition();

            // チェック中の位置を再設定する
            final WeakReference<TimeviewCalendarListView> listView = new WeakReference<TimeviewCalendarListView>(this);
            // The check is applied again in a posted runnable, so it runs after the current pass.
            // The weak reference lets a discarded view be collected before the runnable runs.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    TimeviewCalendarListView timeview = listView.get();
                    if(timeview == null) {
                        return;
                    }
                    StickyListHeadersAdapter adapter = timeview.getAdapter();
                    if (adapter instanceof CalendarAdapter) {
                        // Only a non-null checked position is set again, so with nothing checked
                        // the adapter is left alone.
                        Integer check = ((CalendarAdapter) adapter).getCheckedPosition();
                        if (check != null) {
                            ((CalendarAdapter) adapter).setChecked(check, true);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The adapter's cursor is released before the parent's detach handling runs.
        releaseCursor();
        super.onDetachedFromWindow();
    }

    @Override
    public void reload() {
        StickyListHeadersAdapter adapter =  getAdapter();
        // The first matching interface wins. A ListLifecycle adapter is reloaded, otherwise a
        // Refreshable one is refreshed, and any other adapter is ignored.
        if(adapter instanceof ListLifecycle) {
            ((ListLifecycle)adapter).reload();
        } else if(adapter instanceof Refreshable) {
            ((Refreshable)adapter).refresh();
        }
    }

    @Override
    public void onResume() {
        StickyListHeadersAdapter adapter =  getAdapter();
        // On resume, a Refreshable adapter that is not a ListLifecycle is simply refreshed.
        if(adapter instanceof ListLifecycle) {
            ((ListLifecycle)adapter).onResume();
        } else if(adapter instanceof Refreshable) {
            ((Refreshable)adapter).refresh();
        }
    }

    @Override
    public void onPause() {
        StickyListHeadersAdapter adapter =  getAdapter();
        // On pause the checks run in the order ListLifecycle, ActionCompletable, Refreshable. An
        // adapter that implements several receives only the first match's call.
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
        // An adapter that does not implement CursorReleasable is left untouched.
        if(adapter instanceof CursorReleasable) {
            ((CursorReleasable)adapter).releaseCursor();
        }
    }
}
