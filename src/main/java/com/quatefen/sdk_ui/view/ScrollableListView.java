/*
 * Turns smoothScrollToPosition into a stepped scroll driven by a background thread. Each step
 * posts a smoothScrollBy to the UI thread, then waits on a semaphore until onScrollStateChanged
 * reports the list idle or touched. The view installs itself as its own scroll listener, keeps any
 * outside listener in a view tag, and forwards both callbacks to it. A flag checked and set under
 * a lock on the class object allows one run per view at a time and lets a touch end the run, after
 * which a final smoothScrollToPositionFromTop aligns the target.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quatefen.sdk_common.AppUtils;
import com.quatefen.sdk_ui.ResourceIds.ViewIds;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.widget.JListView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

/**
 * ListView with scroll animation.
 */
public class ScrollableListView extends JListView implements AbsListView.OnScrollListener {

    /**
     * True while a stepped scroll run is active: set in smoothScrollToPosition, cleared by a touch
     * or in the worker's finally block.
     */
    private boolean smoothScrolling = false;
    /**
     * Starts with zero permits, so each acquire in the worker blocks until onScrollStateChanged
     * releases one after a posted step.
     */
    private Semaphore scrollSemaphore = new Semaphore(0);

    public ScrollableListView(final Context context) {
        super(context);
        // The super call is needed because the override below only stores listeners in a tag and
        // would never install this view.
        super.setOnScrollListener(this);
    }
    public ScrollableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }
    public ScrollableListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context,  attrs, defStyle);
        super.setOnScrollListener(this);
    }

    @Override
    public int getSolidColor() {
        // The fading edges are drawn with the theme's header background color instead of the
        // default.
        return ThemeManager.getInstance().getColorSet().header_back_color;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // The outside listener is kept as a tag under vtag_listener so this view stays the real
        // listener; passing null simply clears the tag.
        super.setTag(ViewIds.vtag_listener, listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The outside listener is notified first, before the stepping logic reacts to the same
        // state.
        Object tag = super.getTag(ViewIds.vtag_listener);
        if(tag instanceof OnScrollListener) {
            ((OnScrollListener) tag).onScrollStateChanged(view, scrollState);
        }
        switch (scrollState) {
            // 完全に停止した
            case OnScrollListener.SCROLL_STATE_IDLE:
                // Reaching idle lets the waiting worker measure and post its next step.
                if(this.smoothScrolling) {
                    this.scrollSemaphore.release();
                }
                break;
            // タッチ操作検知
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if(this.smoothScrolling) {
                    // The flag is cleared before the release, so the woken worker leaves its loop
                    // at once and only the final alignment runs.
                    this.smoothScrolling = false;
                    this.scrollSemaphore.release();
                }
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        Object tag = super.getTag(ViewIds.vtag_listener);
        if(tag instanceof OnScrollListener) {
            ((OnScrollListener) tag).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void smoothScrollToPosition(final int position) {
        // The lock is the class object, so this check-and-set cannot interleave with the worker's
        // own checks; a second call while this view is already stepping returns without starting
        // another thread.
        synchronized (ScrollableListView.class) {
            if(this.smoothScrolling) {
                return;
            }
            this.smoothScrolling = true;
        }
        final WeakReference<ListView> listRef = new WeakReference<ListView>(this);
        // Each step is one full view height, signed by comparing the target with the first visible
        // position; for example, height 800, target 3 and first visible 10 give -800.
        final int direction = position >= getFirstVisiblePosition() ? getHeight() : -getHeight();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ScrollableListView.class) {
                    // A touch may already have ended the run before the thread got to start.
                    if(!smoothScrolling) {
                        return;
                    }
                }
                try {
                    ListView listView = listRef == null ? null : listRef.get();
                    if(listView == null) {
                        return;
                    }
                    try {
                        // Permits left over from earlier idle events are dropped so the first
                        // acquire waits for this run's own scroll.
                        scrollSemaphore.drainPermits();
                    } catch (IllegalArgumentException e) {
                        // scrolling goes on anyway
                    }
                    while(true) {
                        if(!smoothScrolling) {
                            break;
                        }
                        int delta = direction;
                        if (direction < 0) {
                            // Once the first visible position has reached or passed the target,
                            // the loop below has nothing to count, so delta stays 0 and stepping
                            // ends.
                            if (position >= listView.getFirstVisiblePosition()) {
                                delta = 0;
                                // the summed height is used only when a child is missing
                                int sum = 0;
                                for (int i=listView.getFirstVisiblePosition(); i>position; i--) {
                                    View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
                                    if(view==null) {
                                        delta = sum;
                                        break;
                                    } else {
                                        sum -= view.getHeight();
                                    }
                                }
                            }
                            // At the top of the list no further upward step is possible.
                            if(listView.getFirstVisiblePosition()<=0) {
                                delta = 0;
                            }
                        } else {
                            // When the target is visible, delta stays 0 unless a child between the
                            // first visible row and the target is missing; then it is the height
                            // summed so far, e.g. first 5, target 8, rows 5 and 6 of 100 px each
                            // and row 7 missing give 200.
                            if (position <= listView.getLastVisiblePosition()) {
                                delta = 0;
                                // the summed height is used only when a child is missing
                                int sum = 0;
                                for (int i=listView.getFirstVisiblePosition(); i<position; i++) {
                                    View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
                                    if(view==null) {
                                        delta = sum;
                                        break;
                                    } else {
                                        sum += view.getHeight();
                                    }
                                }
                            }
                            // When the last item is already visible, no further downward step is
                            // possible.
                            if(listView.getLastVisiblePosition()>=listView.getCount()-1) {
                                delta = 0;
                            }
                        }
                        if (delta != 0) {
                            final int d = delta;
                            // smoothScrollBy has to run on the UI thread; the weak reference is
                            // read again there because the view may be gone by then.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    ListView listView = listRef == null ? null : listRef.get();
                                    if (listView != null) {
                                        listView.smoothScrollBy(d, 0);
                                    }
                                }
                            });
                            try {
                                // Blocks until idle or a touch releases a permit; an interrupt
                                // just goes on to the next flag check.
                                scrollSemaphore.acquire();
                            } catch (InterruptedException e) {
                                // scrolling goes on anyway
                            }
                        } else {
                            break;
                        }
                    }
                    // 移動完了
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            ListView listView = listRef == null ? null : listRef.get();
                            if (listView != null) {
                                // Runs after every run that passes the start checks, including one
                                // ended by a touch, and puts the target at the top with offset 0.
                                listView.smoothScrollToPositionFromTop(position, 0);
                            }
                        }
                    });
                } finally {
                    synchronized (ScrollableListView.class) {
                        // Done in finally so that an exception in the loop still lets a later call
                        // start a new run.
                        smoothScrolling = false;
                    }
                }
            }
        });

        AppUtils.attachCrashHandler(getContext(), thread);
        thread.start();
    }
}
