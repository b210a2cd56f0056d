// Stand-in for DragSortListView (com.mobeta.android.dslv), written from its callers.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be moved by dragging and removed, both driven by a touch listener such
 * as {@link DragSortController}. The list itself never changes the data: it reports a finished
 * move to the DropListener and a removal to the RemoveListener, which edit the adapter.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /** Makes and drops the view that marks the row being dragged. */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled = true;
    private ListAdapter inputAdapter;

    private int dragFrom = INVALID_POSITION;
    private int dragTo = INVALID_POSITION;
    private View floatView;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        inputAdapter = adapter;
        super.setAdapter(adapter);
    }

    /** The adapter given to setAdapter. */
    public ListAdapter getInputAdapter() {
        return inputAdapter;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean isDragging() {
        return dragFrom != INVALID_POSITION;
    }

    /** Starts moving the row at the given item position (headers not counted). */
    public boolean startDrag(int position) {
        if (!dragEnabled || dropListener == null || position < 0 || inputAdapter == null
                || position >= inputAdapter.getCount()) {
            return false;
        }
        dragFrom = position;
        dragTo = position;
        if (floatViewManager != null) {
            floatView = floatViewManager.onCreateFloatView(position);
        }
        return true;
    }

    /** Moves the dragged row over the row under the given y (in list coordinates). */
    public void dragTo(int y) {
        if (!isDragging()) {
            return;
        }
        int count = inputAdapter.getCount();
        int position = pointToPosition(getWidth() / 2, y);
        if (position == INVALID_POSITION) {
            // Above the first row or below the last one.
            position = y < 0 || (getChildCount() > 0 && y < getChildAt(0).getTop())
                    ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        position -= getHeaderViewsCount();
        dragTo = Math.max(0, Math.min(count - 1, position));
    }

    /** Ends the drag; when it moved, the DropListener gets from and to. */
    public void stopDrag() {
        if (!isDragging()) {
            return;
        }
        int from = dragFrom;
        int to = dragTo;
        dragFrom = INVALID_POSITION;
        dragTo = INVALID_POSITION;
        if (floatViewManager != null && floatView != null) {
            floatViewManager.onDestroyFloatView(floatView);
        }
        floatView = null;
        if (dropListener != null) {
            dropListener.drop(from, to);
        }
    }

    /** Removes the row at the given item position through the RemoveListener. */
    public void removeItem(int which) {
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }
}
