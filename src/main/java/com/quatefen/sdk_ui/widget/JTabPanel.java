/*
 * Gives a LinearLayout a background color that follows the theme. onEventChanged uses the theme's
 * section back color, or the header back color when the section color is null. It can also combine
 * that color with the palette alpha. That choice comes from the reflectBgAlpha XML attribute at
 * construction or from setReflectBgAlpha later, and it is kept across view recreation through
 * SavedState. A change to the flag only shows once onEventChanged runs again.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ThemeColors;

/**
 * タブパネルView
 */
public class JTabPanel extends LinearLayout implements IViewInstanceState, EventHandler {

    /**
     * Defaults to false, so without the attribute or a setter call the theme color is used as
     * given, without the palette alpha.
     */
    private boolean reflectBgAlpha = false;

    public JTabPanel(Context context) {
        super(context);
        init(context, null, 0);
    }
    public JTabPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    public JTabPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        readAttributes(context, attrs);
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        // Views built in code pass null attrs, which leaves the default in place.
        if(attrs == null) {
            return;
        }

        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.JTabPanel);

            this.reflectBgAlpha = a.getBoolean(ResourceIds.StyleableIds.JTabPanel_reflectBgAlpha, false);
        } finally {
            if(a != null) {
                // Recycled in finally so the TypedArray is returned even when reading the
                // attribute throws.
                a.recycle();
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.reflectBgAlpha = this.reflectBgAlpha;

        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Restoring only sets the flag; the background keeps its current color until the next
        // theme event.
        this.reflectBgAlpha = ss.reflectBgAlpha;
    }

    protected static class SavedState extends ViewSavedState {
        public boolean reflectBgAlpha;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            // The Parcel is read back sequentially, so readInstanceState must read the same value
            // in this same position; it falls back to false when nothing usable is read.
            ParcelUtil.writeNullableBoolean(out, this.reflectBgAlpha);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            this.reflectBgAlpha = ParcelUtil.readBooleanOrDefault(in, false);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * 透過設定を反映させるか否かを設定します。
     * @param reflectBgAlpha
     */
    public void setReflectBgAlpha(boolean reflectBgAlpha) {
        // Does not repaint; the new setting is used on the next onEventChanged.
        this.reflectBgAlpha = reflectBgAlpha;
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        ThemeColors colors = theme.getPaletteHolder();
        CalendarColorSet colorSet = theme.getColorSet();
        Integer backColor;

        if(this.reflectBgAlpha) {
            // Both branches prefer section_back_color and use header_back_color only when it is
            // null; only this branch passes the chosen color through ThemeColors.withAlpha with
            // the palette alpha.
            if(colorSet.section_back_color != null) {
                backColor = ThemeColors.withAlpha(colorSet.section_back_color, colors.getAlpha());
            } else {
                backColor = ThemeColors.withAlpha(colorSet.header_back_color, colors.getAlpha());
            }
        } else {
            backColor = colorSet.section_back_color != null?colorSet.section_back_color:colorSet.header_back_color;
        }

        setBackgroundColor(backColor);
    }
}
