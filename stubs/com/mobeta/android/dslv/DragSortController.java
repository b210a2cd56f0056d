// Stand-in for DragSortController (com.mobeta.android.dslv), written from its callers.
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a {@link DragSortListView}: a press on a row's drag handle starts a move
 * (at once, on the first move, or after a long press), a tap on its remove view removes the row.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView listView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean sortEnabled = true;
    private boolean removeEnabled = false;
    private int dragInitMode = ON_DOWN;
    /**
     * FLING_REMOVE is the default, but this stub has no fling handling, so in that mode no row is
     * ever removed; the library removes a row flung sideways.
     */
    private int removeMode = FLING_REMOVE;
    private int dragHandleId = 0;
    private int clickRemoveId = 0;
    private int backgroundColor = 0;

    private int downPosition = -1;
    private boolean downOnHandle;
    private boolean downOnRemove;
    private float alphaBefore = 1f;
    private android.graphics.drawable.Drawable backgroundBefore;
    private Runnable pendingDrag;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                cancelPending();
                downPosition = itemPositionAt(x, y);
                downOnHandle = downPosition >= 0 && hits(downPosition, dragHandleId, x, y);
                downOnRemove = downPosition >= 0 && hits(downPosition, clickRemoveId, x, y);
                if (sortEnabled && downOnHandle) {
                    if (dragInitMode == ON_DOWN) {
                        return listView.startDrag(downPosition);
                    } else if (dragInitMode == ON_LONG_PRESS) {
                        final int position = downPosition;
                        pendingDrag = new Runnable() {
                            @Override
                            public void run() {
                                pendingDrag = null;
                                listView.startDrag(position);
                            }
                        };
                        handler.postDelayed(pendingDrag, ViewConfiguration.getLongPressTimeout());
                    }
                    // Handle presses are consumed so the list does not scroll under the finger.
                    return true;
                }
                return downOnRemove && removeEnabled;
            }
            case MotionEvent.ACTION_MOVE:
                if (!listView.isDragging() && sortEnabled && downOnHandle && dragInitMode == ON_DRAG) {
                    listView.startDrag(downPosition);
                }
                if (listView.isDragging()) {
                    listView.dragTo(y);
                    return true;
                }
                return downOnHandle || (downOnRemove && removeEnabled);
            case MotionEvent.ACTION_UP:
                cancelPending();
                if (listView.isDragging()) {
                    listView.dragTo(y);
                    listView.stopDrag();
                    return true;
                }
                if (removeEnabled && removeMode == CLICK_REMOVE && downOnRemove
                        && itemPositionAt(x, y) == downPosition) {
                    listView.removeItem(downPosition);
                    return true;
                }
                return downOnHandle || (downOnRemove && removeEnabled);
            case MotionEvent.ACTION_CANCEL:
                cancelPending();
                if (listView.isDragging()) {
                    listView.stopDrag();
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Gives back the row view itself, dimmed to half alpha and recoloured, or null when the row is
     * off screen, instead of a separate image of the row as the library's float view manager
     * builds.
     */
    @Override
    public View onCreateFloatView(int position) {
        // The dragged row itself is dimmed while it moves.
        View row = rowView(position);
        if (row != null) {
            alphaBefore = row.getAlpha();
            row.setAlpha(0.5f);
            backgroundBefore = row.getBackground();
            if (backgroundColor != 0) {
                row.setBackgroundColor(backgroundColor);
            }
        }
        return row;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        floatView.setAlpha(alphaBefore);
        if (backgroundColor != 0) {
            floatView.setBackground(backgroundBefore);
        }
        backgroundBefore = null;
    }

    private void cancelPending() {
        if (pendingDrag != null) {
            handler.removeCallbacks(pendingDrag);
            pendingDrag = null;
        }
    }

    private int itemPositionAt(int x, int y) {
        int position = listView.pointToPosition(x, y);
        if (position == DragSortListView.INVALID_POSITION) {
            return -1;
        }
        position -= listView.getHeaderViewsCount();
        return position >= 0 && listView.getInputAdapter() != null
                && position < listView.getInputAdapter().getCount() ? position : -1;
    }

    private View rowView(int position) {
        int index = position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition();
        return index >= 0 && index < listView.getChildCount() ? listView.getChildAt(index) : null;
    }

    private boolean hits(int position, int id, int x, int y) {
        if (id == 0) {
            return false;
        }
        View row = rowView(position);
        View target = row == null ? null : row.findViewById(id);
        if (target == null || target.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect r = new Rect();
        target.getHitRect(r);
        // The hit rect is relative to the target's parent; shift it into list coordinates.
        View parent = (View) target.getParent();
        while (parent != null && parent != listView) {
            r.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        return r.contains(x, y);
    }
}
