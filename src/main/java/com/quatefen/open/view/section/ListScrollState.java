package com.quatefen.open.view.section;

import android.view.View;
import android.widget.ListView;

import com.quatefen.open.util.ListViewHelper;

import java.lang.ref.WeakReference;

/**
 * Scroll state of a date list (CalendarAdapter, SelectorAdapter), fed from the list's scroll
 * listener: a drag by the user marks the list as user-scrolled; when such a scroll reaches either
 * end of the loaded rows, the fling is stopped so the rows loaded there don't make it jump.
 */
public class ListScrollState {
    private final WeakReference<View> listRef;
    private boolean userScrolling = false;

    ListScrollState(View list) {
        this.listRef = new WeakReference<View>(list);
    }

    public boolean isUserScrolling() {
        return userScrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.userScrolling = scrolling;
    }

    public void setUserScrolling(boolean scrolling) {
        setScrolling(scrolling);
    }

    /** Called on every scroll of the list. */
    public void onScrolled() {
        if (!userScrolling) {
            return;
        }
        ListView list = ListViewHelper.asListView(listRef.get());
        if (list == null || list.getCount() == 0) {
            return;
        }
        if (list.getFirstVisiblePosition() <= 0 || list.getLastVisiblePosition() >= list.getCount() - 1) {
            // A zero-length scroll ends the fling.
            list.smoothScrollBy(0, 0);
            userScrolling = false;
        }
    }

    public void stopFling() {
        onScrolled();
    }
}
