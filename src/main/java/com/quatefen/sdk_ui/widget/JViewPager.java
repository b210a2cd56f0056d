/*
 * Extends ViewPager so swiping can be turned off, either by a flag or by a SwipeListener that is
 * asked on every touch event. The flag comes from the disableSwipe XML attribute or from
 * setDisableSwipe. Both touch handlers check the flag first, then the listener, and only then let
 * ViewPager handle the event. The flag survives instance-state saving through SavedState, but the
 * listener does not. When the adapter implements HeightProvider, onMeasure runs a second measure
 * pass with an exact height, taken from the adapter, from the first pass or from a child.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;

/**
 * スワイプを抑制可能なViewPager
 */
public class JViewPager extends ViewPager implements IViewInstanceState, EventHandler {

    /**
     * スワイプの可否を判定する
     */
    public interface SwipeListener {

        /**
         * スワイプ可能ならtrue, 不可ならfalse
         * @return スワイプの可否
         */
        boolean canSwipe();
    }

    /**
     * Saved and restored with instance state, and checked before swipeListener.
     */
    private boolean swipeDisabled = false;
    private SwipeListener swipeListener = null;

    public JViewPager(Context context) {
        super(context);
        init(context, null);
    }

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures the children, so their measured sizes are available below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() <= 0) return;
        PagerAdapter adapter = getAdapter();
        // Without a HeightProvider the normal ViewPager measurement stands.
        if (!(adapter instanceof HeightProvider)) return;

        int widthSize = getMeasuredWidth();
        int heightSize = ((HeightProvider) adapter).getPreferredHeight();
        // A negative preferred height falls back to the first pass; for example, -1 becomes the
        // measured height.
        if (heightSize < 0) heightSize = getMeasuredHeight();
        // Under wrap_content, a height of 0 is replaced by the measured height of a child whose
        // left plus top is 0, and if several match, the last one wins. For example, a page at left
        // 0 and top 0 measured at 240 px gives the pager an exact height of 240.
        if (heightSize <= 0 && getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            // Use the height of the child placed at the origin
            for (int i = 0, count = getChildCount(); i < count; i++) {
                View child = getChildAt(i);
                if ((child.getLeft() + child.getTop()) == 0) {
                    heightSize = child.getMeasuredHeight();
                }
            }
        }
        // Re-measures with both sizes fixed exactly, so the children are measured against the
        // chosen height as well.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
        );
    }

    protected void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.JViewPager);
            swipeDisabled = a.getBoolean(ResourceIds.StyleableIds.JViewPager_disableSwipe, false);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading throws.
            if (a != null) a.recycle();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superParcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superParcelable);
        savedState.disableSwipe = swipeDisabled;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State not written by this class is passed to ViewPager unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        swipeDisabled = ss.disableSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the gesture to the child views instead of starting a page drag.
        if (swipeDisabled) {
            // スワイプ無効
            return false;
        }
        if (swipeListener != null && !swipeListener.canSwipe()) {
            // スワイプリスナーによるスワイプ無効
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false means the pager does not consume the event, so no drag or fling happens.
        if (swipeDisabled) {
            // スワイプ無効
            return false;
        }
        if (swipeListener != null && !swipeListener.canSwipe()) {
            // スワイプリスナーによるスワイプ無効
            return false;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * スワイプ有効無効を設定する
     */
    public void setDisableSwipe(boolean disable) {
        this.swipeDisabled = disable;
    }

    /**
     * スワイプリスナーを設定する
     */
    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public void onEventChanged(ThemeSource themeSource) {
    }


    /**
     * Carries the swipe flag on top of ViewPager's own saved state. writeInstanceState and
     * readInstanceState must stay in the same order and format.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        public boolean disableSwipe;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel dest, int flags) {
            ParcelUtil.writeNullableBoolean(dest, Boolean.valueOf(disableSwipe));
        }

        @Override
        protected void readInstanceState(Parcel in) {
            // Reads back the value written by writeNullableBoolean, with false, meaning swiping
            // enabled, as the default.
            disableSwipe = ParcelUtil.readBooleanOrDefault(in, false);
        }

        /**
         * Required by Parcelable so that SavedState can be rebuilt from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
