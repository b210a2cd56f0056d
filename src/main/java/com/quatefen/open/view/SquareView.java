/*
 * A FrameLayout that always measures itself as a square. An AdjustMode decides the side; it is
 * read from the SquareView styleable or set in code. The chosen side becomes an exact spec for
 * both width and height, so the children are laid out inside that square. The mode survives
 * instance-state save and restore as its integer value, and null is allowed.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.quatefen.open.R;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.util.IViewInstanceState;

public class SquareView extends FrameLayout implements IViewInstanceState {

    /**
     * Each mode has an integer code used by the XML attribute and by saved state. valueOfSelf maps
     * a code back to its mode and returns null for an unknown code or for null.
     */
    public enum AdjustMode {
        WIDTH(0),HEIGHT(1),SHORT_SIDE(2),LONG_SIDE(3);
        public final Integer value;
        private AdjustMode(Integer value) {
            this.value = value;
        }
        public Integer value() {
            return value;
        }
        public static AdjustMode valueOfSelf(Integer value) {
            for(AdjustMode mode : values()) {
                if(mode.value.equals(value)) {
                    return mode;
                }
            }
            return null;
        }
    }
    private AdjustMode adjust;

    public AdjustMode getAdjust() {
        return adjust;
    }

    public void setAdjust(AdjustMode adjust) {
        this.adjust = adjust;
        // requestLayout makes the new mode take effect in the next measure pass.
        requestLayout();
    }

    public SquareView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The finally block runs the parent measure even if this calculation throws, using
        // whichever specs have been assigned by then.
        try {
            int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

            // WIDTH and a null mode keep the measured width. For a 300x200 measure, HEIGHT and
            // SHORT_SIDE give a 200 square, while LONG_SIDE and WIDTH give a 300 square.
            if(AdjustMode.HEIGHT.equals(getAdjust())) {
                width = height;
            } else if(AdjustMode.SHORT_SIDE.equals(getAdjust())) {
                width = Math.min(width, height);
            } else if(AdjustMode.LONG_SIDE.equals(getAdjust())) {
                width = Math.max(width, height);
            }

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            // The height spec is also built from the width, which is what makes the view square.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        } finally {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.adjust = this.adjust;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State of any other type goes straight to the parent, and adjust is left unchanged.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperInstanceState());
        this.adjust = ss.adjust;
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        if(attrs == null) {
            return;
        }
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.SquareView);

            // Index 0 is the first attribute of the SquareView styleable. A missing attribute
            // reads as -1, which matches no mode and leaves adjust null.
            this.adjust = AdjustMode.valueOfSelf(a.getInteger(0, -1));

        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * Carries the adjust mode alongside the parent's state. The mode is written and read as a
     * nullable integer, so a null mode survives the round trip.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        public AdjustMode adjust;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel dst, int flags) {
            ParcelUtil.writeNullableInt(dst, this.adjust == null ? null : this.adjust.value());
        }

        @Override
        protected void readInstanceState(Parcel src) {
            this.adjust = AdjustMode.valueOfSelf(ParcelUtil.readNullableInt(src));
        }

        /**
         * This is the Parcelable creator. createFromParcel and newArray delegate to createState
         * and createArray.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return createState(in);
            }

            public SavedState createState(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return createArray(size);
            }

            public SavedState[] createArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
