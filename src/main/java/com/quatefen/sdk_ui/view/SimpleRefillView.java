/*
 * Hosts one RefillFragment at a time as its only child, creating the fragment's view with a saved
 * bundle when the class name matches the one last restored. Instance state stores the selected
 * date as three nullable integers, plus the refill's class name and a bundle, through SavedState.
 * On restore, the date goes back to the current refill as a day, a month or the current month,
 * depending on which integers survived. Detaching from the window invalidates the refill's cells,
 * and a Point2 selection is held in this view alone.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.view.refill.CalendarDate;
import com.quatefen.sdk_ui.view.refill.CalendarDate2;
import com.quatefen.sdk_ui.view.refill.Point2;
import com.quatefen.sdk_ui.view.refill.RefillFragment;
import com.quatefen.sdk_ui.view.refill.RefillView2;
import com.quatefen.sdk_ui.view.refill.YearMonth;

import java.lang.ref.WeakReference;

public class SimpleRefillView extends FrameLayout implements IViewInstanceState, EventHandler, SelectableRefillView {

    private static final String logTag = "SimpleRefillView";
    /**
     * Class name and bundle from the last restore; setRefill reuses the bundle only for a refill
     * of exactly that class.
     */
    private String refillClassName;
    private Bundle refillState;
    private RefillView2 refill;
    private Point2 selection;

    public SimpleRefillView(Context context) {
        super(context);
    }

    public SimpleRefillView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleRefillView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        RefillView2 refill = this.refill;
        // A missing refill or date leaves all three selection integers null, which sends a later
        // restore to the current-month branch.
        CalendarDate2 selection = refill == null ? null : refill.getSelectedDate();

        // Each integer is saved only when its own check passes: the year needs isValid, the month
        // isEnabled and the day isEmpty.
        state.selectionRow = selection != null && selection.isValid() ? selection.getYear() : null;
        state.selectionColumn = selection != null && selection.isEnabled() ? selection.getMonth() : null;
        state.selectionDepth = selection != null && selection.isEmpty() ? selection.getDay() : null;

        state.refillClassName = refill == null ? null : refill.getClass().getName();
        // A new bundle is stored even without a refill, and only a RefillFragment gets to fill it.
        state.refillState = new Bundle();
        if(refill instanceof RefillFragment) {
            ((RefillFragment)refill).restoreState(state.refillState);
        }
        return state;
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that this view did not create goes straight to the superclass.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        final RefillView2 aRefill = this.refill;
        // All three integers give a day; a missing depth alone gives a YearMonth; a missing row or
        // column falls back to the month holding the current time.
        if(savedState.selectionRow != null && savedState.selectionColumn != null && savedState.selectionDepth != null) {
            if(aRefill != null) aRefill.isSelectedDate(new CalendarDate(savedState.selectionRow, savedState.selectionColumn, savedState.selectionDepth));
        } else if(savedState.selectionRow != null && savedState.selectionColumn != null) {
            if(aRefill != null) aRefill.isSelectedDate(new YearMonth(savedState.selectionRow, savedState.selectionColumn));
        } else {
            CalendarTime now = new CalendarTime();
            now.setNow();
            if(aRefill != null) aRefill.isSelectedDate(new YearMonth(now));
        }

        // Restoring does not rebuild the child view; these values wait for the next setRefill.
        this.refillClassName = savedState.refillClassName;
        this.refillState = savedState.refillState;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        releaseRefill();
    }

    /**
     * Refill設定.
     * @param aRefill Refill(RefillFragmentのみ)
     */
    @Override
    public void setRefill(RefillView2 aRefill) {
        if(!(aRefill instanceof RefillFragment)) {
            throw new IllegalArgumentException("Supported ViewRefill only.");
        }
        if (AppBuildConfig.debugEnabled) Log.d(logTag, String.format("setRefill(%s)", aRefill.getClass().getSimpleName()));

        // Setting the refill that is already current keeps its view and state untouched.
        if(aRefill.equals(this.refill)) {
            return;
        }

        // 既存Refillを破棄
        if(this.refill != null) {
            // The old refill's cells are invalidated before it is replaced.
            this.refill.invalidateCells();
        }
        this.refill = aRefill;

        // Refillを開始
        if (AppBuildConfig.debugEnabled) Log.d(logTag, "Changed to new refill");
        if (AppBuildConfig.debugEnabled) Log.d(logTag, "call forceLayout()");
        Bundle moveState = this.refillState;
        // A bundle saved for a different refill class is dropped, so createView receives null.
        if (!aRefill.getClass().getName().equals(this.refillClassName)) {
            moveState = null;
        }
        // All children are removed first, so the fragment's view is the only child.
        removeAllViews();
        RefillFragment fragment = (RefillFragment)aRefill;
        View createView = fragment.createView(getContext(), moveState);
        // A view that already has a parent is moved here, and onAttach and the idle callback are
        // skipped.
        if(createView.getParent() instanceof ViewGroup) {
            ((ViewGroup)createView.getParent()).removeView(createView);
            addView(createView);
        } else {
            addView(createView);
            fragment.onAttach(getContext());
            final WeakReference<SimpleRefillView> viewRef = new WeakReference<SimpleRefillView>(this);
            final WeakReference<RefillFragment> refillRef = new WeakReference<RefillFragment>(fragment);
            // Returning false makes the handler run once, at the next idle of this thread's queue;
            // the weak references keep it from holding the view or fragment, and it acts only if
            // the fragment is still current.
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    SimpleRefillView view = viewRef.get();
                    RefillFragment refillFragment = refillRef.get();
                    if (view != null && refillFragment != null && refillFragment.equals(view.getRefill())) {
                        refillFragment.isSelectedDate(null);
                    }
                    return false;
                }
            });
        }
    }

    public RefillView2 getRefill() {
        return this.refill;
    }

    /**
     * リセット.
     */
    @Override
    public void reset() {
        RefillView2 aRefill = this.refill;
        if(aRefill != null) {
            aRefill.refreshLayout();
        }
    }

    /**
     * 位置を設定してRefillを再読込.
     */
    @Override
    public void setPositionToDay(int julianDay) {
        final RefillView2 aRefill = this.refill;
        if(aRefill != null) {
            // The Julian day is turned into a CalendarDate for the refill before reloading.
            aRefill.isSelectedDate(new CalendarDate(new CalendarTime(julianDay)));
        }
        reloadRefill();
    }

    @Override
    public Point2 getSelection() {
        return this.selection;
    }
    @Override
    public void setSelection(Point2 point) {
        setSelection(point, true);
    }
    public void setSelection(Point2 point, boolean fire) {
        // Equal points, including two nulls, return without changes.
        if(ValueUtils.equalsNullable(this.selection, point)) {
            return;
        }
        this.selection = point;
        final RefillView2 aRefill = this.refill;
        if(aRefill != null && aRefill.isLoading()) {
            Bundle moveState = new Bundle();
            if (point != null) {
                moveState.putFloat("x", point.x);
                moveState.putFloat("y", point.y);
            }
        }
    }

    /**
     * Refill再設定.
     */
    public void reloadRefill() {
        // Reloading goes through setStates, which calls onDetach on a RefillFragment refill.
        setStates(false, false);
    }

    /**
     * Refill解放.
     */
    public void releaseRefill() {
        final RefillView2 aRefill = this.refill;
        if(aRefill != null) {
            aRefill.invalidateCells();
        }
    }

    @Override
    public void onEventChanged(ThemeSource event) {
    }

    @Override
    public void setStates(boolean favorite, boolean reload) {
        if(this.refill instanceof RefillFragment) {
            ((RefillFragment)this.refill).onDetach(getContext());
        }
    }

    protected static class SavedState extends ViewSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Year, month and day of the selected date; null means that part was not saved.
         */
        public Integer selectionRow;

        public Integer selectionColumn;

        public Integer selectionDepth;

        public String refillClassName;

        public Bundle refillState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            // The SavedState class loader is passed on for reading the parcel contents, including
            // the bundle.
            super(in, SimpleRefillView.SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            // The write order must match readInstanceState exactly, since the fields are read back
            // by position.
            ParcelUtil.writeNullableInt(out, this.selectionRow);
            ParcelUtil.writeNullableInt(out, this.selectionColumn);
            ParcelUtil.writeNullableInt(out, this.selectionDepth);
            ParcelUtil.writeNullableString(out, this.refillClassName);
            ParcelUtil.writeNullableBundle(out, this.refillState);
        }

        @Override
        protected void readInstanceState(Parcel in) {
        this.selectionRow = ParcelUtil.readNullableInt(in);
        this.selectionColumn = ParcelUtil.readNullableInt(in);
        this.selectionDepth = ParcelUtil.readNullableInt(in);
        this.refillClassName = ParcelUtil.readNullableString(in);
        this.refillState = ParcelUtil.readNullableBundle(in);
        }
    }

}
